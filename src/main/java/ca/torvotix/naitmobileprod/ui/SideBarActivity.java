/*
 * Hosts module screens in a sliding content container beside an expandable sidebar list. It starts
 * embedded activities through the local activity manager and places each one's decor view in the
 * container. onCreate either hands off to a routed intent or builds the sidebar, opens a first
 * item chosen from a deep link, push extras or the default home module, and then runs at most one
 * startup step. openItem turns a sidebar item into an intent, and routeIntent or routeDeepLink
 * swaps the visible screen. A static activityStack of embedded ids, shared by every instance,
 * drives back steps through the overridden finish(), while onActivityResult resumes work after
 * login, settings or custom tabs.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import ca.torvotix.AppConfig;
import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.ProfileUpdater;
import ca.torvotix.Style;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.BookstoreAlerts;
import ca.torvotix.common.PushHelper;
import ca.torvotix.common.SsoHelper;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.SidebarToggleEvent;
import ca.torvotix.common.helpers.DeepLinkHelper;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.common.routing.ScreenRouter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.tasks.ImageLoadTask;
import ca.torvotix.tasks.UrlFetchTask;
import ca.torvotix.widgets.MyLinearLayout;
import ca.torvotix.widgets.MySideBarLayout;

import com.app.config.tracking.EventTracker;
import com.app.notifications.ConfigKeys;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.BannerResponse;
import com.c.a.model.ResultData;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class SideBarActivity extends BaseSideBarActivity implements View.OnClickListener {

    /**
     * Ids of embedded activities, with the newest last. They are the keys used with the local
     * activity manager. routeDeepLink appends to it, removeStackEntry destroys and removes one
     * entry, and postponeUpgradeReminder empties it. Because it is static, the list outlives any
     * single instance of this activity.
     */
    public static ArrayList<String> activityStack = new ArrayList<String>();
    /**
     * Assigned in onCreate only after the routing check, so every method that uses it relies on
     * onCreate having reached setContentView.
     */
    private MyLinearLayout contentContainer = null;

    /**
     * Handles taps on child rows, whose view tag carries the CourseListItem. The login item logs
     * out. Settings opens with request code 1, so onActivityResult reloads badges on return. Any
     * other item first clears the embedded stack and is then opened. It always returns true, so
     * the list treats every child click as consumed.
     */
    ExpandableListView.OnChildClickListener childClickListener3 = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            CourseListItem item = (CourseListItem) v.getTag();
            if (item != null) {
                if (item.trackName.equalsIgnoreCase(EventTracker.loginEvent)) {
                    logout(true);
                    return true;
                } else if (item.activityClass == SettingsScreen.class) {
                    Intent intent = new Intent(SideBarActivity.this, SettingsScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    startActivityForResult(intent, 1);
                    return true;
                }
                postponeUpgradeReminder();
                openItem(item);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved bundle, so the base class never restores prior state
        // and the screen is rebuilt from scratch.
        super.onCreate(null);
        // If the router supplies an intent for this layout, that screen is started and this one
        // finishes at once. The finish() call goes through the override below, which calls
        // super.finish() when activityStack is empty.
        Intent intent = ScreenRouter.resolve(this, "SidebarLayout");
        if (intent != null) {
            super.startActivity(intent, null);
            finish();
            return;
        }
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_sidebar);
        pendingTrackName = EventTracker.homeEvent;
        childClickListener = this;
        contentContainer = (MyLinearLayout) findViewById(R.id.activityContainer);
        MySideBarLayout sideBarLayout = (MySideBarLayout) findViewById(R.id.sidebar_mainLayout_id);
        sideBarLayout.setBackgroundColor(Style.getBackgroundColor(this));
        Context context = getApplicationContext();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Recreates the shared list if the static field has been set to null, so later size() and
        // add() calls have a list to work on.
        if (activityStack == null) {
            activityStack = new ArrayList<String>();
        }

        // Tablets get one third of the screen width, phones five sixths, using integer division.
        // For example, a 1080 px phone gives 1080 - 180 = 900, and a 1200 px tablet gives 400.
        int sideBarWidth = DeviceUtil.isTablet(this) ? (width / 3) : (width - (width / 6));
        // openItem compares item titles against this, ignoring case, to recognise the share entry.
        shareTitle = getString(R.string.share);


        // The container must know the sidebar and its width before any item is routed, because
        // routeIntent expands or collapses it.
        contentContainer.setup(sideBarLayout, sideBarWidth);
        // Builds the list and its adapter before the first item is looked up and opened below.
        setupSidebarList();
        if (DeepLinkHelper.isDeepLinkValid()) {
            // A deep link without a module falls back to the default home module. openItem ignores
            // a null item, so an unknown module opens nothing.
            String moduleFromDeepLink = DeepLinkHelper.getModuleFromDeepLink() == null ? ModuleManager.getDefaultHomeModule() : DeepLinkHelper.getModuleFromDeepLink();
            CourseListItem courseListItem = findModule(moduleFromDeepLink);
            openItem(courseListItem);
            // Cleared after use so the same deep link is not opened again.
            DeepLinkHelper.clearDeepLink();
        } else {
            // Push extras on the launch intent select the notifications module; otherwise the
            // default home module opens.
            String moduleFromNotification = PushNotificationHelper.hasPushExtras() ? EventTracker.notificationsEvent : ModuleManager.getDefaultHomeModule();
            openItem(findModule(moduleFromNotification));
        }

        // Only the first matching branch runs. The book alert branch clears startupPending itself,
        // while the other branches leave the flag as it is. The update check runs only when no
        // earlier step applies.
        if (AppState.startupPending && !AppState.bookAlertShown && BookstoreAlerts.shouldShowBookAlert(this)) {
            AppState.startupPending = false;
            BookstoreAlerts.showBuyBooksAlert(this);
        } else if (AppState.startupPending && SsoHelper.isSsoRequired(this)) {
            CourseListItem listItem = findModule(ModuleManager.getDefaultHomeModule());
            // When the home module is a chat module, SSO is marked complete instead of starting a
            // login flow.
            if(ChatManager.isChatModule(listItem)){
                SsoHelper.completeSso();
            }else {
                SsoHelper.startSso(this);
            }
        } else if (AppState.startupPending && PushHelper.isPushRequired(this) && PushHelper.isPushAvailable()) {
            PushHelper.registerPush(this);
        } else if (AppState.startupPending) {
            checkForUpdate();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent() calls in openItem read its push extras.
        // Without this they would read the original launch intent. Nothing is opened here.
        setIntent(intent);
    }

    /**
     * Re-routes the embedded activity registered under currentActivityTag using its own intent,
     * tagged with "track". If no activity is found, the getIntent call throws, and the catch turns
     * that into false, as it does for any other exception.
     */
    private boolean reopenCurrentActivity() {
        try {
            Activity currentActivity = this.getLocalActivityManager().getActivity(currentActivityTag);

            Intent intent = currentActivity.getIntent();

            if (intent != null) {
                intent.putExtra("track", currentActivityTag);
                routeIntent(intent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Scans from the top for the first id that differs from currentActivityId, ignoring case.
     * Matching entries are destroyed and removed, and the scan restarts from the new top. Example:
     * stack [A, B, B] with current B removes both Bs and returns A. Returns null once the stack is
     * empty.
     */
    private String peekPreviousActivityId() {
        for (int stackCursor = activityStack.size() - 1; stackCursor > -1; stackCursor--) {
            String activityId = activityStack.get(stackCursor);

            if (!activityId.equalsIgnoreCase(currentActivityId)) {
                return activityId;
            } else {
                removeStackEntry(stackCursor);

                if (activityStack.size() == 0) {
                    return null;
                }

                // Set to the new size because the loop's decrement then lands on the new top
                // index.
                stackCursor = activityStack.size();
            }
        }
        return null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The decor view's window token identifies this window; flags 0 request plain hiding.
        if (imm != null) imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void showSideBar() {
        hideKeyboard();
        // Hides the keyboard first, then collapses the content container. onClick uses this as the
        // counterpart to refreshContainer's expand.
        contentContainer.collapse();
    }

    /**
     * Destroys the embedded activity, marking it as finishing, before removing its id. The index
     * must be within the list, or get() throws.
     */
    private void removeStackEntry(int index) {
        String activityId = activityStack.get(index);

        if (activityId != null) {
            getLocalActivityManager().destroyActivity(activityId, true);
        }
        activityStack.remove(index);
    }

    private void refreshContainer(boolean reload) {
        // Expands the content container regardless of the flag passed in.
        contentContainer.expand();
    }

    /**
     * Returns the launch intent of the embedded activity with the given id. Returns null for an
     * empty stack, a null id or an id with no live activity.
     */
    private Intent findIntentForActivity(String activityId) {
        Intent intent = null;
        int stackCount = activityStack.size();

        if (stackCount == 0) {
            return null;
        }

        int stackCursor;

        if (activityId != null) {
            stackCursor = activityStack.size() - 1;
        } else {
            return null;
        }

        // The loop ends when an intent is found, when the looked-up activity is missing, or when
        // popping entries empties the stack. An activity whose intent is null has the top entry
        // removed, and the search retries with the id now on top.
        while (intent == null) {
            Activity activity = this.getLocalActivityManager().getActivity(activityId);

            if (activity != null) {
                intent = activity.getIntent();

                if (intent == null) {
                    removeStackEntry(stackCursor);

                    if (activityStack.size() == 0) {
                        return intent;
                    } else {
                        stackCursor = activityStack.size() - 1;
                        activityId = activityStack.get(stackCursor);
                    }
                }
            } else {
                return intent;
            }
        }

        return intent;
    }

    // Opens a sidebar item: app modules, feedback, external links, share, support,
    // SSO login or a module screen hosted in the content container.
    @Override
    protected void openItem(CourseListItem item) {
        // Lets callers pass the result of findModule directly; a miss does nothing.
        if (item == null) return;

        // Items without an activity class are only handled when they are app modules or feedback;
        // anything else is ignored.
        if (item.activityClass == null) {
            if (item.trackName.startsWith("App Module")) {
                EventTracker.getInstance().trackEventName(item.trackName);
                showModule(item);
            } else if (item.trackName.equals(EventTracker.feedbackEvent)) {
                EventTracker.getInstance().trackEventName(EventTracker.feedbackEvent);
                sendMessage(item.emailSubject, item.emailBody);
            }

            return;
        } else if (item.external) {
            EventTracker.getInstance().trackEventName(item.trackName);
            openExternalUrl(item.url, item.isPrivate);
            return;
        }

        // Share is recognised by title. Support is treated specially only on tablets, so on a
        // phone the support item falls through to normal routing.
        if (item.title.equalsIgnoreCase(shareTitle)) {
            if (!StringUtils.isEmpty(item.trackName)) {
                EventTracker.getInstance().trackEventName(item.trackName);
            }
            shareApp(getString(R.string.checkout_this_app), ShareAppScreen.getAppShareMessage());
            return;
        }else if (item.title.equalsIgnoreCase(supportTitle) && DeviceUtil.isTablet(this)) {
            if (!StringUtils.isEmpty(item.trackName)) {
                EventTracker.getInstance().trackEventName(item.trackName);
            }
            showSupportDialog();
            return;
        }

        Intent intent = null;

        // SSO items set ssoPending. They open a custom-tabs login when the device supports it;
        // otherwise they build a WebLoginScreen intent that is hosted in the container at the end.
        // Tracking happens only in the second case.
        if (!StringUtils.isEmpty(item.ssoType) && item.ssoType.equalsIgnoreCase("sso")) {

           AppState.ssoPending = true;

            if(AppUtils.supportsCustomTabs(this)) {
                WebLoginCustomTabsActivity.launch(this, true);
                return;
            }

            intent = new Intent(this, WebLoginScreen.class);
            intent.putExtra("com.dub.app.icon_id", item.iconId);
            intent.putExtra("com.dub.app.banner_title", item.title);
            intent.putExtra("com.dub.app.web_url", item.url);
            intent.putExtra("routeViaSideBar", true);
            if (!StringUtils.isEmpty(item.trackName)) {
                EventTracker.getInstance().trackEventName(item.trackName);
            }
        } else {
            intent = new Intent(this, item.activityClass);
            if (item.activityClass == WebCustomTabsActivity.class) {
                intent.putExtra("customtabs", true);
            }
            intent.putExtra("com.dub.app.icon_id", item.iconId);
            intent.putExtra("com.dub.app.banner_title", item.title);
            intent.putExtra("routeViaSideBar", true);
            intent.putExtra("track", item.trackName);
            intent.putExtra("senddubtime", item.sendTime);

            // Marks the module so its screen knows it needs to refresh.
            if (isRefreshModule(item)) {
                intent.putExtra("key_need_refresh", true);
            }
            if (item.url != null) {
                intent.putExtra("com.dub.app.web_url", item.url);
            }
            intent.putExtra("com.dub.app.mobile_ready", item.mobileReady);

            if (item.imageUrl != null) {
                intent.putExtra("com.dub.app.image_url", item.imageUrl);
            }
            intent.putExtra("com.dub.app.vanilla.module_private", item.isPrivate);

            // Moves each push-related extra from this activity's intent onto the module intent and
            // removes it here. A later openItem therefore does not deliver the same push data
            // again.
            Intent activityIntent = getIntent();
            if (activityIntent != null && activityIntent.getExtras() != null) {
                if (getIntent().getBooleanExtra("com.dub.app.refresh", false)) {
                    intent.putExtra("com.dub.app.refresh", true);
                    getIntent().removeExtra("com.dub.app.refresh");
                }
                String courseId = getIntent().getStringExtra("com.dub.app.vanilla.push_service_course_id");
                if (!StringUtils.isEmpty(courseId)) {
                    intent.putExtra("com.dub.app.vanilla.push_service_course_id", courseId);
                    getIntent().removeExtra("com.dub.app.vanilla.push_service_course_id");
                    // Pre-setting this flag makes routeIntent expand the content instead of first
                    // showing the sidebar when a push targets a course.
                    AppCache.getInstance().put("showInitialSidebar", "false");
                }
                String actionId = getIntent().getStringExtra("com.dub.app.vanilla.push_service_action_id");
                if (!StringUtils.isEmpty(actionId)) {
                    getIntent().removeExtra("com.dub.app.vanilla.push_service_action_id");
                    intent.putExtra("com.dub.app.vanilla.push_service_action_id", actionId);
                }
                String notificationUniqueKey = getIntent().getStringExtra("com.dub.app.vanilla.push_notification_unique_key");
                if (!StringUtils.isEmpty(notificationUniqueKey)) {
                    getIntent().removeExtra("com.dub.app.vanilla.push_notification_unique_key");
                    intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", notificationUniqueKey);
                }
                // Zero is the default used when the extra is absent, so a key of 0 is never
                // forwarded.
                int pushUniqueidKey = getIntent().getIntExtra("com.dub.app.vanilla.push_notification_key", 0);
                if (pushUniqueidKey != 0) {
                    getIntent().removeExtra("com.dub.app.vanilla.push_notification_key");
                    intent.putExtra("com.dub.app.vanilla.push_notification_key", pushUniqueidKey);
                }
            }

            // A private item with no cached password needs a login first. With a session, the
            // intent is kept in pendingIntent, and the login opens unless the logged-out dialog is
            // showing. onActivityResult request 5 resumes the pending intent after login. Without
            // a session, only a toast is shown.
            if (item.isPrivate && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                if (AppConfig.SessionManager.getSession() != null) {
                    pendingIntent = intent;
                    AppState.startupPending = false;
                    String ssoUrl = AppConfig.SessionManager.getSession().get("ssoUrl");

                    if (!LoggedOutDialogActivity.isShowing) {
                        if (!StringUtils.isEmpty(ssoUrl)) {
                            AppState.ssoPending = true;
                            if (AppUtils.supportsCustomTabs(this)) {
                               WebLoginCustomTabsActivity.launch(this, true);
                            } else {
                                Intent newIntent = new Intent(this, WebLoginScreen.class);
                                newIntent.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(newIntent, 5);
                            }

                        } else {
                            CommonUtil.showMessage(this, getString(R.string.back));
                        }
                        // Records the login event as the current id while the login flow runs.
                        currentActivityId = EventTracker.loginEvent;
                    }
                    return;
                } else {
                    Toast.makeText(this, item.title + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (!StringUtils.isEmpty(item.trackName)) {
                    EventTracker.getInstance().trackEventName(item.trackName);
                }
            }

            // Custom-tab screens run as separate activities with request code 1 rather than being
            // embedded in the container.
            if(intent.getBooleanExtra("customtabs", false)){
                startActivityForResult(intent, 1);
                return;
            }
        }

        routeIntent(intent);
    }

    @Override
    public void routeIntent(Intent intent) {
        // The item's track name becomes both the tag and the id. The previous embedded activity is
        // destroyed first, so re-routing the same id starts a fresh instance.
        currentActivityTag = getTrackName(intent);
        getLocalActivityManager().destroyActivity(currentActivityId, true);
        currentActivityId = currentActivityTag;

        // The first route while this AppCache key is absent shows the sidebar and sets the key.
        // Later routes expand the content container instead.
        if (AppCache.getInstance().get("showInitialSidebar") == null) {
            showSideBar();
            AppCache.getInstance().put("showInitialSidebar", "false");
        } else {
            refreshContainer(true);

        }

        Window w = null;
        // Reuses the window of an embedded activity that is still alive. Otherwise it starts one,
        // defaulting the design layout to "SidebarLayout" and clearing the top unless "cleartop"
        // is false.
        Activity activity = getLocalActivityManager().getActivity(currentActivityId);

        if (activity != null) {
            w = activity.getWindow();
        } else {
            if (!intent.hasExtra("com.dub.app.vanilla.app.design.layout")) {
                intent.putExtra("com.dub.app.vanilla.app.design.layout", "SidebarLayout");
            }

            if (intent.getBooleanExtra("cleartop", true)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            w = getLocalActivityManager().startActivity(currentActivityId, intent);
        }

        final View decorView = w.getDecorView();

        if (decorView != null) {
            // Wires the module's left header button to this activity's onClick so it can toggle
            // the sidebar.
            if (decorView.findViewById(R.id.sidebar_header_button_left_id) != null) {
                decorView.findViewById(R.id.sidebar_header_button_left_id).setOnClickListener(this);
            }

            decorView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Replaces whatever the container showed. postponeUpgradeReminder then empties the stack,
        // so a routed screen becomes the new root.
        contentContainer.removeAllViews();
        contentContainer.addView(decorView);
        notifyBadgeListeners();
        postponeUpgradeReminder();
    }

    @Override
    public void routeDeepLink(Intent intent) {
        refreshContainer(true);

        currentActivityId = getTrackName(intent);

        Activity activity = getLocalActivityManager().getActivity(currentActivityId);
        Window w = null;

        if (activity != null) {
            w = activity.getWindow();
        } else {
            if (!intent.hasExtra("com.dub.app.vanilla.app.design.layout")) {
                intent.putExtra("com.dub.app.vanilla.app.design.layout", "SidebarLayout");
            }

            if (intent.getBooleanExtra("cleartop", true)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            w = getLocalActivityManager().startActivity(currentActivityId, intent);
        }

        final View decorView = w.getDecorView();

        if (decorView != null) {
            if (decorView.findViewById(R.id.sidebar_header_button_left_id) != null) {
                decorView.findViewById(R.id.sidebar_header_button_left_id).setOnClickListener(this);
            }
        }

        contentContainer.removeAllViews();
        contentContainer.addView(decorView);

        activityStack.add(currentActivityId);
    }

    @Override
    public void onActivityClosed(String moduleId) {
        super.onActivityClosed(moduleId);
        // runOnUiThread runs the view changes immediately when already on the UI thread, and
        // otherwise posts them there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentContainer.removeAllViews();
                contentContainer.reset();
            }
        });
    }

    @Override
    public void finish() {
        if (activityStack.isEmpty()) {
            super.finish();
            return;
        }

        int peekIndex = activityStack.size();

        removeStackEntry(peekIndex - 1);

        boolean bFoundEntry = false;

        if (activityStack.size() == 0) {
            // Popping left nothing, so the screen registered under currentActivityTag is routed
            // again instead.
            bFoundEntry = reopenCurrentActivity();
        } else {
            bFoundEntry = true;
            String oldActivityId = peekPreviousActivityId();

            if (!StringUtils.isEmpty(oldActivityId)) {
                Intent i = findIntentForActivity(oldActivityId);

                if (i != null) {
                    i.putExtra("track", oldActivityId);
                    routeDeepLink(i);
                    bFoundEntry = true;
                } else {
                    bFoundEntry = false;
                }
            } else {
                bFoundEntry = false;
            }
        }

        if (!bFoundEntry) {
            reopenCurrentActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Returning from settings or a custom tab, unless the user logged in or out
                if (resultCode != 3) {
                    loadCourseBadges();
                }
                break;
            case 5:
                // After a successful login, the pending module's icon decides which initial loads
                // to skip. Badges reload after 3 s, and a banner fetch starts after 10 s unless
                // the module is enrollment. refreshOnResume is set so onResume rebuilds the
                // sidebar.
                if (CommonUtil.isLoggedIn()) {
                    int pendingIconId = 0;

                    if (pendingIntent != null) {
                        pendingIconId = pendingIntent.getIntExtra("com.dub.app.icon_id", 0);
                        AppState.startupPending = true;
                    }

                    if (pendingIconId == R.drawable.icon_courses || pendingIconId == R.drawable.icon_dashboard) {
                        skipCoursesLoad = true;
                    }

                    if (pendingIconId == R.drawable.icon_notifications) {
                        skipNotificationsLoad = true;
                    }

                    // The no-argument Handler binds to the looper of the calling thread, so the
                    // delayed runnables run on the thread that handles this result.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadCourseBadges();

                        }
                    }, 3000);

                    if (AppConfig.isConfigSet(ConfigKeys.BANNER_GROUP, ConfigKeys.BANNER_KEY) && pendingIconId != R.drawable.icon_enrollment) {
                        // The URL is read now, and the task that uses it starts 10 s later.
                        final String bannerUrl = AppConfig.ConfigManager.getConfig().get("url");

                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                new BannerLoadTask(SideBarActivity.this, bannerUrl, false).execute();
                            }
                        }, 10000);
                    }

                    AppState.refreshOnResume = true;

                    if (pendingIntent != null) {
                        // A non-empty "open_in_native" value starts the pending intent as a
                        // standalone activity, with a toast if no app handles it. Custom tabs go
                        // through request 1, and anything else is embedded through routeIntent.
                        String token = pendingIntent.getStringExtra("open_in_native");
                        if (!StringUtils.isEmpty(token)) {
                            try {
                                startActivity(pendingIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
                            }

                        } else if (pendingIntent.getBooleanExtra("customtabs", false)) {
                            startActivityForResult(pendingIntent, 1);

                        } else {
                            routeIntent(pendingIntent);
                        }
                    }
                }
                // Cleared whether or not the login succeeded, so an abandoned login drops the
                // pending module.
                pendingIntent = null;
                break;
            case 6:
                resetSettings();
                loadCourseBadges();
                refreshSideBar();
                onRefreshRequested();
                break;
            default:
                break;
        }

        switch (resultCode) {
            case 3:
                // After starting the splash screen, execution falls into case 4, so this activity
                // also closes through super.finish(), bypassing the stack logic.
                Intent intent = new Intent(this, SplashScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            case 4:
                super.finish();
                break;
            case 6:
            case 7:
                // Both codes return the container to the default home module.
                onRefreshRequested();
                break;
            case 8:
                onSessionTimeout();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The handled flag is read right after post, so only subscribers that run during the post
        // call can claim the back press.
        BackPressedEvent event = new BackPressedEvent();
        EventBus.getDefault().post(event);
        if (event.handled) return;

        // When the container reports open, the activity itself closes. With embedded entries, the
        // overridden finish() steps back. Otherwise the sidebar is shown.
        if (contentContainer.isOpen()) {
            super.finish();
            return;
        } else if (!activityStack.isEmpty()) {
            finish();

        } else {
            showSideBar();
            if (activityStack.size() > 0) {
                removeStackEntry(activityStack.size() - 1);
            }
            return;
        }
    }

    @Override
    @Subscribe
    public void onBadgeCountChangedEvent(BadgeCountChangedEvent event) {
        // Badge events may be posted from any thread. The adapter notification is posted to the
        // main looper because list adapters must be changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyAdapterChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same handling as childClickListener3 for rows that report clicks through this
            // listener.
            case R.id.list_item_2_id:
                CourseListItem item = (CourseListItem) v.getTag();

                if (item != null) {
                    if (item.trackName.equalsIgnoreCase(EventTracker.loginEvent)) {
                        logout(true);
                        return;
                    } else if (item.activityClass == SettingsScreen.class) {
                        Intent intent = new Intent(this, SettingsScreen.class);
                        intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                        startActivityForResult(intent, 1);
                        return;
                    }
                    postponeUpgradeReminder();
                    openItem(item);
                }
                break;
            case R.id.sidebar_header_button_left_id:
                // The event carries the container's state before the toggle. An open container is
                // expanded again, while a closed one loses focus on its first child before the
                // sidebar is shown.
                EventBus.getDefault().post(new SidebarToggleEvent(contentContainer.isOpen()));
                if (contentContainer.isOpen()) {
                    refreshContainer(true);

                } else {
                    contentContainer.getChildAt(0).clearFocus();
                    showSideBar();
                    refresh();
                }
                break;
            case R.id.sidebar_header_button_right_id:
                // Calls the overridden finish(), so this button steps back through embedded
                // screens.
                finish();
                break;
        }
    }

    @Override
    public void refresh() {
        if (isFinishing()) return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only after the adapter exists and a refresh was flagged by a login result or
        // SidebarRefreshTask. The module cache is cleared before the rebuild, and expanded groups
        // are restored before the flag is reset.
        if (sideBarAdapter != null && AppState.refreshOnResume) {
            ModuleManager.clearCache();
            refreshSideBar();
            syncExpandedGroups();
            AppState.refreshOnResume = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the header and logout button are rebuilt each time the activity
        // becomes visible.
        setupHeader();
        setupLogoutButton();
    }

    @Override
    protected void onStop() {
        // Syncs counts and the profile before the base onStop runs.
        CountProvider.sync(this);
        ProfileUpdater.updateProfile(this);
        super.onStop();
    }

    /**
     * The fetched result is cast but its content is not read. Completion only flags the next
     * onResume to rebuild the sidebar.
     */
    public class SidebarRefreshTask extends UrlFetchTask.BaseAsyncTask {

        SidebarRefreshTask(Context context, String url) {
            super(context, url);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRefreshed((ResultData) result);

        }

        protected void onRefreshed(ResultData result) {
            AppState.refreshOnResume = true;
        }
    }

    /**
     * Loads banners, then chains a SidebarRefreshTask for the same URL.
     */
    public class BannerLoadTask extends UrlFetchTask {

        String url;

        BannerLoadTask(Context context, String url, boolean forceRefresh) {
            super(context, url, forceRefresh);
            this.url = url;
        }

        @Override
        protected void onPostExecute(Object result) {
            onBannersLoaded((BannerResponse.Banner[]) result);
        }

        // Picks the first banner that is currently active, or the first banner if none is
        protected void onBannersLoaded(BannerResponse.Banner[] banners) {
            // Start times are exclusive and end times inclusive, compared with epoch milliseconds.
            // Example: start 100, end 200 is chosen at 150 or 200 but not at 100. A null or empty
            // array leaves AppState.currentBanner unchanged, and the refresh task starts either
            // way.
            if (banners != null && banners.length > 0) {
                int bannerIndex = 0;

                for (int i = 0; i < banners.length; i++) {
                    long startTime = banners[i].getStartTime();
                    long endTime = banners[i].getEndTime();
                    long currentTime = System.currentTimeMillis();

                    if (startTime < currentTime && endTime >= currentTime) {
                        bannerIndex = i;

                        break;
                    }
                }

                AppState.currentBanner = banners[bannerIndex];
            }

            new SidebarRefreshTask(SideBarActivity.this, url).execute();
        }
    }

    @Override
    protected void onRefreshRequested() {
        contentContainer.removeAllViews();
        CourseListItem item = findModule(ModuleManager.getDefaultHomeModule());
        contentContainer.reset();
        openItem(item);
    }

    @Override
    protected void onSessionTimeout() {
        CourseListItem item = null;

        if (currentActivityId != null) {
            item = findModule(currentActivityId);
        }

        if (item != null) {
            refreshContainer(false);
            openItem(item);
        }
    }

    /**
     * Loads the sidebar data, builds the adapter and wires the list's listeners before checking
     * for an expired login.
     */
    public void setupSidebarList() {
        loadSideBarData(this);

        sideBarList = (ExpandableListView) findViewById(R.id.sidebar_expandable_list);

        sideBarAdapter = new SideBarAdapter();

        sideBarList.setAdapter(sideBarAdapter);

        sideBarList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView view, final View v, final int groupPosition, final long id) {
                String group = (String) sideBarAdapter.getGroup(groupPosition);
                // Returning true consumes the tap, so the "Notification" group and the other group
                // do not collapse or expand when clicked. The titles are matched case-sensitively.
                return group.equals("Notification") || group.equals(otherGroupTitle);
            }
        });

        sideBarList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int arg0) {
                if (AppState.expandedGroups != null) {
                    // Expanded and collapsed state is stored per group title in AppState, and
                    // syncExpandedGroups applies it again in onResume.
                    AppState.expandedGroups.put((String) sideBarAdapter.getGroup(arg0), false);
                }
            }
        });

        sideBarList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int arg0) {
                if (AppState.expandedGroups != null) {
                    AppState.expandedGroups.put((String) sideBarAdapter.getGroup(arg0), true);
                }
            }
        });

        // Removes the default expand indicator drawn beside each group.
        sideBarList.setGroupIndicator(null);

        sideBarList.setOnChildClickListener(childClickListener3);

        sideBarList.setDivider(new ColorDrawable(Style.getDividerColor(this)));
        sideBarList.setChildDivider(new ColorDrawable(Style.getChildDividerColor(this)));

        sideBarList.setDividerHeight(1);

        autoLogoutIfExpired();
    }

    /**
     * Destroys each embedded activity on the stack and empties it. It runs before an item opens
     * and at the end of routeIntent.
     */
    public void postponeUpgradeReminder() {
        for (String id : activityStack) {
            getLocalActivityManager().destroyActivity(id, true);
        }

        activityStack.clear();
    }

    /**
     * Fetches the item's image at 96 by 96 px. The item must not be null, since its imageUrl is
     * read in the constructor.
     */
    public static class SidebarIconLoadTask extends ImageLoadTask {

        private CourseListItem item;

        SidebarIconLoadTask(Context context, CourseListItem item) {
            super(context, item.imageUrl, 96, 96, false, true);
            this.item = item;
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            // The bitmap itself is not shown. Its arrival only marks the module with the item's
            // track name as highlighted.
            Module module = AppState.modules.get(item.trackName);
            if (module != null) {
                module.setHighlighted(true);
            }
        }
    }
}
