package ca.torvotix.common.events;

/**
 * Posted by the feed bottom panel to delete the selected notifications.
 */
public class DeleteEvent {
}
