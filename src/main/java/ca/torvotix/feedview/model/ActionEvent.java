/*
 * Immutable event carrying a notification, an action code and a list position; the presenter
 * passes it to the action handler only outside selection mode.
 */
package ca.torvotix.feedview.model;

import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

public class ActionEvent {
    public final String action;
    public final CalendarEvent notification;
    public final int position;

    public ActionEvent(CalendarEvent calendarEvent, String action, int position) {
        this.notification = calendarEvent;
        this.action = action;
        this.position = position;
    }
}
