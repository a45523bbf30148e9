package ca.torvotix.common.events;

/**
 * Posted when the onboarding module selection is skipped.
 */
public class SkipEvent {
}
