package ca.torvotix.common.events;

/**
 * Posted when a screen's apply button is pressed; targetActivity is the canonical class name of the
 * screen meant, or null when none is named.
 */
public class ApplyEvent {
	public final String targetActivity;

	public ApplyEvent() {
		this(null);
	}

	public ApplyEvent(String targetActivity) {
		this.targetActivity = targetActivity;
	}
}
