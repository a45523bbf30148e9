package ca.torvotix.feedview.internals;

import android.view.View;

import ca.torvotix.feedview.FeedView;
import ca.torvotix.feedview.model.FilterState;
import ca.torvotix.feedview.search.CommonFeedSearchView;
import ca.torvotix.feedview.ui.customviews.FeedViewTab;
import ca.torvotix.naitmobileprod.R;

/**
 * Header of the notification feed: the All, Unread and Read filter tabs with their counts, and the
 * search button. A tab tap passes its filter mode (1 all, 4 unread, 2 read) to the listener. The
 * tabs are looked up in the header view, then in the fragment's root view when one is given.
 */
public class FeedHeaderView implements FeedView, View.OnClickListener {

	public interface Listener {
		void setPosition(int position);

		void updateHeader();
	}

	private static final int[] TAB_IDS = {R.id.feed_tab_all, R.id.feed_tab_unread, R.id.feed_tab_read};
	private static final int[] TAB_TITLES = {R.string.feed_view_tab_all, R.string.feed_view_tab_unread, R.string.feed_view_tab_read};
	private static final int[] TAB_MODES = {1, 4, 2};

	private final FeedViewTab[] tabs = new FeedViewTab[TAB_IDS.length];
	private final Listener listener;
	private final CommonFeedSearchView searchView;
	private final View header;

	public FeedHeaderView(View header, Listener listener, CommonFeedSearchView searchView) {
		this(header, null, listener, searchView);
	}

	public FeedHeaderView(View header, View root, Listener listener, CommonFeedSearchView searchView) {
		this.header = header;
		this.listener = listener;
		this.searchView = searchView;
		for (int i = 0; i < TAB_IDS.length; i++) {
			tabs[i] = (FeedViewTab) find(root, TAB_IDS[i]);
			if (tabs[i] != null) {
				FilterState model = new FilterState();
				model.title = header.getContext().getString(TAB_TITLES[i]);
				tabs[i].setModel(model);
				tabs[i].setOnClickListener(this);
			}
		}
		View search = find(root, R.id.header_search_view_id);
		if (search != null) {
			search.setOnClickListener(this);
		}
	}

	private View find(View root, int id) {
		View view = header == null ? null : header.findViewById(id);
		if (view == null && root != null) {
			view = root.findViewById(id);
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.header_search_view_id) {
			if (searchView != null) {
				if (searchView.isShown()) {
					searchView.hide();
				} else {
					searchView.show();
				}
			}
			return;
		}
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == view) {
				setPageTitle(TAB_MODES[i]);
				listener.setPosition(TAB_MODES[i]);
				listener.updateHeader();
				return;
			}
		}
	}

	/** Open search counts as an open sheet: back closes it first. */
	@Override
	public boolean isShowing() {
		return searchView != null && searchView.isShown();
	}

	/** All items. */
	@Override
	public void setFabIcon(int count) {
		setCount(0, count);
	}

	/** Unread items. */
	@Override
	public void setFabIconAlt(int count) {
		setCount(1, count);
	}

	/** Read items. */
	@Override
	public void setFabVisibleIcon(int count) {
		setCount(2, count);
	}

	/** Checks the tab of the given filter mode and unchecks the others. */
	@Override
	public void setPageTitle(int mode) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] != null) {
				tabs[i].setChecked(TAB_MODES[i] == mode);
			}
		}
	}

	@Override
	public void showLoading() {
		if (searchView != null) {
			searchView.hide();
		}
	}

	private void setCount(int index, int count) {
		FeedViewTab tab = tabs[index];
		if (tab != null) {
			FilterState model = tab.getModel();
			model.title = header.getContext().getString(R.string.feed_view_tab_format,
					header.getContext().getString(TAB_TITLES[index]), count);
			tab.setModel(model);
		}
	}
}
