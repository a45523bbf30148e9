/*
 * Hosts the feed screen: a horizontal bottom bar of top-level items, a right-hand drawer holding
 * an expandable side menu, and a content frame that shows the window of whichever child activity
 * is current. Child screens run inside the LocalActivityManager, keyed by a tag taken from their
 * intent. startActivity and openMenuItem move that tag to the top of a static back stack, and
 * routeIntent and routeDeepLink start or reuse the child and swap its decor view into the frame.
 * finish, finishFromChild and onBackPressed pop the stack to return to the previous tab, and open
 * the drawer once it is empty. Intents for SettingsScreen (or the class named by
 * Constants.ACTION_SETTINGS) sent for a result are hosted inline too, and their result is replayed
 * through onActivityResult, where some result codes clear everything and restart from the splash
 * screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.ProfileUpdater;
import ca.torvotix.SessionState;
import ca.torvotix.Style;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.BookstoreAlerts;
import ca.torvotix.common.PushHelper;
import ca.torvotix.common.SsoHelper;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.BottomBarVisibilityEvent;
import ca.torvotix.common.helpers.DeepLinkHelper;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.ModuleListProvider;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.common.routing.ScreenRouter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.FeedAdapter;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationDetailFragment;
import com.c.config.Constants;

import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedActivity extends BaseSideBarActivity implements View.OnClickListener, Refreshable {
    /**
     * Tags of hosted child activities, most recent on top; each tag appears at most once because
     * moveToTop removes it before pushing. Being static, it outlives a single FeedActivity
     * instance, so a new instance starts with whatever an earlier one left.
     */
    private static Stack<String> backStack = new Stack<>();
    /**
     * Result waiting to be delivered for an inline settings child; this class only reads it and
     * resets it to 0, and any non-zero value is dispatched with requestCode by back handling.
     */
    public static int pendingResultCode;
    /**
     * Request code remembered when a settings intent is hosted inline instead of started for a
     * real result, so the later replayed onActivityResult can use it.
     */
    private int requestCode;
    /**
     * Looked up lazily on the first bottom-bar visibility event.
     */
    private View modifyButtonsPanel;

    /**
     * Posted on the event bus to show or hide the footer bar; handled on the main thread by
     * onEvent.
     */
    public static class VisibilityEvent {
        public boolean visible;
    }

    private DrawerLayout drawer;
    private FeedAdapter feedAdapter;
    /**
     * Bottom-bar items after filterItems has dropped disallowed modules; rebuilt whenever
     * setupFooter runs.
     */
    private List<CourseListItem> feedItems;
    /**
     * Container whose only child is the decor view of the child activity being shown.
     */
    private FrameLayout contentFrame;

    private boolean hasBackStack() {
        return backStack.size() > 0;
    }

    private String peekBackStack() {
        if(backStack.size() == 0) return null;
        return backStack.peek();
    }

    private String currentTagOrEmpty() {
        return hasBackStack() ? backStack.peek() : "";
    }

    /**
     * Pops the top tag and also destroys its hosted activity, so a later lookup of that tag has to
     * start a fresh child. Returns null on an empty stack, which onRefresh relies on to stop its
     * loop.
     */
    private String popBackStack() {
        if(backStack.size() == 0) return null;
        String outgoingKey = backStack.pop();
        getLocalActivityManager().destroyActivity(outgoingKey, true);
        return outgoingKey;
    }

    /**
     * Called after a pop: shows the new top tab and highlights it in the bottom bar, or with
     * nothing left opens the side menu instead of leaving an empty frame.
     */
    private void navigateBack() {
        if(hasBackStack()) {
            String tag = peekBackStack();
            feedAdapter.selectItem(tag);
            showTab(tag);
        } else {
            openDrawer();
        }
    }

    /**
     * Clearing the bar selection first means no bottom item looks active while the menu covers the
     * screen.
     */
    private void openDrawer() {
        if (!drawer.isDrawerOpen(Gravity.RIGHT)) {
            feedAdapter.clearSelection();
            drawer.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * True only when the current hosted child was started from a SettingsScreen-type intent, which
     * is when a pending result should be replayed.
     */
    private boolean hasActiveChild() {
        Activity activity = getLocalActivityManager().getCurrentActivity();
        return activity != null && isFeedComponent(activity.getIntent());
    }

    /**
     * Side-menu child taps: rows without a CourseListItem tag are swallowed, settings opens with
     * request code 1, and anything else goes through openItem.
     */
    ExpandableListView.OnChildClickListener sideMenuChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            CourseListItem data = (CourseListItem) v.getTag();
            if (data == null) {
                return true;
            }

            // Routed through startActivityForResult, which hosts it inline; request code 1 later
            // makes onActivityResult call finish to step back.
            if (data.activityClass == SettingsScreen.class) {
                Intent intent = new Intent(FeedActivity.this, SettingsScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                startActivityForResult(intent, 1);
                return true;
            }

            openItem(data);

            return true;
        }
    };

    private void resetPendingResult() {
        requestCode = 0;
        pendingResultCode = 0;
    }

    /**
     * Must run after setupFooter has found drawer, sideBarList and contentFrame, which
     * setupSideMenu and openItem use. A valid deep link takes precedence over push extras, which
     * take precedence over opening the default first item.
     */
    private void setupViews() {
        View sideMenu = findViewById(R.id.rlSideMenu);
        // Full screen width so the open drawer covers the whole screen.
        sideMenu.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
        sideMenu.setOnClickListener(null);
        setupFooter();
        setupSideMenu();
        if (DeepLinkHelper.isDeepLinkValid()) {
            if (DeepLinkHelper.getModuleFromDeepLink() == null) {
                onRefreshRequested();
            } else {
                openItem(findModule(DeepLinkHelper.getModuleFromDeepLink()));
            }
            // Cleared after use so a later setupViews does not replay the same link.
            DeepLinkHelper.clearDeepLink();
            return;
        }
        if (PushNotificationHelper.hasPushExtras()) {
            openItem(findModule(Constants.NOTIFICATIONS_KEY));
            return;
        }
        onRefreshRequested();
    }

    private void setupSideMenu() {
        sideBarList.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Locked closed so a swipe cannot open it; openDrawer still opens it from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, null, R.string.open_drawer,
                R.string.close_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }

        };

        drawer.addDrawerListener(drawerToggle);
        syncExpandedGroups();
        sideBarAdapter = new SideBarAdapter();
        sideBarList.setAdapter(sideBarAdapter);
        sideBarList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            String group = (String) sideBarAdapter.getGroup(groupPosition);
            // Returning true consumes the click, so the "Notification" group and the other-group
            // section can never be collapsed or expanded by a tap.
            if (group.equals("Notification") || group.equals(otherGroupTitle)) {
                return true;
            }
            return false;

        });
        // Expanded/collapsed state is recorded by group title in AppState.expandedGroups when that
        // map exists; with a null map changes are simply not recorded.
        sideBarList.setOnGroupCollapseListener(groupPosition -> {
            if (AppState.expandedGroups != null) {
                AppState.expandedGroups.put((String) sideBarAdapter.getGroup(groupPosition), false);
            }
        });
        sideBarList.setOnGroupExpandListener(groupPosition -> {
            if (AppState.expandedGroups != null) {
                AppState.expandedGroups.put((String) sideBarAdapter.getGroup(groupPosition), true);
            }
        });

        sideBarList.setGroupIndicator(null);
        sideBarList.setOnChildClickListener(sideMenuChildClickListener);
        sideBarList.setDivider(new ColorDrawable(Style.getGroupDividerColor(this)));
        sideBarList.setChildDivider(new ColorDrawable(Style.getDividerColor(this)));
        sideBarList.setDividerHeight(1);
        autoLogoutIfExpired();
    }

    /**
     * Removes in place, through the iterator to avoid a concurrent modification, every item whose
     * module exists but is not allowed; items with no matching module stay. The same list is
     * returned, so callers may ignore the return value, as setupFooter does.
     */
    private List<CourseListItem> filterItems(List<CourseListItem> ret) {
        for (ListIterator<CourseListItem> iterator = ret.listIterator(); iterator.hasNext(); ) {
            CourseListItem item = iterator.next();
            Module module = ModuleManager.findModuleByKey(item.key);
            if (module != null && !module.isAllowed()) iterator.remove();

        }
        return ret;
    }

    /**
     * Replaces the frame's content with the given window view, stretched to fill it, then
     * refreshes badges and closes the drawer. A null view leaves everything unchanged.
     */
    private void showSideContent(View view) {
        if (view == null) return;

        View sidebarHeaderLeftButton = view.findViewById(R.id.sidebar_header_button_left_id);
        if (sidebarHeaderLeftButton != null)
            sidebarHeaderLeftButton.setOnClickListener(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrame.removeAllViews();
        contentFrame.addView(view);
        notifyBadgeListeners();
        drawer.closeDrawer(Gravity.RIGHT);

    }

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, FeedActivity.class));
    }

    /**
     * Returns the tag the child is tracked under and normalises the intent: CLEAR_TOP unless
     * "cleartop" is explicitly false, and the feed layout unless a layout extra is already
     * present.
     */
    private String prepareIntent(Intent intent) {
        String tag = getTrackName(intent);
        // setFlags replaces any flags already on the intent rather than adding to them.
        if(intent.getBooleanExtra("cleartop", true)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if(!intent.hasExtra("com.dub.app.vanilla.app.design.layout")) {
            intent.putExtra("com.dub.app.vanilla.app.design.layout", "FeedLayout");
        }
        return tag;
    }

    @Override
    protected void onSessionTimeout() {
        if (feedAdapter != null) {
            feedAdapter.refreshBadges();
        }
        if (sideBarAdapter != null) {
            sideBarAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With a back stack, the top child is popped and destroyed, and showTab then finds no live
     * activity and reopens it from its section, giving a fresh copy. Otherwise the first bottom
     * item is opened; with no items nothing happens.
     */
    @Override
    protected void onRefreshRequested() {
        if (hasBackStack()) {
            showTab(popBackStack());
            return;
        }
        if (feedItems.size() > 0) {
            openItem(feedItems.get(0));
        }
    }

    /**
     * Shows a live hosted activity by tag when there is one; otherwise rebuilds it from the
     * matching section, and an unknown tag does nothing.
     */
    private void showTab(String tag) {
        Activity activity = getLocalActivityManager().getActivity(tag);
        if (activity != null) {
            showSideContent(activity.getWindow().getDecorView());
        }
        else {
            CourseListItem item = TabListHelper.getSectionById(tag);
            if(item != null) {
                openItem(item);
            }
        }
    }

    /**
     * Example: with stack [A, B, C] (C on top), moveToTop("A") gives [B, C, A]; a null tag is
     * ignored.
     */
    private void moveToTop(String tag) {
        if(tag == null) return;
        backStack.remove(tag);
        backStack.push(tag);
    }

    /**
     * Records the item as the current tab before the base class opens it, so back navigation can
     * return to it.
     */
    @Override
    protected void openMenuItem(CourseListItem item, boolean onlyOpen) {
        moveToTop(item.key);
        super.openMenuItem(item, onlyOpen);
    }

    /**
     * An expired session without a forced logout skips the base logout: it clears the settings
     * config state and reuses the result-code-3 path, which restarts from the splash screen.
     */
    @Override
    protected void logout(boolean forceLogout) {
        if(SessionState.isSessionExpired() && !forceLogout) {
            SettingsScreen.clearConfigState();
            onActivityResult(0, 3, null);
            return;
        }
        super.logout(forceLogout);
    }

    /**
     * Shows the child for the intent's tag: an existing hosted activity is reused as is, otherwise
     * it is started under that tag. A null tag ignores the intent entirely.
     */
    @Override
    public void routeIntent(Intent intent) {
        String tag = prepareIntent(intent);
        if(tag != null) {
            if (hasVisibleTab(tag)) {
                // Screens that are visible bottom-bar tabs get no back button, since the bar
                // already reaches them.
                intent.putExtra("key_no_back_button", true);
            }
            Activity activity = getLocalActivityManager().getActivity(tag);
            showSideContent((activity == null ? getLocalActivityManager().startActivity(tag, intent) : activity.getWindow()).getDecorView());

            feedAdapter.selectItem(tag);
        }
    }

    /**
     * Unlike routeIntent, this always goes through LocalActivityManager.startActivity. With the
     * "reuse" extra and a live child, that child's own original intent is passed instead of the
     * deep-link intent.
     */
    @Override
    public void routeDeepLink(Intent intent) {

        String tag = prepareIntent(intent);

        if (tag != null) {
            moveToTop(tag);
            if (getLocalActivityManager().getActivity(tag) != null && intent.getBooleanExtra("reuse", false)) {
                Activity activity = getLocalActivityManager().getActivity(tag);
                if (activity != null) {
                    Intent activityIntent = activity.getIntent();
                    if (activityIntent != null) {
                        intent = activityIntent;
                    }
                }
            }

            showSideContent(getLocalActivityManager().startActivity(tag,intent).getDecorView());

        }
    }

    /**
     * Linear scan of the bottom-bar items for a matching key that is not hidden; a null tag is
     * never visible.
     */
    private boolean hasVisibleTab(String tag) {
        if(tag == null) return false;
        boolean hasTab = false;
        for (CourseListItem item : feedItems) {
            if (tag.equals(item.key) && !item.hidden) {
                hasTab = true;
                break;
            }
        }
        return hasTab;

    }

    /**
     * Stepping back within hosted tabs: finish only really finishes when the back stack is empty.
     * With one tag left, it is popped and the drawer opens instead.
     */
    @Override
    public void finish() {
        if(hasBackStack()) {
            popBackStack();
            navigateBack();
            return;
        }

        // Call finish on super
        super.finish();
    }

    /**
     * Runs when a hosted child finishes itself. Checks in order: drawer open means real finish; a
     * pending settings result is replayed to this activity; otherwise step back through the stack;
     * only then the default handling.
     */
    @Override
    public void finishFromChild(Activity child) {
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            super.finish();
            return;
        }

        if (hasActiveChild() && pendingResultCode != 0) {
            onActivityResult(requestCode, pendingResultCode, null);
            resetPendingResult();
            return;
        }

        if(hasBackStack()) {
            popBackStack();
            navigateBack();
            return;
        }

        super.finishFromChild(child);
    }

    /**
     * Matches by the target component's class name, so intents without an explicit component never
     * match.
     */
    private boolean isFeedComponent(Intent intent) {
        if(intent == null) return false;
        ComponentName component = intent.getComponent();
        return component != null && isFeedClass(component.getClassName());
    }

    private boolean isFeedClass(String className) {
        return Constants.ACTION_SETTINGS.equals(className)
                || SettingsScreen.class.getName().equals(className);
    }

    /**
     * Every startActivity call, including those from hosted children, becomes an inline tab
     * switch; the real launch is reached only through super.startActivity.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        moveToTop(getTrackName(intent));
        routeIntent(intent);
    }

    /**
     * Settings intents are hosted inline and their request code saved for the replayed result; all
     * other intents start normally for a result.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if(isFeedComponent(intent)) {
            this.requestCode = requestCode;
            startActivity(intent);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Empties the back stack, destroying every hosted child.
     */
    @Override
    protected void onRefresh() {
        String tag;
        while((tag = popBackStack()) != null) {
            getLocalActivityManager().destroyActivity(tag, true);
        }
    }

    /**
     * Result codes are handled first; 3 and 4 leave the activity, 6 drops the top tab. Then the
     * request code decides: 1 steps back, 5 steps back only when no session is active, and any
     * other request steps back only on result code 8.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            // Tears down all hosted children and restarts at the splash screen in a fresh task.
            case 3:
                onRefresh();
                Intent intent = new Intent(this, SplashScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // super is used because this class's startActivity and finish are rerouted to
                // hosted tabs and the back stack.
                super.startActivity(intent, null);
                super.finish();
                return;

            case 4:
                super.finish();
                return;

            // Drops the current tab; the request-code switch below may then navigate again.
            case 6:

                popBackStack();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                finish();
                break;

            case 5:
                if(!CommonUtil.isSessionActive()) {
                    finish();
                }
                break;

            default:
                if (resultCode == 8) {
                    finish();
                }
                break;
        }

    }

    /**
     * The subscriber may be called off the main thread, so the badge and adapter refresh is posted
     * to the main looper.
     */
    @Override
    @Subscribe
    public void onBadgeCountChangedEvent(BadgeCountChangedEvent e) {
        if(feedAdapter != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    feedAdapter.refreshBadges();
                    notifyAdapterChanged();
                }
            });
        }
    }

    /**
     * No thread mode is given, so the visibility change runs on the posting thread.
     */
    @Subscribe
    public void onBottomBarVisibilityChange(BottomBarVisibilityEvent event) {


        if (modifyButtonsPanel == null) {
            modifyButtonsPanel = findViewById(R.id.modify_buttons_panel);
        }

        modifyButtonsPanel.setVisibility(event.visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The tag is filled in before posting, and the handled flag is read right after post, so only
     * subscribers delivered synchronously on this thread can claim the press. Unclaimed presses
     * fall through to the same checks as finishFromChild, ending in this class's finish.
     */
    @Override
    public void onBackPressed() {
        BackPressedEvent backPressedEvent = new BackPressedEvent() {{
            currentTag = currentTagOrEmpty();
        }};
        EventBus.getDefault().post(backPressedEvent);
        if(backPressedEvent.handled) {
            return;
        }

        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            super.finish();
            return;
        }

        if (hasActiveChild() && pendingResultCode != 0) {
            onActivityResult(requestCode, pendingResultCode, null);
            resetPendingResult();
            return;
        }

        finish();
    }

    /**
     * Views are told apart by id, and the item comes from the view's tag.
     */
    @Override
    public void onClick(View view) {
        CourseListItem data;

        switch (view.getId()) {
            case R.id.feed_item_id:
                data = (CourseListItem) view.getTag();
                openItem(data);
                return;

            // The hamburger clears every hosted tab before showing the menu, so the next chosen
            // item starts fresh.
            case R.id.rlHamburger:
                onRefresh();
                openDrawer();
                refresh();
                return;

            case R.id.list_item_2_id:

                data = (CourseListItem) view.getTag();

                if (data == null) return;

                // The logout row forces logout, bypassing the expired-session shortcut in logout.
                if (Constants.KEY_LOGOUT.equals(data.key)) {
                    logout(true);
                    return;
                }

                if (data.activityClass == SettingsScreen.class) {
                    Intent intent = new Intent(FeedActivity.this, SettingsScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    startActivityForResult(intent, 1);
                    return;
                }

                openItem(data);
                return;
        }
    }

    @Override
    public void refresh() {
        if(isFinishing()) {
            return;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the router picks another screen for the feed layout, this activity hands off before
        // any views exist, using super to avoid the inline routing.
        Intent routeTo = ScreenRouter.resolve(this, "FeedLayout");
        if (routeTo != null) {
            super.startActivity(routeTo, null);
            super.finish();
            return;
        }

        childClickListener = this;

        setContentView(R.layout.activity_feed);
        setupHeader();
        setupViews();
        EventBusHelper.registerSafely(this);
        // Startup work runs only while AppState.startupPending is set, in priority order:
        // bookstore alert, then sign-on, then push registration or an update check. Only the alert
        // branch clears the flag here.
        if (AppState.startupPending && !AppState.bookstoreAlertShown && BookstoreAlerts.shouldShowBookAlert(this)) {
            AppState.startupPending = false;
            BookstoreAlerts.showBuyBooksAlert(this);
        } else {
            if (AppState.startupPending && SsoHelper.isSsoRequired(this)) {
                // When the first bottom item has chat enabled, sign-on is completed directly
                // instead of being started.
                if (feedItems.size() > 0 && ChatManager.isChatEnabled(feedItems.get(0))) {
                    SsoHelper.completeSso();
                } else {
                    SsoHelper.startSso(this);
                }
            } else {
                if (AppState.startupPending) {
                    if (PushHelper.isPushAvailable(this) && PushHelper.isPushPending()) {
                        PushHelper.registerPush(this);
                    } else {
                        checkForUpdate();
                    }
                }
            }
        }
    }

    /**
     * Finds the core views, builds the filtered bottom-bar items and sizes the menu button.
     * onResume runs it again when modules change, which replaces feedItems and the adapter.
     */
    private void setupFooter() {
        RecyclerView bottomMenu = (RecyclerView) findViewById(R.id.rvFeedFooter);
        RelativeLayout menuButton = (RelativeLayout) findViewById(R.id.rlHamburger);
        contentFrame = (FrameLayout) findViewById(R.id.flContent);
        sideBarList = (ExpandableListView) findViewById(R.id.elvSideMenu);
        sideBarList.setBackgroundColor(Style.getBackgroundColor(this));
        bottomMenu.setBackgroundColor(Style.getBackgroundColor(this));
        menuButton.setBackgroundColor(Style.getBackgroundColor(this));
        drawer = (DrawerLayout) findViewById(R.id.drawer);

        ImageView menuIcon = (ImageView) findViewById(R.id.ivSideMenu);
        menuButton.setOnClickListener(FeedActivity.this);
        LinearLayoutManager layoutManagerBottomMenu = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        bottomMenu.setLayoutManager(layoutManagerBottomMenu);
        feedItems = ModuleListProvider.getTopItems();
        filterItems(feedItems);
        // The hamburger takes a sixth of the screen and the bar the rest; on a 1080 px wide screen
        // the icon gets 180 px and the adapter 900 px.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int menuButtonWidth = screenWidth / 6;
        ViewGroup.LayoutParams params = menuIcon.getLayoutParams();
        params.width = menuButtonWidth;
        feedAdapter = new FeedAdapter(this, feedItems, screenWidth - menuButtonWidth);

        bottomMenu.setAdapter(feedAdapter);
        View view = findViewById(R.id.vDivider);
        view.setBackgroundColor(Style.getDividerColor(FeedActivity.this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        setupLogoutButton();
        NotificationDetailFragment.postReloadEvent();
    }

    /**
     * Only after the side menu exists: dirty menu or module flags trigger a rebuild, with modules
     * also rebuilding the footer, and both flags are cleared afterwards so the work happens once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sideBarAdapter != null) {
            if(AppState.menuDirty || AppState.modulesDirty) {
                if(AppState.modulesDirty) {
                    setupFooter();
                }
                ModuleManager.clearCache();
                refreshSideBar();
                onSideBarLoaded();
                AppState.modulesDirty = false;
                AppState.menuDirty = false;

            }
        }
    }

    /**
     * Counts and profile are pushed before the base class stops.
     */
    @Override
    protected void onStop() {
        CountProvider.notifyCountChanged(this);
        ProfileUpdater.updateProfile(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregisterSafely(this);
    }

    /**
     * Runs on the main thread, so it can touch the footer view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FeedActivity.VisibilityEvent e) {
        View footer = findViewById(R.id.rlFeedFooter);
        footer.setVisibility(e.visible ? View.VISIBLE : View.GONE);
    }
}
