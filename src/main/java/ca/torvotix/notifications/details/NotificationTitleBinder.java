/*
 * Sets a TextView's title from the notification at AppState.selectedIndex in NotificationQueue.
 * bindCurrent looks up that entry and turns its action type into text through the
 * ActionLabelResolver, while setTitle writes raw text.
 */
package ca.torvotix.notifications.details;

import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.feedview.internals.ActionLabelResolver;
import ca.torvotix.naitmobileprod.data.NotificationStore;

import java.util.List;

public class NotificationTitleBinder {
	private ActionLabelResolver textFormatter;
	private TextView titleView;

	public NotificationTitleBinder(TextView titleView, ActionLabelResolver textFormatter) {
		this.titleView = titleView;
		this.textFormatter = textFormatter;
	}

	/**
	 * Returns null unless the shared index lies inside the queue, e.g. index 3 with size 3 gives
	 * null. The size check runs before the snapshot is taken and indexed.
	 */
	private NotificationStore.CalendarEvent getCurrentNotification() {
		int index = AppState.selectedIndex;
		NotificationStore.CalendarEvent notification = null;
		if (index >= 0 && NotificationQueue.size() > index) {
			List<NotificationStore.CalendarEvent> allNotifications = NotificationQueue.snapshot();
			notification = allNotifications.get(index);
		}
		return notification;
	}

	/**
	 * Called again after each index change so the title follows the selection; when no entry is
	 * selected the text is cleared.
	 */
	void bindCurrent() {
		final NotificationStore.CalendarEvent currentNotification = getCurrentNotification();
		if (currentNotification != null) {
			titleView.setText(textFormatter.getActionText(currentNotification.getActionType()));
		} else {
			setTitle("");
		}
	}

	public void setTitle(String subtitleContent) {
		titleView.setText(subtitleContent);
	}
}
