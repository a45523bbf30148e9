package ca.torvotix.widgets;

import android.content.Context;

/**
 * The campus chooser popup of the dining screen.
 */
public class CampusPopup extends ScreenWidget {

	private CampusPopup(Context context) {
		super(context);
	}

	public static CampusPopup create(Context context) {
		return new CampusPopup(context);
	}
}
