package ca.torvotix.ui;

/**
 * Base of the sidebar host: an ActivityGroup whose LocalActivityManager runs the module screens
 * and shows their windows inside the host's content container.
 */
public abstract class ActivityGroup extends android.app.ActivityGroup {
}
