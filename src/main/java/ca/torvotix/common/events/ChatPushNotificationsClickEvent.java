package ca.torvotix.common.events;

/**
 * Posted when the chat settings row for push notifications is tapped.
 */
public class ChatPushNotificationsClickEvent {
}
