package ca.torvotix.common.events;

/**
 * Posted when the chat settings row for blocked members is tapped.
 */
public class ChatBlockedMembersClickEvent {
}
