/*
 * Holds one public feed row: the category label, title, timestamp, description, image, the action
 * buttons, the guideline that places them, and the nested swipe actions. The constructor finds
 * each view once under the root. The swipe actions part gets a binding of its own from
 * SwipeActionsBinding.bind, made on the view with id swipe_actions.
 */
package ca.torvotix.naitmobileprod.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.Guideline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import ca.torvotix.naitmobileprod.R;

/**
 * Binding of layout feed_item (one public feed row), written by hand in the form of a generated Data Binding class.
 */
public class FeedItemBinding extends ViewDataBinding {

	public final TextView feedCategoryLabel;
	public final TextView feedTitle;
	public final TextView feedTimestamp;
	public final TextView feedDescription;
	public final ImageView imgFeed;
	public final Button btnActionOne;
	public final Button btnActionTwo;
	public final View btnActionFive;
	public final Guideline actionsGuideline;
	public final SwipeActionsBinding swipeActions;

	private FeedItemBinding(View root) {
		super(root);
		feedCategoryLabel = (TextView) root.findViewById(R.id.feed_category_label);
		feedTitle = (TextView) root.findViewById(R.id.feed_title);
		feedTimestamp = (TextView) root.findViewById(R.id.feed_timestamp);
		feedDescription = (TextView) root.findViewById(R.id.feed_description);
		imgFeed = (ImageView) root.findViewById(R.id.img_feed);
		btnActionOne = (Button) root.findViewById(R.id.btn_action_one);
		btnActionTwo = (Button) root.findViewById(R.id.btn_action_two);
		// Unlike the first two actions, the fifth is held as a plain View, so its layout may use
		// any view type.
		btnActionFive = (View) root.findViewById(R.id.btn_action_five);
		actionsGuideline = (Guideline) root.findViewById(R.id.actions_guideline);
		// The view is looked up first so that its absence can be tested. swipeActions is null for
		// a row layout without it, so callers must check it before use.
		View swipeActionsView = root.findViewById(R.id.swipe_actions);
		swipeActions = swipeActionsView != null ? SwipeActionsBinding.bind(swipeActionsView) : null;
	}

	public static FeedItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.feed_item, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static FeedItemBinding bind(View root) {
		return new FeedItemBinding(root);
	}
}
