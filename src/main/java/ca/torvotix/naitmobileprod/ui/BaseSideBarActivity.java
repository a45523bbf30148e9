/*
 * Hosts a sidebar of modules grouped into expandable categories and routes a tapped entry to the
 * right place: a hosted child activity through routeIntent, a separate activity, a browser, email,
 * phone or a login flow that resumes the request afterwards. refreshSideBar builds per-category
 * item lists from the visible tabs plus fixed Help entries, drops empty groups, sorts the items
 * and hands them to SideBarAdapter, which draws icons and badge counts from the shared AppState
 * caches. Background tasks fetch courses, announcements, badges, promotions and icons, and report
 * back through callbacks, EventBus events and static flags such as skipCoursesLoad,
 * skipNotificationsLoad, pendingIntent and pendingCoursesRefresh. Opens that need a login park
 * their intent in pendingIntent and resume in onActivityResult under request code 5.
 */
package ca.torvotix.naitmobileprod.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppExecutors;
import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.ModuleRegistry;
import ca.torvotix.ProfileUpdater;
import ca.torvotix.Style;
import ca.torvotix.common.BadgeCountManager;
import ca.torvotix.common.ModuleLauncher;
import ca.torvotix.common.events.AlertsUpdatedEvent;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.LoggedInEvent;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.comparators.ModuleOrderComparator;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;
import ca.torvotix.services.IntentLauncher;
import ca.torvotix.tasks.AlertsTask;
import ca.torvotix.tasks.AppVersionTask;
import ca.torvotix.tasks.AssignmentsTask;
import ca.torvotix.tasks.BadgesTask;
import ca.torvotix.tasks.CourseAnnouncementsTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.tasks.DiscussionsLoadTask;
import ca.torvotix.tasks.DiscussionsTask;
import ca.torvotix.tasks.GradesLoadTask;
import ca.torvotix.tasks.ImageLoadTask;
import ca.torvotix.tasks.SessionTasks;
import ca.torvotix.tasks.UrlFetchTask;
import ca.torvotix.ui.ActivityGroup;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.app.notifications.AuthKeys;
import com.app.notifications.ConfigKeys;
import com.campus.app.keys.ModuleKeys;
import com.c.a.model.BannerResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.campus.app.model.LogoutResponse;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply routeIntent, routeDeepLink, onRefreshRequested, onSessionTimeout and
 * onBadgeCountChangedEvent, and must assign sideBarList and sideBarAdapter before refreshSideBar
 * runs; the adapter must be a SideBarAdapter because refreshSideBar casts it.
 */
public abstract class BaseSideBarActivity extends ActivityGroup implements Refreshable {
    
    /**
     * Holds the confirmation dialog currently shown by logout; logoutClickListener ignores clicks
     * from any other dialog and sets this back to null once it has handled a click.
     */
    protected Dialog logoutDialog = null;
    protected ExpandableListView sideBarList = null;
    protected BaseExpandableListAdapter sideBarAdapter = null;
    /**
     * Attached to a row only when getChildView inflates it, so it must be assigned before the
     * adapter first draws children; each row's tag carries the CourseListItem it shows, which the
     * listener can read.
     */
    protected View.OnClickListener childClickListener;
    /**
     * Logo limits in dp: setupHeader converts them to pixels on phones, while loadHeaderImage
     * sends the raw numbers 180 and 47 as the w and h query values.
     */
    protected final int logoMaxWidth = 180;
    protected final int logoMaxHeight = 47;

    protected DialogInterface.OnClickListener logoutClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only the dialog created by logout is handled, so a click arriving from any other
            // dialog changes nothing.
            if (!dialog.equals(logoutDialog)) {
                return;
            }
            logoutDialog.dismiss();
            // Only BUTTON1 performs the logout; any other button only dismisses, then logoutDialog
            // is cleared below.
            if (which == DialogInterface.BUTTON1) {
                if (AppState2.SessionManager.getConfig() != null) {
                    // A non-empty ssoUrl in the session config marks the session as an external
                    // login, which is then logged out through the web flow instead of a local
                    // reset.
                    if (!StringUtils.isEmpty(AppState2.SessionManager.getConfig().getValue("ssoUrl"))) {
                        AppState.externalLoginInProgress = true; // External login in progress
                    }
                }
                if(AppState.externalLoginInProgress) {
                    // With custom tabs the web logout page is launched; otherwise LogoutTask calls
                    // the server and performs the local reset when it completes.
                    if (AppUtils.useCustomTabs(BaseSideBarActivity.this)) {
                        WebLoginCustomTabsActivity.launch(BaseSideBarActivity.this, false);
                    }
                    else {
                        new LogoutTask(BaseSideBarActivity.this)
                                .executeOnExecutor(AppExecutors.getExecutor());
                    }
                    // Cleared right after the web or task logout starts, so the flag does not
                    // carry over into a later openMenuItem or login.
                    AppState.externalLoginInProgress = false;
                }
                else {
                    // Without an external login only local state is reset: account state cleared,
                    // alerts reloaded, the sidebar rebuilt and the subclass asked to refresh.
                    resetSettings();
                    loadCourseBadges();
                    refreshSideBar();
                    onRefreshRequested();
                }
                // Posted for both paths as soon as logout is confirmed, so subscribers hear of it
                // before LogoutTask has finished.
                org.greenrobot.eventbus.EventBus.getDefault().post(new LoggedOutEvent());
            }
            logoutDialog = null;
        }
    };

    /**
     * Runs the server logout inherited from SessionTasks.Logout, then performs the same local
     * reset as the non-web path of logoutClickListener, preceded by clearSettings.
     */
    private class LogoutTask extends SessionTasks.Logout {

        Dialog dialog;
        Context context;

        LogoutTask(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog exists only when custom tabs are not in use; onLogoutComplete
            // tests the same condition before dismissing, so both calls must see the same
            // useCustomTabs result or dismiss would run on a null dialog.
            if(!AppUtils.useCustomTabs(context)) {
                dialog = DialogFactory.createProgressDialog(
                        context,
                        context.getString(R.string.please_wait),
                        context.getString(R.string.logging_out));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task result is cast to LogoutResponse; onLogoutComplete does not read the
            // response.
            onLogoutComplete((LogoutResponse) result);
        }

        protected void onLogoutComplete(LogoutResponse response) {
            if (!AppUtils.useCustomTabs(context)) {
                dialog.dismiss();
            }

            // clearSettings is overridable, so a subclass can add its own cleanup, which then runs
            // before the account reset and the sidebar rebuild.
            clearSettings(context);
            resetSettings();
            loadCourseBadges();
            refreshSideBar();

            // With custom tabs the subclass refresh is skipped here.
            if (!AppUtils.useCustomTabs(context)) {
                onRefreshRequested();
            }
        }
    }

    /**
     * Header button handler; logout(false) skips the confirmation only when logout is enabled,
     * otherwise it still shows the dialog.
     */
    protected View.OnClickListener logoutButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                BaseSideBarActivity.this.logout(false);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    };

    /**
     * Group titles compared against category keys; getGroupView draws otherGroupTitle as a blank
     * header with no indicator.
     */
    public static String otherGroupTitle = "Other";
    public static String helpGroupTitle = "Help";
    /**
     * Intent waiting for a login to finish; openMenuItem and openExternalUrl set it, and
     * onActivityResult replays and clears it for request code 5. Being static, it is shared across
     * instances and reset in onCreate.
     */
    public static Intent pendingIntent = null;
    /**
     * Tracked in every onStart when non-empty, so a subclass can set it to log its screen each
     * time it starts.
     */
    protected String pendingTrackName = "";

    /**
     * Id and tag of the module currently hosted; onActivityClosed compares the tag and destroys
     * the hosted activity by the id. openMenuItem sets the id to loginEvent when it starts a
     * login.
     */
    public static String currentActivityId;
    public static String currentActivityTag;
    /**
     * Defaults replaced by localized strings in onCreate; buildSideBarItems uses them as item
     * titles and openMenuItem recognises Share and Support by comparing titles with them.
     */
    protected static String shareTitle = "Share";
    protected static String settingsTitle = "Settings";
    protected static String logoutTitle = "Logout";
    protected static String supportTitle = "Support";
    /**
     * Set by buildSideBarItems when the tab of the module on screen has become hidden;
     * refreshSideBar consumes it and calls onRefreshRequested.
     */
    protected static boolean pendingCoursesRefresh = false;
    /**
     * One-shot flags set after login (request 5) to skip the next course or notification load; the
     * loader that sees a flag resets it to false and returns.
     */
    protected static boolean skipCoursesLoad = false;
    protected static boolean skipNotificationsLoad = false;
    /**
     * Created in the constructor; showModule delegates to it and it hands back the intents it
     * cannot start itself through routeIntent.
     */
    private ModuleLauncher sideBarController;

    /**
     * Number kept while the CALL_PHONE request (code 201) is pending; onRequestPermissionsResult
     * dials it or shows a toast, then clears it.
     */
    protected String pendingCallNumber;

    /**
     * With no stored nextAppear the default is the current time, so the prompt is due on first
     * run; after postponeUpgradeReminder it stays false for seven days.
     */
    private boolean isUpdatePromptDue() {
        SharedPreferences preferences = getSharedPreferences("update_pref", MODE_PRIVATE);
        long nextAppear = preferences.getLong("nextAppear", System.currentTimeMillis());
        return System.currentTimeMillis() >= nextAppear;
    }

    protected abstract void onRefreshRequested();
    protected abstract void onSessionTimeout();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Titles are loaded before any sidebar build, since items and openMenuItem's title checks
        // use them.
        settingsTitle = getString(R.string.settings);
        logoutTitle = getString(R.string.logout);
        shareTitle = getString(R.string.share);
        supportTitle = getString(R.string.support);
        // Static state survives from an earlier instance of the activity, so the pending intent
        // and both skip flags are reset on every create.
        pendingIntent = null;
        skipCoursesLoad = false;
        skipNotificationsLoad = false;
        ProfileUpdater.update(this);
    }

    public BaseSideBarActivity() {
        // The launcher hands back, through routeIntent, the intent it cannot start itself (a
        // module's web page), so it opens inside this host.
        sideBarController = new ModuleLauncher(this, this::routeIntent);
    }

    /**
     * A null id returns null without a lookup; an unknown id also yields null, which openItem
     * tolerates through openMenuItem's null check.
     */
    public static CourseListItem findModule(String id) {
        if( id == null )
            return null;
        return TabListHelper.getSectionById(id);
    }

    /**
     * URLSpan clicks only work with LinkMovementMethod; it is installed only when linksClickable
     * is true and no LinkMovementMethod is set yet, leaving an existing one in place.
     */
    private void enableLinks(TextView textView) {

        MovementMethod movementMethod = textView.getMovementMethod();
        if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
                && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Sorts each group's list in place with ModuleOrderComparator; the order of the groups
     * themselves comes from ModuleManager.getCategories, not from here.
     */
    private void sortGroups(Hashtable<String, ArrayList<CourseListItem>> input) {
        //for each category, sort all the elements
        for (ArrayList<CourseListItem> list : input.values())
            ListSorter.sortWith(list, new ModuleOrderComparator());
    }

    /**
     * A null map or item is ignored; the first item for a key creates that key's list, later items
     * are appended, and duplicates are kept.
     */
    private static void addItem(Hashtable<String, ArrayList<CourseListItem>> items, String key, CourseListItem item) {
        if( items == null || item == null )
            return;

        ArrayList<CourseListItem> list = items.get(key);
        if( list != null ) {
            list.add(item);
            return;
        }

        list = new ArrayList();
        list.add(item);
        items.put(key, list);
    }

    /**
     * Resolution order is the existing track extra, then the component's class name, else unknown.
     * The result is written back into the intent, so later calls return the same name; for example
     * an explicit intent for SettingsScreen without a track gets that class name.
     */
    protected String getTrackName(Intent intent) {
        String track = intent.getStringExtra("track");
        if( track == null ) {
            ComponentName componentName = intent.getComponent();
            if( componentName == null )
                track = "unknown";
            else
                track = componentName.getClassName();

            intent.putExtra("track", track);
        }
        return track;
    }

    public abstract void routeIntent(Intent intent);

    /**
     * Returns null when the node is null or has no value under key, so callers can chain
     * fallbacks.
     */
    protected String getSupportValue(ConfigNode node, String key) {
        if( node != null && node.getValue(key) != null )
            return node.getValue(key);

        return null;
    }

    /**
     * Builds the map from group title to items. Only sections whose tab is visible are added, with
     * order and badge count copied from the tab; hidden tabs are skipped but may set
     * pendingCoursesRefresh. Help entries get the fixed orders 995 to 999.
     */
    protected Hashtable<String, ArrayList<CourseListItem>> buildSideBarItems(Context context) {
        Hashtable<String, ArrayList<CourseListItem>> sideBarItems = new Hashtable();

        // add all sections
        List<CourseListItem> sections = TabListHelper.getSections();
        // get tab list to check which are visible to add
        List<Module> tabs = TabListHelper.getVisibleTabs();

        for (CourseListItem item : sections) {
            // Sections are matched to tabs by trackName; a section with no tab is skipped
            // entirely.
            Module tab = TabListHelper.findTab(tabs, item.trackName);
            if (tab == null)
                continue;

            // Order and badge count are copied on each rebuild, so sorting and badges follow the
            // latest tab data.
            item.order = tab.getOrder();
            item.badgeCount = tab.getBadgeCount();

            //check for image in cache
            if (!StringUtils.isEmpty(item.imageUrl)
                    && AppState.iconCache.get(item.imageUrl) == null
                    && !tab.hasCustomIcon()) {
                //image not in cache so kick off task
                SideBarActivity.SidebarIconLoadTask task = new SideBarActivity.SidebarIconLoadTask(context, item);
                // The icon is missing from the cache and the tab has no custom icon yet, so it is
                // fetched in the background for this item.
                task.executeOn(AppExecutors.getExecutor(), new Object[0]);
            }
            else if ((tab.hasCustomIcon() || StringUtils.isEmpty(item.imageUrl))
                    && tab.isVisible()) {
                // A tab marked as having a custom icon whose image is no longer cached loses the
                // mark, so the next rebuild takes the fetch branch above. Example: hasCustomIcon
                // true, imageUrl set, cache miss, so the flag becomes false.
                if (tab.hasCustomIcon()
                        && !StringUtils.isEmpty(item.imageUrl)
                        && AppState.iconCache.get(item.imageUrl) == null)
                    tab.setHasCustomIcon(false);
            }

            //flag a refresh if the current item is hidden
            if (!tab.isVisible()) {
                // Hiding the tab of the module now on screen flags pendingCoursesRefresh; ids
                // compare ignoring case.
                if (tab.getId().equalsIgnoreCase(currentActivityId))
                    pendingCoursesRefresh = true;
            }

            //adding to main list
            if (tab.isVisible())
                addItem(sideBarItems, item.group, item);
        }

        //adding settings item
        CourseListItem settings = new CourseListItem(settingsTitle, R.drawable.settings,
                998, false, EventTracker.settingsEvent, null, SettingsScreen.class, SideBarActivity.helpGroupTitle);
        // Settings is always added, even when the info config is missing.
        addItem(sideBarItems, SideBarActivity.helpGroupTitle, settings);

        // if dashtop is not set don't add the other items
        ConfigNode bannerOptions = AppState2.InfoConfig.getConfig();
        // Share, About, Support and Logout appear only when the info config exists.
        if(bannerOptions != null) {
            CourseListItem share = new CourseListItem(shareTitle, R.drawable.share, 995,
                    false, EventTracker.shareEvent, null, InfoScreen.class, SideBarActivity.helpGroupTitle);
            addItem(sideBarItems, SideBarActivity.helpGroupTitle, share);

            CourseListItem about;
            // About reuses the configured info section's title, icon, privacy and track when one
            // exists, but always opens InfoScreen with order 996.
            CourseListItem temp = TabListHelper.getSectionById(EventTracker.infoEvent);
            if (temp != null) {
                about = new CourseListItem(temp.title, temp.iconId, 996, temp.isPrivate, temp.trackName, null, InfoScreen.class, SideBarActivity.helpGroupTitle);
                addItem(sideBarItems, SideBarActivity.helpGroupTitle, about);
            }
            else {
                about = new CourseListItem(getString(R.string.about), R.drawable.info, 996,
                        false, EventTracker.infoEvent, null, InfoScreen.class, SideBarActivity.helpGroupTitle);
                addItem(sideBarItems, SideBarActivity.helpGroupTitle, about);
            }


            // Support appears when a phone, url or email is configured; url and email count as a
            // child node or a plain value, phone only as a child, which matches how
            // showSupportDialog reads them.
            if( bannerOptions.getChild("contactPhone") != null
                    || bannerOptions.getChild("supportUrl") != null ||
                    bannerOptions.getValue("supportUrl")!=null ||
                    bannerOptions.getChild("supportEmail")!=null ||
                    bannerOptions.getValue("supportEmail")!=null){
                CourseListItem support = new CourseListItem(supportTitle,
                        R.drawable.support_icon, 997, false, supportTitle, null,
                        InfoScreen.class, SideBarActivity.helpGroupTitle);
                addItem(sideBarItems, SideBarActivity.helpGroupTitle, support);
            }

            // Logout needs both a session config and a logged-in user; its entry has no activity
            // class.
            if( AppState2.SessionManager.getConfig() != null && CommonUtil.isLoggedIn()) {
                CourseListItem logout = new CourseListItem(logoutTitle,
                        R.drawable.icon_lock_power, 999, false, EventTracker.loginEvent, null, null, SideBarActivity.helpGroupTitle);
                addItem(sideBarItems, SideBarActivity.helpGroupTitle, logout);
            }
        }
        return sideBarItems;
    }

    /**
     * On phones the logo is capped at 180x47 dp converted to pixels, for example 360x94 at density
     * 2.0. Tablets keep width and height at 0, which are passed on to loadHeaderImage but used
     * only on its phone path.
     */
    protected void setupHeader() {
        setupSponsorText();
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        int width = 0;
        int height = 0;
        ImageView header = (ImageView) findViewById(R.id.home_header_logo_id);

        if (!DeviceUtil.isTablet(this)) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logoMaxWidth, metrics);
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logoMaxHeight, metrics);
            header.setMaxHeight(height);
            header.setMaxWidth(width);
        }

        // Nothing is set up unless a config name is stored; showUniversityNameLabel equal to
        // "true" swaps the logo for that name as a text label.
        String collegeName = AppState.getPreference("com.dub.app.config_name");
        if (collegeName != null) {
            if("true".equals(AppState2.MainConfig.getConfig().getValue("showUniversityNameLabel"))) {
                header.setVisibility(View.GONE);
                TextView tx = (TextView)findViewById(R.id.home_header_logo_text);
                tx.setVisibility(View.VISIBLE);
                tx.setTextColor(Style.getTextBannerColor(this));
                tx.setText(collegeName);
                tx.setSelected(true); //turning on marquee
            }
            else{
                header.setVisibility(View.VISIBLE);
                loadHeaderImage("Home", width, height, header);
            }
        }
    }

    /**
     * Backs sideBarList with a list of group titles (header order) and a map from title to items;
     * setData replaces both and redraws. Children are looked up by title, so a title with no map
     * entry has zero children.
     */
    class SideBarAdapter extends BaseExpandableListAdapter {
        private List<String> groups;
        private Hashtable<String, ArrayList<CourseListItem>> items = null;

        /**
         * Notification is matched case-sensitively and Dashboard case-insensitively; getGroupView
         * gives these groups an empty FrameLayout instead of a header.
         */
        private boolean isVisibleGroup(String category) {
            return !(category.equals("Notification") || "Dashboard".equalsIgnoreCase(category));
        }

        void setData(Hashtable<String, ArrayList<CourseListItem>> items, List<String> groups) {
            this.items = items;
            this.groups = groups;
            notifyDataSetChanged();
        }

        /**
         * Returns null before setData and for a group with no list; otherwise the item at the
         * child position.
         */
        public Object getChild(int paramInt1, int paramInt2) {
            if (this.items != null) {
                ArrayList<CourseListItem> item = items.get(groups.get(paramInt1));
                if (item == null)
                    return null;

                return item.get(paramInt2);
            }
            return null;
        }

        /**
         * Ids are plain positions and hasStableIds is false, so ids shift when items move.
         */
        public long getChildId(int paramInt1, int paramInt2) {
            return paramInt2;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLast, View view, ViewGroup parent) {
            // Rows are recycled: the click listener is attached only when a row is inflated, while
            // the tag is reset on every bind.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.widget_list_item_7, null);
                view.setOnClickListener(childClickListener);
            }

            TextView textView2 = (TextView) view.findViewById(R.id.list_item_text2_id);
            // The badge view starts hidden on every bind so a recycled row never keeps another
            // item's count; it is shown again only for a positive count.
            textView2.setVisibility(View.GONE);

            CourseListItem obj = (CourseListItem) getChild(groupPosition, childPosition);
            view.setTag(obj);

            ImageView imageView = (ImageView) view.findViewById(R.id.list_item_img_id);
            //attempt to load the icon
            Bitmap bmp = AppState.iconCache.get(Integer.toString(obj.iconId));
            // Bundled icons are cached under their resource id as a string, so each drawable is
            // decoded at most once while it stays cached.
            if (bmp == null) {
                //fallback to image
                bmp = BitmapFactory.decodeResource(getResources(), obj.iconId);
                if (bmp != null) //put default in cache
                    AppState.iconCache.put(Integer.toString(obj.iconId), bmp);
            }

            // Items with an imageUrl show the downloaded icon only when it is cached and
            // mobileReady is true; otherwise the bundled icon is shown and, if the tab has no
            // custom icon yet, IconLoadTask fetches one into this row's ImageView.
            if (!StringUtils.isEmpty(obj.imageUrl)) {
                //new icon
                bmp = AppState.iconCache.get(obj.imageUrl); //attempt to load from cache
                // Keeps the downloaded bitmap read from the cache.
                if (bmp != null
                        && obj.mobileReady) { //check if flag is set to true for using new icon

                } else { //load fallback image from cache
                    bmp = AppState.iconCache.get(Integer.toString(obj.iconId));

                    Module tab = TabListHelper.getTabById(obj.trackName);
                    if (tab != null && !tab.hasCustomIcon()) {
                        //load tab image in a separate task
                        IconLoadTask task = new IconLoadTask(
                                BaseSideBarActivity.this, imageView, obj);
                        task.executeOn(AppExecutors.getExecutor(), new Object[]{});
                    }
                }
            }

            // May be null when neither the bundled resource nor the cache gave a bitmap.
            imageView.setImageBitmap(bmp);

            TextView textView = (TextView) view.findViewById(R.id.list_item_text_id);
            textView.setTextColor(Style.getSideBarTextColor(BaseSideBarActivity.this));
            textView.setShadowLayer(0.1f, 0, 0, Style.getSideBarTextShadowColor(BaseSideBarActivity.this));
            textView.setText(obj.title);
            // The content description joins the title and the double-tap hint for screen readers.
            view.setContentDescription(obj.title + " ? "
                    + getString(R.string.double_tap_to_open_content_desc));

            //adding the badge count
            if(obj.showBadge) {

                // The badge drawable is tinted with the configured badge color through SRC_IN
                // before it becomes the background.
                textView2.setTextColor(Style.getBadgeTextColor(BaseSideBarActivity.this));
                Drawable d = getResources().getDrawable(R.drawable.count_shape);
                d.setColorFilter(Style.getBadgeBackgroundColor(parent.getContext()), PorterDuff.Mode.SRC_IN);
                textView2.setBackground(d);
                textView2.setShadowLayer(0.1f, 0, 0, Style.getSideBarTextShadowColor(BaseSideBarActivity.this));
                // private modules show no badge count until logged in
                if(obj.isPrivate && !CommonUtil.isLoggedIn()) return view;

                // The count source depends on the item: two web module ids map to fixed tracking
                // events, Dashboard adds the notifications count to the total count, and every
                // other item uses its track name. Example: notifications 2 and total 5 give a
                // Dashboard badge of 7.
                int badgeCount = 0;
                if( obj.moduleId.equals("WebModule107")){
                    badgeCount = BadgeCountManager.getBadgeCount(EventTracker.holdsEvent);
                }
                else if( obj.moduleId.equals("WebModule106") ){
                    badgeCount = BadgeCountManager.getBadgeCount(EventTracker.financialAidEvent);
                }
                else if( obj.trackName.equals("Dashboard") ){
                    // combo badge for dashboard
                    badgeCount = BadgeCountManager.getBadgeCount(EventTracker.notificationsEvent)
                            + BadgeCountManager.getTotalCount();
                }
                else {
                    String trackName = obj.trackName.equals("ChatModule") ?  "ChatModule" : obj.trackName;
                    badgeCount = BadgeCountManager.getBadgeCount(trackName);
                }
                // Stores the freshly computed count back on the item.
                obj.badgeCount = badgeCount;

                // Zero or negative counts leave the badge hidden.
                if(obj.badgeCount > 0){
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(String.format("%d", obj.badgeCount));
                }
            }

            return view;
        }

        /**
         * Zero before setData and for a group without a list.
         */
        public int getChildrenCount(int groupPosition) {
            if (this.items != null) {
                ArrayList<CourseListItem> item = items.get(groups.get(groupPosition));
                if (item == null)
                    return 0;

                return item.size();
            }
            return 0;
        }

        public Object getGroup(int paramInt) {
            if (this.groups == null)
                return null;

            return this.groups.get(paramInt);
        }

        /**
         * Zero groups before setData, so the list stays empty until refreshSideBar supplies data.
         */
        public int getGroupCount() {
            if (this.groups == null)
                return 0;

            return this.groups.size();
        }

        public long getGroupId(int paramInt) {
            return paramInt;
        }

        public View getGroupView(int paramInt, boolean isExpaneded, View view,
                                 ViewGroup parent) {
            String category = (String) getGroup(paramInt);
            if (!isVisibleGroup(category)) {
                return new FrameLayout(BaseSideBarActivity.this);
            }
            // A recycled FrameLayout placeholder from a hidden group can't serve as a header, so a
            // real header is inflated and given the gradient background built from the group
            // header colors.
            if (view == null || view instanceof FrameLayout) {
                view = getLayoutInflater().inflate(R.layout.explist_group_entry, null);
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Style.getGroupHeaderColors(BaseSideBarActivity.this));
                gradient.setDither(true);
                gradient.setShape(GradientDrawable.RECTANGLE);
                view.setBackgroundDrawable(gradient);
            }
            // Recycled headers may come back hidden, so visibility is set on every bind.
            view.setVisibility(View.VISIBLE);

            ImageView groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);

            String name = (String) getGroup(paramInt);
            // The Other group shows no indicator and a single space as title, so its items sit
            // under a blank header.
            if (otherGroupTitle.equals(name)) {
                groupIndicator.setVisibility(View.GONE);
                name = " "; // set name to a space
            } else {
                // Layouts that include a text indicator show - when expanded and + when collapsed;
                // other layouts use the expand and collapse drawables.
                TextView textIndicator = (TextView) view.findViewById(R.id.groupTextIndicator);
                if (textIndicator != null) { //text-based view
                    groupIndicator.setVisibility(View.GONE);
                    textIndicator.setVisibility(View.VISIBLE);
                    String text = isExpaneded ? "-" : "+";
                    textIndicator.setTextColor(Style.getGroupTextColor(BaseSideBarActivity.this));
                    textIndicator.setShadowLayer(0.1f, 0, 0, Style.getGroupTextShadowColor(BaseSideBarActivity.this));
                    textIndicator.setText(text);
                } else {
                    groupIndicator.setVisibility(View.VISIBLE);
                    groupIndicator.setBackgroundResource(isExpaneded ? R.drawable.group_indicator_expand
                            : R.drawable.group_indicator_collapse);
                }
            }

            TextView textView = (TextView) view.findViewById(R.id.rowText1);
            textView.setTextColor(Style.getGroupTextColor(BaseSideBarActivity.this));
            textView.setShadowLayer(0.1f, 0, 0, Style.getGroupTextShadowColor(BaseSideBarActivity.this));
            textView.setText(name);

            return view;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Fetches item.imageUrl at 96x96 for one sidebar row and draws it into the view passed in.
     */
    private static class IconLoadTask extends ImageLoadTask { // loads a module's custom icon

        private CourseListItem item;
        private View view;

        IconLoadTask(Context context, View view, CourseListItem item) {
            super(context, item.imageUrl, 96, 96, false, true);
            this.item = item;
            this.view = view;
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            // Marks the tab so later binds and rebuilds stop starting new loads for it.
            Module tab = TabListHelper.getTabById(item.trackName);
            if (tab != null) {
                tab.setHasCustomIcon(true);
            }

            // Only ImageView targets get a bitmap, and only a non-null one.
            if (view instanceof ImageView && bitmap != null) {
                ((ImageView) view).setImageBitmap(bitmap);
                view.invalidate();
            }
        }
    }

    /**
     * Opens as if tapped in the sidebar, so module intents are hosted through routeIntent.
     */
    protected void openItem(CourseListItem item) {
        openMenuItem(item, false);
    }

    /**
     * Checks run in a fixed order: no activity class, external link, Share title, Support title on
     * tablets, sso type, then the general intent with push extras and the login gate.
     * cameFromHomeScreen starts intents as separate activities instead of hosting them.
     */
    protected void openMenuItem(CourseListItem item, boolean cameFromHomeScreen){
        if (item == null ) return;
        // Without an activity class only App Module tracks (handed to the ModuleLauncher) and the
        // feedback track (an email) do anything; every other such item returns here.
        if (item.activityClass == null){
            if (item.trackName.startsWith("App Module")) {
                EventTracker.getInstance().trackEventName(item.trackName);
                showModule(item);
            }
            else if (item.trackName.equals(EventTracker.feedbackEvent)) {
                EventTracker.getInstance().trackEventName(EventTracker.feedbackEvent);
                sendMessage(item.emailTo, item.emailSubject);
            }
            return;
        }
        // External items go to the system browser before any title checks.
        if (item.openExternal){// open external link
            EventTracker.getInstance().trackEventName(item.trackName);
            openExternalUrl(item.url, item.isPrivate);
            return;
        }
        // Share and Support are recognised by title, so they rely on the localized titles loaded
        // in onCreate.
        if(item.title.equalsIgnoreCase(shareTitle)){
            if( ! StringUtils.isEmpty(item.trackName))
                EventTracker.getInstance().trackEventName(item.trackName);
            shareApp(getString(R.string.checkout_this_app), ShareAppScreen.getAppShareMessage());
            return;
        }
        if(item.title.equalsIgnoreCase(supportTitle)){
            // Only tablets get the support dialog here; on phones the item goes on to open its
            // activity class like any other entry.
            if(DeviceUtil.isTablet( this ) ){
                if( ! StringUtils.isEmpty(item.trackName) )
                    EventTracker.getInstance().trackEventName(item.trackName);
                showSupportDialog();
                return;
            }
        }

        // sso items start a web login instead of opening their activity class, and mark the
        // external login as in progress.
        if(!StringUtils.isEmpty(item.type) && item.type.equalsIgnoreCase("sso")){
            AppState.externalLoginInProgress = true;
            boolean openInCustomTabs = AppUtils.useCustomTabs(BaseSideBarActivity.this);
            if(openInCustomTabs) {
                WebLoginCustomTabsActivity.launch(this, true);
            }
            else {
                Intent intent = new Intent(this, WebLoginScreen.class);
                intent.putExtra("com.dub.app.icon_id", item.iconId);
                intent.putExtra("com.dub.app.banner_title", item.title);
                intent.putExtra("com.dub.app.web_url", item.url);
                intent.putExtra("routeViaSideBar", true);
                if (!StringUtils.isEmpty(item.trackName))
                    EventTracker.getInstance().trackEventName(item.trackName);
                // From the sidebar the login screen is hosted through routeIntent; from the home
                // screen it starts as a separate activity.
                if (!cameFromHomeScreen && !openInCustomTabs)
                    routeIntent(intent);
                else
                    startActivity(intent);
            }
            return;
        }
        //open in embedded app
        Intent intent = new Intent(this, item.activityClass);
        // Only WebCustomTabsActivity gets the customtabs extra, which decides below whether the
        // intent is started for a result.
        if( item.activityClass == WebCustomTabsActivity.class )
            intent.putExtra("customtabs", true);
        intent.putExtra("com.dub.app.icon_id", item.iconId);
        intent.putExtra("com.dub.app.banner_title", item.title);
        intent.putExtra("routeViaSideBar", true);
        intent.putExtra("track", item.trackName);
        intent.putExtra("senddubtime", item.sendTime);
        // key_need_refresh is true when the module id appears in ModuleRegistry.refreshModuleIds.
        intent.putExtra("key_need_refresh", isRefreshModule(item));
        if(item.url!=null) intent.putExtra("com.dub.app.web_url", item.url);
        intent.putExtra("com.dub.app.mobile_ready", item.mobileReady);
        if (item.imageUrl != null ) intent.putExtra("com.dub.app.image_url", item.imageUrl);
        intent.putExtra("com.dub.app.vanilla.module_private", item.isPrivate);

        // pass on push notification extras from the parent intent
        Intent parentIntent = getIntent();
        // Push extras on this activity's own intent are moved onto the module being opened and
        // removed from the parent intent, so a later open does not receive them again.
        if(parentIntent!=null && parentIntent.getExtras()!=null){
            if(getIntent().getBooleanExtra("com.dub.app.refresh", false)){
                intent.putExtra("com.dub.app.refresh", true);
                getIntent().removeExtra("com.dub.app.refresh");
            }

            String data = getIntent().getStringExtra("com.dub.app.vanilla.push_service_course_id");
            if(!StringUtils.isEmpty(data)){
                intent.putExtra("com.dub.app.vanilla.push_service_course_id", data);
                getIntent().removeExtra("com.dub.app.vanilla.push_service_course_id");
                AppCache.getInstance().put("showInitialSidebar", "false"); // don't want to go back to main screen
            }

            data = getIntent().getStringExtra("com.dub.app.vanilla.push_service_action_id");
            if(!StringUtils.isEmpty(data)){
                getIntent().removeExtra("com.dub.app.vanilla.push_service_action_id");
                intent.putExtra("com.dub.app.vanilla.push_service_action_id", data);
            }

            data = getIntent().getStringExtra("com.dub.app.vanilla.push_notification_unique_key");
            if(!StringUtils.isEmpty(data)){
                getIntent().removeExtra("com.dub.app.vanilla.push_notification_unique_key");
                intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", data);
            }

            // A key value of 0 is treated as absent and not forwarded.
            int keyValue = getIntent().getIntExtra("com.dub.app.vanilla.push_notification_key", 0);
            if(keyValue != 0){
                getIntent().removeExtra("com.dub.app.vanilla.push_notification_key");
                intent.putExtra("com.dub.app.vanilla.push_notification_key", keyValue);
            }
        }
        // Public modules, or any module once logged in, open now.
        if(!item.isPrivate || CommonUtil.isLoggedIn()) {
            if( ! StringUtils.isEmpty(item.trackName))
                EventTracker.getInstance().trackEventName(item.trackName);

            // Intents without custom tabs start directly from the home screen or are hosted
            // through routeIntent from the sidebar; custom-tab intents always use
            // startActivityForResult with request 1, whose result reloads badges.
            boolean openInCustomTabs = intent.getBooleanExtra("customtabs", false);
            if(cameFromHomeScreen) {
                if(!openInCustomTabs) {
                    startActivity(intent);
                    return;
                }
            }
            else {
                if(!openInCustomTabs) {
                    routeIntent(intent);
                    return;
                }
            }
            startActivityForResult(intent, 1);
        }
        else{
            // Without a session config no login can be started, so only a toast is shown.
            if(AppState2.SessionManager.getConfig() == null) {
                // tells student to first login to open private modules
                Toast.makeText(this, item.title + " " +
                        getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
            }
            else {
                //login
                pendingIntent = intent;
                // The intent waits in pendingIntent for onActivityResult (request 5) to replay
                // after login; returnedFromLogin stays false until that result arrives.
                AppState.returnedFromLogin = false;
                String authUrl = AppState2.SessionManager.getConfig().getValue("ssoUrl");
                // No second login flow starts while LoggedOutDialogActivity is showing, although
                // pendingIntent has already been replaced.
                if(!LoggedOutDialogActivity.isShowing) {
                    // A non-empty ssoUrl uses the web login (custom tabs, or WebLoginScreen with
                    // request 5 and CLEAR_TOP); otherwise CommonUtil.showLogin is used.
                    if (!StringUtils.isEmpty(authUrl)) {
                        AppState.externalLoginInProgress = true; // External Login in progress
                        if(AppUtils.useCustomTabs(this)) {
                            WebLoginCustomTabsActivity.launch(this, true);
                        }
                        else {
                            Intent loginActivityIntent = new Intent(this, WebLoginScreen.class);
                            loginActivityIntent.putExtra("com.dub.app.banner_button_label",
                                    getString(R.string.cancel));
                            loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(loginActivityIntent, 5);
                        }
                    } else {
                        CommonUtil.showLogin(this, getString(R.string.back));
                    }
                    // Marks the login as the current activity id.
                    currentActivityId = EventTracker.loginEvent;
                }
            }
        }
    }

    /**
     * Empty urls are ignored; any failure while starting the view intent, such as no browser,
     * shows a toast that ends with the url.
     */
    protected void openUrl(BaseSideBarActivity host, String url) {
        try {
            if (StringUtils.isEmpty(url))
                return;

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(url));
            host.startActivity(myIntent);
        } catch (Exception e) {
            Toast.makeText(host, host.getString(R.string.unable_open_browser_msg) + url, Toast.LENGTH_SHORT).show();
        }
    }

    protected void sendEmail(BaseSideBarActivity host, String to, String subject, String body) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Email body and subject go in as extras next to the mailto recipient; the subject only
        // when non-empty.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!StringUtils.isEmpty(subject))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Wrapped in a chooser titled with the send_email string.
        host.startActivity(Intent.createChooser(emailIntent, host.getString(R.string.send_email)));
    }

    protected void loadDashboardModules(Refreshable syncCallback) {
        //only populate if not loaded yet
        if(skipCoursesLoad){
            // skipCoursesLoad is one-shot: the first call after it was set returns and clears it.
            skipCoursesLoad = false;
            return;
        }

        if(AppState2.ProfileHolder.getConfig() == null)
            return;

        if(!CommonUtil.isLoggedIn())
            return;

        String url = AppState2.ProfileHolder.getConfig().getValue("url");
        // refresh defaults to true and follows the courses node's private value when that is
        // non-empty: "true" keeps true, any other value such as "false" makes it false.
        boolean refresh = true; //private value

        if(AppState.coursesNode != null){
            String data = AppState.coursesNode.getValue("private");
            if(!StringUtils.isEmpty(data))
                refresh = "true".equals(data);
        }

        if (!StringUtils.isEmpty(url)) {
            boolean refreshDashboard = AppState2.isModuleEnabled(AuthKeys.MODULE_TYPE, AuthKeys.MODULE_ID);

            // Dashboard items are populated once when empty, before AllModulesTask reads them to
            // choose follow-up loads.
            if (refreshDashboard && DashboardScreen.dashboardItems.isEmpty())
                DashboardScreen.populateDashboardItems(this);

            // No task starts for an activity that is finishing.
            if(refreshDashboard && !isFinishing()) {
                AllModulesTask task = new AllModulesTask(this, url, refresh, syncCallback);
                task.executeOnExecutor(AppExecutors.getExecutor());
            }
        }
    }

    protected void openExternalUrl(String uri, boolean privateModule) {
        String msg = null;

        if (StringUtils.isEmpty(uri))
            msg = getString(R.string.error_msg_enter_valid_url);
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Private links while logged out go through LoginScreen with request 5; the
            // open_in_native marker makes onActivityResult start the intent directly instead of
            // routing it. When no login can start, the method returns without opening or a toast.
            if( privateModule && ! CommonUtil.isLoggedIn() ) {
                //login needed
                if(AppState2.SessionManager.getConfig() != null
                        && !LoggedOutDialogActivity.isShowing ) {
                    pendingIntent = intent;
                    pendingIntent.putExtra("open_in_native", "true");
                    Intent loginActivityIntent = new Intent(this, LoginScreen.class);
                    loginActivityIntent.putExtra("com.dub.app.banner_button_label",
                            getString(R.string.back));

                    startActivityForResult(loginActivityIntent, 5);
                }
                return;
            }

            try {
                // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                // added above.
                getApplication().startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex) {
                msg = getString(R.string.no_app_found_msg);
            }
        }
        // Reached only for an empty uri or when no app handles the intent.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void loadHeaderImage(String page, int width, int height, final View view) {
        String url = null;
        ConfigNode node = Style.getStyleNode();
        if( node != null )
            url = node.getValue("image_url");

        // A null style node yields an empty key list, so the bundled logo is used.
        List<String> styleList = node == null ? new ArrayList<String>() : Arrays.asList(node.getKeys());
        if( styleList.contains("use_images") ) {

            // With use_images set but no http url, nothing is loaded and the view keeps its
            // current image.
            if( StringUtils.isEmpty(url) || ! url.startsWith("http") ) {
                // no usable image url
                return;
            }
            
            char argmntSymbol = '?';

            // An image url without ? gets ?t=Home&w=180&h=47 appended for the Home page; one that
            // already has a query gets the same text starting with &. The page name is
            // URI-encoded.
            if(url.contains("?")){
                argmntSymbol = '&';
            }

            StringBuilder builder = new StringBuilder();
            builder.append(argmntSymbol).append("t=").
                    append(Uri.encode(page)).append("&w").append("=").append(logoMaxWidth).
                    append("&h").append("=").append(logoMaxHeight);
            // Phones cap the view's max height and request a bitmap scaled to the pixel size from
            // setupHeader; tablets use the fixed-size constructor.
            if (!DeviceUtil.isTablet(this)) {
                if(view instanceof ImageView){
                    ((ImageView)view).setMaxHeight(height);
                }

                HeaderImageLoadTask task = new HeaderImageLoadTask(this, url + builder.toString(), view, width, height );
                task.executeOn(AppExecutors.getExecutor(), new Object[0]);
            } else {
                HeaderImageLoadTask task = new HeaderImageLoadTask(this, url + builder.toString(), view);
                task.executeOn(AppExecutors.getExecutor(), new Object[0]);
            }

            return;
        }

        // Without use_images the bundled logo_header is used, set as the image on an ImageView or
        // as the background on any other view.
        if(view instanceof ImageView){
            ((ImageView)view).setImageBitmap(
                    BitmapFactory.decodeResource( getResources(), R.drawable.logo_header ) );
        }
        else{
            Drawable d = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource( getResources(), R.drawable.logo_header ));
            view.setBackground(d);
        }
    }

    private static class HeaderImageLoadTask extends ImageLoadTask {

        private View view;
        private int width;
        private int height;

        HeaderImageLoadTask(Context context, String url, View view){
            // The tablet constructor requests 270x70 and leaves width and height at 0; showBitmap
            // does not scale on tablets, so those zeros are never used.
            super(context, url, 270, 70, false, false);
            this.view = view;
        }

        HeaderImageLoadTask(Context context, String url, View view, int width, int height) {
            super(context, url, width, height, false, false);
            this.view = view;
            this.width = width;
            this.height = height;
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {

            if (bitmap == null || !(view instanceof ImageView))
                return;
            // Phones scale to the pixel size computed in setupHeader before showing the bitmap.
            if(!DeviceUtil.isTablet(view.getContext())) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                ((ImageView) view).setImageBitmap(bitmap);
            }else{

                ((ImageView) view).setImageBitmap(bitmap);

            }
        }
    }

    protected void shareApp(String title, String message) {
        // ShareAppScreen receives layout and string resource ids as extras and is told to hide its
        // back button.
        Intent intent = new Intent(this, ShareAppScreen.class);
        intent.putExtra("container", R.layout.screen_share_app_email);
        intent.putExtra("backButton", R.string.back);
        intent.putExtra("com.dub.app.banner_title", R.string.share_app);
        intent.putExtra("key_no_back_button", true);

        startActivity(intent);
    }

    protected void logout(boolean askConfirmation){
        // With logout enabled and no confirmation asked, config state is cleared at once and the
        // app restarts at SplashScreen.
        if (AppState2.isLogoutEnabled() && !askConfirmation) {
            //clear state immediately
            SettingsScreen.clearConfigState();
            // This path finishes the activity, so none of the local reset or the LoggedOutEvent
            // from logoutClickListener happens here.
            Intent intent = new Intent(this, SplashScreen.class);
            super.startActivity(intent);
            super.finish();
            return;
        }

        // Any other case shows the confirmation; logoutClickListener handles its buttons.
        logoutDialog = DialogFactory.createConfirmDialog(this,
                getString(R.string.logout_warning_msg),
                getString(R.string.yes),
                getString(R.string.no),
                logoutClickListener,
                getString(R.string.logout));

        logoutDialog.show();
    }

    /**
     * Layouts without the button are left alone; when logout is disabled the button is hidden and
     * its listener removed.
     */
    protected void setupLogoutButton(){
        ImageView btn = (ImageView)findViewById(R.id.home_header_logout_id);
        if(btn!=null){
            if(AppState2.isLogoutEnabled()){
                btn.setOnClickListener(logoutButtonListener);
                btn.setVisibility(View.VISIBLE);
            }
            else{
                btn.setOnClickListener(null);
                btn.setVisibility(View.GONE);
            }
        }
    }

    protected void clearSettings(Context context) {
        SettingsScreen.clearCookies();
    }

    /**
     * Same gating and refresh rule as loadDashboardModules, but without the skipCoursesLoad check
     * or dashboard item population, and it loads through DashboardModulesTask.
     */
    protected void loadModulesWithFallback(Refreshable syncCallback) {
        if(AppState2.ProfileHolder.getConfig() == null)
            return;

        if(!CommonUtil.isLoggedIn())
            return;

        String url = AppState2.ProfileHolder.getConfig().getValue("url");
        boolean refresh = true; //private value

        if(AppState.coursesNode != null){
            String data = AppState.coursesNode.getValue("private");
            if(!StringUtils.isEmpty(data))
                refresh = "true".equals(data);
        }
        if (StringUtils.isEmpty(url) || !AppState2.isModuleEnabled(AuthKeys.MODULE_TYPE, AuthKeys.MODULE_ID)
                || isFinishing())
            return;
        DashboardModulesTask task = new DashboardModulesTask(this, url, refresh, syncCallback);
        task.executeOnExecutor(AppExecutors.getExecutor());
    }

    /**
     * After courses load, starts the assignments, grades, discussions and announcements loads that
     * the feature checks enable, each with the same url and refresh flag and descending order;
     * when CourseCache is already filled it only calls callback.refresh.
     */
    private static class DashboardModulesTask extends CoursesLoadTask {
        private Context context;
        private String url;
        private boolean refresh;
        private Refreshable callback;

        DashboardModulesTask(Context context, String url, boolean refresh, Refreshable callback) {
            super(context, url, refresh, true);
            this.context = context;
            this.url = url;
            this.refresh = refresh;
            this.callback = callback;
        }

        protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> previousCourseItems) {
            if (!CourseCache.isCached()) {
                if(ActivityHelper.hasAssignments()){
                    AssignmentsTask task = new AssignmentsTask(context, url, refresh, true, "descending", callback);
                    task.executeOnExecutor(AppExecutors.getExecutor());
                }

                if(ActivityHelper.hasGrades()){
                    GradesLoadTask task = new GradesLoadTask(context, url, refresh, true, "descending", callback);
                    task.executeOnExecutor(AppExecutors.getExecutor());
                }

                if(ActivityHelper.hasDiscussions() ){
                    // newDiscussionsApi picks which of the two discussion loaders runs.
                    if(AppState.newDiscussionsApi){
                        DiscussionsLoadTask task = new DiscussionsLoadTask(context, url, refresh, true, "descending", callback);
                        task.executeOnExecutor(AppExecutors.getExecutor());
                    }
                    else{
                        DiscussionsTask task = new DiscussionsTask(context, url, refresh, true, "descending", callback);
                        task.executeOnExecutor(AppExecutors.getExecutor());
                    }
                }

                if(ActivityHelper.hasAnnouncements()){
                    CourseAnnouncementsTask task = new CourseAnnouncementsTask(context, url, refresh, true, "descending", callback);
                    task.executeOnExecutor(AppExecutors.getExecutor());
                }
            }
            else
                callback.refresh();
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map) result);
        }
    }

    /**
     * Empty numbers are ignored; ActivityNotFoundException from the dialer shows a toast.
     */
    protected void callPhone(String number) {

        if (StringUtils.isEmpty(number))
            return;

        try{
            IntentLauncher.dialPhone(this, number);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.no_calling_facility), Toast.LENGTH_SHORT).show();
        }
    }

    protected void sendMessage(String to, String subject) {
        IntentLauncher.composeEmailWithBody(this, to, subject, null);
    }

    /**
     * Linear scan over ModuleRegistry.refreshModuleIds; a null moduleId never matches.
     */
    protected boolean isRefreshModule(CourseListItem item){
        String[] arr = ModuleRegistry.refreshModuleIds;
        for( String refreshModuleId : arr ){
            if(refreshModuleId.equals(item.moduleId))
                return true;
        }
        return false;
    }

    protected void autoLogoutIfExpired(){
        //check session auto-log-out here
        //check to see if we are logged in
        if(AppState2.isSessionActive()){
            // The cached value is an epoch time in milliseconds, read only while a session is
            // active.
            String autoLogoutTime = AppCache.getInstance().get(
                    "com.dub.app.auto_logout_time");

            if(!StringUtils.isEmpty(autoLogoutTime)){
                try{
                    long logoutTime = Long.parseLong(autoLogoutTime);
                    // Zero or negative disables the check; once the current time passes the value,
                    // account state is reset. Unparseable text is only logged.
                    if(logoutTime > 0 && System.currentTimeMillis() > logoutTime){
                        resetSettings();
                    }
                }
                catch(NumberFormatException e){
                    Log.i("CampusApp", "BaseSideBarActivity.autoLogout, Long parse error, value:\"" + autoLogoutTime + "\", exception:" + e.getMessage());
                }

            }
        }
    }

    public abstract void routeDeepLink(Intent intent);

    /**
     * The ModuleLauncher opens the module; anything it can't start itself comes back through
     * routeIntent.
     */
    protected void showModule(CourseListItem item){
        sideBarController.launchModule( item );
    }

    protected void loadSideBarData(Refreshable refreshCallback){
        loadAllBadges();
        // Badges always load first; then courses widget, sidebar link and announcements are tried
        // in that order, and announcements only when notifications are not configured.
        if( hasCoursesWidget() ) {
            loadDashboardModules( refreshCallback );
        }
        else if( hasSidebarLink() ) {
            loadModulesWithFallback( refreshCallback );
        } else{
            if(!CommonUtil.hasNotifications()){
                loadAnnouncements();
            }
        }
    }

    public void onActivityClosed(final String activityId){
        if(currentActivityTag.equals(activityId)){
            // Runs on the UI thread, so callers may report a closed activity from any thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        BaseSideBarActivity.this.resetSettings();
                        BaseSideBarActivity.this.loadCourseBadges();
                        BaseSideBarActivity.this.refreshSideBar();
                        // The hosted activity is destroyed by currentActivityId before both ids
                        // are cleared.
                        BaseSideBarActivity.this.getLocalActivityManager().destroyActivity(currentActivityId, true);
                        currentActivityId = null;
                        currentActivityTag = null;
                        BaseSideBarActivity.this.clearCachedModule();
                        CourseListItem item =
                                BaseSideBarActivity.findModule(activityId);
                        // Reopens the module whose id matches the closed activity; a null item
                        // from findModule makes this a no-op.
                        BaseSideBarActivity.this.openItem(item);
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                }
            });
        }
    }

    protected void showSupportDialog() {
        String message = null;
        String tag = null;

        ConfigNode node = AppState2.InfoConfig.getConfig();

        //show helpdesk first
        String helpPhone = getSupportValue(node.getChild("contactPhone"), "value");
        // The phone comes only from the contactPhone child's value.
        if(helpPhone != null){
            message = getString(R.string.helpdesk_string);
        }


        // The child's value wins over the plain node value; for example, with no supportUrl child,
        // node.getValue("supportUrl") is used.
        final String helpUrl = getSupportValue(node.getChild("supportUrl"), "value") == null ?
                node.getValue("supportUrl") :
                getSupportValue(node.getChild("supportUrl"), "value");

        if(helpUrl != null){
            tag = getSupportValue(node.getChild("supportUrl"), "title");
            // An empty or missing title on the supportUrl child falls back to the website string.
            if(tag == null || tag.length() <= 0){
                tag = getString(R.string.website_string);
            }
            // Labels are joined with commas and later split into dialog options; phone, url and
            // email give three options in that order.
            message = StringUtils.isEmpty(message) ? tag : message + "," + tag;
        }

        final String helpEmail = getSupportValue(node.getChild("supportEmail"), "value") == null ?
                node.getValue("supportEmail") :
                getSupportValue(node.getChild("supportEmail"), "value");

        if(helpEmail != null){
            if(StringUtils.isEmpty(message))
                message = getString(R.string.email);
            else
                message = message + "," + getString(R.string.email);
        }

        // With no contact configured no dialog is shown.
        if(StringUtils.isEmpty(message)){
            return;
        }

        final String[] options = message.split(",");
        final String websiteLabel = tag;
        // No dialog is created for an activity that is finishing.
        if (isFinishing())
            return;

        final Dialog alert =  new android.support.v7.app.AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.available_support_msg))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Options are mapped back to actions by comparing labels, ignoring case.
                        String option = options[which];
                        if(option.equalsIgnoreCase(websiteLabel)){
                            openUrl(BaseSideBarActivity.this, helpUrl);
                        }
                        else if(option.equalsIgnoreCase(getString(R.string.email))){
                            // The email body starts with blank lines and a rule followed by the
                            // app version, device name and SDK level.
                            sendEmail(BaseSideBarActivity.this, helpEmail, "",
                                    "\n\n\n\n_________________"
                                            + "\nApp Version:" + CommonUtil.getAppVersion(BaseSideBarActivity.this)
                                            + "\nDevice: "
                                            + Build.DEVICE
                                            + "\nOS: "
                                            + Build.VERSION.SDK_INT);
                        }
                        else if(option.equalsIgnoreCase(getString(R.string.helpdesk_string))){
                            // Without CALL_PHONE the number is kept and permission is requested
                            // with code 201, which onRequestPermissionsResult resolves.
                            if (AppUtils.hasCallPermission(BaseSideBarActivity.this)) {
                                callPhone(helpPhone);
                            } else {
                                pendingCallNumber = helpPhone;
                                ActivityCompat.requestPermissions(BaseSideBarActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE}, 201);
                            }
                        }
                    }
                }).create();



        // Tapping outside cancels the dialog as well as the Cancel button.
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }

    protected void clearCachedModule() {
        AppState.cachedModule = null;
    }

    /**
     * Alerts reload only when notifications are configured; skipNotificationsLoad makes exactly
     * one call skip, then clears itself.
     */
    protected void loadCourseBadges() {
        // refresh the alerts
        if(!CommonUtil.hasNotifications()) return;

        if(skipNotificationsLoad){
            skipNotificationsLoad = false;
            return;
        }

        AlertsTask task = new AlertsTask();
        task.executeOnExecutor(AppExecutors.getExecutor());
    }

    /**
     * Keeps AppState.expandedGroups keyed exactly by the current categories. Example: categories
     * [A, B] with a cache of {A, B, C} differ in size, so the cache is replaced by {A: true, B:
     * true}.
     */
    protected void syncExpandedGroups() {
        List<String> groups = ModuleManager.getCategories();
        // The do-while(false) is a block that break can leave as soon as the cache is found stale.
        do {
            if (AppState.expandedGroups == null)
                break;

            if (AppState.expandedGroups.size() != groups.size()) {
                AppState.expandedGroups = null; //groups count doesn't match so keys are out
                break;
                //some configuration has changed so wipe out the cache
            }

            for (String key : groups) {
                // Any category missing from the cache discards the whole cache.
                if (!AppState.expandedGroups.containsKey(key)) { //a key is missing so wipe out the cache
                    AppState.expandedGroups = null;
                    break;
                }
            }

            if (AppState.expandedGroups == null)
                break;

            for (String key : AppState.expandedGroups.keySet()) {
                // Any cached key that is no longer a category also discards it.
                if (!groups.contains(key)) { //a key is missing so wipe out the cache
                    AppState.expandedGroups = null;
                    break;
                }
            }

        } while (false);

        // A fresh cache marks every category expanded.
        if (AppState.expandedGroups == null) {
            AppState.expandedGroups = new HashMap(); //create a fresh list

            for (String key : groups)
                AppState.expandedGroups.put(key, true);
        }
    }

    protected void refreshSideBar() {
        //loading data for sideBarList
        syncExpandedGroups();
        Hashtable<String, ArrayList<CourseListItem>> items = buildSideBarItems(this);
        List<String> groups = ModuleManager.getCategories();

        // Categories without items are removed so no empty header shows; the adapter indexes
        // groups by this filtered list.
        ListIterator<String> itt = groups.listIterator();
        while (itt.hasNext()) {
            String key = itt.next();
            if(!items.containsKey(key))
                itt.remove();
        }

        // Items are sorted before the adapter receives them.
        sortGroups(items);
        ((SideBarAdapter)sideBarAdapter).setData(items, groups);

        //restore expanded state for the sideBarList
        if(AppState.expandedGroups != null) {
            for (int i = 0; i < groups.size(); ++i) {
                String key = groups.get(i);
                if(key == null)
                    continue;

                // A missing state counts as expanded; groups are only expanded here, never
                // collapsed.
                if( AppState.expandedGroups.get(key) == null
                        || AppState.expandedGroups.get(key)) {
                    sideBarList.expandGroup(i);
                }
            }
        }

        // Consumes the flag set by buildSideBarItems.
        if(pendingCoursesRefresh){
            pendingCoursesRefresh = false;
            onRefreshRequested();
        }
    }

    protected boolean hasCoursesWidget() {

        if(AppState2.CoursesWidget.getConfig() == null) return false;

        //check if widget is visible
        String val = AppState2.CoursesWidget.getConfig().getValue("coursesWidgetVisible");
        // A missing coursesWidgetVisible counts as hidden; any value other than false (ignoring
        // case) counts as visible.
        boolean visible = !(val == null || val.equalsIgnoreCase("false"));
        if (!visible)
            return false;

        // All must hold: visible widget, at least one course feature, the course module in
        // moduleList and a logged-in user.
        visible = ActivityHelper.hasAnnouncements()
                || ActivityHelper.hasAssignments()
                || ActivityHelper.hasDiscussions()
                || ActivityHelper.hasGrades();

        if (!visible)
            return false;

        if (AppState2.MainConfig == null)
            return false;

        //check if modulelist has course modules
        ConfigNode node = AppState2.MainConfig.getConfig();
        if (node == null)
            return false;

        if (AppState2.findModuleConfig(node.getList("moduleList"), ModuleKeys.MODULE_TYPE, ModuleKeys.MODULE_ID) == null)
            return false;

        return CommonUtil.isLoggedIn();
    }

    /**
     * True whenever a profile config exists and the user is logged in.
     */
    protected boolean hasSidebarLink() {
        if (AppState2.ProfileHolder.getConfig() == null)
            return false;

        if (!CommonUtil.isLoggedIn())
            return false;

        return true;
    }

    protected void loadAnnouncements() {
        if(skipCoursesLoad){
            skipCoursesLoad = false;
            return;
        }

        if(!hasAnnouncementsModule())
            return;

        String url = AppState2.ProfileHolder.getConfig().getValue("url");
        // Unlike the other loaders, refresh defaults to false here; "true" sets it.
        boolean refresh = false; //private value

        if(AppState.coursesNode != null){
            String result = AppState.coursesNode.getValue("private");
            if(!StringUtils.isEmpty(result)){
                refresh = "true".equals(result);
            }
            // The raw private value is saved even when it is null or empty.
            AppState.savePreference(this, "com.dub.app.vanilla.courses_private", result);
        }

        if(StringUtils.isEmpty(url)) return;
        if(isFinishing()) return;

        // CourseModulesTask goes on to AnnouncementsTask unless courses are already cached.
        final CoursesLoadTask task = new CourseModulesTask(this, url, refresh, (BaseExpandableListAdapter) sideBarAdapter);
        // With a ConfigManager config the load waits 120000 ms; the Handler binds to the calling
        // thread's looper, so this must run on a looper thread.
        if(AppState2.ConfigManager.getConfig() != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    task.executeOnExecutor(AppExecutors.getExecutor());
                }
            }, 120000L);
        }
        else
            task.executeOnExecutor(AppExecutors.getExecutor());
    }

    protected boolean hasAnnouncementsModule(){
        //check if widget is visible
        String visibleStr = AppState2.ProfileHolder.getConfig() == null ? null :
                AppState2.ProfileHolder.getConfig().getValue("announcementsvisible");
        // Visible only when announcementsvisible is present and not false, so a missing profile
        // config means not visible.
        boolean visible = !(visibleStr == null || visibleStr.equalsIgnoreCase("false"));
        if(AppState2.MainConfig == null) return false;
        ConfigNode node = AppState2.MainConfig.getConfig();
        if(node == null) return false;
        return (AppState2.findModuleConfig(node.getList("moduleList"),
                AuthKeys.MODULE_TYPE, AuthKeys.MODULE_ID) != null && visible) && CommonUtil.isLoggedIn();
    }

    protected void resetSettings() {
        SettingsScreen.clearAccountState();
    }

    protected void notifyAdapterChanged() {
        if( sideBarAdapter == null )
            return;

        // Posts to the main looper so the adapter is notified on the UI thread whatever thread
        // calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sideBarAdapter.notifyDataSetChanged();
            }
        });
    }

    private static class PromotionDetailTask extends UrlFetchTask.BaseAsyncTask {
        PromotionDetailTask(Context context, String url) {
            super(context, url);
        }
    }

    /**
     * Fetches promotion banners, picks the current one and then starts a detail fetch for the same
     * url.
     */
    private class PromotionsTask extends UrlFetchTask {
        String url;

        PromotionsTask(Context context, String url, boolean refresh) {
            super(context, url, refresh);
            this.url = url;
        }

        @Override
        protected void onPostExecute(Object result) {
            onPromotions((BannerResponse.Banner[]) result);
        }

        protected void onPromotions(BannerResponse.Banner[] result) {
            int idx = 0;
            if(result != null && result.length > 0){
                for(int i =0;i < result.length;++i){
                    BannerResponse.Banner element = result[i];
                    long from = element.getStartTime();
                    long to = element.getEndTime();
                    long now = System.currentTimeMillis();
                    // Picks the first banner whose start is before now and whose end is at or
                    // after now.
                    if(from < now && to >= now){
                        idx = i;
                        break;
                    }
                }

                // With no active banner idx stays 0 and the first banner is used; for example
                // [ended, active] selects index 1.
                AppState.currentPromotion = result[idx];
            }

            // The detail fetch runs even when no banners came back.
            PromotionDetailTask detailTask = new PromotionDetailTask(BaseSideBarActivity.this, url);
            detailTask.executeOnExecutor(AppExecutors.getExecutor());
        }
    }

    private static class AllModulesTask extends CoursesLoadTask {

        private BaseSideBarActivity activity;
        private String url;
        private boolean refresh;
        private Refreshable callback;

        AllModulesTask(BaseSideBarActivity activity, String url, boolean refresh, Refreshable callback) {
            super(activity, url, refresh, true);
            this.activity = activity;
            this.url = url;
            this.refresh = refresh;
            this.callback = callback;
        }

        protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> previousCourseItems) {
            if (!CourseCache.isCached()) {
                for(CourseListItem item : DashboardScreen.dashboardItems){
                    // Follow-up loads are chosen by comparing dashboard item titles with localized
                    // strings, so an item with any other title starts nothing.
                    if(item.title.equalsIgnoreCase(activity.getString(R.string.assignments))){
                        AssignmentsTask task = new AssignmentsTask(
                                activity, url, refresh, true, "descending", callback);
                        task.executeOnExecutor(AppExecutors.getExecutor());
                    }
                    else if(item.title.equalsIgnoreCase(activity.getString(R.string.grades))){
                        GradesLoadTask task = new GradesLoadTask(activity, url, refresh, true, "descending", callback);
                        task.executeOnExecutor(AppExecutors.getExecutor());
                    }
                    else if(item.title.equalsIgnoreCase(activity.getString(R.string.discussions)) ){
                        if(AppState.newDiscussionsApi){
                            DiscussionsLoadTask task = new DiscussionsLoadTask(activity, url, refresh, true, "descending", callback);
                            task.executeOnExecutor(AppExecutors.getExecutor());
                        }
                        else{
                            DiscussionsTask task = new DiscussionsTask(activity, url, refresh, true, "descending", callback);
                            task.executeOnExecutor(AppExecutors.getExecutor());
                        }
                    }
                    else if(item.title.equalsIgnoreCase(activity.getString(R.string.announcements))){
                        CourseAnnouncementsTask task = new CourseAnnouncementsTask(activity, url, refresh, true, "descending", callback);
                        task.executeOnExecutor(AppExecutors.getExecutor());
                    }
                }
            }
            else{
                // Courses already cached: only the callback refresh runs.
                callback.refresh();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map) result);
        }
    }

    private static class AnnouncementsTask extends CoursesLoadTask {
        private BaseSideBarActivity activity;
        private BaseExpandableListAdapter adapter;

        AnnouncementsTask(BaseSideBarActivity activity, String url, boolean refresh, BaseExpandableListAdapter adapter) {
            super(activity, url, refresh, true);
            this.activity = activity;
            this.adapter = adapter;
        }

        protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> previousCourseItems) {

            // onSideBarLoaded and the saved announcement count run while holding AppState.lock, so
            // they don't interleave with other code that takes that lock.
            synchronized (AppState.lock) {
                activity.onSideBarLoaded();
                AppState.savePreference(activity, "com.dub.app.vanilla.pull_count_announcements",
                        String.valueOf(ActivityHelper.getAnnouncementCount(activity)));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map) result);
        }
    }

    private static class CourseModulesTask extends CoursesLoadTask {
        private BaseSideBarActivity activity;
        private String url;
        private boolean refresh;
        private BaseExpandableListAdapter adapter;

        CourseModulesTask(BaseSideBarActivity activity, String url, boolean refresh, BaseExpandableListAdapter adapter) {
            super(activity, url, refresh, true);
            this.activity = activity;
            this.url = url;
            this.refresh = refresh;
            this.adapter = adapter;
        }

        protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> previousCourseItems) {
            // Courses not yet cached lead to an announcements load; otherwise the sidebar is
            // reported loaded straight away.
            if (!CourseCache.isCached()) {
                AnnouncementsTask task = new AnnouncementsTask(activity, url, refresh, adapter);
                task.executeOnExecutor(AppExecutors.getExecutor());
            }
            else{
                activity.onSideBarLoaded();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map) result);
        }
    }

    /**
     * Hook for subclasses, called when the announcements chain finishes; empty here.
     */
    protected void onSideBarLoaded(){

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Result 3 leads to the splash restart below, so badges are not reloaded.
                if(resultCode != 3){
                    loadCourseBadges();
                }
                break;
            case 5:
                if(CommonUtil.isLoggedIn()){
                    // The pending module's icon id picks which one-shot skip flag is set: courses
                    // or dashboard icons skip the next course load, the notifications icon skips
                    // the next alerts load.
                    int iconId = 0;
                    if(pendingIntent != null){
                        iconId = pendingIntent.getIntExtra("com.dub.app.icon_id", 0);
                        AppState.returnedFromLogin = true;
                    }

                    // skip re download if opening feed or courses module
                    if(iconId == R.drawable.icon_courses
                            || iconId == R.drawable.icon_dashboard){
                        skipCoursesLoad = true;
                    }
                    if(iconId == R.drawable.icon_notifications) {
                        skipNotificationsLoad=true;
                    }

                    //fetch badges
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Badges are reloaded 3000 ms after the login returns.
                            loadCourseBadges();
                        }
                    }, 3000);

                    // Promotions load 10000 ms later when their module is enabled, unless the
                    // pending module has the enrollment icon.
                    if (AppState2.isModuleEnabled(ConfigKeys.MODULE_TYPE, ConfigKeys.MODULE_ID) &&
                            iconId != R.drawable.icon_enrollment) {
                        // The url is read now, before the delay.
                        final String url = AppState2.ConfigManager.getConfig().getValue("url");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PromotionsTask task = new PromotionsTask(
                                        BaseSideBarActivity.this, url, false);
                                task.executeOnExecutor(AppExecutors.getExecutor());
                            }
                        }, 10000);
                    }

                    if(pendingIntent != null){
                        // Without the open_in_native marker this is a module intent from
                        // openMenuItem, hosted through routeIntent or started for request 1 when
                        // it uses custom tabs; with the marker, set by openExternalUrl, it is
                        // started directly.
                        if(StringUtils.isEmpty(pendingIntent.getStringExtra("open_in_native"))){
                            //open in a web view
                            boolean openInCustomTabs = pendingIntent.getBooleanExtra("customtabs", false);
                            if(!openInCustomTabs)
                                routeIntent(pendingIntent);
                            else
                                startActivityForResult(pendingIntent, 1);
                        }
                        else{
                            //open in native app
                            try{
                                startActivity(pendingIntent);
                            }
                            catch(ActivityNotFoundException ex){
                                Toast.makeText(BaseSideBarActivity.this,
                                        getString(R.string.no_app_found_msg),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // Cleared whether or not the login succeeded, so a cancelled login drops the
                // pending open.
                pendingIntent = null;
                break;
            case 6:
                // Request 6 resets account state, reloads alerts and rebuilds the sidebar.
                resetSettings();
                loadCourseBadges();
                refreshSideBar();
                break;
        }

        switch (resultCode) {
            case 3: {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Result 3 restarts the app at SplashScreen in a fresh task and then, with no
                // break, continues into case 4 and finishes this activity.
                startActivity(intent);
            }
            case 4:
                finish();
                break;
            // Results 6 and 7 ask the subclass to refresh; result 8 reports a session timeout.
            case 6:
            case 7:
                onRefreshRequested();
                break;
            case 8:
                onSessionTimeout();
                break;
        }
    }

    public class UpgradeCheckTask extends AppVersionTask {
        protected void onUpgradeChecked(Boolean result) {
            super.onPostExecute(result);
            // A true result from the version check shows the upgrade dialog.
            if (result) {
                showUpgradeDialog();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onUpgradeChecked((Boolean) result);
        }
    }

    private void showUpgradeDialog(){
        // No dialog is shown for an activity that is finishing.
        if (isFinishing())
            return;
        Dialog dialog = DialogFactory.createAlertDialog(this,
                getString(R.string.upgrade_app_now),
                getString(R.string.ok),
                getString(R.string.reminder_upgrade_app_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // Positive opens the store page for Main.packageId through a market
                            // URI, negative postpones the reminder; any other button returns
                            // without dismissing.
                            case DialogInterface.BUTTON_POSITIVE:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Main.packageId)));
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                postponeUpgradeReminder();
                                break;
                            default: return;
                        }
                        dialog.dismiss();
                    }
                });

        dialog.show();

        // After show, the custom view's parent gets a minimum height of 0 so it can shrink to its
        // content.
        Window window = dialog.getWindow();
        if (window != null) {
            View customView = window.findViewById(android.R.id.custom);
            if (customView != null) {
                View parent = (View) customView.getParent();
                parent.setMinimumHeight(0);
            }
        }
    }

    private void postponeUpgradeReminder() {
        // Seven days is 604800000 ms added to now.
        long nextAppear = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7);
        SharedPreferences preferences = getSharedPreferences("update_pref", MODE_PRIVATE);
        preferences.edit().putLong("nextAppear", nextAppear).apply();
    }

    public void checkForUpdate() {
        // The version check runs only once the postponement has passed.
        if (isUpdatePromptDue()) {
            new UpgradeCheckTask().execute(new Void[0]);
        }
    }

    protected void setupSponsorText() {

        String displayText = AppState2.MainConfig.getConfig().getValue("sponsorText");
        String url = AppState2.MainConfig.getConfig().getValue("sponsorLink");

        // if display text is not set don't show label
        if(StringUtils.isEmpty(displayText)) return;

        //get the view
        TextView dView = (TextView)findViewById(R.id.home_sponsor_text_id);
        // Layouts without the sponsor view are left alone, and nothing is shown when sponsorText
        // is empty.
        if(dView == null) return;

        //set the view to be visible
        dView.setVisibility(View.VISIBLE);

        if( ! StringUtils.isEmpty(url)) {
            if( !url.startsWith("http://") && ! url.startsWith("https://")) {
                url = "http://" + url;
            }

            SpannableString spanString = SpannableString.valueOf(displayText);
            spanString.setSpan(new URLSpan(url){
                @Override
                public void onClick(View widget) {
                    EventTracker.getInstance().trackEventName("Sponsor");
                    super.onClick(widget);
                }
            }, 0, displayText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Style.getSponsorLinkColor( this )),
                    0, displayText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Appended to the view's current text rather than replacing it.
            dView.append(spanString);

            // Needed so the URLSpan reacts to taps.
            enableLinks(dView);
        }
        else dView.setText(displayText);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onStart.
        EventBusHelper.unregisterSafely(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records this as the current activity in shared state on every start.
        AppState.currentActivity = this;
        if (!StringUtils.isEmpty(pendingTrackName))
            EventTracker.getInstance().trackEventName(pendingTrackName);
        // Registered on each start; onDestroy unregisters.
        EventBusHelper.registerSafely(this);
        if (AppState2.NotificationsConfig.getConfig() != null)
            loadCourseBadges();
        // The sidebar is rebuilt only when the adapter exists and holds no items.
        if (sideBarAdapter != null && sideBarAdapter.isEmpty())
            refreshSideBar();
        // Runs on every start; it returns early without a session config.
        loadBadgeCounts();
    }

    protected void loadBadgeCounts(){
        if(AppState2.SessionManager.getConfig() == null) {
            return;
        }

        // A null or empty url stops here. The last "login" in the login URL is replaced with
        // "badges", for example "/api/login" becomes "/api/badges".
        String authUrl =  AppState2.SessionManager.getConfig().getValue("url") == null ? "" :
                AppState2.SessionManager.getConfig().getValue("url");
        if(StringUtils.isEmpty(authUrl)) return;
        authUrl = authUrl.replaceFirst("(.*)login", "$1badges");

        // This activity is passed to the task as its callback.
        BadgesTask task = new BadgesTask(this,
                authUrl, false, true, this);
        task.executeOnExecutor(AppExecutors.getExecutor());

    }

    @org.greenrobot.eventbus.Subscribe
    public abstract void onBadgeCountChangedEvent(BadgeCountChangedEvent event);

    @org.greenrobot.eventbus.Subscribe
    public void onLoggedInEvent(LoggedInEvent event) {
        loadSideBarData(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onAlertsUpdatedEvent(AlertsUpdatedEvent event) {
        if (event == null)
            return;
        List<NotificationStore.CalendarEvent> result = event.events;

        // The count is saved and the adapter redrawn only when the event carries events; the
        // sidebar data reload runs for every non-null event.
        if(result != null && result.size() != 0) {
            AppState.savePreference(this, "com.dub.app.vanilla.pull_count_notifications",
                    String.valueOf(
                            BadgeCountManager.getBadgeCount(EventTracker.notificationsEvent)));

            notifyAdapterChanged();
        }
        loadSideBarData(this);
    }

    protected void loadAllBadges(){
        // Same badges url rewrite as loadBadgeCounts, but only when logged in.
        if(!CommonUtil.isLoggedIn()) return;
        String authUrl =  AppState2.SessionManager.getConfig().getValue("url") == null ? "" :
                AppState2.SessionManager.getConfig().getValue("url");
        if(StringUtils.isEmpty(authUrl)) return;
        authUrl = authUrl.replaceFirst("(.*)login", "$1badges");

        // The keys are copied into a list, and one BadgeCountTask starts per key whose value is
        // non-empty.
        List<String> specifiers = new ArrayList(AppState.badgeSpecifiers.keySet());

        for(String idx : specifiers){
            String element = AppState.badgeSpecifiers.get(idx);
            if(StringUtils.isEmpty(element)) continue;
            BadgesTask.BadgeCountTask task = new BadgesTask.BadgeCountTask(this,
                    authUrl, true, true, element, this);
            task.executeOnExecutor(AppExecutors.getExecutor());
        }
    }

    public void notifyBadgeListeners(){
        // Calls onReady on each registered badge listener in list order.
        for(Loadable lst : AppState.badgeListeners){
            lst.onReady();
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onRefresh(){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 201 with a result and a kept number is handled here: granted dials the
        // number, denied shows a toast, and the number is cleared either way.
        if (requestCode == 201 && grantResults.length > 0
                && pendingCallNumber != null) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone(pendingCallNumber);
            } else {
                Toast.makeText(
                        this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
            }
            pendingCallNumber = null;
        } else {
            // Every other request, including a 201 result with no grant data or no kept number, is
            // forwarded as a PermissionResultEvent.
            org.greenrobot.eventbus.EventBus.getDefault().post(new PermissionResultEvent(requestCode, grantResults));
        }
    }
}
