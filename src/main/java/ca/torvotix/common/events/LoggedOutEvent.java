package ca.torvotix.common.events;

/**
 * Posted after the user has logged out.
 */
public class LoggedOutEvent {
}
