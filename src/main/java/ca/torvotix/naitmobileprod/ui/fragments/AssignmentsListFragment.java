/*
 * Shows one course section's assignments in a list filled from ten shared AppState maps, one per
 * filter, each keyed by section ID. A DueDateLoader built in onCreate is started from onCreateView
 * and on swipe refresh, and it reports back through the LoadListener callbacks. A finished load
 * rebuilds the list for the current filter and has the host refresh its tab state. The filter
 * index is persisted in AppCache under the same key the announcements list uses. Selecting a row
 * marks the assignment read, on phones from the click and on tablets from selectItem, then opens
 * it through the host or the side pane.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import ca.torvotix.Comparators;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.agenda.DueDateLoader;
import ca.torvotix.agenda.LoadListener;
import ca.torvotix.filter.dialog.FilterDialog;
import ca.torvotix.filter.icons.FilterDrawables;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.AssignmentsAdapter;
import ca.torvotix.naitmobileprod.adapters.ListFragmentHelper;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletCoursesScreen;
import ca.torvotix.ui.CourseScreenListener;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.appkit.core.model.AssignmentItem;
import com.platform.core.data.cache.AppCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignmentsListFragment extends BaseReadUnreadFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemClickListener, LoadListener.Callbacks {

    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Index from 0 to 9 that picks which AppState assignments map feeds the list; bindViews
     * restores it from AppCache and every filter change overwrites it.
     */
    private int filterIndex;
    /**
     * Built in onCreate, reset in onResume and cancelled in onStop; it calls back into this
     * fragment's LoadListener methods.
     */
    private DueDateLoader presenter;

    /**
     * When true, a load that finishes while offline, or that completes with no stored password,
     * routes the host to its offline state.
     */
    private boolean isPrivate;
    private String baseUrl;
    /**
     * Key into each AppState filter map; only this section's entries are listed.
     */
    private String sectionId;
    private boolean reloadOnStart;

    /**
     * Assigned in onAttach; onFilterSelected, onLoadFinished, onLoadComplete and onItemClick call
     * it without a null check.
     */
    private CourseScreenListener host = null;

    /**
     * The empty Bundle keeps getArguments() non-null without newInstance; bindViews then uses the
     * defaults of private, no reload, and a null URL and section, and load skips the request for a
     * null URL.
     */
    public AssignmentsListFragment() {
        setArguments(new Bundle());
    }

    /**
     * Puts the load parameters into a new arguments Bundle; the section key is "sectionID", and
     * bindViews must read the same spelling.
     */
    public static AssignmentsListFragment newInstance(String baseUrl, boolean isPrivate, boolean reloadOnStart, String sectionId) {
        AssignmentsListFragment fragment = new AssignmentsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("baseUrl", baseUrl);
        bundle.putBoolean("isPrivate", isPrivate);
        bundle.putBoolean("reload", reloadOnStart);
        bundle.putString("sectionID", sectionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called from onCreateView, so the arguments, views and adapter exist before the closing
     * loadItems(false) starts a non-forced fetch.
     */
    private void bindViews(View view) {
        sectionId = getArguments().getString("sectionID");
        isPrivate = getArguments().getBoolean("isPrivate", true);
        reloadOnStart = getArguments().getBoolean("reload", false);
        baseUrl = getArguments().getString("baseUrl");

        listView = (ListView) view.findViewById(R.id.lvList);
        // With tvEmpty as the empty view, the ListView shows it only while the adapter is empty,
        // so the other methods only change its text.
        listView.setEmptyView(emptyView = (TextView) view.findViewById(R.id.tvEmpty));
        // adapter is inherited from the base class; before this line, applyFilter, selectItem and
        // showFilterDialog return without doing anything.
        listView.setAdapter(adapter = new AssignmentsAdapter(getContext(), this));
        listView.setOnItemClickListener(this);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        // The announcements list shares this AppCache key, so the last filter chosen on either tab
        // is restored; a non-numeric stored value would make parseInt throw NumberFormatException.
        filterIndex = 0;
        String selectedItem = AppCache.getInstance().get("com.dub.app.courses_filter_selected_item");
        if (!StringUtils.isEmpty(selectedItem)) {
            filterIndex = Integer.parseInt(selectedItem);
        }

        loadItems(false);
    }

    /**
     * When rows exist, the position becomes the selection and, on a tablet, the selected
     * assignment is marked read at once, because tablet clicks come through here. With no rows the
     * count is 0, so AppState.selectedAssignment is cleared and the pane is notified with null.
     */
    private void selectItem(int position) {
        if (adapter != null) {
            if (adapter.getCount() > 0 && adapter.getCount() >= position) {
                adapter.setSelectedPosition(position);

                if (getActivity() instanceof TabletCoursesScreen) {
                    // AppState.selectedAssignment must be non-null here; an empty "AssignmentKey"
                    // skips the read marking and the broadcast but still redraws the rows.
                    String assignmentKey = AppState.selectedAssignment.getString((Object) "AssignmentKey");
                    if (!StringUtils.isEmpty(assignmentKey)) {
                        AppState.setNotificationAction(getContext(), EventTracker.coursesAssignmentEvent, AppState.NotificationAction.READ, assignmentKey);
                        // The broadcast action is "UPDATE_ANNOUNCEMENT" for assignments too, so
                        // one receiver action covers both lists.
                        getActivity().sendBroadcast(new Intent("UPDATE_ANNOUNCEMENT"));
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                AppState.selectedAssignment = null;
            }
            notifyTabletHost();
        }
    }

    /**
     * An index outside 0 to 9 keeps the fresh empty map, so the lookup yields null and the method
     * returns an empty list.
     */
    private List<Object> getItemsForFilter(int filterIndex) {
        Map<String, ArrayList<AssignmentItem.Entry>> map = new HashMap();

        switch (filterIndex) {
            case 0:
                map = AppState.assignmentsFilter0;
                break;
            case 1:
                map = AppState.assignmentsFilter1;
                break;
            case 2:
                map = AppState.assignmentsFilter2;
                break;
            case 3:
                map = AppState.assignmentsFilter3;
                break;
            case 4:
                map = AppState.assignmentsFilter4;
                break;
            case 5:
                map = AppState.assignmentsFilter5;
                break;
            case 6:
                map = AppState.assignmentsFilter6;
                break;
            case 7:
                map = AppState.assignmentsFilter7;
                break;
            case 8:
                map = AppState.assignmentsFilter8;
                break;
            case 9:
                map = AppState.assignmentsFilter9;
                break;
            default:
                break;
        }

        // Building a new list lets the sort below reorder this copy without touching the list
        // stored in AppState.
        ArrayList items = new ArrayList<>();
        List<AssignmentItem.Entry> sectionItems = map.get(sectionId);
        if (sectionItems != null) {
            items.addAll(sectionItems);
        }
        // AssignmentComparator sets the order, so adapter positions refer to the sorted rows.
        ListSorter.sortWith(items, new Comparators.AssignmentComparator());
        return items;
    }

    /**
     * force is true only from onRefresh; the initial load from bindViews passes false.
     */
    private void loadItems(boolean force) {
        if (getArguments() != null) {
            load(baseUrl, sectionId, force, isPrivate);
        }
    }

    /**
     * Has to run before onCreateView, since bindViews reaches load, which uses presenter; onCreate
     * comes first in the fragment lifecycle.
     */
    private void initPresenter() {
        presenter = new DueDateLoader(this);
    }

    /**
     * Only the tablet activity has the side pane; the index 3 is the same value used for
     * setTabEnabled and showDetail in this fragment.
     */
    private void notifyTabletHost() {
        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity()).showDetailPane(AppState.selectedAssignment, 3);
        }
    }

    /**
     * True when any of filters 1 to 9 either lacks an entry for this section or holds a non-empty
     * one; it is false only when all nine hold an empty list for the section. Filter 0 is tested
     * in updateHostState.
     */
    private boolean hasCachedData() {
        return (AppState.assignmentsFilter1.get(sectionId) == null || !AppState.assignmentsFilter1.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter2.get(sectionId) == null || !AppState.assignmentsFilter2.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter3.get(sectionId) == null || !AppState.assignmentsFilter3.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter4.get(sectionId) == null || !AppState.assignmentsFilter4.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter5.get(sectionId) == null || !AppState.assignmentsFilter5.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter6.get(sectionId) == null || !AppState.assignmentsFilter6.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter7.get(sectionId) == null || !AppState.assignmentsFilter7.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter8.get(sectionId) == null || !AppState.assignmentsFilter8.get(sectionId).isEmpty()) ||
                (AppState.assignmentsFilter9.get(sectionId) == null || !AppState.assignmentsFilter9.get(sectionId).isEmpty());
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onRefresh() {
        // prepareRefresh is a base-class step that runs before the forced reload.
        super.prepareRefresh();
        loadItems(true);
    }

    @Override
    public void applyFilter(int position) {
        // The index is kept even without an adapter, so the next onLoadFinished applies it.
        filterIndex = position;
        if (adapter == null) {
            return;
        }
        adapter.clear();
        List<Object> items = getItemsForFilter(position);
        adapter.setItems(items);

        // Only an empty result needs the message; when rows are present, the ListView hides its
        // empty view on its own.
        if (items.size() == 0) {
            showEmptyMessage(true);
        }
        // Saving here means every change, including those from setSelectedFilter and
        // onLoadFinished, is what bindViews and showFilterDialog read back.
        AppCache.getInstance().put("com.dub.app.courses_filter_selected_item", String.valueOf(position));
        // Selecting row 0 also marks it read on a tablet and refreshes the side pane.
        selectItem(0);
    }

    /**
     * Invoked by the FilterDialog that showFilterDialog sets up; the item string is unused.
     */
    @Override
    public void onFilterSelected(int position, String item) {
        filterIndex = position;
        applyFilter(filterIndex);

        // The icon comes from the same array name and index as the dialog entries; a missing
        // drawable leaves the header icon as it was.
        Drawable drawable = FilterDrawables.getDrawable(getActivity(), "courses_filter_array", filterIndex);
        if (drawable != null) {
            setHeaderDrawable(R.id.header_filter_view_id, drawable);
        }
        // Set filter for tab host
        this.host.setFilter(filterIndex);
    }

    @Override
    public void onLoadStarted(String label) {
        // Blanks the "no assignments" text while the spinner shows.
        showEmptyMessage(false);
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    public void load(String baseUrl, String sectionID, boolean forceUpdate, boolean isPrivate) {
        // The parameters are kept even for an empty baseUrl, in which case this call starts no
        // request.
        this.isPrivate = isPrivate;
        this.baseUrl = baseUrl;
        this.sectionId = sectionID;

        if (!StringUtils.isEmpty(baseUrl)) {
            presenter.load(baseUrl, sectionID, forceUpdate, isPrivate);
        }
    }

    @Override
    public void onLoadFinished(String label, Object[] result) {

        // The result array is ignored and the list is rebuilt from the AppState maps for the
        // current filter. A private section while offline goes to the host's offline state and
        // keeps the old rows.
        if (isPrivate && !CommonUtil.isOnline()) {
            host.showOffline();
        } else {
            applyFilter(filterIndex);
            selectItem(0);
            // The host hears about the update before the tab's enabled state is recomputed.
            host.onContentUpdated();
            updateHostState();
        }
    }

    /**
     * Changes only the text and needs listView, so it can be called only after onCreateView.
     */
    public void showEmptyMessage(boolean display) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(display ? getString(R.string.msg_no_assignments) : "");
        }
    }

    @Override
    public void onProgress(Object... result) {

    }

    @Override
    public String getTrackingEvent() {
        return EventTracker.coursesAssignmentEvent;
    }

    @Override
    public void setSelectedFilter(int filterIndex) {
        this.filterIndex = filterIndex;
        applyFilter(this.filterIndex);
    }

    @Override
    public void onLoadCancelled(String label) {
        // A cancelled load shows the empty message only when no rows exist, so current rows stay
        // visible; the spinner stops in both cases.
        if (adapter != null && adapter.getCount() < 1) {
            showEmptyMessage(true);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onLoadComplete(String label, Object[] result) {
        // The offline decision here depends on whether a password is stored, not on connectivity.
        // The failure text is always set but is visible only while the list is empty.
        if (isPrivate && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
            host.showOffline();
        }
        if (emptyView != null) {
            emptyView.setText(R.string.unable_event_msg);
        }
    }

    @Override
    public void updateHostState() {
        // Tab 3 is enabled only when filter 0 has at least one entry for this section and
        // hasCachedData is true; for example, two entries under filter 0 with every other filter
        // holding an empty list leaves the tab disabled.
        if (this.host != null && ListFragmentHelper.isActive(this)) {
            boolean isEnabled = false;

            if (AppState.assignmentsFilter0.get(sectionId) != null && AppState.assignmentsFilter0.get(sectionId).size() > 0 && hasCachedData()) {
                isEnabled = true;
            }
            this.host.setTabEnabled(isEnabled, 3);
        }
    }

    @Override
    public void showFilterDialog(int position) {
        if (adapter == null) {
            return;
        }
        // The position parameter is not used; the dialog opens on the saved index, which the
        // announcements list may have changed through the shared key.
        String selectedItem = AppCache.getInstance().get("com.dub.app.courses_filter_selected_item");
        if (!StringUtils.isEmpty(selectedItem)) {
            filterIndex = Integer.parseInt(selectedItem);
        }

        FilterDialog filterDialog = FilterDialog.newInstance(getActivity(), "courses_filter_array", filterIndex);
        filterDialog.setListener(this);
        filterDialog.show();
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which is null while the fragment is detached; the adapter
        // and the read-state calls use it.
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement CourseScreenListener, or the cast throws
        // ClassCastException.
        if (context instanceof Activity) {
            host = (CourseScreenListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The visibility hint is set to false before the base onCreate runs; the presenter is
        // created here so that the load in onCreateView can use it.
        setUserVisibleHint(false);
        super.onCreate(savedState);
        initPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // The layout is inflated with no parent, and bindViews kicks off a non-forced load before
        // returning.
        View view = inflater.inflate(R.layout.fragment_course_child_list, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (adapter == null) {
            return;
        }

        // On the phone detail screen the click selects, marks read and opens the detail through
        // the host; on a tablet, selectItem does the read marking and pane update.
        if (getActivity() instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(position);
            AppState.selectedPosition = 0;

            // AppState.selectedAssignment must be non-null here; an empty key skips the read state
            // and the broadcast.
            String assignmentKey = AppState.selectedAssignment.getString((Object) "AssignmentKey");
            if (!StringUtils.isEmpty(assignmentKey)) {
                AppState.setNotificationAction(getContext(), EventTracker.coursesAssignmentEvent, AppState.NotificationAction.READ, assignmentKey);
                getActivity().sendBroadcast(new Intent("UPDATE_ANNOUNCEMENT"));
            }
            // Redraws the rows so the selection and read state appear immediately.
            adapter.notifyDataSetChanged();

            // Load assignment item in Detail Screen
            host.showDetail(AppState.selectedAssignment, 3);

        } else if (getActivity() instanceof TabletCoursesScreen) {
            selectItem(position);
        }
    }

    @Override
    public void onResume() {
        // Each resume resets the loader, then recomputes tab 3's enabled state from the current
        // AppState data.
        super.onResume();
        if (presenter != null) {
            presenter.reset();
        }
        updateHostState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the loader on stop; onResume resets it before the next use.
        if (presenter != null) {
            presenter.cancel();
        }
    }
}
