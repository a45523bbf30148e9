package ca.torvotix.common.events;

/**
 * Posted after the user has logged in.
 */
public class LoggedInEvent {
}
