package ca.torvotix.widgets;

import android.content.Context;

/**
 * The overflow popup of the home screen.
 */
public class PopupMenuWindow extends ScreenWidget {

	private PopupMenuWindow(Context context) {
		super(context);
	}

	public static PopupMenuWindow create(Context context) {
		return new PopupMenuWindow(context);
	}
}
