package ca.torvotix.common.events;

/**
 * Posted on leaving module reorder mode; delivered to RearrangeDisabledEvent subscribers.
 */
public class ExitReorderEvent extends RearrangeDisabledEvent {
}
