/*
 * Shows the discussion entries of one course section as a swipe-to-refresh list with a selectable
 * filter. onCreate creates the FeedLoader; onCreateView then reads the arguments, wires the list
 * and starts a load through setSource, so the loader must exist before the view is built. The
 * loader reports back through the LoadListener callbacks: onLoadStarted shows the refresh spinner,
 * and onLoadFinished rebuilds the list for the current filter and updates whether replies are
 * allowed. Entries are read from per-filter maps on AppState keyed by section id, and the chosen
 * filter index is kept in AppCache so that it carries across instances. Calls to the hosting
 * screen go through the CourseScreenListener taken in onAttach.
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
import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.Comparators;
import ca.torvotix.agenda.FeedLoader;
import ca.torvotix.agenda.LoadListener;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.filter.dialog.FilterDialog;
import ca.torvotix.filter.icons.FilterDrawables;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.DiscussionListAdapter;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletCoursesScreen;
import ca.torvotix.ui.CourseScreenListener;

import com.c.a.model.ApiResponse;
import com.c.a.model.CourseList;
import com.platform.core.data.cache.AppCache;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadedDiscussionsListFragment extends BaseReadUnreadFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, LoadListener.Callbacks {

    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Index of the active filter. Only 0 to 9 map to data in getItemsForFilter; any other value
     * gives an empty list.
     */
    private int filterIndex;
    private FeedLoader discussionUpdater;
    private boolean isPrivate;
    private String baseUrl;
    private String sectionId;
    private boolean reload;

    private CourseScreenListener listener = null;

    /**
     * An empty bundle keeps getArguments from being null for instances made without newInstance.
     */
    public ThreadedDiscussionsListFragment() {
        // Default constructor
        setArguments(new Bundle());
    }

    public static ThreadedDiscussionsListFragment newInstance(String baseUrl, boolean isPrivate, boolean reload, String sectionId) {
        ThreadedDiscussionsListFragment f = new ThreadedDiscussionsListFragment();
        Bundle args = new Bundle();
        args.putString("baseUrl", baseUrl);
        args.putBoolean("isPrivate", isPrivate);
        args.putBoolean("reload", reload);
        args.putString("sectionID", sectionId);

        f.setArguments(args);
        return f;
    }

    private void bindViews(View v) {
        // get parent section Id
        sectionId = getArguments().getString("sectionID");
        // When the key is absent, isPrivate defaults to true, so the section is treated as needing
        // sign-in.
        isPrivate = getArguments().getBoolean("isPrivate", true);
        reload = getArguments().getBoolean("reload", false);
        baseUrl = getArguments().getString("baseUrl");

        listView = (ListView) v.findViewById(R.id.lvList);
        emptyView = (TextView) v.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);

        // The adapter is assigned only here, so callbacks that check it for null do nothing until
        // the view has been created.
        adapter = new DiscussionListAdapter(getContext(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        filterIndex = 0;
        // Starts from the filter saved in AppCache; a non-numeric saved value makes parseInt throw
        // NumberFormatException.
        String selectedFilter = AppCache.getInstance().get("com.dub.app.courses_filter_selected_item");
        if (!StringUtils.isEmpty(selectedFilter)) {
            filterIndex = Integer.parseInt(selectedFilter);
        }

        // setSource uses discussionUpdater, which onCreate creates before onCreateView runs.
        loadDiscussions(false);
    }

    /**
     * Replies need three things: the global threaded-discussions switch on,
     * postReplyDiscussionsDisabled not parsing as true, and the course's IsInstructor value equal
     * to "true" after trimming, ignoring case. A null course gives false.
     */
    public static boolean canReply(CourseList.CourseItem selectedClass) {
        boolean postsEnabled = !Boolean.parseBoolean(AppState2.ProfileHolder.getConfig().getAttribute("postReplyDiscussionsDisabled"));
        String instructorFlag;
        boolean isInstructor = selectedClass != null && !StringUtils.isEmpty(instructorFlag = selectedClass.getValue((Object) "IsInstructor")) &&
                "true".equalsIgnoreCase(instructorFlag.trim());
        return AppState.threadedDiscussionsEnabled && isInstructor && postsEnabled;
    }


    private void updateSelection(int position) {
        if (adapter != null) {
            // With three items, position 0 passes and is selected. An empty list instead clears
            // AppState.selectedListItem. Either way the tablet header is refreshed.
            if (adapter.getCount() > 0 && adapter.getCount() >= position) {
                adapter.setSelectedPosition(position);
            } else {
                AppState.selectedListItem = null;
            }
            refreshTabletHeader();
        }
    }

    /**
     * Returns a new list holding the entries stored for sectionId in the chosen filter's map,
     * sorted with DateComparator. A section missing from the map gives an empty list.
     */
    private List<Object> getItemsForFilter(int item) {
        Map<String, ArrayList<ApiResponse.Entry>> discussionsMap = new HashMap<>();

        switch (item) {
            case 0:
                discussionsMap = AppState.discussionsForFilter0;
                break;
            case 1:
                discussionsMap = AppState.discussionsForFilter1;
                break;
            case 2:
                discussionsMap = AppState.discussionsForFilter2;
                break;
            case 3:
                discussionsMap = AppState.discussionsForFilter3;
                break;
            case 4:
                discussionsMap = AppState.discussionsForFilter4;
                break;
            case 5:
                discussionsMap = AppState.discussionsForFilter5;
                break;
            case 6:
                discussionsMap = AppState.discussionsForFilter6;
                break;
            case 7:
                discussionsMap = AppState.discussionsForFilter7;
                break;
            case 8:
                discussionsMap = AppState.discussionsForFilter8;
                break;
            case 9:
                discussionsMap = AppState.discussionsForFilter9;
                break;
        }

        ArrayList<Object> items = new ArrayList<>();
        ArrayList<ApiResponse.Entry> discussionList = discussionsMap.get(sectionId);
        if (discussionList != null) {
            items.addAll(discussionList);
        }

        // sort the list
        ListSorter.sortWith(items, new Comparators.DateComparator());

        return items;
    }

    private void loadDiscussions(boolean forceRefresh) {
        Bundle args = getArguments();
        if (args != null) {
            // The fields set in bindViews are the values used here; the bundle is only checked for
            // null.
            setSource(baseUrl, sectionId, forceRefresh, isPrivate);
        }
    }

    private void initUpdater() {
        discussionUpdater = new FeedLoader(this);
    }


    /**
     * On the tablet screen the detail pane is redrawn for the current discussion, passing the same
     * 4 that showDetail and setReplyEnabled receive.
     */
    private void refreshTabletHeader() {
        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity()).refreshDetail(AppState.currentDiscussion, 4);
        }
    }

    @Override
    public void onRefresh() {
        // Read state in the base class is reset before the forced reload.
        super.resetReadState();
        this.loadDiscussions(true);
    }

    @Override
    public void onFilterSelected(int item) {
        filterIndex = item;
        // filterIndex is recorded even without an adapter, so the next load applies it.
        if (adapter == null) { // dont filter if list is null
            return;
        }

        adapter.clearItems();
        List<Object> items = getItemsForFilter(item);
        adapter.addItems(items);
        if (items.size() == 0) {
            showEmptyMessage(true);
        }

        // Saving the index lets bindViews and showFilterDialog, in this or a later instance, start
        // from the same filter.
        AppCache.getInstance().put("com.dub.app.courses_filter_selected_item", String.valueOf(item));
        //now after updating the list reselect first item
        updateSelection(0);
    }

    @Override
    public void onFilterSelectedWithName(int item, String name) {
        filterIndex = item;
        onFilterSelected(filterIndex);

        Drawable filterIcon = FilterDrawables.getIcon(getActivity(), "courses_filter_array", filterIndex);
        if (filterIcon != null)
            setHeaderIcon(R.id.header_filter_view_id, filterIcon);

        // listener is set only in onAttach, so this call needs the fragment to be attached to a
        // CourseScreenListener activity.
        listener.onFilterChanged(filterIndex);
    }

    @Override
    public void onLoadStarted(String name) {
        this.showEmptyMessage(false);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void setSource(String url, String id, boolean reload, boolean isPrivate) {
        this.isPrivate = isPrivate;
        baseUrl = url;
        sectionId = id;
        // With an empty url the fields are still stored, but no load starts and no loader
        // callbacks follow.
        if (!StringUtils.isEmpty(url)) { // skip loading without a url
            AppState.discussionsBaseUrl = url;
            discussionUpdater.load(url, id, reload, isPrivate);
        }
    }

    @Override
    public void onLoadFinished(String name, Object[] objs) {
        // Private content for a signed-out user only asks the activity to log in; the list is left
        // untouched.
        if (isPrivate && !CommonUtil.isAuthenticated()) {
            listener.requestLogin();
            return;
        }

        // Rebuilds the list from the freshly loaded AppState maps for the current filter.
        onFilterSelected(filterIndex);
        //now after updating the list reselect first item
        updateSelection(0);

        listener.onDataLoaded();

        updateTabs();
    }

    /**
     * The flag picks between the no-discussions text and an empty string. Either way the current
     * discussion is cleared and the tablet header refreshed, which relies on listView having been
     * bound.
     */
    public void showEmptyMessage(boolean exists) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(exists ? getString(R.string.msg_no_discussions) : "");
        }

        AppState.currentDiscussion = null;
        refreshTabletHeader();
    }

    @Override
    public void onProgress(Object... params) {
        // empty
    }

    @Override
    public String getScreenTitle() {
        return EventTracker.coursesDiscussionsEvent;
    }

    @Override
    public void onTabSelected(int item) {
        filterIndex = item;
        onFilterSelected(filterIndex);
    }

    @Override
    public void onLoadCancelled(String name) {
        // The empty message appears only when nothing is listed, so a cancelled refresh keeps the
        // entries already shown.
        if (adapter != null && adapter.getCount() < 1)
            this.showEmptyMessage(true);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onLoadComplete(String name, Object[] val) {
        // check if authentication required
        if (isPrivate && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
            listener.requestLogin();
        }

        if (emptyView != null) {
            emptyView.setText(R.string.unable_event_msg);
        }
    }

    @Override
    public void updateTabs() {
        // Replies are turned on only while the fragment is visible, the section has at least one
        // entry in filter 0's map, and the selected course passes canReply. Otherwise false is
        // sent.
        if (listener != null && isVisible()) {
            boolean discSelected = false;
            if (AppState.discussionsForFilter0.get(sectionId) != null) {
                if (AppState.discussionsForFilter0.get(sectionId).size() > 0) {
                    discSelected = canReply(CoursesDetailScreen.selectedCourse);
                }
            }
            listener.setReplyEnabled(discSelected, 4);
        }
    }

    @Override
    public void showFilterDialog(int item) {
        if (adapter == null) { // dont show dialog
            return;
        }
        // Re-reads the saved index so that the dialog opens on the last choice that was stored.
        String selectedFilter = AppCache.getInstance().get("com.dub.app.courses_filter_selected_item");
        if (!StringUtils.isEmpty(selectedFilter)) {
            filterIndex = Integer.parseInt(selectedFilter);
        }
        FilterDialog dialog = FilterDialog.create(getActivity(), "courses_filter_array", filterIndex);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // The cast throws ClassCastException if the activity does not implement
            // CourseScreenListener.
            listener = (CourseScreenListener) getActivity();
        }
    }

    @Override
    public void onClick(View v) {
        // empty
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment starts marked as not visible to the user until its host says otherwise.
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        initUpdater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_child_list, null);
        bindViews(view);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapter == null) { // dont call click
            return;
        }

        // On the phone screen the row is selected and redrawn, and the listener opens whatever
        // AppState.currentDiscussion holds. On the tablet screen updateSelection refreshes the
        // detail pane in place.
        if (getActivity() instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            listener.showDetail(AppState.currentDiscussion, 4);
        } else if (getActivity() instanceof TabletCoursesScreen) {
            updateSelection(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (discussionUpdater != null) {
            // The loader is cancelled in onStop and reset here when the fragment comes back.
            discussionUpdater.reset();
        }
        updateTabs();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (discussionUpdater != null) {
            discussionUpdater.cancel();
        }
    }
}
