/*
 * Holds the views of the public feed screen, each found by id once under the root and kept in a
 * public final field: the swipe-to-refresh wrapper, the feed list, search field, filter button,
 * filtering indicator, message text, confirmation bar and floating button coordinator. inflate
 * builds the layout and hands its root to bind, which runs the constructor.
 */
package ca.torvotix.naitmobileprod.databinding;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import ca.torvotix.feeds.custom.BottomButtonView;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

/**
 * Binding of layout feed (the public feed screen), written by hand in the form of a generated Data Binding class.
 */
public class FeedBinding extends ViewDataBinding {

	public final SwipeRefreshLayout swipeRefreshLayout;
	public final RecyclerView feedList;
	public final View filterButton;
	public final EditText feedSearch;
	public final TextView filteringIndicator;
	public final TextView feedMessage;
	public final BottomButtonView confirmationBar;
	public final DubLabFabButtonCoordinator fabCoordinator;

	private FeedBinding(View root) {
		super(root);
		swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
		feedList = (RecyclerView) root.findViewById(R.id.feed_list);
		// The filter button is held as a plain View, so any view type under this id fits the
		// field.
		filterButton = (View) root.findViewById(R.id.filter_button);
		feedSearch = (EditText) root.findViewById(R.id.feed_search);
		filteringIndicator = (TextView) root.findViewById(R.id.filtering_indicator);
		feedMessage = (TextView) root.findViewById(R.id.feed_message);
		confirmationBar = (BottomButtonView) root.findViewById(R.id.confirmation_bar);
		// The field name and the id differ: the coordinator is looked up under
		// feed_view_fab_menu_coordinator.
		fabCoordinator = (DubLabFabButtonCoordinator) root.findViewById(R.id.feed_view_fab_menu_coordinator);
	}

	public static FeedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// With attach false the root still takes layout params from the parent; it is added below
		// only when attachToParent is true, which then needs a non-null parent.
		View root = inflater.inflate(R.layout.feed, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static FeedBinding bind(View root) {
		return new FeedBinding(root);
	}
}
