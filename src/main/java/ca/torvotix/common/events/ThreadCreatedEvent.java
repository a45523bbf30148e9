package ca.torvotix.common.events;

/**
 * Posted after a new discussion thread has been created.
 */
public class ThreadCreatedEvent {
}
