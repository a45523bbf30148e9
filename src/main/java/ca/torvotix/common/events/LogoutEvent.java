package ca.torvotix.common.events;

/**
 * Posted when the user confirms logout in the settings.
 */
public class LogoutEvent {
}
