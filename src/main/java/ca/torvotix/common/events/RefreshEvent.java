package ca.torvotix.common.events;

/**
 * Posted when the default module has changed.
 */
public class RefreshEvent {
}
