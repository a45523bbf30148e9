package ca.torvotix.widgets;

import android.content.Context;
import android.view.View;

/**
 * The term picker popup of the tablet courses screen; setSelected marks the current term.
 */
public class SpinnerPopup extends ScreenWidget {

	private SpinnerPopup(Context context) {
		super(context);
	}

	public static SpinnerPopup create(Context context) {
		return new SpinnerPopup(context);
	}

	/** The row whose label equals the given text is shown selected. */
	public void setSelected(String label) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			row.setSelected(label != null && label.equals(row.getTag()));
		}
	}
}
