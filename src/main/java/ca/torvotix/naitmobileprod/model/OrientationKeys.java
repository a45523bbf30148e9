package ca.torvotix.naitmobileprod.model;

/**
 * Keys of the orientation module in the campus config's module list.
 */
public final class OrientationKeys {
	public static final String moduleKey = "OrientationModule";
	public static final String type = "OrientationRootVC";
	public static final String defaultTitle = "Orientation";

	private OrientationKeys() {
	}
}
