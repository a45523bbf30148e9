package ca.torvotix.common.events;

/**
 * Carries a permission request result from the activity to the screens waiting on it.
 */
public class PermissionResultEvent {
	public final int requestCode;
	public final int[] grantResults;

	public PermissionResultEvent(int requestCode, int[] grantResults) {
		this.requestCode = requestCode;
		this.grantResults = grantResults;
	}
}
