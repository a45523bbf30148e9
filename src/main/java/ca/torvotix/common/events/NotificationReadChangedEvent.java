package ca.torvotix.common.events;

import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

/**
 * Posted when a notification was marked read or unread in the detail; delivered to RemarkedEvent subscribers.
 */
public class NotificationReadChangedEvent extends RemarkedEvent {
	public final CalendarEvent notification;

	public NotificationReadChangedEvent(CalendarEvent notification) {
		this.notification = notification;
	}
}
