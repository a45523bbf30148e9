package ca.torvotix.widgets;

import android.content.Context;

/**
 * The reset popup of the enrollment search screen.
 */
public class PopupListMenu extends ScreenWidget {

	private PopupListMenu(Context context) {
		super(context);
	}

	public static PopupListMenu create(Context context) {
		return new PopupListMenu(context);
	}
}
