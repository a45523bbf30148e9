/*
 * Loads one or more feeds into a single list. load gathers the feed urls, clears the items and
 * starts one FeedTask per url, counting them in pending. Each finished task passes its items to
 * addItems, which merges them, sorts by time and trims to the page limit. When the last task is
 * in, addItems stops the spinner and shows the empty message if nothing came. The host activity
 * gets row and More clicks, and is asked for feeds, images and listener registration, only through
 * the interfaces it implements.
 */
package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.EntryProvider;
import ca.torvotix.naitmobileprod.ui.contracts.ImageLoader;
import ca.torvotix.naitmobileprod.ui.contracts.ListenerRegistry;
import ca.torvotix.tasks.BaseFeedTask;

import com.c.a.model.ConfigNode;
import com.c.a.model.FeedResult;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the dashboard's feed pages (news, events, videos, sports): the items of every feed the
 * host gives for the page (EntryProvider, by the page title; each entry's "url"), or of the one
 * url given, merged in the page's order and cut to the page limit (0: no limit). A row is the
 * item's title, date and thumbnail, tagged with the item and clicked through to the host, which
 * opens it. Each feed task is registered with the host (ListenerRegistry). The page's "More" link, tagged
 * with the page title, is clicked through to the host too, which opens the page's module.
 */
public abstract class DashboardFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private final List<FeedResult.Item> items = new ArrayList<FeedResult.Item>();
	private BaseAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private TextView emptyView;
	/**
	 * The number of feed tasks still running for the current load; addItems counts it down.
	 */
	private int pending;

	/** The page title, which names the page's feeds to the host. */
	protected abstract int getTitleId();

	/**
	 * The page settings travel in the fragment arguments and are read back each time they are
	 * needed.
	 */
	protected static Bundle arguments(String url, int pageLimit, String order, boolean refresh, boolean authenticated, int windowDays) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putInt("pageLimit", pageLimit);
		args.putString("order", order);
		args.putBoolean("refresh", refresh);
		args.putBoolean("authenticated", authenticated);
		args.putInt("windowDays", windowDays);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dashboard_feed, container, false);
		View more = view.findViewById(R.id.dashboard_link_text_id);
		// The tag carries the page title string, which tells the host which page's More link was
		// clicked.
		more.setTag(getString(getTitleId()));
		if (getActivity() instanceof View.OnClickListener) {
			more.setOnClickListener((View.OnClickListener) getActivity());
		}
		ListView list = (ListView) view.findViewById(R.id.lvList);
		emptyView = (TextView) view.findViewById(R.id.tvEmpty);
		list.setEmptyView(emptyView);
		list.setAdapter(adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public FeedResult.Item getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.widget_list_item_2_new, null);
					// The fixed id, together with the item tag set in bindRow, lets the host's
					// click listener recognise a feed row and its item.
					convertView.setId(R.id.list_item_2_id);
					if (getActivity() instanceof View.OnClickListener) {
						convertView.setOnClickListener((View.OnClickListener) getActivity());
					}
				}
				bindRow(convertView, getItem(position));
				return convertView;
			}
		});
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(this);
		load(getArguments().getBoolean("refresh", false));
		return view;
	}

	private void bindRow(View row, FeedResult.Item item) {
		row.setTag(item);
		((TextView) row.findViewById(R.id.list_item_2_text1_id)).setText(item.getTitle());
		// A time of 0 or less shows no date; any later time is shown relative to now.
		long time = item.getTimeMillis();
		((TextView) row.findViewById(R.id.list_item_2_text2_1_id)).setText(
				time > 0 ? BaseFeedTask.formatRelativeTime(getActivity(), time, System.currentTimeMillis()) : "");
		ImageView image = (ImageView) row.findViewById(R.id.list_2_image_id);
		String imageUrl = item.getImageUrl();
		// The thumbnail shows only when there is an image url and the host is an ImageLoader.
		if (!StringUtils.isEmpty(imageUrl) && getActivity() instanceof ImageLoader) {
			image.setVisibility(View.VISIBLE);
			((ImageLoader) getActivity()).load(imageUrl, image);
		} else {
			image.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		load(true);
	}

	private void load(boolean refresh) {
		List<String> urls = new ArrayList<String>();
		String url = getArguments().getString("url");
		// A url argument takes the place of the host's feed entries; entries without a url are
		// skipped.
		if (!StringUtils.isEmpty(url)) {
			urls.add(url);
		} else if (getActivity() instanceof EntryProvider) {
			List<ConfigNode> entries = ((EntryProvider) getActivity()).getEntries(getString(getTitleId()));
			if (entries != null) {
				for (ConfigNode entry : entries) {
					if (!StringUtils.isEmpty(entry.getValue("url"))) {
						urls.add(entry.getValue("url"));
					}
				}
			}
		}
		// The list is emptied before the tasks start, and each load resets pending to the new task
		// count.
		items.clear();
		adapter.notifyDataSetChanged();
		emptyView.setText("");
		pending = urls.size();
		swipeRefresh.setRefreshing(pending > 0);
		// With no url at all no task runs, so the empty message is set here instead of in
		// addItems.
		if (pending == 0) {
			emptyView.setText(R.string.msg_no_items);
		}
		for (String feedUrl : urls) {
			FeedTask task = new FeedTask(feedUrl, refresh);
			if (getActivity() instanceof ListenerRegistry) {
				((ListenerRegistry) getActivity()).addListener(getString(getTitleId()) + ":" + feedUrl, task);
			}
			task.execute();
		}
	}

	private void addItems(FeedResult.Item[] feedItems) {
		if (feedItems != null) {
			Collections.addAll(items, feedItems);
		}
		final boolean ascending = "ascending".equalsIgnoreCase(getArguments().getString("order"));
		Collections.sort(items, new Comparator<FeedResult.Item>() {
			@Override
			public int compare(FeedResult.Item a, FeedResult.Item b) {
				// Example: times 5, 9 and 7 sort as 9, 7, 5, unless order is "ascending" (case
				// ignored), which gives 5, 7, 9.
				return ascending ? Long.compare(a.getTimeMillis(), b.getTimeMillis()) : Long.compare(b.getTimeMillis(), a.getTimeMillis());
			}
		});
		int limit = getArguments().getInt("pageLimit", 0);
		// Example: limit 10 with 14 items drops the last 4, which are the oldest in the default
		// order; limit 0 keeps every item.
		while (limit > 0 && items.size() > limit) {
			items.remove(items.size() - 1);
		}
		adapter.notifyDataSetChanged();
		// Example: two feeds set pending to 2; the first result leaves 1 and the spinner running,
		// and the second brings it to 0 and stops the spinner.
		if (--pending <= 0) {
			swipeRefresh.setRefreshing(false);
			if (items.isEmpty()) {
				emptyView.setText(R.string.msg_no_items);
			}
		}
	}

	private class FeedTask extends BaseFeedTask {

		FeedTask(String url, boolean refresh) {
			// Each task gets the page's authentication, order and window, with 365 days as the
			// default window.
			super(getActivity(), url, refresh, getArguments().getBoolean("authenticated", false),
					getArguments().getString("order"), getArguments().getInt("windowDays", 365));
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchInBackground(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A result that arrives after the fragment is detached is dropped, so it neither
			// touches the list nor counts down pending.
			if (isAdded()) {
				addItems((FeedResult.Item[]) result);
			}
		}
	}
}
