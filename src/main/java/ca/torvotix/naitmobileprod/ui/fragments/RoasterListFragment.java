/*
 * Lists one course section's roster, sorted by name, from AppState maps chosen by a filter index
 * (0 all, 1 staff, 2 students). newInstance stores the arguments, and initViews reads them, builds
 * the adapter, restores the saved filter from AppCache and starts a load through
 * UserDirectoryLoader. The loader reports back through the LoadListener callbacks: onLoadStarted
 * and onLoadCancelled drive the refresh spinner and empty text, and onLoadFinished re-applies the
 * filter and selects the first row. Selection reaches either the phone detail activity through
 * CourseScreenListener or the tablet screen through AppState.selectedContact.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.agenda.LoadListener;
import ca.torvotix.agenda.UserDirectoryLoader;
import ca.torvotix.comparators.NameComparator;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.filter.dialog.FilterDialog;
import ca.torvotix.filter.icons.FilterDrawables;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.AdapterUtils;
import ca.torvotix.naitmobileprod.adapters.RoasterAdapter;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletCoursesScreen;
import ca.torvotix.ui.CourseScreenListener;

import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.mobile.core.model.Roster;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen shows course roster ( student and staff list )
 */
public class RoasterListFragment extends BaseReadUnreadFragment
    implements
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener,
    LoadListener.Callbacks {

	/**
	 * CourseScreenListener used to notify controlled to show the detail of selected item
	 */
	private CourseScreenListener activityCallback = null;
	/**
	 * Listview display stuff list
	 */
	private ListView listView;
	/**
	 * TextView shows empty message
	 */
	private TextView emptyView;
	/**
	 * SwipeRefreshLayout provde pull to refresh ability of listview
	 */
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Course official id
	 */
	private String sectionId;
	/**filter type **/
	private int filterIndex;

	/**
	 * Defaults to true when the argument is missing; load later overwrites it with its featured
	 * flag.
	 */
	private boolean privateSection;

	private boolean reloadOnStart;

  /**
   * Created in onCreate, so it exists before onCreateView triggers the first load.
   */
  private UserDirectoryLoader directoryLoader;
	private String baseUrl;

	/**
	 * Set empty arguments
	 */
	public RoasterListFragment() {
		// Ensures getArguments is non-null for loadRoster; newInstance replaces this bundle with a
		// filled one.
		setArguments(new Bundle());
	}

	/**
	 * Instance a Roaster listview
	 * @param baseUrl API of site
	 * @param privateSection
	 * @param featuredId
	 * @return RoasterListFragment
	 */
	public static RoasterListFragment newInstance(final String baseUrl,
			final boolean privateSection, final boolean reload,
			final String featuredId) {
		// These keys must match those read in initViews; featuredId becomes the section id used to
		// index the roster maps.
		final RoasterListFragment f = new RoasterListFragment();
		final Bundle args = new Bundle();

	  args.putString("baseUrl", baseUrl);
		args.putBoolean("isPrivate", privateSection);
		args.putBoolean("reload", reload);
		args.putString("sectionID", featuredId);

		f.setArguments(args);

		return f;
	}

	/**
	 * Hides the activity's progress only when refresh is not blocked and the fragment is attached.
	 */
	@Override
	public void checkConnection() {
		if (!isRefreshBlocked() && AdapterUtils.isAttached(this)) {
			activityCallback.showProgress(false, 0);
		}
	}

	@Override
	public void showFilterDialog(int currentType) {

		if (adapter == null) {
			return;
		}

		// The saved value is written by onFilterChanged as String.valueOf(int), so parseInt reads
		// back the last chosen filter.
		String selectedItem = AppCache.getInstance().get("com.dub.app.courses_roaster_filter_selected_item");

		if (!StringUtils.isEmpty(selectedItem)) {
			this.filterIndex = Integer.parseInt(selectedItem);
		}

		final FilterDialog dialog = FilterDialog.create(getActivity(),
				"roaster_filter_array", filterIndex);
		dialog.setListener(this);
		dialog.show();
	}

	@Override
	public android.content.Context getContext() {
		return this.getActivity();
	}

	private boolean isRefreshBlocked() {
    return true;
	}

	@Override
	public void onAttach(android.content.Context context) {
		super.onAttach(context);
		// The activity must implement CourseScreenListener, or this cast throws
		// ClassCastException.
		if (context instanceof Activity) {
			activityCallback = (CourseScreenListener) getActivity();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Marks the fragment not visible to the user before the base class's onCreate runs.
		setUserVisibleHint(false);
		super.onCreate(savedInstanceState);
		initPresenter();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_course_child_list,
				null);
		initViews(root);

		return root;
	}

	/**
	 * Replaces the adapter's items with the filtered, sorted list, shows the no-results text if it
	 * is empty, saves the choice in AppCache and selects the first row.
	 */
	@Override
	public void onFilterChanged(int filterType) {
		this.filterIndex = filterType;

		// load the list
		if (adapter == null) {
			return;
		}

		adapter.clear();

		List<Object> filteredItems = getFilteredItems(filterType);

		adapter.setItems(filteredItems);

		if (filteredItems.size() == 0) {
			showEmptyMessage(true);
		}

		// save selected filter type
		AppCache.getInstance().put(
				"com.dub.app.courses_roaster_filter_selected_item",
				String.valueOf(filterType));

		applyFilterAt(0);
	}

	/**
	 * Applies and saves the filter, then sets the header icon from the same "roaster_filter_array"
	 * entry when one exists.
	 */
	@Override
	public void onFilterSelected(int index, String itemTitle) {
		final int type = index;
    this.filterIndex = index;
		// save this value
		onFilterChanged(type);

		final Drawable d = FilterDrawables.getDrawable(getActivity(),
				"roaster_filter_array", type);

		if (d != null) {
			setHeaderIcon(R.id.header_filter_view_id, d);
		}
	}

	/**
	 * On the phone detail screen the tapped row is highlighted and the selected course is shown;
	 * on the tablet screen the row becomes the selected contact and is pushed to the detail pane.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		if (adapter == null) {
			return;
		}
		if (getActivity() instanceof CoursesDetailScreen) {
			adapter.setSelected(position);
			adapter.notifyDataSetChanged();
			activityCallback.showCourse(AppState.selectedCourse, 0);
		} else if (getActivity() instanceof TabletCoursesScreen) {
			applyFilterAt(position);
		}
	}

	/**
	 * A cancelled load with an empty adapter shows the no-results text and always stops the
	 * spinner.
	 */
	@Override
	public void onLoadCancelled(String type) {
		if (adapter != null && adapter.getCount() < 1) {
			showEmptyMessage(true);
		}

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Asks for login when the section is private and no password is cached; the empty view text is
	 * replaced with the unable message either way.
	 */
	@Override
	public void onLoadComplete(String type, Object[] args) {
		if (privateSection && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
			activityCallback.promptLogin();
		}
		if (emptyView != null) {
			emptyView.setText(R.string.unable_event_msg);
		}
	}

	/**
	 * A private section with no network asks for login and returns without touching the list;
	 * otherwise the list is rebuilt from AppState and row 0 selected.
	 */
	@Override
	public void onLoadFinished(String type, Object[] args) {
    if(privateSection && !CommonUtil.isNetworkAvailable()) {
      activityCallback.promptLogin();
      return;
    }
    checkConnection();
    onFilterChanged(filterIndex);
    applyFilterAt(0);
	}

	@Override
	public void onLoadStarted(final String type) {
		showEmptyMessage(false);

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
	}

	@Override
	public void onProgress(Object[] values) {
	}

	@Override
	public void onRefresh() {
    // Clears base-class state, then reloads with the refresh flag set.
    super.resetState();
		loadRoster(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loader is released on resume and cancelled on stop, so no load started before
		// stopping finishes into a stopped fragment.
		if(directoryLoader != null) {
      directoryLoader.release();
    }
		checkConnection();
	}

	@Override
	public void onStop() {
		super.onStop();
    if(directoryLoader != null) {
      directoryLoader.cancel();
    }
	}

	/**
	 * Needs listView from initViews; the empty view is the TextView attached there.
	 */
	public void showEmptyMessage(boolean show) {
		if (listView.getEmptyView() != null) {
			((TextView) listView.getEmptyView()).setText(show ? getString(R.string.no_results) : "");
		}
	}

	private void applyFilterAt(int filterAt) {
		if (adapter == null) {
			return;
		}

		// With an empty adapter, the shared selected person is cleared, so the tablet pane gets
		// null.
		if (adapter.getCount() > 0 && adapter.getCount() >= filterAt) {
			adapter.setSelected(filterAt);
		} else {
			AppState.selectedContact = null;
		}

		// Runs even when nothing is selected, so the tablet pane is told about the cleared contact
		// too.
		notifyTabletActivity();
	}

	/**
	 * Picks the AppState map by filter type; any other value keeps the empty local map, giving an
	 * empty list. The section's contacts are copied into a new list, so sorting it leaves the
	 * shared map's list in its order.
	 */
	private List<Object> getFilteredItems(int filterType) {
		Map<String, ArrayList<Roster.Contact>> rosters = new HashMap<>();
		switch (filterType) {
		case 0:
			rosters = AppState.rostersAll;
			break;
		case 1:
			rosters = AppState.rostersStaff;
			break;
		case 2:
			rosters = AppState.rostersStudents;
			break;
		default:
			break;
		}

		final ArrayList<Object> arrayList = new ArrayList<Object>();
		final ArrayList<Roster.Contact> tmp = rosters.get(sectionId);
		if (tmp != null) {
			arrayList.addAll(tmp);
		}
		ListSorter.sortWith(arrayList, new NameComparator());

		return arrayList;
	}

	private void initPresenter() {
    directoryLoader = new UserDirectoryLoader(this);
	}

	private void initViews(final View parent) {

		// Arguments come from newInstance; without them the section id and base URL are null and
		// privateSection defaults to true.
		sectionId = getArguments().getString("sectionID");

		privateSection = getArguments().getBoolean("isPrivate", true);
		reloadOnStart = getArguments().getBoolean("reload", false);

    baseUrl = getArguments().getString("baseUrl");

		listView = (ListView) parent.findViewById(R.id.lvList);
		emptyView = (TextView) parent.findViewById(R.id.tvEmpty);

		listView.setEmptyView(emptyView);

		adapter = new RoasterAdapter(getContext(), this);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		refreshLayout = (SwipeRefreshLayout) parent
				.findViewById(R.id.swipeRefresh);
		refreshLayout.setOnRefreshListener(this);

		// Starts at 0 (all) and is replaced by the saved filter when AppCache holds one.
		filterIndex = 0;

		String selectedItem = AppCache.getInstance().get("com.dub.app.courses_roaster_filter_selected_item");

		if (!StringUtils.isEmpty(selectedItem)) {
			filterIndex = Integer.parseInt(selectedItem);
		}

		// The first load runs as soon as the views exist, without the refresh flag.
		loadRoster(false);
	}

  /**
   * Stores the parameters in the fields before loading, so later refreshes reuse them; an empty
   * base URL skips the loader entirely and no load callbacks follow.
   */
  @Override
  public void load(String api, String id, boolean refresh, boolean featured) {
    privateSection = featured;
    baseUrl = api;
    sectionId = id;
    if (!StringUtils.isEmpty(baseUrl)) {
      directoryLoader.load(baseUrl, sectionId, refresh, featured);
    }
  }

	/**
	 * Passes the stored fields back into load, so a refresh repeats the last request with the
	 * refresh flag.
	 */
	private void loadRoster(final boolean forRefresh) {
		if (getArguments() != null) {
      load(baseUrl, sectionId, forRefresh, privateSection);
		}
	}

	/**
	 * Only the tablet screen is told; it receives the shared selected contact, which may be null.
	 */
	private void notifyTabletActivity() {
		if (getActivity() instanceof TabletCoursesScreen) {
			((TabletCoursesScreen) getActivity()).showCourse(
					AppState.selectedContact, 0);
		}
	}

	/**
	 * Names the tracking event for this screen.
	 */
	@Override
	public String getEventName()
	{
		return EventTracker.coursesRosterEvent;
	}

}
