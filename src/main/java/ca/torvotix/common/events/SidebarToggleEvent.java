package ca.torvotix.common.events;

/**
 * Posted when the sidebar button is tapped; open is the container state before the toggle.
 */
public class SidebarToggleEvent {
	public final boolean open;

	public SidebarToggleEvent(boolean open) {
		this.open = open;
	}
}
