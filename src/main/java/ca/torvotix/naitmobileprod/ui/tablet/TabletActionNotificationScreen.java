/*
 * Tablet activity that shows notifications as a detail pane in R.id.notifications_detail, with a
 * NotificationsManagementFragment that can be added over it on demand. onCreate inflates the
 * layout, wraps the header title and the previous/next arrows in a NotificationTitleBinder and a
 * SelectionDetailsController, reads the pending push data and registers for event-bus events.
 * showItem and showError pick an event, store its position in the static AppState.selectedIndex,
 * ask the detail fragment to redraw and then log a tracking event. hideProgress swaps the header
 * into management mode and adds the management fragment, while resetDetail and showItem remove it
 * again.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.events.BottomBarVisibilityEvent;
import ca.torvotix.common.events.NotificationDeletedEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.email.EmailHost;
import ca.torvotix.feedview.internals.ActionLabelResolver;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.AbstractNotificationScreen;
import ca.torvotix.naitmobileprod.ui.CoursesMapScreen;
import ca.torvotix.naitmobileprod.ui.SideBarActivity;
import ca.torvotix.naitmobileprod.ui.contracts.DetailView;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationDetailFragment;
import ca.torvotix.notifications.details.NotificationTitleBinder;
import ca.torvotix.notifications.details.SelectionDetailsController;
import ca.torvotix.notifications.ui.NotificationsManagementFragment;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.c.a.model.CourseList;
import com.platform.core.util.StringUtils;

import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;

public class TabletActionNotificationScreen extends AbstractNotificationScreen
        implements View.OnClickListener, EmailHost, DetailView {

    /**
     * Unique key of the push notification that opened the screen. showError clears it, and onStart
     * clears it when the push action is "email".
     */
    private String notificationKey;
    private NotificationTitleBinder headerController;
    /**
     * Holds the most recently added management fragment; earlier instances remain reachable only
     * through the fragment manager.
     */
    private NotificationsManagementFragment managementFragment;
    private SelectionDetailsController selectionController;

    private void applyHeaderTextColor() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setTextColor(Style.getTextBannerColor(this));
    }

    /**
     * Applies the overflow-icon tint to the header search icon; the view itself stays visible.
     */
    private void hideSearchButton() {
        ImageView searchButton = (ImageView) findViewById(R.id.header_search_view_id);
        ThemeTintUtils.tintOverflowIcon(searchButton);
    }

    /**
     * Tints both notification navigation arrows the same way as the search icon.
     */
    private void hideNavArrows() {
        ImageView next = (ImageView) findViewById(R.id.action_next_notification);
        ThemeTintUtils.tintOverflowIcon(next);
        ImageView prev = (ImageView) findViewById(R.id.action_previous_notification);
        ThemeTintUtils.tintOverflowIcon(prev);
    }

    /**
     * Checks only the fragment held in the field, so a null field or a detached fragment both
     * count as not added.
     */
    private boolean isManagementFragmentAdded() {
        return (managementFragment != null) && managementFragment.isAdded();
    }

    /**
     * Scans every fragment in the manager rather than using the field, so repeated hideProgress
     * calls that added several management fragments are all removed. commitAllowingStateLoss lets
     * the removal run even after the activity state has been saved.
     */
    private void removeManagementFragments() {
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof NotificationsManagementFragment) {
                getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void showItem(NotificationStore.CalendarEvent paramCalendarEvent, Integer paramInteger) {
        // A null event does nothing: no selection change and no tracking.
        if (paramCalendarEvent != null) {
            // The index is stored even when the event has no key; notificationSelected is only
            // ever set to true here, never reset.
            AppState.selectedIndex = paramInteger;
            if (!StringUtils.isEmpty(paramCalendarEvent.getKey())) {
                AppState.notificationSelected = true;
            }
            NotificationDetailFragment localNotificationDetailFragment = (NotificationDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.notifications_detail);
            // Without the detail fragment in the layout, only the tracking call below runs.
            if (localNotificationDetailFragment != null) {
                if (isManagementFragmentAdded()) {
                    removeManagementFragments();
                }
                localNotificationDetailFragment.showSelectedNotification();
                selectionController.setup();
            }
            // The false flag separates list selection from the key lookup in showError, which
            // passes true.
            EventTracker.getInstance().trackEventDetails(
                    EventTracker.notificationsDetailEvent,
                    NotificationQueue.buildActionJson(paramCalendarEvent, false));
        }
    }

    @Override
    public void showList(CourseList.CourseItem paramCourseItem) {
        if (paramCourseItem != null) {
            AppState.selectedCourse = paramCourseItem;
            // With an empty course set, a dialog with only a close button replaces navigation. For
            // example, if getCourses returns zero entries, no map screen is started.
            if (CoursesMapScreen.getCourses((TreeSet) null).size() == 0) {
                DialogFactory.showDialog(
                        this,
                        getString(R.string.geo_location_not_available),
                        getString(R.string.close), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramAnonymousDialogInterface,
                                    int paramAnonymousInt) {
                                paramAnonymousDialogInterface.dismiss();
                            }
                        }).show();
                return;
            } else {
                Intent localIntent = new Intent(this, CoursesMapScreen.class);
                localIntent.putExtra("track", EventTracker.mapsDetailEvent);
                // CLEAR_TOP with SINGLE_TOP reuses a map screen already on the stack and drops the
                // activities above it, instead of stacking a second map screen.
                localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                localIntent.putExtra("com.dub.app.banner_title", paramCourseItem.getSectionTitle());
                super.startActivity(localIntent);
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.geo_location_not_available), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public ItemView getHost() {
        return this;
    }

    @Override
    public void showError(String message) {
        // Takes the key to match from the message argument and looks for the first queued event
        // whose key equals it, ignoring case. For example, "ABC" matches an event keyed "abc", and
        // its array position becomes AppState.selectedIndex.
        NotificationStore.CalendarEvent selectedEvent = null;
        NotificationStore.CalendarEvent[] events = NotificationQueue.snapshot()
                .toArray(new NotificationStore.CalendarEvent[0]);
        for (int i = 0; i < events.length; i++) {
            NotificationStore.CalendarEvent event = events[i];
            String id = event.getKey();
            if (!StringUtils.isEmpty(id) && id.equalsIgnoreCase(message)) {
                AppState.selectedIndex = i;
                selectedEvent = event;
                break;
            }
        }
        if (selectedEvent != null) {
            String id = selectedEvent.getKey();
            if (!StringUtils.isEmpty(id)) {
                // Marks the matched notification as read before the detail pane redraws it.
                AppState.performNotificationAction(this,
                        EventTracker.notificationsEvent, AppState.NotificationAction.READ, id);
                AppState.notificationSelected = true;
            }
            NotificationDetailFragment localNotificationDetailFragment = (NotificationDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.notifications_detail);
            if (localNotificationDetailFragment != null) {
                localNotificationDetailFragment.showSelectedNotification();
                selectionController.setup();
            }
            EventTracker.getInstance().trackEventDetails(
                    EventTracker.notificationsDetailEvent,
                    NotificationQueue.buildActionJson(selectedEvent, true));
        }
        // Cleared whether or not a match was found, so the same key is not looked up again.
        notificationKey = null;
    }

    @Override
    public void onSelectionModeChanged(boolean mode) {

    }

    /**
     * Removes every management fragment and rebuilds the arrow and header state from the current
     * selection.
     */
    public void resetDetail() {
        removeManagementFragments();
        selectionController.setup();
    }

    @Override
    public void hideProgress() {
        // Switches the header into management mode: filter title, hidden arrows, then a fresh
        // management fragment added into the container.
        headerController.setTitle(getString(R.string.feed_view_filters_screen));
        selectionController.hideArrows();

        managementFragment = new NotificationsManagementFragment();
        Bundle args = new Bundle();
        // Argument read by the management fragment; its meaning is not defined here.
        args.putInt("presenter.type", 2);
        managementFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.notifications_detail_container_id, managementFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Outside the root screen, back clears the shared static activity stack and closes. On the
        // root screen super is not called, so the press has no effect.
        if (!isRootScreen) {
            SideBarActivity.activityStack.clear();
            finish();
        }
    }

    @Subscribe
    public void onBottomBarVisibilityChange(BottomBarVisibilityEvent event) {
        // Exactly one header is visible: hidden=true shows the selection-mode header and hides the
        // normal one, and hidden=false does the reverse.
        boolean hidden = event.hidden;
        int visibilityActionBar = hidden ? View.GONE : View.VISIBLE;
        int visibilitySelectionActionBar = hidden ? View.VISIBLE : View.GONE;
        View normalActionBar = findViewById(R.id.notifications_header_id);
        View selectionActionBar = findViewById(R.id.notifications_header_id_selection_mode);
        normalActionBar.setVisibility(visibilityActionBar);
        selectionActionBar.setVisibility(visibilitySelectionActionBar);
    }

    @Override
    public void onClick(View view) {
        // Only the left header button is handled, and it closes the activity; other ids are
        // ignored.
        switch (view.getId()) {
            case R.id.header_button_left_id:
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_action_notifications);

        TextView titleTextView = (TextView) findViewById(R.id.header_title);
        titleTextView.setTextColor(Style.getHeaderTextColor(this));
        headerController = new NotificationTitleBinder(titleTextView,
                new ActionLabelResolver(this));

        ImageView navPrev = (ImageView) findViewById(R.id.action_previous_notification);
        ImageView navNext = (ImageView) findViewById(R.id.action_next_notification);
        // The detail fragment is declared in the layout, so it is looked up only after
        // setContentView and may be null if the layout lacks it.
        NotificationDetailFragment detailFragment = (NotificationDetailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.notifications_detail);
        selectionController = new SelectionDetailsController(navPrev, navNext,
                detailFragment, this, headerController);

        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        // Falls back to the generic notifications title when the launching intent gave no banner
        // title.
        bannerTitle = bannerTitle == null ? getString(R.string.notifications) : bannerTitle;

        notificationKey = PushNotificationHelper.getPushUniqueKey();
        pushActionId = PushNotificationHelper.getPushActionId();
        String courseCode = PushNotificationHelper.getPushCourseId();

        // Compares the flags for exact equality, so an intent carrying any flag beyond NEW_TASK
        // and CLEAR_TASK skips push handling.
        if (getIntent().getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
            handlePushNotification();
        }

        // A push that names a course while no session exists triggers CommonUtil.initialize before
        // the view is built.
        if (!StringUtils.isEmpty(courseCode) && AppState.session == null) {
            CommonUtil.initialize();
        }

        setupActionBar();
        hideSearchButton();
        applyHeaderTextColor();
        hideNavArrows();
        // Registration must come before initializeView so events posted during setup reach the
        // subscribers; onDestroy undoes it.
        EventBusHelper.registerSafely(this);
        initializeView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to a
        // destroyed activity.
        EventBusHelper.unregisterSafely(this);
    }

    @Subscribe
    public void onLastNotificationDeleted(NotificationDeletedEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NotificationDetailFragment detailFragment = (NotificationDetailFragment) fragmentManager
                .findFragmentById(R.id.notifications_detail);
        // When a deletion leaves the list empty, resets arrows and header, then hides the detail
        // panels so no stale notification stays visible.
        if (detailFragment != null) {
            selectionController.setup();
            detailFragment.hideDetailPanels();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!StringUtils.isEmpty(this.notificationKey)) {
            // A pending action stored under the push key is consumed once: removed from the map,
            // then the session is refreshed.
            if (AppState.getPendingActions(this).containsKey(this.notificationKey)) {
                AppState.getPendingActions(this).remove(this.notificationKey);
                ActivityHelper.refreshSession(this);
            }
            // For email pushes the key is dropped so a later onStart does not repeat this check.
            if ("email".equals(PushNotificationHelper.getPushActionId()))
                this.notificationKey = null;
        }
    }

}
