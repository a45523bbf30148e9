/*
 * Holds one row of the feed filter: its title, its main switch and the two boxes, each looked up
 * by id once under the root and kept in public final fields. bind wraps a row that already exists,
 * and inflate builds a new one from the feed_filter layout.
 */
package ca.torvotix.naitmobileprod.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import ca.torvotix.naitmobileprod.R;

/**
 * Binding of layout feed_filter (one source of the public feed filter), written by hand in the form of a generated Data Binding class.
 */
public class FeedFilterBinding extends ViewDataBinding {

	public final TextView feedMainTitle;
	public final SwitchCompat feedMainSwitch;
	public final LinearLayout box1;
	public final LinearLayout box2;

	private FeedFilterBinding(View root) {
		super(root);
		feedMainTitle = (TextView) root.findViewById(R.id.feed_main_title);
		feedMainSwitch = (SwitchCompat) root.findViewById(R.id.feed_main_switch);
		box1 = (LinearLayout) root.findViewById(R.id.box1);
		box2 = (LinearLayout) root.findViewById(R.id.box2);
	}

	public static FeedFilterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// With attach false the root gets layout params for the parent without being added to it.
		// It is added next only when attachToParent is true, which needs a non-null parent.
		View root = inflater.inflate(R.layout.feed_filter, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static FeedFilterBinding bind(View root) {
		return new FeedFilterBinding(root);
	}
}
