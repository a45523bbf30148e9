/*
 * Display contract driven by the presenter: grouped item list, refresh spinner, configured and
 * syncing screens, and the filter indicator and dialog.
 */
package ca.torvotix.feeds;

import ca.torvotix.feeds.item.FeedItem;

import java.util.List;

public interface FeedView {
	void showFeeds(List<FeedItem> items);

	void setRefreshing(boolean refresh);

	void onFilterButtonClicked();

	void showNotConfigured();

	void showSyncing();

	void showFilterState(boolean showIndicator, String searchTerm);

	void hideFilteringIndicator();

	void showFilterDialog();

	void showFilteringIndicator();
}
