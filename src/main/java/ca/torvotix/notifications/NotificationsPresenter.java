/*
 * Presenter contract for loading notifications and marking all of them read.
 */
package ca.torvotix.notifications;

import ca.torvotix.common.interfaces.Presenter;

public interface NotificationsPresenter extends Presenter {
	void loadNotifications();

	void markAllRead();
}
