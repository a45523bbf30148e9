package ca.torvotix.common.events;

import java.util.Collections;
import java.util.List;

import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.model.AlertFeed;

/**
 * Posted after the alerts were fetched, with the queued notifications. alerts is the same list
 * seen as alert feed entries.
 */
public class AlertsUpdatedEvent {
	public final List<NotificationStore.CalendarEvent> events;
	public final List<AlertFeed.Alert> alerts;

	public AlertsUpdatedEvent(List<NotificationStore.CalendarEvent> events) {
		this.events = events;
		this.alerts = events == null ? null : Collections.<AlertFeed.Alert>unmodifiableList(events);
	}
}
