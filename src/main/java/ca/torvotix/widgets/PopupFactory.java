package ca.torvotix.widgets;

import android.content.Context;

/**
 * The overflow popup of the tablet dining screen.
 */
public class PopupFactory extends ScreenWidget {

	private PopupFactory(Context context) {
		super(context);
	}

	public static PopupFactory create(Context context) {
		return new PopupFactory(context);
	}
}
