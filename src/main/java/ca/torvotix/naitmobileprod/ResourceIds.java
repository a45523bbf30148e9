package ca.torvotix.naitmobileprod;

/**
 * Styleable attribute arrays read by the custom views, by the names they use.
 */
public final class ResourceIds {

	private ResourceIds() {
	}

	public static final class StyleableIds {
		public static final int[] View = R.styleable.View;
	}

	public static final class Styleable {
		public static final int[] TwoButtonBottomMenu = R.styleable.TwoButtonBottomMenu;
	}
}
