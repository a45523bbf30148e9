package ca.torvotix.common.events;

/**
 * Posted by the feed bottom panel to mark the selected notifications unread.
 */
public class MarkUnreadEvent {
}
