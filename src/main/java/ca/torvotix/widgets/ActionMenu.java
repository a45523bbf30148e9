package ca.torvotix.widgets;

import android.content.Context;

/**
 * The class actions popup of the tablet enrollment screen.
 */
public class ActionMenu extends ScreenWidget {

	private ActionMenu(Context context) {
		super(context);
	}

	public static ActionMenu create(Context context) {
		return new ActionMenu(context);
	}
}
