package ca.torvotix.extensions;

import android.support.constraint.ConstraintHelper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small view helpers of the public feed rows and filter.
 */
public final class ViewUtils {

	private ViewUtils() {
	}

	/** VISIBLE when the condition holds, otherwise GONE. */
	public static void showIf(View view, boolean condition) {
		view.setVisibility(condition ? View.VISIBLE : View.GONE);
	}

	public static void setVisible(View view, boolean visible) {
		showIf(view, visible);
	}

	/**
	 * Sets the click listener on the view; a constraint Group (or other helper) draws nothing itself,
	 * so there it goes to each of the views it references.
	 */
	public static void onClick(View view, View.OnClickListener listener) {
		if (view instanceof ConstraintHelper && view.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view.getParent();
			for (int id : ((ConstraintHelper) view).getReferencedIds()) {
				View referenced = parent.findViewById(id);
				if (referenced != null) {
					referenced.setOnClickListener(listener);
				}
			}
		} else {
			view.setOnClickListener(listener);
		}
	}
}
