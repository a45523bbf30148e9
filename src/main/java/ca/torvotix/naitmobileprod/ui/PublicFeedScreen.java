/*
 * Wires a PublicFeedAdapter of FeedItems, a LocalFeedStore and the data binding into
 * PublicFeedPresenter. It then implements FeedView so the presenter can switch the screen between
 * not configured, syncing, the item list and the no-results message. Typed search text goes
 * straight to the adapter's filter, and row actions go to the presenter or open or share the
 * item's link. The filter activity is started for FILTER_REQUEST, and a confirmed result makes the
 * presenter reset and re-check the feeds. The presenter's setRefreshing doubles as select mode,
 * which showFeeds reads so a reload does not stop the spinner that marks that mode.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import ca.torvotix.database.LocalFeedStore;
import ca.torvotix.feeds.FeedView;
import ca.torvotix.feeds.PublicFeedFilterActivity;
import ca.torvotix.feeds.PublicFeedPresenter;
import ca.torvotix.feeds.delegates.PublicFeedAdapter;
import ca.torvotix.feeds.item.FeedItem;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.databinding.FeedBinding;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The public feed: the items of the feeds the user chose (PublicFeedFilterActivity), grouped by date,
 * with a title search, swipe actions (mark read or unread, remove) and a select mode whose
 * confirmation removes the selected items. PublicFeedPresenter drives it.
 */
public class PublicFeedScreen extends AbstractScreen implements FeedView, View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the filter screen's result.
	 */
	private static final int FILTER_REQUEST = 5001;

	private FeedBinding binding;
	private PublicFeedAdapter adapter;
	private PublicFeedPresenter presenter;
	/**
	 * True while the presenter holds select mode through setRefreshing; in that case showFeeds
	 * leaves the refresh spinner on.
	 */
	private boolean selectMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, R.layout.feed);
		setupHeader(getString(R.string.public_feed_title), "", this);

		// Row callbacks by index: 0 link button, 1 share button, 2 mark read or unread, 3 remove,
		// 4 select.
		adapter = new PublicFeedAdapter(this, new ArrayList<FeedItem>(),
				(item, position) -> {
					openLink(item);
					return Unit.INSTANCE;
				},
				(item, position) -> {
					shareLink(item);
					return Unit.INSTANCE;
				},
				(item, position) -> {
					// Branches on isNotified: notified items go to hideItem, the others to
					// updateItemSelection, both with true as the last argument.
					if (item.isNotified()) {
						presenter.hideItem(item, position, true);
					} else {
						presenter.updateItemSelection(item, position, true);
					}
					return Unit.INSTANCE;
				},
				(item, position) -> {
					presenter.saveItem(item, position);
					return Unit.INSTANCE;
				},
				(item, position) -> {
					presenter.selectItem(item, position);
					return Unit.INSTANCE;
				});
		binding.feedList.setLayoutManager(new LinearLayoutManager(this));
		binding.feedList.setAdapter(adapter);

		binding.fabCoordinator.addMenuItem(R.drawable.edit_inactive);
		binding.fabCoordinator.addMenuItem(R.drawable.filter_inactive);

		// The store reads Main's BoxStore, so it takes the application context.
		presenter = new PublicFeedPresenter(this, this, new LocalFeedStore(getApplicationContext()), binding, adapter);
		// The presenter receives the clicks on the two floating menu items added above.
		binding.fabCoordinator.setMenuItemClickHandler(presenter);

		binding.feedSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters the rows with the whole current text.
				adapter.getFilter().filter(s.toString());
			}
		});

		// Hands the first state decision to the presenter, which answers through the FeedView
		// methods below.
		presenter.updateConfigurationState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sources were reset (settings) while this screen was in the background.
		if (((Main) getApplication()).takeFeedConfigurationReset()) {
			// Old rows are dropped before the presenter re-checks the configuration, so items from
			// the reset sources do not stay on screen.
			adapter.clearItems();
			presenter.updateConfigurationState();
		}
	}

	@Override
	protected void onDestroy() {
		presenter.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILTER_REQUEST) {
			// The presenter hears of every return from the filter screen, with whether it was
			// confirmed; only a confirmed result resets the feeds and re-checks the configuration.
			presenter.onFilterChanged(resultCode == RESULT_OK);
			if (resultCode == RESULT_OK) {
				presenter.resetFeeds();
				presenter.updateConfigurationState();
			}
		}
	}

	/** The header's back button. */
	@Override
	public void onClick(View v) {
		finish();
	}

	private void openLink(FeedItem item) {
		String link = item.getLink();
		// An item with no link does nothing when tapped.
		if (TextUtils.isEmpty(link)) {
			return;
		}
		Intent intent = new Intent(this, WebScreen.class);
		intent.putExtra("com.dub.app.banner_title", item.getTitleOrDescription());
		intent.putExtra("com.dub.app.web_url", link);
		startActivity(intent);
	}

	private void shareLink(FeedItem item) {
		String link = item.getLink();
		if (!TextUtils.isEmpty(link)) {
			shareText(link, item.getTitle());
		}
	}

	private void showMessage(String message) {
		binding.feedMessage.setText(message);
		// A null message hides the view; any string shows it.
		binding.feedMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void showFeeds(List<FeedItem> items) {
		adapter.clearItems();
		// The adapter gets its own copy, so later changes to the caller's list do not reach it.
		adapter.addItems(new ArrayList<>(items));
		showMessage(null);
		// A filled list has no need for the filter button that showNotConfigured shows.
		binding.filterButton.setVisibility(View.GONE);
		if (!selectMode) {
			binding.swipeRefreshLayout.setRefreshing(false);
		}
	}

	/** The presenter shows its select mode through this: the spinner and the confirmation bar. */
	@Override
	public void setRefreshing(boolean refresh) {
		selectMode = refresh;
		binding.swipeRefreshLayout.setRefreshing(refresh);
		binding.confirmationBar.setVisibility(refresh ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onFilterButtonClicked() {
		showFilterDialog();
	}

	@Override
	public void showNotConfigured() {
		adapter.clearItems();
		binding.swipeRefreshLayout.setRefreshing(false);
		binding.filterButton.setVisibility(View.VISIBLE);
		showMessage(getString(R.string.public_feed_not_configured));
	}

	@Override
	public void showSyncing() {
		binding.filterButton.setVisibility(View.GONE);
		binding.swipeRefreshLayout.setRefreshing(true);
		showMessage(getString(R.string.public_feed_syncing));
	}

	@Override
	public void showFilterState(boolean showIndicator, String searchTerm) {
		// With the indicator on, the no-results text names the search term; with it off, the
		// message is hidden.
		showMessage(showIndicator ? getString(R.string.public_feed_no_results, searchTerm) : null);
	}

	@Override
	public void hideFilteringIndicator() {
		binding.filteringIndicator.setVisibility(View.GONE);
	}

	@Override
	public void showFilterDialog() {
		startActivityForResult(new Intent(this, PublicFeedFilterActivity.class), FILTER_REQUEST);
	}

	@Override
	public void showFilteringIndicator() {
		binding.filteringIndicator.setVisibility(View.VISIBLE);
	}
}
