package ca.torvotix.common.events;

/**
 * Posted when the notification feed's bottom action bar is shown or hidden.
 */
public class BottomBarVisibilityEvent {
	public final boolean visible;
	public final boolean hidden;

	public BottomBarVisibilityEvent(boolean visible) {
		this.visible = visible;
		this.hidden = !visible;
	}
}
