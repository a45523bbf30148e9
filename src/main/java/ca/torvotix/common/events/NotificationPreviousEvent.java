package ca.torvotix.common.events;

/**
 * Asks the notification detail to move to the previous notification.
 */
public class NotificationPreviousEvent {
}
