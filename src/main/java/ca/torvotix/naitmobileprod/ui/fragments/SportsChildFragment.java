/*
 * Shows one sports feed tab as an expandable list of date groups. newInstance packs the config
 * item into arguments, and onCreate copies them into fields. onActivityCreated then re-shows
 * groups already loaded, attaches to a SportsFeedTask still running for the same title, or starts
 * and registers a new task. When the task finishes it hands the grouped map to showGroups, which
 * binds a SportsAdapter and expands every group. The parent fragment must implement both
 * CallbackRegistry and ImageHost, since it is cast to each without a check.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.WebScreenNew;
import ca.torvotix.tasks.BaseFeedTask;
import ca.torvotix.tasks.BaseTask;

import com.c.a.model.ConfigNode;
import com.c.a.model.FeedResult;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * One sports tab: the feed at the config item's "url", grouped by date, with thumbnails loaded by
 * the parent (ImageHost). The running load is registered with the parent (CallbackRegistry) under
 * the tab title, so a re-created tab does not start a second one. A row with a link or a
 * description opens WebScreenNew.
 */
public class SportsChildFragment extends Fragment implements View.OnClickListener {

	/** Implemented by the parent fragment: loads a thumbnail into a row's image. */
	public interface ImageHost {
		void loadThumbnail(String imageUrl, ImageView imageView);
	}

	/** Implemented by the parent fragment: holds the running load of each tab by title. */
	public interface CallbackRegistry {
		/**
		 * May return null, or a reference whose task was collected or has finished;
		 * onActivityCreated treats all of these as no running load.
		 */
		WeakReference<BaseTask> getCallback(String tabTitle);

		/**
		 * Called before execute, so a tab re-created while the load runs finds the task.
		 */
		void registerCallback(String tabTitle, BaseTask task);

		/**
		 * Called only from onPostExecute, and only when the fragment is still added.
		 */
		void unregisterCallback(String tabTitle);
	}

	private String title;
	private String url;
	private boolean isPrivate;
	private String sortType;
	private boolean reload;
	private int windowDays;
	/**
	 * Null until a load is delivered; it lives with this instance, so a re-created view reuses it
	 * without loading again.
	 */
	private Map<String, ArrayList<FeedResult.Item>> groups;

	/**
	 * "private" is true only when the attribute is exactly "true"; a missing or "TRUE" value gives
	 * false.
	 */
	public static SportsChildFragment newInstance(ConfigNode item, String sortType, boolean filterFlag, boolean reload, int rssWindowDays) {
		SportsChildFragment fragment = new SportsChildFragment();
		Bundle args = new Bundle();
		args.putString("title", item.getAttribute("title"));
		args.putString("url", item.getAttribute("url"));
		args.putBoolean("private", "true".equals(item.getAttribute("private")));
		args.putString("sortType", sortType);
		args.putBoolean("filter", filterFlag);
		args.putBoolean("reload", reload);
		args.putInt("rssWindowDays", rssWindowDays);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		title = args.getString("title");
		url = args.getString("url");
		isPrivate = args.getBoolean("private");
		sortType = args.getString("sortType");
		reload = args.getBoolean("reload");
		// The default of 365 applies only when the arguments lack the key, which never happens for
		// arguments built by newInstance.
		windowDays = args.getInt("rssWindowDays", 365);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		ExpandableListView list = (ExpandableListView) view.findViewById(android.R.id.list);
		list.setEmptyView(view.findViewById(android.R.id.empty));
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming every group click stops groups from collapsing; showGroups expands
				// them all.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the view was rebuilt, so the data already loaded is shown again instead of fetched.
		if (groups != null) {
			showGroups();
			return;
		}
		CallbackRegistry registry = (CallbackRegistry) getParentFragment();
		WeakReference<BaseTask> ref = registry.getCallback(title);
		BaseTask running = ref == null ? null : ref.get();
		// A task that finished while the fragment was detached stays registered with its result
		// dropped, so FINISHED also starts a new load.
		if (running == null || running.getStatus() == AsyncTask.Status.FINISHED) {
			setLoading(true);
			SportsFeedTask task = new SportsFeedTask(this);
			registry.registerCallback(title, task);
			task.execute();
		} else if (running instanceof SportsFeedTask) {
			setLoading(true);
			((SportsFeedTask) running).fragmentRef = new WeakReference<SportsChildFragment>(this);
		}
	}

	private void setLoading(boolean loading) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
			TextView message = (TextView) view.findViewById(R.id.lblMsg);
			message.setVisibility(loading ? View.GONE : View.VISIBLE);
			// The text is cleared while loading so no earlier message lingers under the spinner.
			message.setText(loading ? "" : getString(R.string.msg_no_sports));
		}
	}

	private void showGroups() {
		View view = getView();
		// The result can arrive after the view is gone; the groups are kept and shown on the next
		// onActivityCreated.
		if (view == null) {
			return;
		}
		setLoading(false);
		ExpandableListView list = (ExpandableListView) view.findViewById(android.R.id.list);
		SportsAdapter adapter = new SportsAdapter(groups);
		list.setAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			list.expandGroup(i);
		}
	}

	@Override
	public void onClick(View view) {
		// The tag is set in getChildView, and only rows with a link or description get this
		// listener.
		FeedResult.Item item = (FeedResult.Item) view.getTag();
		AppState.selectedFeedItem = item;
		Intent details = new Intent(getActivity(), WebScreenNew.class);
		// A link is preferred; otherwise the description is wrapped in a minimal HTML page.
		if (!StringUtils.isEmpty(item.getLink())) {
			details.putExtra("com.dub.app.web_url", item.getLink());
		} else {
			details.putExtra("com.dub.app.html_text", "<html><head></head><body>" + item.getDescription() + "</body></html>");
		}
		details.putExtra("com.dub.app.banner_title", getString(R.string.detail));
		details.putExtra("com.dub.app.share_title", item.getShareTitle());
		getActivity().startActivity(details);
	}

	private static class SportsFeedTask extends BaseFeedTask {

		/**
		 * Not final, so onActivityCreated can repoint it at a re-created fragment.
		 */
		private WeakReference<SportsChildFragment> fragmentRef;
		private final Context context;
		private final String title;

		SportsFeedTask(SportsChildFragment fragment) {
			super(fragment.getActivity(), fragment.url, fragment.reload, fragment.isPrivate, fragment.sortType, fragment.windowDays);
			fragmentRef = new WeakReference<SportsChildFragment>(fragment);
			// Holds the application context, which outlives the activity the task was started
			// from.
			context = fragment.getActivity().getApplicationContext();
			title = fragment.title;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return BaseFeedTask.groupByDate(loadEntries(params), context);
		}

		@Override
		protected void onPostExecute(Object result) {
			SportsChildFragment fragment = fragmentRef.get();
			// When the fragment is gone or detached the result is dropped and the registry entry
			// stays, which the FINISHED check in onActivityCreated handles.
			if (fragment != null && fragment.isAdded()) {
				((CallbackRegistry) fragment.getParentFragment()).unregisterCallback(title);
				// The unchecked cast relies on doInBackground returning the map from groupByDate.
				fragment.groups = (Map<String, ArrayList<FeedResult.Item>>) result;
				fragment.showGroups();
			}
		}
	}

	/** Date groups in key order; the key's first character orders them and is not shown. */
	private class SportsAdapter extends BaseExpandableListAdapter {

		private final Map<String, ArrayList<FeedResult.Item>> groups;
		private final String[] keys;

		SportsAdapter(Map<String, ArrayList<FeedResult.Item>> groups) {
			this.groups = groups;
			keys = groups.keySet().toArray(new String[0]);
			// The sort uses whole keys, prefix included; for example, keys "bApr" and "anow" order
			// as "anow" then "bApr", shown as " " and "Apr".
			Arrays.sort(keys);
		}

		@Override
		public int getGroupCount() {
			return keys.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(keys[groupPosition]).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			String key = keys[groupPosition];
			// Drops the ordering character; an empty key is shown unchanged.
			String shown = key.length() > 0 ? key.substring(1) : key;
			// The "now" group is shown with a blank header.
			return "now".equals(shown) ? " " : shown;
		}

		@Override
		public FeedResult.Item getChild(int groupPosition, int childPosition) {
			return groups.get(keys[groupPosition]).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are bare positions, and hasStableIds reports that they are not stable.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// The group layout's root must be a TextView for the cast below.
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.widget_list_item_text_only, parent, false);
			((TextView) view).setText((String) getGroup(groupPosition));
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.widget_list_item_2_new, parent, false);
			FeedResult.Item item = getChild(groupPosition, childPosition);
			TextView titleView = (TextView) view.findViewById(R.id.list_item_2_text1_id);
			titleView.setText(StringUtils.isEmpty(item.getTitle()) ? "" : Html.fromHtml(item.getTitle()));
			long published = item.getPublishedTime();
			((TextView) view.findViewById(R.id.list_item_2_text2_1_id)).setText(
					published == 0 ? "" : BaseFeedTask.formatDate("MMM dd, yyyy", published));
			ImageView image = (ImageView) view.findViewById(R.id.list_2_image_id);
			// Reset first, because a recycled row still holds the previous item's thumbnail.
			image.setImageResource(R.drawable.icon_sports_item);
			// The "image" property wins, then "thumbnail", then the item's own image URL.
			String imageUrl = !StringUtils.isEmpty(item.getProperty("image")) ? item.getProperty("image")
					: !StringUtils.isEmpty(item.getProperty("thumbnail")) ? item.getProperty("thumbnail") : item.getImageUrl();
			if (!StringUtils.isEmpty(imageUrl)) {
				((ImageHost) getParentFragment()).loadThumbnail(imageUrl, image);
			}
			boolean hasDetails = !StringUtils.isEmpty(item.getLink()) || !StringUtils.isEmpty(item.getDescription());
			view.findViewById(R.id.arrow).setVisibility(hasDetails ? View.VISIBLE : View.INVISIBLE);
			// A null listener and an INVISIBLE arrow (which keeps its space) stop a recycled row
			// from staying clickable.
			view.setOnClickListener(hasDetails ? SportsChildFragment.this : null);
			view.setTag(item);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable, so the row's own click listener handles taps.
			return false;
		}
	}
}
