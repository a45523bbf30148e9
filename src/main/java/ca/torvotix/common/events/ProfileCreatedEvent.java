package ca.torvotix.common.events;

/**
 * Posted once the chat profile has been created.
 */
public class ProfileCreatedEvent {
}
