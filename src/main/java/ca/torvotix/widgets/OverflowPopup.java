package ca.torvotix.widgets;

import android.content.Context;
import android.view.View;

/**
 * The overflow popup of a fragment: row clicks go to the given listener instead of the screen.
 */
public class OverflowPopup extends ScreenWidget {

	private OverflowPopup(Context context, View.OnClickListener listener) {
		super(context, listener);
	}

	public static OverflowPopup create(Context context, View.OnClickListener listener) {
		return new OverflowPopup(context, listener);
	}
}
