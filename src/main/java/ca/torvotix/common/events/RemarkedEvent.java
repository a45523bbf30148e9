package ca.torvotix.common.events;

/**
 * Posted when a notification was marked read or unread, so lists showing it refresh.
 */
public class RemarkedEvent {
}
