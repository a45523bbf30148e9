package ca.torvotix.common.events;

/**
 * Asks the notification detail to move to the next notification.
 */
public class NotificationNextEvent {
}
