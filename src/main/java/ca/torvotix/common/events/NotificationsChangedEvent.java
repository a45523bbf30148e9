package ca.torvotix.common.events;

/**
 * Posted when notifications or their channels changed; delivered to DetailRefreshEvent subscribers.
 */
public class NotificationsChangedEvent extends DetailRefreshEvent {
}
