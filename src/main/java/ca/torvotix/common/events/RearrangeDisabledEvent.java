package ca.torvotix.common.events;

/**
 * Posted when module reorder mode has been left.
 */
public class RearrangeDisabledEvent {
}
