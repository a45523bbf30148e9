package ca.torvotix.common.events;

/**
 * Posted when the chat settings row for hidden channels is tapped.
 */
public class ChatHiddenChannelClickEvent {
}
