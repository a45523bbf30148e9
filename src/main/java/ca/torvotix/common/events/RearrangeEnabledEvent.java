package ca.torvotix.common.events;

/**
 * Posted when module reorder mode has been entered.
 */
public class RearrangeEnabledEvent {
}
