/*
 * View contract for showing one calendar-event notification and for setting the floating action
 * button icon, either alone or as a previous and current pair.
 */
package ca.torvotix.notifications;

import ca.torvotix.naitmobileprod.data.NotificationStore;

public interface NotificationsView {
	void setFabIcon(int icon);
	void showNotification(NotificationStore.CalendarEvent notification);

	void setFabIcons(int previousIcon, int currentIcon);
}
