package ca.torvotix.naitmobileprod.ui;

/**
 * The web screen that feed details, the dashboard and store links open: a page or HTML text under
 * a title.
 */
public class WebScreenNew extends WebScreen {
}
