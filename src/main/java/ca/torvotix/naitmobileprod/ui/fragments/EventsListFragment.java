/*
 * Loads every source of a comma-separated list in parallel, each through its own ItemListLoader
 * keyed by its URL, and keeps the latest entries for each source. Each result redraws the list by
 * walking the sources in list order and keeping the entries that pass the date filter, so the
 * display order never depends on which load finished first. Changing the source cancels and
 * forgets all earlier loads; changing the filter only re-filters what is already loaded.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.torvotix.agenda.ItemListLoader;
import ca.torvotix.agenda.ItemsContract;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.EventListAdapter;
import ca.torvotix.naitmobileprod.ui.EventDetailActivity;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEventsActivity;

import com.c.a.model.CalendarEntryList.CalendarEntry;
import com.c.a.model.ConfigNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The events of one tab (a ConfigNode.Filter): each of the tab's calendar sources is loaded through
 * its own ItemListLoader and the entries are merged, then narrowed by the "event_filter_array"
 * index (0 all, 1 today, 2 next 7 days, 3 next 30 days). A tap selects the event and opens its
 * detail (phone) or reloads the detail pane (tablet).
 */
public class EventsListFragment extends Fragment implements ItemsContract.ItemsCallbacks, AdapterView.OnItemClickListener {

	/**
	 * Keyed by source URL; showItems also uses it to tell current loads from ones that a later
	 * load replaced.
	 */
	private final Map<String, ItemListLoader> loaders = new LinkedHashMap<String, ItemListLoader>();
	private final Map<String, ArrayList<CalendarEntry>> entriesBySource = new LinkedHashMap<String, ArrayList<CalendarEntry>>();
	private EventListAdapter adapter;
	private ListView listView;
	private View emptyView;
	/**
	 * Empty until the first load; showEntries walks it to decide what to show and in which order.
	 */
	private String[] sources = new String[0];
	private int filterIndex;

	public static EventsListFragment newInstance(String key, String title, String source) {
		EventsListFragment fragment = new EventsListFragment();
		Bundle args = new Bundle();
		args.putString("key", key);
		args.putString("title", title);
		args.putString("source", source);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_events_list, container, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		adapter = new EventListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// An empty view the tablet set before this view existed is kept; the layout's own is used
		// only when none was given.
		if (emptyView == null) {
			emptyView = view.findViewById(android.R.id.empty);
		}
		listView.setEmptyView(emptyView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null && args.getString("source") != null) {
			load(args.getString("source"));
		}
	}

	@Override
	public void onDestroyView() {
		View view = getView();
		// Only the layout's own empty view is forgotten, so one supplied by the tablet survives a
		// rebuilt view.
		if (view != null && emptyView == view.findViewById(android.R.id.empty)) {
			emptyView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		for (ItemListLoader loader : loaders.values()) {
			loader.cancel();
		}
		super.onDestroy();
	}

	/** The tablet's view shown when the list is empty. */
	public void setEmptyView(View view) {
		// A replaced empty view is hidden so that two never show at once.
		if (emptyView != null && emptyView != view) {
			emptyView.setVisibility(View.GONE);
		}
		emptyView = view;
		if (listView != null) {
			listView.setEmptyView(view);
		}
	}

	/** Shows the events of another source (the tablet's source spinner). */
	public void showSource(ConfigNode.Filter source) {
		load(source.getSource());
	}

	public void setFilterIndex(int index) {
		filterIndex = index;
		// Filtering reuses the entries already loaded; nothing is fetched again.
		showEntries();
	}

	public void onPositionSelected(int position) {
		setFilterIndex(position);
	}

	private void load(String source) {
		for (ItemListLoader loader : loaders.values()) {
			loader.cancel();
		}
		loaders.clear();
		entriesBySource.clear();
		// For example "a,b" gives two sources, while a null or empty string gives none and the
		// list stays empty.
		sources = source == null || source.length() == 0 ? new String[0] : source.split(",");
		// The list is redrawn before any loader starts, so the old source's events disappear right
		// away.
		showEntries();
		for (String url : sources) {
			ItemListLoader loader = new ItemListLoader(this);
			loaders.put(url, loader);
			loader.load(getActivity(), url, false, false);
		}
	}

	private boolean matchesFilter(CalendarEntry entry) {
		if (filterIndex <= 0) {
			return true;
		}
		long start = entry.getStartTime();
		long from = TimeUtils.startOfToday();
		// Index 1 maps to 1 day, 2 to 7 days and anything higher to 30 days from
		// TimeUtils.startOfToday(); with index 2 the window is [today's start, today's start + 7
		// days), so an event three days out passes, while one exactly seven days out or one from
		// yesterday does not.
		long days = filterIndex == 1 ? 1 : filterIndex == 2 ? 7 : 30;
		return start >= from && start < from + TimeUnit.DAYS.toMillis(days);
	}

	private void showEntries() {
		// Before onCreateView there is no adapter; the entries stay in entriesBySource for a later
		// call.
		if (adapter == null) {
			return;
		}
		List<CalendarEntry> shown = new ArrayList<CalendarEntry>();
		for (String url : sources) {
			// A source that is still loading has no entry yet and adds nothing.
			ArrayList<CalendarEntry> entries = entriesBySource.get(url);
			if (entries != null) {
				for (CalendarEntry entry : entries) {
					if (matchesFilter(entry)) {
						shown.add(entry);
					}
				}
			}
		}
		adapter.clear();
		adapter.setEvents(shown);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.setSelectedPosition(position);
		// A tablet redraws its detail pane in place; a phone opens a new detail screen titled like
		// this tab.
		if (getActivity() instanceof TabletEventsActivity) {
			((TabletEventsActivity) getActivity()).reloadDetails();
		} else {
			Intent intent = new Intent(getActivity(), EventDetailActivity.class);
			intent.putExtra("com.dub.app.banner_title", getArguments() == null ? null : getArguments().getString("title"));
			startActivity(intent);
		}
	}

	@Override
	public void onProgress(Object... values) {
	}

	@Override
	public void showLoading(String module) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideLoading(String module) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.progress).setVisibility(View.GONE);
		}
	}

	@Override
	public void showError(String module, ArrayList<CalendarEntry> items) {
		// A failed source loses any entries it had, and the other sources are shown without it.
		entriesBySource.remove(module);
		showEntries();
	}

	@Override
	public void showItems(String module, ArrayList<CalendarEntry> items) {
		// A result from a loader that load has since dropped is ignored, so an old source cannot
		// come back into the list.
		if (loaders.containsKey(module)) {
			entriesBySource.put(module, items);
			showEntries();
		}
	}
}
