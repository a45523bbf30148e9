/*
 * Abstract holder for static attach and detach calls that take a NotificationsPresenter.
 */
package ca.torvotix.notifications;

public abstract class NotificationsPresenterHelper {
	public static void attach(final NotificationsPresenter presenter) {
	}

	public static void detach(final NotificationsPresenter presenter) {
	}
}
