package ca.torvotix.comparators;

/**
 * Notifications of the queue newest first.
 */
public class NotificationComparator extends EventOrder {
}
