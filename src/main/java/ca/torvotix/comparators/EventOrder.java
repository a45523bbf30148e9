/*
 * Orders notifications by timestamp, largest first; equal times fall back to the unique id, case
 * ignored with null last, so events with different ids never tie.
 */
package ca.torvotix.comparators;

import ca.torvotix.naitmobileprod.data.NotificationStore;

import java.util.Comparator;

/**
 * Notifications newest first; equal times by unique id.
 */
public class EventOrder implements Comparator<NotificationStore.CalendarEvent> {

	@Override
	public int compare(NotificationStore.CalendarEvent a, NotificationStore.CalendarEvent b) {
		int c = Long.compare(b.getTimestamp(), a.getTimestamp());
		return c != 0 ? c : SectionComparator.order(a.getUniqueId(), b.getUniqueId());
	}
}
