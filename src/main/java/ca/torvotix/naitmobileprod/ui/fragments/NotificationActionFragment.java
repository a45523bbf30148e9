/*
 * Shows the notification feed in a RecyclerView and acts as the list view and detail view for a
 * PhoneBaseFeedPresenter built in createFeedPresenter. The presenter drives it through callbacks:
 * new rows arrive through onItemsChanged, refresh and empty states go to the swipe layout and
 * progress container, and selection goes to the floating button coordinator, which reports clicks
 * back to the presenter. The lifecycle order matters: onAttach builds the row view-holder factory,
 * onViewCreated wires the views and the tab controller, and onActivityCreated consumes any pending
 * push key before attaching the header view. Between onStart and onStop the fragment listens on
 * the EventBus for badge counts and bottom bar visibility, the latter of which it also posts
 * itself.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.CalendarEventHelper;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.common.decorations.ItemFilter;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.BottomBarVisibilityEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.helpers.OrientationHelper;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.feedview.FeedListView;
import ca.torvotix.feedview.FeedPresenter;
import ca.torvotix.feedview.internals.FeedHeaderView;
import ca.torvotix.feedview.internals.FeedLoader;
import ca.torvotix.feedview.internals.NotificationActionHandler;
import ca.torvotix.feedview.internals.PhoneBaseFeedPresenter;
import ca.torvotix.feedview.search.CommonFeedSearchView;
import ca.torvotix.feedview.ui.FeedViewHolderFactory;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.AbstractNotificationScreen;
import ca.torvotix.naitmobileprod.ui.CoursesMapScreen;
import ca.torvotix.naitmobileprod.ui.NotificationDetailScreen;
import ca.torvotix.naitmobileprod.ui.NotificationManagementScreen;
import ca.torvotix.naitmobileprod.ui.contracts.DetailView;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

import com.c.a.model.CourseList;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.List;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationActionFragment extends BaseMvpFragment implements SwipeRefreshLayout.OnRefreshListener, FeedListView,FeedHeaderView.Listener, DetailView {

    /**
     * Push key of a notification still to be opened; set in onActivityCreated, cleared by
     * showError or for email pushes, and reported to tracking through hasPendingKey.
     */
    private String pendingKey;
    private RecyclerView recyclerView;
    /**
     * Set in onViewCreated from a string resource; used as the tab key for the image and flag and
     * compared with the tab label to decide visibility.
     */
    private String categoryName;
    private FeedHeaderView feedView;
    private SwipeRefreshLayout swipeRefresh;
    private View progressContainer;
    private View progressBar;
    private String emptyMessage;
    private TextView emptyTextView;
    private ViewHolderFactory itemAdapter;
    private ItemView tabController;
    private CommonFeedSearchView searchView;
    private DubLabFabButtonCoordinator fabCoordinator;

    /**
     * Found only in portrait or when the saved layout is not "FeedLayout"; otherwise it stays null
     * and only the bus event toggles the bottom bar.
     */
    private View bottomTabMenu;

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }


    private boolean hasPendingKey(){
        // An empty string still counts as pending here; only null means no key.
        return pendingKey != null;
    }




    private void attachFeedView() {
        final View root = getView();
        // Posting to the root's queue runs header creation on a later pass of the UI thread
        // instead of inside onActivityCreated; both branches attach the new header to the
        // presenter.
        final View vh = getActivity().findViewById(R.id.notifications_header_id);
        // with a detail pane the header view also gets the fragment's root view
        root.post(getActivity().findViewById(R.id.notifications_detail) == null ? (Runnable)() -> {
                feedView = new FeedHeaderView(vh, NotificationActionFragment.this, searchView);
                ((FeedPresenter)presenter).attachView(feedView);
        } : (Runnable)() -> {
                feedView = new FeedHeaderView(vh,root,NotificationActionFragment.this, searchView);
                ((FeedPresenter)presenter).attachView(feedView);
        });
    }

    private void initTabController() {
        FragmentActivity activity = getActivity();

        // Skipped when there is no live activity, so no tab image or badge is set.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            // The host must implement ItemView; if not, the cast fails, only a warning is logged,
            // and tabController stays null.
            tabController = (ItemView) activity;
            tabController.setImage(categoryName, ContextCompat.getDrawable(activity, R.drawable.count_shape));
            // Called directly with the notifications type so the tab flag reflects the current
            // badge count without waiting for a bus event.
            onBadgeCountChangedEvent(new BadgeCountChangedEvent(EventTracker.notificationsEvent));

        } catch (ClassCastException e) {
            Log.w("CampusApp", activity.toString() + " does not implement INotificationsTabContoller");
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {
        return createFeedPresenter(context);
    }

    /**
     * A pull-to-refresh gesture reloads the whole feed through the presenter.
     */
    @Override
    public void onRefresh() {
        ((FeedPresenter)presenter).loadFeed();
    }

    @Override
    public void setCount(int position){
        this.fabCoordinator.setCount(position);
    }

    @Override
    public void setCounts(int selected, int total) {
        this.fabCoordinator.setCounts(selected, total);
    }

    @Override
    public void showItem(NotificationStore.CalendarEvent item, Integer position) {
        // The index is kept in AppState before the detail screen starts; CLEAR_TOP with SINGLE_TOP
        // reuses a detail screen already in the task instead of stacking another.
        AppState.selectedIndex = position;
        Intent intent = new Intent(getContext(), NotificationDetailScreen.class);
        intent.putExtra("com.dub.app.banner_title", "");
        intent.putExtra("track", EventTracker.notificationsDetailEvent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
        // When reached from showError the key is still set here, because showError clears it only
        // after this call.
        EventTracker.getInstance().trackEventDetails(EventTracker.notificationsDetailEvent, NotificationQueue.buildActionJson(item, hasPendingKey()));
    }

    @Override
    public void showList(CourseList.CourseItem course) {
        if (course != null) {
            AppState.selectedCourse = course;
            // A null set is passed to getCourseLocations; when it yields no locations a close-only
            // dialog is shown instead of the map.
            if(CoursesMapScreen.getCourseLocations((TreeSet) null).size() == 0 ) {
                DialogFactory.create(getContext(),getString(R.string.geo_location_not_available),getString(R.string.close), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                }).show();
            }else {
                Intent intent = new Intent(getContext(), CoursesMapScreen.class);
                intent.putExtra("track", EventTracker.mapsDetailEvent);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("com.dub.app.banner_title", course.getSectionTitle());
                getActivity().startActivity(intent);
            }
        } else {
            // A null course skips the map and only shows a toast with the same message.
            Toast.makeText(getActivity(), getString(R.string.geo_location_not_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemsChanged(List<? extends ListSection> items) {
        emptyTextView.setVisibility(View.GONE);
        // Passing false keeps the current item views instead of recycling them all; itemAdapter
        // from onAttach builds the row holders.
        recyclerView.swapAdapter(new RowAdapter(items, itemAdapter), false);
        // An empty list brings back the empty message through clearSelection; otherwise it stays
        // hidden from the line above.
        if(items.isEmpty()){
            clearSelection();
        }else{
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * pendingKey comes from the intent extra, falling back to PushNotificationHelper. It stays ""
     * unless the context is a ca.torvotix.ui.Activity. The loader and searchView come only from an
     * AbstractNotificationScreen; otherwise the loader passed is null. The context must be a
     * ca.torvotix.ui.FragmentActivity, and on tablets also a DetailView, or a cast throws.
     */
    protected FeedPresenter createFeedPresenter(Context context) {
        // This local key shadows the field and only feeds the presenter; the field is set
        // separately in onActivityCreated.
        String pendingKey = "";
        if (context instanceof ca.torvotix.ui.Activity) {
            pendingKey = getActivity().getIntent().getExtras() == null ? "" : getActivity().getIntent().getExtras().getString("com.dub.app.vanilla.push_notification_unique_key");
            if (StringUtils.isEmpty(pendingKey)) {
                pendingKey = PushNotificationHelper.getPushUniqueKey();
            }
        }
        FeedLoader loader = null;

        if (context instanceof AbstractNotificationScreen){
            loader = ((AbstractNotificationScreen)context).feedLoader;
            this.searchView = ((AbstractNotificationScreen)context).searchView;
        }

        // On tablets the host activity shows details, otherwise this fragment does.
        DetailView detailView = DeviceUtil.isTablet(context) ? (DetailView) context : this;
        return new PhoneBaseFeedPresenter(this, context, EventBus.getDefault(), detailView, pendingKey,
                new NotificationActionHandler((ca.torvotix.ui.FragmentActivity) context,
                        new CalendarEventHelper((ca.torvotix.ui.FragmentActivity) context)), loader);
    }

    @Override
    public void showEmpty() {
        // The swipe layout's spinner is turned on here and off again in hideList.
        this.swipeRefresh.setRefreshing(true);
    }

    @Override
    public void showEmptyMessage(int count) {
        // The count is handed to the floating button coordinator as its mode.
        this.fabCoordinator.setMode(count);
    }

    /**
     * Finds the event whose unique key matches, ignoring case, in a copy of the queue, and shows it
     * at its position there. pendingKey is cleared either way, so a key is handled at most once.
     */
    @Override
    public void showError(String key) {
        NotificationStore.CalendarEvent item = null;

        int position = 0;
        // Iterates an array copy of the queue snapshot, with position counting the entries before
        // the match: a match on the third entry opens position 2.
        for (NotificationStore.CalendarEvent calendarEvent : (NotificationStore.CalendarEvent[]) NotificationQueue.snapshot().toArray(new NotificationStore.CalendarEvent[0])) {
            if (!StringUtils.isEmpty(calendarEvent.getUniqueKey()) && calendarEvent.getUniqueKey().equalsIgnoreCase(key)) {
                AppState.selectedIndex = position;
                item = calendarEvent;
                break;
            }
            position++;
        }
        if (item != null) {
            showItem(item, position);
        }
        // Cleared even when nothing matched, so an unknown key is not retried.
        this.pendingKey = null;
    }

    @Override
    public void hideList() {
        this.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void scrollToPosition(int position){
        this.fabCoordinator.setState(position);
    }

    @Override
    public void showRefresh() {
        if ( recyclerView.getAdapter() != null ){
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void selectItem(int position){
        // The mode is set before the menu opens.
        this.fabCoordinator.setMode(position);
        this.fabCoordinator.open();
    }

    @Override
    public void hideRefresh() {
        if (bottomTabMenu != null){
            // Together with the bus event this restores the bottom bar;
            // onBottomBarVisibilityChange then hides the notifications header.
            bottomTabMenu.setVisibility(View.VISIBLE);
        }
        EventBus.getDefault().post(new BottomBarVisibilityEvent(true));
    }

    @Override
    public void setSelectAllState(int state) {
        // The menu is closed before the select-all state is applied.
        this.fabCoordinator.close();
        this.fabCoordinator.setState(state);
    }

    @Override
    public void showSelectionMode() {
        if (bottomTabMenu != null){
            bottomTabMenu.setVisibility(View.GONE);
        }
        // Posting false makes onBottomBarVisibilityChange show the notifications header again
        // while the bottom menu is gone.
        EventBus.getDefault().post(new BottomBarVisibilityEvent(false));

    }

    @Override
    public void setPosition(int position){
        ((FeedPresenter)presenter).setPosition(position);
    }

    @Override
    public void hideSelectionMode() {
        this.fabCoordinator.collapse();
    }

    @Override
    public void clearSelection() {
        // Empty state: the message shows, the spinner and swipe refresh stop, and the container
        // holding them is made visible.
        emptyTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        progressContainer.setVisibility(View.VISIBLE);
        emptyTextView.setText(emptyMessage);
    }

    @Override
    public void hideProgress() {
        // Opens the notification management screen with presenter type 2 and no tutorial.
        Intent notificationIntent = new Intent(getContext(),NotificationManagementScreen.class);
        notificationIntent.putExtra("presenter.type", 2);
        notificationIntent.putExtra("extra_tutorial", false);
        // Android requires NEW_TASK when an activity is started from the application context
        // rather than from an activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (CommonUtil.shouldUseApplicationContext(getActivity())) {
            getActivity().getApplicationContext().startActivity(notificationIntent);
        }
        else {
            getActivity().startActivity(notificationIntent);
        }

    }

    @Override
    public void refreshList() {
        // Expects onItemsChanged to have installed an adapter first.
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    @Override
    public void updateHeader() {
        ((FeedPresenter)presenter).updateHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The field takes the push key straight from the helper; the steps below run only when it
        // is non-empty.
        pendingKey = PushNotificationHelper.getPushUniqueKey();
        if (!StringUtils.isEmpty(pendingKey)) {
            // A push carrying a course id needs the calendar helper, so it is created if missing.
            if (!StringUtils.isEmpty(PushNotificationHelper.getPushCourseId()) && AppState.calendarHelper == null) {
                CommonUtil.initCalendarHelper();
            }
            // The key is removed from the stored push keys and the store saved, so the same push
            // is not handled on a later launch.
            if (AppState.getPushKeys(getActivity()).containsKey(pendingKey)) {
                AppState.getPushKeys(getActivity()).remove(pendingKey);
                ActivityHelper.savePushKeys(getActivity());
            }
            // Email pushes are not opened as an item: clearing the key makes hasPendingKey false.
            if ("email".equals(PushNotificationHelper.getPushActionId())) {
                pendingKey = null;
            }
        }
        attachFeedView();
        // tabController was set in onViewCreated, which runs before this; the fragment counts as
        // visible only when the current tab label equals categoryName.
        if (tabController != null) {
            setUserVisibleHint(this.categoryName.equals(String.valueOf(tabController.getLabel())));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a ca.torvotix.ui.Activity host gets the row factory and the presenter as its
        // Condition; for other hosts itemAdapter stays null and is passed that way to RowAdapter.
        if (context instanceof ca.torvotix.ui.Activity) {
            LayoutInflater inflater = ((ca.torvotix.ui.Activity)context).getLayoutInflater();
            itemAdapter = new DefaultAdapterFactory(new FeedViewHolderFactory(inflater), new LayoutViewHolderFactory(inflater));
            ((ca.torvotix.ui.Activity)context).setCondition((Condition)presenter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeCountChangedEvent(BadgeCountChangedEvent event) {
        if (EventTracker.notificationsEvent.equals(event.type) && tabController != null) {
            // The flag is set when the app-wide badge count is above zero, and only for
            // notifications-type events.
            tabController.setFlag(categoryName, ActivityHelper.getBadgeCount(Main.getInstance()) > 0);
        }
    }

    /**
     * With no thread mode given it runs on the posting thread; the header is hidden while the
     * bottom bar is visible and shown while it is hidden.
     */
    @Subscribe
    public void onBottomBarVisibilityChange(BottomBarVisibilityEvent event) {
        getActivity().findViewById(R.id.notifications_header_id).setVisibility(event.visible?View.GONE:View.VISIBLE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregistering in onStop, so bus events reach the fragment only while it is
        // started.
        EventBusHelper.registerSafely(this);
    }

    @Override
    public void onStop() {
        EventBusHelper.unregisterSafely(this);
        super.onStop();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoryName = getString(R.string.cat_academic);

        fabCoordinator = (DubLabFabButtonCoordinator)view.findViewById(R.id.feed_view_fab_menu_coordinator);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        progressContainer = view.findViewById(R.id.progress_bar_container);
        progressBar = progressContainer.findViewById(R.id.progressbar);
        emptyTextView = (TextView) progressContainer.findViewById(R.id.text);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new ItemDividerDecoration.Builder(getActivity())
                .setInset(R.dimen.notifications_default_row_inset)
                .setInsetLeft(true)
                .setInsetRight(true)
                .setFilter(new ItemFilter() {
                    @Override
                    public boolean shouldDecorate(View view, int position) {
                        // Every row except position 13 gets the inset divider.
                        return position != 13;
                    }
                })
                .build());

        setupRecyclerView();
        // The presenter must implement all three coordinator interfaces or these casts throw
        // ClassCastException.
        fabCoordinator.setFabButtonInterceptor((DubLabFabButtonCoordinator.FabButtonInterceptor) presenter);
        fabCoordinator.setFabButtonClickHandler((DubLabFabButtonCoordinator.FabButtonClickHandler) presenter);
        fabCoordinator.setMenuItemClickHandler((DubLabFabButtonCoordinator.MenuItemClickHandler) presenter);
        String currentLayout = new LayoutManager(getContext()).getSavedLayout();
        if(new OrientationHelper(view.getContext()).getOrientationType()==(Configuration.ORIENTATION_PORTRAIT)||!"FeedLayout".equalsIgnoreCase(currentLayout))  {
            this.bottomTabMenu = view.findViewById(R.id.bottom_tab_menu);
        }
        this.emptyMessage = getActivity().getString(R.string.no_notifications_text);
        // Runs last so the tab image and badge use the categoryName set above.
        initTabController();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the tab calls showSelectionMode, which hides the bottom menu, and collapses an
        // expanded floating menu.
        if (!isVisibleToUser) {
            showSelectionMode();
            // fabCoordinator is still null when this runs before onViewCreated.
            if (fabCoordinator != null && fabCoordinator.isExpanded()) {
                fabCoordinator.collapse();
            }
        }
        android.app.Activity activity = getActivity();
        if (activity != null) {
            // The shared header container follows this fragment's visibility.
            activity.findViewById(R.id.feed_header_container).setVisibility(isVisibleToUser ? View.VISIBLE : View.GONE);
        }
    }
}
