/*
 * Fetches items from each configured feed source, drops those the local store reports as deleted,
 * buckets the rest by date range under header rows and hands them to the view. syncFeeds fetches
 * each source on an io thread through loadFeed and feedDao.filterNotDeleted. It then appends
 * results into feedItems on the main thread, and sortAndGroupItems rebuilds that list once every
 * source has finished. onStateChanged turns FeedStatus values into view calls and tab broadcasts.
 * Items picked through selectItem wait in itemsByPosition until the confirmation bar runs
 * saveAllItemStates or revertItemSelections, each of which empties the map.
 */
package ca.torvotix.feeds;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import ca.torvotix.Comparators;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.database.LocalFeedStore;
import ca.torvotix.feeds.custom.DateRanges;
import ca.torvotix.feeds.custom.SearchObservable;
import ca.torvotix.feeds.delegates.FeedStorage;
import ca.torvotix.feeds.delegates.PublicFeedAdapter;
import ca.torvotix.feeds.delegates.TabConfigurationFactory;
import ca.torvotix.feeds.fetch.FeedFetchTask;
import ca.torvotix.feeds.fetch.FeedStatus;
import ca.torvotix.feeds.item.FeedItem;
import ca.torvotix.feeds.item.FeedSource;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.databinding.FeedBinding;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PublicFeedPresenter extends BasePresenter implements DubLabFabButtonCoordinator.FabClickListener, DubLabFabButtonCoordinator.FilterChangeListener, DubLabFabButtonCoordinator.BackInterceptor {
	private final Context context;
	private final FeedView view;
	private final LocalFeedStore feedDao;
	private FeedStatus state;
	private final FeedBinding binding;
	private final PublicFeedAdapter adapter;
	/**
	 * Pending selections keyed by adapter position; selecting a position again replaces the stored
	 * item.
	 */
	private final HashMap<Integer, FeedItem> itemsByPosition;
	private final FeedStorage configurationHelper;
	private CompositeDisposable disposables;
	/**
	 * Shared working list: appendItems grows it during a sync, sortAndGroupItems replaces its
	 * contents with header-plus-item groups, and resetFeeds empties it.
	 */
	private final List<FeedItem> feedItems;
	/**
	 * Handed to the adapter in bindListeners; each SearchObservable it emits updates the filter
	 * indicator and the FILTERING state.
	 */
	private final PublishSubject<SearchObservable> filterSubject;
	/**
	 * While true, selectItem toggles an item's saved flag; set by enableFilterMode and cleared by
	 * clearFilterMode.
	 */
	private boolean filterMode;

	/**
	 * A null status skips the switch but is still stored. CONFIGURED starts a non-forced sync and
	 * broadcasts the active tab; NOT_FILTERING hides the indicator only when feed sources are
	 * configured.
	 */
	public final void onStateChanged(FeedStatus newState) {
		if(newState != null) {
			switch(newState) {
				case CONFIGURED:
					syncFeeds(false);
					updateTabConfiguration(true);
					break;
				case NOT_CONFIGURED:
					view.showNotConfigured();
					updateTabConfiguration(false);
					break;
				case SYNCING:
					view.showSyncing();
					break;
				case FILTERING:
					view.showFilteringIndicator();
					break;
				case NOT_FILTERING:
					if(configurationHelper.isConfigured()) {
						view.hideFilteringIndicator();
					}
					break;
			}
		}
		state = newState;
	}

	/**
	 * Blocks on get() until the fetch task finishes, so it has to run off the main thread;
	 * syncFeeds calls it on the io scheduler. The whole result list becomes one emission.
	 */
	private final Observable<List<FeedItem>> loadFeed(FeedSource.FeedEntry it) throws InterruptedException, ExecutionException {
		Log.d("mydebug", "url -> " + it.getUrl());
		ArrayList items = (ArrayList) new FeedFetchTask(context, it, false, false, "descending", 365).execute().get();
		//the Object cast selects the single-value overload instead of the Iterable one
		return (Observable) Observable.just((Object) items);
	}

	private final void logError(Throwable error) {
		Log.d("mydebug", "error-> " + error.getMessage());
		Log.d("mydebug", "error-> " + error.getLocalizedMessage());
	}


	//adds the items emitted after the dao mapping step
	private final void appendItems( List<FeedItem> itemList) {
		feedItems.addAll(itemList);
	}

	/**
	 * With no feed sources it returns before any view call, so neither the syncing screen nor a
	 * reset happens.
	 */
	private final void syncFeeds(final boolean force) {
		List<FeedSource.FeedEntry> feeds = configurationHelper.loadFeedSources();
		if(feeds.isEmpty()) {
			return;
		}
		// Each source is fetched separately, and a failing fetch is logged and becomes an empty
		// stream so the other sources still load. doOnSubscribe fires inside subscribe(), before
		// the subscription is added below. A forced refresh's resetFeeds therefore clears only the
		// earlier syncs and never cancels this one.
		Disposable subscription = Observable.fromIterable((Iterable) feeds)
			.subscribeOn(Schedulers.io())
			.doOnSubscribe((Consumer) new Consumer<Disposable>() {
				@Override
				public final void accept(Disposable it) {
					handleSync(force);
				}
			})
			.delay(1000L, TimeUnit.MILLISECONDS)
			.flatMap((Function) new Function() {
				@Override
				public Object apply(Object it) throws InterruptedException, ExecutionException {
					try {
						return loadFeed((FeedSource.FeedEntry) it);
					} catch(Exception e) {
						logError(e);
						return Observable.empty();
					}
				}
			})
			.flatMap((Function) new Function() {
				@Override
				public Object apply(Object it) {
					// flatMap needs an ObservableSource here, so filterNotDeleted's result is
					// merged as a stream of filtered lists.
					return feedDao.filterNotDeleted((List) it);
				}
			})
			.observeOn(AndroidSchedulers.mainThread())
			.doOnComplete((Action) new Action() {
				@Override
				public final void run() {
					sortAndGroupItems();
				}
			})
			.subscribe((Consumer) new Consumer<List<FeedItem>>() {
				@Override
				public final void accept(List<FeedItem> it) {
					appendItems(it);
				}
			}, (Consumer) new Consumer<Throwable>() {
				@Override
				public final void accept(Throwable p1) {
					logError(p1);
				}
			});
		// Registered so that resetFeeds and onDestroy can cancel a sync still in flight.
		disposables.addAll(new Disposable[]{subscription});
	}

	/**
	 * A forced refresh wipes the adapter, the list and earlier subscriptions; a normal sync only
	 * shows the syncing screen.
	 */
	private final void handleSync(boolean refresh) {
		if(refresh) {
			resetFeeds();
		} else {
			view.showSyncing();
		}
	}

//sorts, groups and displays the items
	private final void sortAndGroupItems() {
		// Sorting before bucketing keeps the comparator's order inside each date group.
		Collections.sort(feedItems, new Comparators.FeedItemComparator());


		List<FeedItem> today = new ArrayList<FeedItem>();
		List<FeedItem> yesterday = new ArrayList<FeedItem>();
		List<FeedItem> thisWeek = new ArrayList<FeedItem>();
		List<FeedItem> lastWeek = new ArrayList<FeedItem>();
		List<FeedItem> month = new ArrayList<FeedItem>();

		// Each group starts with its header row, so a group is non-empty only when its size
		// exceeds one.
		FeedItem todayHeader = new FeedItem(true, "Today");
		FeedItem yesterdayHeader = new FeedItem(true, "Yesterday");
		FeedItem weekHeader = new FeedItem(true, "This Week");
		FeedItem lastWeekHeader = new FeedItem(true, "Last Week");
		FeedItem monthHeader = new FeedItem(true, "This Month");


		today.add(todayHeader);
		yesterday.add(yesterdayHeader);
		thisWeek.add(weekHeader);
		lastWeek.add(lastWeekHeader);
		month.add(monthHeader);

		// Each item lands in the first range that matches, checked newest first. An item from
		// today goes only to today even if it is also in this week, and one older than this month
		// matches nothing and is dropped.
		for(FeedItem innerFeedItem:feedItems) {
			//skip items without a timestamp
			if(innerFeedItem.getTimestamp() == 0) {
				continue;
			}
			if(DateRanges.companion.isToday(innerFeedItem.getTimestamp())) {
				today.add(innerFeedItem);
			} else if(DateRanges.companion.isYesterday(innerFeedItem.getTimestamp())) {
				yesterday.add(innerFeedItem);
			} else if(DateRanges.companion.isInThisWeek(innerFeedItem.getTimestamp())) {
				thisWeek.add(innerFeedItem);
			} else if(DateRanges.companion.isInLastWeek(innerFeedItem.getTimestamp())) {
				lastWeek.add(innerFeedItem);
			} else if(DateRanges.companion.isThisMonth(innerFeedItem.getTimestamp())) {
				month.add(innerFeedItem);
			}
		}
		// The grouped lists already hold the sorted items, so the shared list is refilled from
		// them in group order.
		feedItems.clear();

		//a date range is only added back if it holds items besides its header
		if(today.size() > 1) {
			feedItems.addAll(today);
		}
		if(yesterday.size() > 1) {
			feedItems.addAll(yesterday);
		}
		if(thisWeek.size() > 1) {
			feedItems.addAll(thisWeek);
		}
		if(lastWeek.size() > 1) {
			feedItems.addAll(lastWeek);
		}
		if(month.size() > 1) {
			feedItems.addAll(month);
		}

		view.showFeeds(feedItems);
	}

	/**
	 * Every item recorded by selectItem is marked read and unsaved. The map is then cleared.
	 */
	private final void revertItemSelections() {
		Set<java.util.Map.Entry<Integer, FeedItem>> entries = ((Map) this.itemsByPosition).entrySet();
		Iterator iterator = entries.iterator();

		while(iterator.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			boolean notify = false;
			int position = ((Number) entry.getKey()).intValue();
			FeedItem item = (FeedItem) entry.getValue();
			// notify is false, so no per-row notifyItemChanged runs; the full adapter refresh
			// below redraws the rows instead.
			this.updateItemSelection(item, position, notify);
			item.setSaved(false);
			// Runs once per pending entry, not once after the loop.
			adapter.notifyDataSetChanged();
		}
		this.itemsByPosition.clear();
	}

	/**
	 * Only entries whose saved flag is set go to saveItem, which removes them from the store view
	 * and the adapter; the rest leave the map unchanged.
	 */
	private final void saveAllItemStates() {
		Set<java.util.Map.Entry<Integer, FeedItem>> entries = ((Map) this.itemsByPosition).entrySet();
		Iterator iterator = entries.iterator();

		while(iterator.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			int position = ((Number) entry.getKey()).intValue();
			FeedItem item = (FeedItem) entry.getValue();
			if(item.isSaved()) {
				this.saveItem(item, position);
			}
		}
		this.itemsByPosition.clear();
	}

	private final void updateTabConfiguration(boolean isConfigured) {
		// Local broadcast with action TAB_BROADCAST carrying the active or inactive tab parcelable
		// under CONFIGURATION_BUNDLE.
		Intent intent = new Intent("TAB_BROADCAST");
		Parcelable configuration;
		if(isConfigured) {
			configuration = new TabConfigurationFactory(context).createActiveTab();
		} else {
			configuration = new TabConfigurationFactory(context).createInactiveTab();
		}
		intent.putExtra("CONFIGURATION_BUNDLE", configuration);
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Runs once from the constructor, so binding, adapter and filterSubject must already be set.
	 */
	private final void bindListeners() {
		View.OnClickListener filterClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				view.onFilterButtonClicked();
			}
		};
		binding.filterButton.setOnClickListener(filterClickListener);
		SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				PublicFeedPresenter.this.refresh();
			}
		};
		binding.swipeRefreshLayout.setOnRefreshListener(refreshListener);

		// The confirmation bar takes Kotlin no-argument functions, hence these Lambda and
		// Function0 subclasses returning Unit.
		final class PositiveClickAction extends Lambda implements Function0 {
			PositiveClickAction() {
				super(0);
			}

			@Override
			public Object invoke() {
				this.performAction();
				return Unit.INSTANCE;
			}

			public final void performAction() {
				PublicFeedPresenter.this.saveAllItemStates();
			}
		}
		binding.confirmationBar.setPositive(new PositiveClickAction());

		final class NegativeClickAction extends Lambda implements Function0 {
			NegativeClickAction() {
				super(0);
			}

			@Override
			public Object invoke() {
				this.performAction();
				return Unit.INSTANCE;
			}

			public final void performAction() {
				PublicFeedPresenter.this.revertItemSelections();
			}
		}
		binding.confirmationBar.setNegative(new NegativeClickAction());

		PublicFeedAdapter adapter = this.adapter;
		PublishSubject<SearchObservable> onFilteringCompleteObservable = filterSubject;
		adapter.setFilterSubject(onFilteringCompleteObservable);

		Consumer<SearchObservable> filterConsumer = new Consumer<SearchObservable>() {
			@Override
			public final void accept(SearchObservable it) {
				FeedView view = PublicFeedPresenter.this.getView();
				// For example, with sources configured and a search that matched nothing (hasItems
				// false), showIndicator is true. The state moves to NOT_FILTERING only once
				// getFilteringComplete reports true.
				boolean showIndicator = configurationHelper.isConfigured() && !it.getHasItems();
				view.showFilterState(showIndicator, it.getSearchTerm());
				onStateChanged(it.getFilteringComplete() ? FeedStatus.NOT_FILTERING : FeedStatus.FILTERING);
			}
		};
		filterSubject.subscribe(filterConsumer);
	}


	/**
	 * Marks the item deleted in the store, so filterNotDeleted drops it on later syncs, and
	 * removes it from the adapter at position.
	 */
	public final void saveItem( FeedItem item, int position) {
		feedDao.markDeleted(item);
		adapter.removeItem(item, position);
	}

	/**
	 * Always marks the item read; the flag only decides whether the row at position is redrawn.
	 */
	public final void updateItemSelection( FeedItem item, int position, boolean remove) {
		feedDao.markRead(item);
		if(remove) {
			adapter.notifyItemChanged(position);
		}
	}

	@Override
	public void onFabButtonClicked( FloatingActionButton button, int drawable) {
		switch(drawable) {
			case R.drawable.edit_inactive:
				toggleFilterMode();
				break;
			case R.drawable.filter_inactive:
				view.showFilterDialog();
				break;
		}
	}

	private final void toggleFilterMode() {
		// Filter mode turns on only when the adapter has items and it is off; every other case,
		// including an empty adapter, turns it off.
		if(this.adapter.hasItems() && !filterMode) {
			enableFilterMode();
		} else {
			clearFilterMode();
		}
	}

	@Override
	public void onFilterChanged(boolean dialogOperationCompletedWithoutCancellation) {
		if(!dialogOperationCompletedWithoutCancellation) {
			//cleanup
			clearFilterMode();
			this.adapter.clearSelections();
		}
	}

	@Override
	public boolean shouldInterceptBack(boolean backPressed) {
		// Back presses are never intercepted.
		return false;
	}

	public final void updateConfigurationState() {
		FeedStatus status;
		if(!configurationHelper.isConfigured()) {
			status = FeedStatus.NOT_CONFIGURED;
		} else {
			status = FeedStatus.CONFIGURED;
		}
		onStateChanged(status);
	}

	/**
	 * Every selection is recorded, even outside filter mode, so confirm or revert still acts on
	 * it. The saved flag flips only in filter mode, so selecting the same item twice there leaves
	 * it unsaved.
	 */
	public final void selectItem(FeedItem feedItem, int position) {
		this.itemsByPosition.put(position, feedItem);

		if(filterMode) {
			feedItem.setSaved(!feedItem.isSaved());
			adapter.notifyItemChanged(position);
		}
	}

	public final void hideItem(FeedItem item, int position, boolean isFiltering) {
		// The store change always happens; the row is redrawn only while filtering.
		this.feedDao.markUnread(item);
		if(isFiltering) {
			this.adapter.notifyItemChanged(position);
		}
	}

	public final void refresh() {
		syncFeeds(true);
	}

	public final void clearFilterMode() {
		// Filter mode reuses the refresh spinner as its on-screen indicator.
		view.setRefreshing(false);
		filterMode = false;
	}

	public final void enableFilterMode() {
		view.setRefreshing(true);
		filterMode = true;
	}

	public final void resetFeeds() {
		//clear the old data
		this.adapter.clearItems();
		feedItems.clear();
		// clear() cancels running syncs but leaves the composite usable for the next one.
		disposables.clear();
	}

	public final FeedView getView() {
		return view;
	}

	@Override
	public void onDestroy() {
		// dispose(), unlike clear(), leaves the composite disposed, so any subscription added
		// afterwards is cancelled at once.
		disposables.dispose();
		super.onDestroy();
	}

	/**
	 * The store, adapter and binding are used as given; FeedStorage, the selection map and the
	 * filter subject are created here before listeners are bound.
	 */
	public PublicFeedPresenter( FeedView view, Context context, LocalFeedStore feedDao, FeedBinding binding, PublicFeedAdapter adapter) {
		super();
		this.view = view;
		this.context = context;
		this.feedDao = feedDao;
		this.binding = binding;
		this.adapter = adapter;
		this.itemsByPosition = new HashMap<Integer, FeedItem>();
		this.configurationHelper = new FeedStorage(context);
		this.disposables = new CompositeDisposable();
		this.feedItems = new ArrayList<FeedItem>();
		this.filterSubject = PublishSubject.create();
		this.bindListeners();
	}
}
