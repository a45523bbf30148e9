/*
 * Holds the two buttons of the bottom bar and the icon beside each, looked up by id once under the
 * root and kept in public final fields. Both inflate and bind end in the private constructor, so
 * each call builds a new binding.
 */
package ca.torvotix.naitmobileprod.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import ca.torvotix.naitmobileprod.R;

/**
 * Binding of layout bottom_button (the two-button bottom bar), written by hand in the form of a generated Data Binding class.
 */
public class BottomButtonBinding extends ViewDataBinding {

	public final Button btnPositive;
	public final ImageView positiveIcon;
	public final Button btnNegative;
	public final ImageView negativeIcon;

	private BottomButtonBinding(View root) {
		super(root);
		// findViewById returns null when the layout has no view of this id, so a field can be
		// null.
		btnPositive = (Button) root.findViewById(R.id.btn_positive);
		positiveIcon = (ImageView) root.findViewById(R.id.positive_icon);
		btnNegative = (Button) root.findViewById(R.id.btn_negative);
		negativeIcon = (ImageView) root.findViewById(R.id.negative_icon);
	}

	public static BottomButtonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// The parent is passed with attach false so the root still gets layout params made for
		// that parent; it is added only when asked, and a true flag with a null parent fails at
		// addView.
		View root = inflater.inflate(R.layout.bottom_button, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static BottomButtonBinding bind(View root) {
		return new BottomButtonBinding(root);
	}
}
