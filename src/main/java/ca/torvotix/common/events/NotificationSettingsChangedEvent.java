package ca.torvotix.common.events;

/**
 * Posted when the user asks to change the disabled push setting.
 */
public class NotificationSettingsChangedEvent {
}
