package ca.torvotix.common.events;

/**
 * Posted when the last notification shown in the detail pane was deleted.
 */
public class NotificationDeletedEvent {
}
