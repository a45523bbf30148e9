package ca.torvotix.common.events;

/**
 * Posted when the push token has changed.
 */
public class PushTokenChangedEvent {
}
