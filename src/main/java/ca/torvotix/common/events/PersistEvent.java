package ca.torvotix.common.events;

/**
 * Asks the module detail screen to save its changes.
 */
public class PersistEvent {
}
