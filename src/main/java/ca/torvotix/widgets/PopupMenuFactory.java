package ca.torvotix.widgets;

import android.content.Context;

/**
 * The overflow popup of the course and tablet map screens.
 */
public class PopupMenuFactory extends ScreenWidget {

	private PopupMenuFactory(Context context) {
		super(context);
	}

	public static PopupMenuFactory create(Context context) {
		return new PopupMenuFactory(context);
	}

	public static PopupMenuFactory createPopupMenu(Context context) {
		return create(context);
	}
}
