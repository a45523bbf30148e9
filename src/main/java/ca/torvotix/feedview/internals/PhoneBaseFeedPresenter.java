/*
 * Drives the phone feed screen. FeedLoader results replace the FeedPresenter2 adapter, and its
 * cached load replaces the CourseFeedBuilder; setPosition then merges recent rows, course rows and
 * sections into one list pushed to FeedListView. Selection mode gathers notification ids in
 * AppState.selectedIds and course items in DeletedCoursesStore, and a confirm dialog applies
 * delete, read or unread to both. EventBus events and lifecycle callbacks trigger reloads, taps
 * and back handling, and outside selection mode a tap opens the notification through DetailView.
 */
package ca.torvotix.feedview.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;

import ca.torvotix.AppState;
import ca.torvotix.AppState.NotificationAction;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.common.events.CourseSelectedEvent;
import ca.torvotix.common.events.CoursesClickEvent;
import ca.torvotix.common.events.DeleteEvent;
import ca.torvotix.common.events.DetailRefreshEvent;
import ca.torvotix.common.events.LoggedInEvent;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.events.MarkReadEvent;
import ca.torvotix.common.events.MarkUnreadEvent;
import ca.torvotix.common.events.RemarkedEvent;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.feedview.FeedListView;
import ca.torvotix.feedview.FeedPresenter;
import ca.torvotix.feedview.FeedView;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.feedview.model.CourseItem;
import ca.torvotix.feedview.model.FeedData;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import ca.torvotix.naitmobileprod.ui.contracts.DetailView;
import ca.torvotix.widgets.DialogFactory;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneBaseFeedPresenter extends BasePresenter implements FeedPresenter {
    private boolean allSelected;
    /**
     * Set by attachView and null until then; isSatisfied treats null as not handled, but
     * updateHeader needs it set.
     */
    private FeedView bottomSheet;
    private Context context;
    private CourseFeedBuilder courseFilter;
    /**
     * Replaced on each applyFeedData; starts on FeedData.EMPTY so list methods can run before the
     * first load.
     */
    private FeedPresenter2 feedAdapter;
    private NotificationActionHandler actionHandler;
    private org.greenrobot.eventbus.EventBus eventBus;
    private boolean selectMode;
    private boolean selectionEnabled;
    private FeedLoader feedLoader;
    private DetailView router;
    private FeedListView view;
    /**
     * Last position passed to setPosition; each load reapplies it.
     */
    private int position;
    /**
     * Name of a notification to show after a load; cleared once it is found in the queue.
     */
    private String pendingFeedName;
    /**
     * Push notification captured in loadFeeds and handled after the next feed load is applied.
     */
    private CalendarEvent pendingNotification;

    public PhoneBaseFeedPresenter(FeedListView feedListView, Context context, org.greenrobot.eventbus.EventBus eventBus, DetailView router, String pendingFeedName, NotificationActionHandler actionHandler, FeedLoader feedLoader) {
        this.view = feedListView;
        this.context = context;
        this.eventBus = eventBus;
        this.router = router;
        this.pendingFeedName = pendingFeedName;
        this.actionHandler = actionHandler;
        this.feedLoader = feedLoader;
        this.feedAdapter = new FeedPresenter2(FeedData.EMPTY, context, eventBus);
        this.courseFilter = new CourseFeedBuilder(Collections.emptyMap(), context);
    }

    /**
     * Linear scan over a snapshot of the notification queue, comparing ids ignoring case and
     * skipping empty ones; ids ["", "A7", "b2"] with name "B2" give 2, and no match gives -1.
     */
    private int indexOfName(String name) {
        CalendarEvent[] notifications = (CalendarEvent[]) NotificationQueue.snapshot().toArray(new CalendarEvent[0]);
        for (int index = 0; index < notifications.length; index++) {
            String uniqueId = notifications[index].getUniqueId();
            if (!StringUtils.isEmpty(uniqueId) && uniqueId.equalsIgnoreCase(name)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * An empty id is returned as is without updating read state.
     */
    private String markRead(CalendarEvent calendarEvent) {
        String notificationId = calendarEvent.getUniqueId();
        if (!StringUtils.isEmpty(notificationId)) {
            AppState.updateNotifications(this.context, EventTracker.notificationsEvent, NotificationAction.READ, notificationId);
            onReadComplete();
        }
        return notificationId;
    }

    private void openFeed(CalendarEvent notification) {
        if (notification == null) {
            return;
        }
        // The index is stored in AppState before showItem so the shared index and the one passed
        // to the router agree.
        AppState.selectedIndex = NotificationQueue.indexOfUniqueId(notification);
        markRead(notification);
        this.router.showItem(notification, AppState.selectedIndex);
    }

    /**
     * Loads only when a public profile exists or the user is logged in, which is when
     * isDataUnavailable returns true; otherwise it empties and hides the list and clears selection
     * without loading.
     */
    private void loadFeeds(boolean force) {
        if (isDataUnavailable()) {
            this.view.showEmpty();
            // A pending push is kept for showPendingNotification unless its action id is "email",
            // and the extras are cleared so it is taken only once.
            if (PushNotificationHelper.hasPushExtras() && !"email".equals(PushNotificationHelper.getPushActionId())) {
                this.pendingNotification = PushNotificationHelper.getPendingPushNotification();
                PushNotificationHelper.clearPushExtras();
            }
            // applyFeedData runs in the loader's callback; force passes straight to the loader.
            this.feedLoader.loadFeed(data -> applyFeedData(data), force);
            return;
        }
        this.view.onItemsChanged(Collections.emptyList());
        this.view.hideList();
        this.view.clearSelection();
    }

    private void applyCourseData(FeedData feedData) {
        // The course builder is always replaced, but the list is re-rendered only when there are
        // course entries.
        this.courseFilter = new CourseFeedBuilder(feedData.sortedNotifications, this.context);
        if (feedData.sortedNotifications != null && !feedData.sortedNotifications.isEmpty()) {
            setPosition(this.position);
        }
    }

    private void applyFeedData(FeedData feedData) {
        // The cached course load starts before the adapter is replaced; its own callback applies
        // the course data.
        this.feedLoader.loadCachedFeed(data -> applyCourseData(data));
        this.feedAdapter = new FeedPresenter2(feedData, this.context, this.eventBus);
        if (!feedData.notifications.isEmpty()) {
            setPosition(this.position);
            // A pending name wins only if that notification is in the queue; it then goes to
            // showError and is cleared so it fires once.
            if (!TextUtils.isEmpty(this.pendingFeedName) && indexOfName(this.pendingFeedName) >= 0) {
                this.router.showError(this.pendingFeedName);
                this.pendingFeedName = null;
            } else if (DeviceUtil.isTablet(this.context)) {
                this.router.showItem((CalendarEvent) NotificationQueue.snapshot().get(0), 0);
            }
        } else {
            this.view.hideList();
            this.view.showEmptyMessage(R.drawable.edit_inactive);
            this.view.clearSelection();
            this.view.onItemsChanged(Collections.emptyList());
        }
        onReadComplete();
        // Runs last so a pending push acts on the freshly applied data.
        showPendingNotification();
    }

    /**
     * Rebuilds the whole list in a fixed order: recent rows, then course rows, then sections built
     * with the default filter.
     */
    private void updateSelectionState() {
        List recent = this.feedAdapter.buildRecent();
        List items = this.feedAdapter.buildSections(FeedPresenter2.defaultFilter);
        List merged = StringUtils.concat(recent, this.courseFilter.buildItems());
        this.view.onItemsChanged(StringUtils.concat(merged, items));
    }

    private void toggleSelectAll() {
        // XOR with true flips the flag.
        this.allSelected = this.allSelected ^ true;
        if (this.allSelected) {
            this.view.setCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_active);
        } else {
            this.view.setCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_inactive);
        }
        // The new state goes to both course rows and notification sections so they stay in step.
        this.courseFilter.setDeleted(this.allSelected);
        this.feedAdapter.applySelection(this.allSelected);
        this.view.showRefresh();
    }

    protected void confirmAction(final NotificationAction notificationAction) {
        // Cached course items count only for a delete; read and unread act on notification ids
        // alone.
        List cachedItems = DeletedCoursesStore.getCachedItems();
        int deleteCount = 0;
        final CourseItem[] courseItems = (CourseItem[]) cachedItems.toArray(new CourseItem[0]);
        if (notificationAction == NotificationAction.DELETE) {
            deleteCount = courseItems.length;
        }
        // No dialog opens when nothing would change; with 0 selected ids and 2 cached courses,
        // DELETE shows it but READ does not.
        if (AppState.selectedIds.size() + deleteCount > 0) {
            String string = "";
            if (notificationAction == NotificationAction.DELETE) {
                string = this.context.getString(R.string.delete_notifications_message);
            } else if (notificationAction == NotificationAction.READ) {
                string = this.context.getString(R.string.read_notifications_message);
            } else if (notificationAction == NotificationAction.UNREAD) {
                string = this.context.getString(R.string.unread_notifications_message);
            }
            // Copied into a final local for the dialog callback; courseItems likewise holds the
            // courses chosen when the dialog opened.
            final int coursesToDelete = deleteCount;
            DialogFactory.createConfirmDialog(this.context, string, this.context.getString(R.string.ok), this.context.getString(R.string.cancel), (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (coursesToDelete > 0) {
                        for (CourseItem courseItem : courseItems) {
                            DeletedCoursesStore.markDeleted(courseItem);
                        }
                    }
                    // Courses are marked deleted first, then the action is applied to every
                    // selected id, selection mode ends and the feed reloads.
                    String[] ids = AppState.selectedIds.toArray(new String[0]);
                    AppState.updateNotifications(this.context, EventTracker.notificationsEvent, notificationAction, ids);
                    this.view.hideSelectionMode();
                    this.feedAdapter.postStatus();
                    loadFeed();
                }
                // The dialog closes on either button; only the positive one applies changes.
                dialog.dismiss();
            }).show();
        }
    }

    @Override
    public void onFabClick(FloatingActionButton floatingActionButton, int iconRes) {
        // The clicked icon resource picks the action: edit enters selection mode, select-all
        // toggles every row, and filter calls router.hideProgress.
        if (iconRes == R.drawable.edit_inactive) {
            this.selectMode = true;
            this.courseFilter.setAllHidden(this.selectMode);
            this.feedAdapter.setExpanded(this.selectMode);
            this.view.setSelectAllState(R.drawable.icon_select_all_inactive);
            this.view.hideRefresh();
            this.view.showRefresh();
        } else if (iconRes == R.drawable.icon_select_all_inactive) {
            toggleSelectAll();
        } else if (iconRes == R.drawable.filter_inactive) {
            this.router.hideProgress();
        }
    }

    @Override
    public void attachView(FeedView feedView) {
        this.bottomSheet = feedView;
        feedView.setPageTitle(1);
    }

    @Override
    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
        // Enabling resets all selection state and clears selections in both builders; disabling
        // only records the flag, which setPosition reads to choose between scrollToPosition and
        // setCount.
        if (this.selectionEnabled) {
            this.view.selectItem(R.drawable.icon_select_all_inactive);
            this.allSelected = false;
            this.selectMode = false;
            this.courseFilter.setAllHidden(this.selectMode);
            this.courseFilter.setDeleted(false);
            this.feedAdapter.setExpanded(this.selectMode);
            this.feedAdapter.applySelection(false);
            this.view.showSelectionMode();
            this.view.showRefresh();
        }
    }

    @Override
    public boolean isSelectMode(boolean enabled) {
        return this.selectMode;
    }

    @Override
    public boolean isSatisfied() {
        FeedView feedView = this.bottomSheet;
        if (feedView == null) {
            return false;
        }
        boolean handled;
        if (this.selectMode || this.bottomSheet.isShowing()) {
            handled = true;
        } else {
            handled = false;
        }
        if (this.selectMode) {
            this.view.hideSelectionMode();
        } else if (feedView.isShowing()) {
            this.bottomSheet.showLoading();
        }
        return handled;
    }

    @Override
    public void loadFeed() {
        loadFeeds(true);
    }

    @Subscribe
    public void onActionClick(ActionEvent actionEvent) {
        // Row actions are ignored in selection mode.
        if (!this.selectMode) {
            this.actionHandler.handleAction(actionEvent);
        }
    }

    private void onReadComplete() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Passes force as true only when the notification queue is not ready.
        loadFeeds(!NotificationQueue.isReady());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        this.view.setCount(R.drawable.filter_inactive);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoursesClickEvent(CoursesClickEvent event) {
        AppState.selectedCourse = event.course;
        this.router.showList(AppState.selectedCourse);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(BackPressedEvent backPressedEvent) {
        // A press already handled by another subscriber is left alone; otherwise isSatisfied
        // decides and may change state.
        if (!backPressedEvent.handled) {
            backPressedEvent.handled = isSatisfied();
        }
    }

    @Subscribe
    public void onFeedViewCourseSelectedEvent(CourseSelectedEvent event) {
        ListSection listSection = event.section;
        // CourseItem reports view type 15, which makes the cast valid; other sections are ignored.
        if (listSection.getViewType() == 15) {
            CourseItem courseItem = (CourseItem) listSection;
            if (event.selected) {
                DeletedCoursesStore.cacheItem(courseItem);
            } else {
                DeletedCoursesStore.uncacheItem(courseItem);
            }
            this.feedAdapter.postStatus();
        }
    }

    @Subscribe
    public void onFeedViewDeleteSelectedEvent(DeleteEvent deleteEvent) {
        confirmAction(NotificationAction.DELETE);
    }

    @Subscribe
    public void onFeedViewReadSelectedEvent(MarkReadEvent markReadEvent) {
        confirmAction(NotificationAction.READ);
    }

    @Subscribe
    public void onFeedViewUnreadSelectedEvent(MarkUnreadEvent markUnreadEvent) {
        confirmAction(NotificationAction.UNREAD);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoggedInEvent loggedInEvent) {
        loadFeed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOutEvent(LoggedOutEvent loggedOutEvent) {
        loadFeed();
    }

    @Subscribe
    public void onRemarked(RemarkedEvent event) {
        this.view.refreshList();
    }

    @Subscribe
    public void onSelectNotification(CalendarEvent calendarEvent) {
        // In selection mode a tap toggles the notification and syncs its id into
        // AppState.selectedIds; the select-all icon then follows whether the adapter reports every
        // row flagged.
        if (this.selectMode) {
            calendarEvent.toggleSelected();
            if (calendarEvent.isSelected()) {
                AppState.selectedIds.add(calendarEvent.getUniqueId());
            } else {
                AppState.selectedIds.remove(calendarEvent.getUniqueId());
            }
            this.feedAdapter.postStatus();
            this.allSelected = this.feedAdapter.allSelectedAreFlagged();
            if (this.allSelected) {
                this.view.setCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_active);
            } else {
                this.view.setCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_inactive);
            }
        } else {
            // Outside selection mode the tap opens the notification and marks it read.
            openFeed(calendarEvent);
        }
        this.view.showRefresh();
    }

    @Subscribe
    public void refreshFromDetailScreen(DetailRefreshEvent event) {
        loadFeed();
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
        this.feedAdapter.selectByMode(this.position);
        this.view.hideList();
        updateSelectionState();
        // The list shows when the adapter has items at this position or there are course rows; 0
        // notifications and 3 courses still shows it, while 0 and 0 shows the empty message.
        if (this.feedAdapter.countItems(this.position) > 0 || this.courseFilter.getCount() > 0) {
            if (this.selectionEnabled) {
                this.view.scrollToPosition(R.drawable.edit_inactive);
            } else {
                this.view.setCount(R.drawable.edit_inactive);
            }
            return;
        }
        this.view.showEmptyMessage(R.drawable.edit_inactive);
    }

    private boolean isDataUnavailable() {
        // True when a public profile exists or the user is logged in; loadFeeds loads only then.
        return ModuleManager.hasPublicProfile() || CommonUtil.isLoggedIn();
    }

    private void showPendingNotification() {
        if (this.pendingNotification != null) {
            // Goes through onSelectNotification, so in selection mode the push toggles selection
            // instead of opening.
            onSelectNotification(this.pendingNotification);
            this.pendingNotification = null;
        }
    }

    @Override
    public void updateHeader() {
        // With 10 rows and 3 checked, the icons get 10, 3 and 7; attachView must have run first.
        int countAll = this.feedAdapter.countAll();
        this.bottomSheet.setFabIcon(countAll);
        int countChecked = this.feedAdapter.countChecked();
        this.bottomSheet.setFabVisibleIcon(countChecked);
        this.bottomSheet.setFabIconAlt(countAll - countChecked);
    }
}
