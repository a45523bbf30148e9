package ca.torvotix.common.events;

/**
 * Posted when the unread count for a tracking key changed (an empty key: all counts).
 */
public class BadgeCountChangedEvent {
	public final String type;

	public BadgeCountChangedEvent(String type) {
		this.type = type;
	}
}
