package ca.torvotix.common.events;

/**
 * Posted when a tab is selected.
 */
public class TabSelectedEvent {
	public final int position;
	public final CharSequence title;

	public TabSelectedEvent(int position, CharSequence title) {
		this.position = position;
		this.title = title;
	}
}
