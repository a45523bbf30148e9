package ca.torvotix.common.events;

/**
 * Posted when the settings pane leaves rearrange mode; delivered to DisableReorderEvent subscribers.
 */
public class RearrangeCommitEvent extends DisableReorderEvent {
}
