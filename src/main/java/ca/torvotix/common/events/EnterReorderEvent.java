package ca.torvotix.common.events;

/**
 * Posted on entering module reorder mode; delivered to RearrangeEnabledEvent subscribers.
 */
public class EnterReorderEvent extends RearrangeEnabledEvent {
}
