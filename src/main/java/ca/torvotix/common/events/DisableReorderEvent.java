package ca.torvotix.common.events;

/**
 * Asks module management to leave reorder mode, committing the order.
 */
public class DisableReorderEvent {
}
