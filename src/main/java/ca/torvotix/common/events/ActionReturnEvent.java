package ca.torvotix.common.events;

/**
 * Posted when the user comes back from a notification action; track names the module left.
 */
public class ActionReturnEvent {
	public final String track;

	public ActionReturnEvent(String track) {
		this.track = track;
	}
}
