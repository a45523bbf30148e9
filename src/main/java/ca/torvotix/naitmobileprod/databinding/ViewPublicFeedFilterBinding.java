/*
 * Holds the public feed filter screen's main scroll container and its bottom button bar, each
 * found by id once under the root. inflate and bind both end in the private constructor, so every
 * call looks the views up again on a new binding.
 */
package ca.torvotix.naitmobileprod.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import ca.torvotix.feeds.custom.BottomButtonView;
import ca.torvotix.naitmobileprod.R;

/**
 * Binding of layout view_public_feed_filter (the public feed filter screen), written by hand in the form of a generated Data Binding class.
 */
public class ViewPublicFeedFilterBinding extends ViewDataBinding {

	public final LinearLayout mainScrollContainer;
	public final BottomButtonView buttonBar;

	private ViewPublicFeedFilterBinding(View root) {
		super(root);
		mainScrollContainer = (LinearLayout) root.findViewById(R.id.main_scroll_container);
		buttonBar = (BottomButtonView) root.findViewById(R.id.button_bar);
	}

	public static ViewPublicFeedFilterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// With attach false the root keeps layout params from the parent. It is added only when
		// asked, and that needs a non-null parent.
		View root = inflater.inflate(R.layout.view_public_feed_filter, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static ViewPublicFeedFilterBinding bind(View root) {
		return new ViewPublicFeedFilterBinding(root);
	}
}
