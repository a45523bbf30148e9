package ca.torvotix.widgets;

import android.content.Context;

/**
 * The overflow popup of the map screen.
 */
public class OverflowMenu extends ScreenWidget {

	private OverflowMenu(Context context) {
		super(context);
	}

	public static OverflowMenu create(Context context) {
		return new OverflowMenu(context);
	}
}
