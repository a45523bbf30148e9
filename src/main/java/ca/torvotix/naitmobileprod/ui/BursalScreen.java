package ca.torvotix.naitmobileprod.ui;

/**
 * The bursar module: the student account page at "com.dub.app.web_url" (the module url with its
 * query parameters and moduleKey), shown as a web module.
 */
public class BursalScreen extends WebScreen {
}
