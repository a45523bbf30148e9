package ca.torvotix.widgets;

import android.content.Context;

/**
 * The overflow popup of the enrollment screen.
 */
public class ListPopupMenu extends ScreenWidget {

	private ListPopupMenu(Context context) {
		super(context);
	}

	public static ListPopupMenu create(Context context) {
		return new ListPopupMenu(context);
	}
}
