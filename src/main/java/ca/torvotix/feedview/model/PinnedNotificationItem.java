/*
 * Notification row that behaves like NotificationItem but reports view type 16, which lets an
 * adapter choose a different layout for pinned notifications.
 */
package ca.torvotix.feedview.model;

import java.util.List;

import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

public class PinnedNotificationItem extends NotificationItem {
    public PinnedNotificationItem(CalendarEvent calendarEvent, List<ActionEvent> actions) {
        super(calendarEvent, actions);
    }

    @Override
    public int getViewType() {
        return 16;
    }
}
