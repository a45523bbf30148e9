package ca.torvotix.notifications.ui;

import android.view.LayoutInflater;

/**
 * The notification settings rows (disabled-push header and source switches) under the name the
 * chat settings screens use.
 */
public class NotificationItemViewHolderFactory extends NotificationsViewHolderFactory {

	public NotificationItemViewHolderFactory(LayoutInflater inflater) {
		super(inflater);
	}
}
