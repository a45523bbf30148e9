package ca.torvotix.naitmobileprod.ui;

/**
 * The learning-system web module (the config's "D2L" module), shown as a web page.
 */
public class D2LWebScreen extends WebScreen {
}
