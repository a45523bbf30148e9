/*
 * Runs the tablet dashboard: a course tile grid with unread badges, a short notification list with
 * a footer link, and a tabbed pager of news, events, videos and sports feeds. onCreate reads one
 * visibility flag per widget from the dashboard config, sizes the containers and builds the
 * campus-life pager; onResume builds the course grid and notification list on first use and
 * refreshes them afterwards. Background tasks and event-bus events (registered in onStart, removed
 * in onDestroy) re-run the adapters' notifyDataSetChanged. Static fields such as dashboardItems,
 * tabLinks, pageLimit and dashboardUrl hold state across instances. Every tap goes through
 * onClick, which routes on the view id.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppConfig;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Comparators;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.common.BadgeCountManager;
import ca.torvotix.common.events.AlertsUpdatedEvent;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.LoggedInEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.helpers.TabVisibilityStore;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.CoursesAnnouncementsScreen;
import ca.torvotix.naitmobileprod.ui.CoursesAssignmentsScreen;
import ca.torvotix.naitmobileprod.ui.CoursesDiscussionsScreen;
import ca.torvotix.naitmobileprod.ui.CoursesGradesScreen;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.CoursesThreadedDiscussionsScreen;
import ca.torvotix.naitmobileprod.ui.DashboardEventsFragment;
import ca.torvotix.naitmobileprod.ui.DashboardNewsFragment;
import ca.torvotix.naitmobileprod.ui.DashboardScreen;
import ca.torvotix.naitmobileprod.ui.DashboardSportsFragment;
import ca.torvotix.naitmobileprod.ui.DashboardVideosFragment;
import ca.torvotix.naitmobileprod.ui.EventsActivity;
import ca.torvotix.naitmobileprod.ui.LoginScreen;
import ca.torvotix.naitmobileprod.ui.NewsScreen;
import ca.torvotix.naitmobileprod.ui.NotificationDetailScreen;
import ca.torvotix.naitmobileprod.ui.NotificationsScreen;
import ca.torvotix.naitmobileprod.ui.SportsNewsScreen;
import ca.torvotix.naitmobileprod.ui.VideosNewsScreen;
import ca.torvotix.naitmobileprod.ui.WebLoginScreen;
import ca.torvotix.naitmobileprod.ui.WebScreenNew;
import ca.torvotix.naitmobileprod.ui.contracts.EntryProvider;
import ca.torvotix.naitmobileprod.ui.contracts.ImageProvider;
import ca.torvotix.naitmobileprod.ui.contracts.ListenerRegistry;
import ca.torvotix.tasks.AlertsTask;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageLoader;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.ExpandableHeightGridView;
import ca.torvotix.widgets.SlidingTabLayout;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.app.notifications.AuthKeys;
import com.campus.core.keys.EventsKeys;
import com.campus.core.keys.NewsKeys;
import com.campus.core.keys.SportsKeys;
import com.campus.core.keys.VideosKeys;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.FeedResult;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * The ImageProvider, EntryProvider and ListenerRegistry methods let other code fetch feed entries
 * by tab name, load images through this activity's loader, and store or look up background tasks
 * by key.
 */
public class TabletDashboardScreen extends FragmentActivity implements DialogInterface.OnDismissListener,
    View.OnClickListener, AdapterView.OnItemClickListener, ImageProvider, EntryProvider, ListenerRegistry {
  /**
   * Copied from the intent in onCreate; when true and no user is logged in, a finished course load
   * calls runPendingLogout instead of starting the tile tasks.
   */
  public static boolean modulePrivate;
  /**
   * Items per feed tab: set from the campus-life title's option text, and forced to 3 by
   * createTabFragment while still 0. Being static, the value carries over to later instances.
   */
  public static int pageLimit;
  /**
   * Course feed URL from the profile config, set in loadCoursesWidget and passed to every per-tile
   * load task; it is also copied into DashboardScreen.feedUrl.
   */
  public static String dashboardUrl;

  /**
   * Static, so every instance shares one set of tiles. Order comes from ItemComparator, not
   * insertion order, and populateDashboardTiles rebuilds the set from scratch on each call.
   */
  public static TreeSet<CourseListItem> dashboardItems = new TreeSet<>(new Comparators.ItemComparator());

  /**
   * Static colour applied to the widget title text and arrow icons; onCreate assigns it before any
   * widget is built.
   */
  private static int accentColor;

  // ignore repeated clicks within one second
  private long lastClickTime;

  /**
   * The six flags start false and are set only in onCreate from the dashboard config. Without that
   * config every widget stays hidden and collapsed.
   */
  private boolean coursesVisible = false;
  private boolean notificationsVisible = false;
  private boolean newsVisible = false;
  private boolean eventsVisible = false;
  private boolean videosVisible = false;
  private boolean sportsVisible = false;

  private DashboardGridAdapter gridAdapter = null;
  private AlertsAdapter alertsAdapter = null;
  /**
   * Tasks are held weakly, so a task can be collected while its key is still present. Callers of
   * getListener must expect both a null reference and a reference whose get() returns null.
   */
  private Hashtable<String, WeakReference<BaseTask>> taskRefs = new Hashtable<String, WeakReference<BaseTask>>();
  private TextView emptyText = null;
  /**
   * Filled by refreshWidgetData and handed out by getEntries as the same list objects. A later
   * refresh clears and refills those lists in place.
   */
  private ArrayList<ConfigNode> newsItems = new ArrayList<ConfigNode>();
  private ArrayList<ConfigNode> videoItems = new ArrayList<ConfigNode>();
  private ArrayList<ConfigNode> sportsItems = new ArrayList<ConfigNode>();
  private ArrayList<ConfigNode> eventItems = new ArrayList<ConfigNode>();
  /**
   * Maps each active feed label to its module URL. The key set becomes the pager's tab list, so
   * tab order follows HashMap iteration, not insertion order. isTagPrivate treats an entry whose
   * value is the literal "true" as private.
   */
  public static HashMap<String, String> tabLinks = new HashMap<>();
  private RelativeLayout footerView;
  private ImageLoader imageLoader;
  /**
   * The default of 365 days applies until the feed config supplies an "rssWindowDays" value; the
   * same holds for the video and sports windows below.
   */
  private int newsWindowDays = 365;
  private int videoWindowDays = 365;
  private int sportsWindowDays = 365;
  /**
   * Maps each feed's default label to its display title (the module's title override, or the label
   * itself). getPageTitle and the link intents read it.
   */
  private Map<String, String> tabTitles = new HashMap<>();

  /**
   * Adds up to four tiles in a fixed order: assignments, grades, discussions, announcements. The
   * index grows only for tiles that are added, so positions stay consecutive from 1. For example,
   * with no grades the tiles are assignments 1, discussions 2 and announcements 3. onClick later
   * matches the "Dashboard …" labels against item.key.
   */
  public static void populateDashboardTiles(Context context) {
    // Clearing first keeps tiles from an earlier call or another instance out of the shared static
    // set.
    dashboardItems.clear();
    int index = 0;

    if (ActivityHelper.hasAssignments()) {
      CourseListItem item = new CourseListItem(CoursesScreen.class, context.getString(R.string.assignments),
          R.drawable.img_academic_ico_assignments, ++index, true, "Dashboard Assignments", null, "", null,
          "Dashboard Assignments");
      // showCount makes the grid adapter style a badge and start an UnreadCountTask for this tile
      // each time it is bound.
      item.showCount = true;
      dashboardItems.add(item);
    }
    if (ActivityHelper.hasGrades()) {
      CourseListItem item = new CourseListItem(CoursesScreen.class, context.getString(R.string.grades),
              R.drawable.img_academic_ico_grades, ++index, true, "Dashboard Grades", null, "", null,
              "Dashboard Grades");
      item.showCount = true;
      dashboardItems.add(item);
    }
    if (ActivityHelper.hasDiscussions()) {
      CourseListItem item = new CourseListItem(CoursesScreen.class, context.getString(R.string.discussions),
              R.drawable.img_academic_ico_discussions, ++index, true, "Dashboard Discussions", null, "", null,
              "Dashboard Discussions");
      item.showCount = true;
      dashboardItems.add(item);
    }
    if (ActivityHelper.hasAnnouncements()) {
      CourseListItem item = new CourseListItem(CoursesScreen.class, context.getString(R.string.announcements),
              R.drawable.img_academic_ico_announcements, ++index, true, "Dashboard Announcements", null, "", null,
              "Dashboard Announcements");
      item.showCount = true;
      dashboardItems.add(item);
    }
  }

  /**
   * A count of 6 or less hides the link, because the list itself shows up to 6 alerts. Above 6,
   * for example 9, the link reads "<label> (9)" and opens the full notifications screen. Nothing
   * happens until setupNotificationsWidget has inflated footerView.
   */
  private void updateFooterBadge(View badgeView, int badge) {
    if (footerView != null) {
      if (badge == 0 || badge <= 6) {
        footerView.findViewById(R.id.dashboard_link_container_id).setVisibility(View.GONE);
      } else {
        TextView view = (TextView) footerView.findViewById(R.id.dashboard_link_text_id);
        String label = getString(R.string.dashboard_campuslife_footer_label) + " (" + badge + ")";
        SpannableString s = SpannableString.valueOf(label);
        // The span runs from 0 to the label's length, so the whole label, count included, takes
        // the footer link colour.
        s.setSpan(new ForegroundColorSpan(Style.getFooterLinkColor(this)), 0, label.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        view.setText(s);
        // The notifications label is used as the tag because onClick's dashboard_link_text_id case
        // picks its target screen by comparing the tag text.
        view.setTag(getString(R.string.notifications));
        view.setOnClickListener(this);

        footerView.findViewById(R.id.dashboard_link_container_id).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Returns false for a null node. Only the exact value "true" counts as private, so "TRUE" or a
   * missing value are both public.
   */
  private boolean isPrivateItem(ConfigNode item) {
    return item != null ? "true".equals(item.getValue("private")) : false;
  }

  /**
   * Requires config access for the section and tag. A module missing from AppState.modules counts
   * as enabled, so only an existing module that reports disabled blocks the widget.
   */
  private boolean isWidgetEnabled(String sectionKey, String itemKey, String moduleKey) {
    Module module = AppState.modules.get(moduleKey);
    boolean moduleEnabled = module != null ? module.isEnabled() : true;

    return AppConfig.hasAccess(sectionKey, itemKey) && moduleEnabled;
  }

  /**
   * Does nothing until setupNotificationsWidget has set emptyText, or if the layout has no
   * progress view. The false branch switches to the no-notifications text, which the list's empty
   * view shows when no alerts arrive.
   */
  private void setLoadingState(boolean isLoading) {
    View progress = findViewById(R.id.empty_progress_id);

    if (progress == null || emptyText == null) {
      return;
    }
    if (isLoading) {
      emptyText.setText(R.string.loading);
      progress.setVisibility(View.VISIBLE);
    } else {
      emptyText.setText(R.string.no_notifications_text);
      progress.setVisibility(View.GONE);
    }
  }

  private boolean isTagPrivate(String tag) {
    return "true".equals(TabletDashboardScreen.tabLinks.get(tag));
  }

  /**
   * Inside their LinearLayout parent, a container given weight 1 (the object named hiddenParams)
   * takes an equal share of the free space. A container given width 0 and weight 0 takes none. So
   * if notifications and campus life both qualify, each gets half.
   */
  private void updateWidgetWeights() {
    LinearLayout.LayoutParams visibleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
    LinearLayout.LayoutParams hiddenParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

    // The course grid is shown or hidden outright by its flag, not by weight.
    findViewById(R.id.grid_parent_container_id).setVisibility(coursesVisible ? View.VISIBLE : View.GONE);

    // Notifications need both the config flag and a logged-in user. onLoggedInEvent calls this
    // method again, so the column opens after a login.
    if (notificationsVisible && DashboardScreen.isUserLoggedIn()) {
      findViewById(R.id.dashboard_notifications_container_id).setLayoutParams(hiddenParams);
    } else {
      findViewById(R.id.dashboard_notifications_container_id).setLayoutParams(visibleParams);
    }
    // This is the same four-feed test setupCampusLifeWidget uses to decide whether to build the
    // pager, so the column gets space exactly when tabs are built.
    if ((newsVisible && isWidgetEnabled(NewsKeys.sectionKey, NewsKeys.tagKey, EventTracker.newsListEvent)) ||
        (eventsVisible && isWidgetEnabled(EventsKeys.sectionKey, EventsKeys.tagKey, EventTracker.eventsListEvent)) ||
        (videosVisible && isWidgetEnabled(VideosKeys.sectionKey, VideosKeys.tagKey, EventTracker.videoListEvent)) ||
        (sportsVisible && isWidgetEnabled(SportsKeys.sectionKey, SportsKeys.tagKey, EventTracker.sportsListEvent))) {
      findViewById(R.id.dashboard_campuslife_container_id).setLayoutParams(hiddenParams);
    } else {
      findViewById(R.id.dashboard_campuslife_container_id).setLayoutParams(visibleParams);
    }
  }

  /**
   * Pairs a widget's container with its title view. The title view stores it as a tag under the
   * parent container id.
   */
  public static class WidgetViews {
    View container;
    View titleView;
  }

  /**
   * Builds the grid only when the cached auth password is non-empty, the auth section is
   * accessible and CoursesModule is enabled. Otherwise gridAdapter stays null, so the next
   * onResume or login event tries again.
   */
  private void loadCoursesWidget() {
    if (!StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password")) &&
        (AppConfig.hasAccess(AuthKeys.sectionKey, AuthKeys.tagKey)) &&
        Module.isModuleEnabled("CoursesModule")) {
      WidgetViews coursesWidget = new WidgetViews();
      coursesWidget.container = findViewById(R.id.grid_parent_container_id);
      // Tiles must be rebuilt before the adapter is created, because the adapter copies the set
      // into an array when it is constructed.
      populateDashboardTiles(this);

      ExpandableHeightGridView grid = (ExpandableHeightGridView) coursesWidget.container.findViewById(R.id.dashboard_grid_id);
      boolean coursesWidgetAccess = isWidgetEnabled(AuthKeys.sectionKey, AuthKeys.tagKey, EventTracker.courseListEvent);
      ConfigNode coursesSection = AppConfig.ProfileHolder.getConfig();

      // A hidden grid leaves gridAdapter null. An empty URL also leaves it null while the grid
      // stays visible but has no adapter.
      if (!coursesVisible || coursesSection == null || !coursesWidgetAccess) {
        grid.setVisibility(View.GONE);
      } else {
        this.dashboardUrl = coursesSection.getValue("url");
        if (!StringUtils.isEmpty(this.dashboardUrl)) {
          DashboardScreen.feedUrl = this.dashboardUrl;
          grid.setExpanded(true);
          gridAdapter = new DashboardGridAdapter(this, dashboardItems);
          grid.setAdapter(gridAdapter);

          gridAdapter.notifyDataSetChanged();

          // The load runs on the shared thread pool. Its onPostExecute starts one load task per
          // tile, and each of those refreshes the grid when it finishes.
          new CoursesLoadTask(this, dashboardUrl, true, false).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
              (Void) null);
        }
      }
    }
  }

  /**
   * Builds the widget only if notifications are configured and the user is logged in or the feed
   * is not private. If these checks fail, alertsAdapter stays null and onResume or onLoggedInEvent
   * retries.
   */
  private void setupNotificationsWidget() {
    WidgetViews notifyWidget = null;
    ConfigNode notifications = AppConfig.NotificationsFeed.getConfig();

    if (notifications != null && (CommonUtil.isLoggedIn() || !isPrivateItem(notifications))) {
      notifyWidget = new WidgetViews();
      String title = getString(R.string.dashboard_notifications_label);
      notifyWidget.container = findViewById(R.id.dashboard_notifications_container_id);
      notifyWidget.titleView = notifyWidget.container.findViewById(R.id.list_expander_title_id);
      notifyWidget.titleView.setOnClickListener(this);
      ((TextView) notifyWidget.titleView.findViewById(R.id.list_expander_title_text_id)).setTextColor(accentColor);
      ((TextView) notifyWidget.titleView.findViewById(R.id.list_expander_title_text_id)).setText(title);
      ImageView arrow = (ImageView) notifyWidget.titleView.findViewById(R.id.widget_arrow_indicator);
      arrow.setImageResource(R.drawable.img_btn_collapse);
      arrow.getDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
      arrow.setVisibility(View.GONE);
      // The WidgetViews holder goes under an id key and the plain title under the default tag, so
      // both are readable from the title view.
      notifyWidget.titleView.setTag(R.id.list_parent_container_id, notifyWidget);
      notifyWidget.titleView.setTag(title);
      notifyWidget.titleView.setVisibility(View.GONE);
      ListView notifyList = (ListView) notifyWidget.container.findViewById(android.R.id.list);
      // Inflating with the list as parent but attachToRoot false gives the footer list layout
      // params. It is added before setAdapter, which older platform versions require.
      footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.widget_dashboard_footer, notifyList, false);
      // A count of 0 hides the footer link until the first refresh supplies a real count.
      updateFooterBadge(footerView, 0);
      notifyList.addFooterView(footerView);
      alertsAdapter = new AlertsAdapter();
      notifyList.setAdapter(alertsAdapter);

      // The list starts hidden. Once setEmptyView is set, the list and the empty layout swap
      // visibility based on whether the adapter is empty.
      notifyList.setVisibility(View.GONE);

      emptyText = (TextView) findViewById(R.id.empty_view_id);
      if (notificationsVisible && DashboardScreen.isUserLoggedIn()) {
        notifyWidget.titleView.setVisibility(View.VISIBLE);
        notifyList.setEmptyView(findViewById(R.id.empty_view_lyt_id));

        // The load starts only when the title is shown. Otherwise emptyText is hidden, so no
        // loading text appears for a hidden widget.
        startNotificationsLoad();
      } else {
        emptyText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The loading text stays up until onAlertsUpdatedEvent calls setLoadingState(false).
   */
  private void startNotificationsLoad() {
    setLoadingState(true);
    new AlertsTask().execute();
  }

  /**
   * The tab keys are a snapshot of tabLinks taken at construction, so refreshWidgetData must fill
   * tabLinks first. Fragments are cached per tab key.
   */
  private class DashboardPagerAdapter extends FragmentPagerAdapter implements
      ViewPager.OnPageChangeListener {
    final private String[] tabKeys = tabLinks.keySet().toArray(new String[0]);

    private LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<>();

    private DashboardPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return tabKeys.length;
    }

    /**
     * pageLimit is read here at creation time. The events tab always uses 4 items, ascending order
     * and 365 days. The other feeds use pageLimit, descending order and their own window days. A
     * label matching no feed returns null.
     */
    private Fragment createTabFragment(String tab) {
      if (pageLimit == 0) {
        pageLimit = 3;
      }

      if (tab.equalsIgnoreCase(getString(R.string.news))) {
        return DashboardNewsFragment.newInstance(null, pageLimit, "descending", false, false, newsWindowDays);
      } else if (tab.equalsIgnoreCase(getString(R.string.events))) {
        return DashboardEventsFragment.newInstance(null, 4, "ascending", false, false, 365);
      } else if (tab.equalsIgnoreCase(getString(R.string.videos))) {
        return DashboardVideosFragment.newInstance(null, pageLimit, "descending", false, false, videoWindowDays);
      } else if (tab.equalsIgnoreCase(getString(R.string.sports))) {
        return DashboardSportsFragment.newInstance(null, pageLimit, "descending", false, false, sportsWindowDays);
      }
      return null;
    }

    @Override
    public Fragment getItem(int position) {
      // tabLinks holds at most the four feed labels, so positions 0 to 3 cover every tab.
      switch (position) {
        case 0: {
          // Returning the cached fragment means repeated getItem calls for a tab give the same
          // instance instead of a fresh one.
          if (fragments.containsKey(tabKeys[0])) {
            return fragments.get(tabKeys[0]);
          }
          // support Fragments for each tab
          Fragment fragment1 = createTabFragment(tabKeys[0]);
          fragments.put(tabKeys[0], fragment1);
          return fragment1;
        }
        case 1: {
          if (fragments.containsKey(tabKeys[1])) {
            return fragments.get(tabKeys[1]);
          }
          // support Fragments for each tab
          Fragment fragment2 = createTabFragment(tabKeys[1]);
          fragments.put(tabKeys[1], fragment2);
          return fragment2;
        }
        case 2: {
          if (fragments.containsKey(tabKeys[2])) {
            return fragments.get(tabKeys[2]);
          }
          // support Fragments for each tab
          Fragment fragment3 = createTabFragment(tabKeys[2]);
          fragments.put(tabKeys[2], fragment3);

          return fragment3;
        }
        case 3: {
          if (fragments.containsKey(tabKeys[3])) {
            return fragments.get(tabKeys[3]);
          }
          // support Fragments for each tab
          Fragment fragment4 = createTabFragment(tabKeys[3]);
          fragments.put(tabKeys[3], fragment4);

          return fragment4;
        }
        default:
          break;
      }

      return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Uses the module's title override when refreshWidgetData stored one; otherwise the raw
      // label key.
      if (tabTitles != null && tabTitles.get(this.tabKeys[position]) != null) {
        return tabTitles.get(this.tabKeys[position]);
      }
      return this.tabKeys[position];
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
  }

  /**
   * Matches localized labels case-insensitively and returns the live lists, which
   * refreshWidgetData clears and refills in place. Any other name gets null.
   */
  @Override
  public ArrayList<ConfigNode> getEntries(String tabName) {
    if (tabName.equalsIgnoreCase(getString(R.string.news))) {
      return this.newsItems;
    } else if (tabName.equalsIgnoreCase(getString(R.string.sports))) {
      return this.sportsItems;
    } else if (tabName.equalsIgnoreCase(getString(R.string.videos))) {
      return this.videoItems;
    } else if (tabName.equalsIgnoreCase(getString(R.string.events))) {
      return this.eventItems;
    } else {
      return null;
    }
  }

  @Override
  public void load(String imageUrl, ImageView view) {
    // imageLoader is set in onCreate, so this must not be called before then.
    this.imageLoader.load(imageUrl, view);
  }

  @Override
  public void addListener(String key, BaseTask task) {
    // A new task replaces any earlier one under the same key. Hashtable throws
    // NullPointerException for a null key.
    taskRefs.put(key, new WeakReference<BaseTask>(task));
  }

  @Override
  public WeakReference<BaseTask> getListener(String key) {
    return this.taskRefs.get(key);
  }

  /**
   * Reads one tile's badge count off the main thread, then updates the count bubble and hides the
   * tile's spinner. The context is cast to TabletDashboardScreen when results are shown, so only
   * this activity may be passed.
   */
  private static class UnreadCountTask extends BaseTask {
    private TextView countView = null;
    private String itemTag = null;
    private Context context = null;
    private View itemView = null;
    private String itemTitle;

    /**
     * This constructor leaves itemTitle null; the grid adapter uses it only when talkback is off.
     */
    UnreadCountTask(final View itemView, TextView countView, String itemTag, Context context) {
      this.countView = countView;
      this.itemTag = itemTag;
      this.context = context;
      this.itemView = itemView;
    }

    UnreadCountTask(final View itemView, TextView countView, String itemTag, FragmentActivity context,
                    String title) {
      this.countView = countView;
      this.itemTag = itemTag;
      this.context = context;
      this.itemView = itemView;
      this.itemTitle = title;
    }

    protected Integer fetchUnreadCount(Void... params) {
      return BadgeCountManager.getBadgeCount(itemTag);
    }

    protected void showUnreadCount(Integer unreadCount) {
      // The spinner is hidden whatever the count, so a zero result still ends the loading state.
      itemView.findViewById(R.id.gridview_progress).setVisibility(View.GONE);

      if (unreadCount > 0) {
        // When a count is already shown, the text changes only if the new count differs from the
        // cached tag. A tag of 3 with a new 3 leaves the text alone; a new 5 sets "5".
        if (countView.isShown()) {
          Integer currentCount = (Integer) countView.getTag();
          if (currentCount != null) {
            if (!currentCount.equals(unreadCount)) {
              countView.setText(String.format("%d", unreadCount));
            }
          } else {
            countView.setText(String.format("%d", unreadCount));
          }
        } else {
          countView.setText(String.format("%d", unreadCount));
          countView.setVisibility(View.VISIBLE);
        }
        // The plain tag supports the comparison above. The show_label tag tells
        // DashboardGridAdapter.getView that a badge is already styled, so it skips restyling.
        countView.setTag(unreadCount);
        countView.setTag(R.string.show_label, unreadCount);
        if (((TabletDashboardScreen) context).talkbackEnabled) {
          // The content description joins the title, the count and two localized strings with " ?
          // ".
          this.itemView.setContentDescription(this.itemTitle + " ? " + unreadCount + " ? "
                  + context.getString(R.string.talkback_global_unread_notitication_string) + " ? "
                  + context.getString(R.string.talkback_global_open_string));
        }
      } else {
        // A count of zero or less hides the badge and clears both tags, so the next bind restyles
        // the badge background.
        countView.setVisibility(View.GONE);
        countView.setTag(null);
        countView.setTag(R.string.show_label, null);
        if (((TabletDashboardScreen) context).talkbackEnabled) {
          this.itemView.setContentDescription(this.itemTitle + " ? "
                  + context.getString(R.string.talkback_global_open_string));
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchUnreadCount();
    }

    @Override
    protected void onPostExecute(Object result) {
      showUnreadCount((Integer) result);
    }
  }

  /**
   * Fills the course grid from a fixed snapshot of dashboardItems. A stride of 1 makes item ids
   * equal to positions.
   */
  private static class DashboardGridAdapter extends BaseAdapter {
    private TabletDashboardScreen activity;
    private int stride;
    private CourseListItem[] items;

    private DashboardGridAdapter(TabletDashboardScreen activity, TreeSet<CourseListItem> myItems) {
      super();

      this.activity = activity;
      // Later changes to dashboardItems are not seen until a new adapter is built.
      this.items = myItems.toArray(new CourseListItem[0]);
      this.stride = 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    public int getCount() {
      return items == null ? 0 : items.length;
    }

    public Object getItem(int position) {
      // Positions past the array yield a blank, disabled placeholder tile. getCount equals the
      // array length, so this happens only if a caller asks beyond the count.
      return position < items.length ? items[position] : new CourseListItem(null, null,
          R.drawable.transparent, position, false, null, null, null, null, null);
    }

    public long getItemId(int position) {
      int realPosition = (position * stride);
      return realPosition < items.length ? realPosition : (long) position;
    }

    /**
     * Views are recycled, and the click listener is set only on fresh inflation. Every bind of a
     * counted tile starts a new UnreadCountTask, so each notifyDataSetChanged or invalidateViews
     * refetches all badge counts.
     */
    public View getView(int position, View view, ViewGroup parent) {
      CourseListItem item = (CourseListItem) getItem(position);
      View tileLayout = view;

      if (tileLayout == null) {
        // inflate the tile layout
        tileLayout = activity.getLayoutInflater().inflate(R.layout.widget_dashboard_gridview_item, null);
        // Tile taps go to the activity's onClick, which reads the CourseListItem from the tag set
        // at the end of this method.
        tileLayout.setOnClickListener(activity);
      }
      ((ImageView) tileLayout.findViewById(R.id.grid_item_view_id)).setImageResource(item.iconRes);
      ((TextView) tileLayout.findViewById(R.id.grid_item_label_id)).setText(item.title);

      TextView count = (TextView) tileLayout.findViewById(R.id.grid_item_count);

      if (activity.talkbackEnabled) {
        tileLayout.setContentDescription(
                item.title + " ? " + activity.getString(R.string.talkback_global_open_string));
      }

      if (item.showCount) {
        // The badge background and colours are applied only while no count has been recorded on
        // the view, which avoids redoing them on every rebind.
        Integer unreadCount = (Integer) count.getTag(R.string.show_label);
        if (unreadCount == null) {
          count.setTextColor(Style.getBadgeTextColor(activity));
          Drawable countBgDrawable = parent.getResources().getDrawable(R.drawable.count_shape);
          countBgDrawable.setColorFilter(Style.getBadgeColor(parent.getContext()), PorterDuff.Mode.SRC_IN);
          count.setBackgroundDrawable(countBgDrawable);
          count.setShadowLayer(0.1f, 0, 0, Style.getBadgeShadowColor(activity));
        }
        // With talkback on, the title is passed so the content description can name the tile.
        if (activity.talkbackEnabled) {
          new UnreadCountTask(tileLayout, count, item.key, activity, item.title)
                  .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        } else {
          new UnreadCountTask(tileLayout, count, item.key, activity)
                  .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        }
      }
      tileLayout.setTag(item);

      return tileLayout;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    public boolean isEnabled(int position) {
      return position < items.length;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }
  }

  /**
   * Shows the first 6 alerts from a NotificationQueue snapshot, which is retaken on every
   * notifyDataSetChanged. Dates are labelled "Today", "Yesterday" or M/d/yy.
   */
  private class AlertsAdapter extends BaseAdapter {
    /**
     * These bounds are filled by initDayBounds. yesterdayMillis is now minus exactly one day.
     */
    long todayStart;
    long nowMillis;
    long yesterdayStart;
    long yesterdayEnd = 0;
    long yesterdayMillis;
    private NotificationStore.CalendarEvent[] alerts;

    private AlertsAdapter() {
      super();

      initDayBounds();
    }

    /**
     * This is the full alert count, unlike getCount. The footer badge uses it.
     */
    private int getAlertCount() {
      return alerts == null ? 0 : alerts.length;
    }

    @Override
    public int getCount() {
      // Caps the rows at 6. With 9 alerts the list shows 6 and the footer link reads "(9)".
      return alerts == null ? 0 : (alerts.length < 6 ? alerts.length : 6);
    }

    @Override
    public Object getItem(int position) {
      return alerts == null ? null : alerts[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * "Today" runs from todayStart up to now, so a timestamp later than now falls through to the
     * numeric format. For example, 09:00 yesterday gives "Yesterday", and a week ago gives
     * something like "3/4/24".
     */
    private String formatAlertDate(long date) {
      String itemDate = "";

      if (date >= todayStart && date <= nowMillis) {
        itemDate = "Today";
      } else if (date >= yesterdayStart && date <= yesterdayEnd) {
        itemDate = "Yesterday";
      } else {
        itemDate = CommonUtil.formatDate("M/d/yy", date);
      }

      return itemDate;
    }

    /**
     * Binds one alert row: a tinted arrow, a badge that is hidden and then shown only in one case,
     * the title with all HTML stripped, and the date label.
     */
    private void bindAlertView(View itemView, int position) {
      ImageView arrow = (ImageView) itemView.findViewById(R.id.arrow);
      arrow.setVisibility(View.VISIBLE);
      if (Style.isArrowTintEnabled()) {
        arrow.setColorFilter(Style.getArrowTintColor(itemView.getContext()));
      }
      TextView countView = (TextView) itemView.findViewById(R.id.list_read_image_id);
      if (countView != null) {
        countView.setVisibility(View.GONE);
        Drawable countBgDrawable = getResources().getDrawable(R.drawable.count_shape);
        countBgDrawable.setColorFilter(Style.getBadgeColor(TabletDashboardScreen.this), PorterDuff.Mode.SRC_IN);
        countView.setBackgroundDrawable(countBgDrawable);
        countView.setShadowLayer(0.1f, 0, 0, Style.getBadgeShadowColor(TabletDashboardScreen.this));
      }

      String title = "";
      TextView text = (TextView) itemView.findViewById(R.id.courses_list_item_text1_id);
      title = alerts[position].getTitle();
      title = title == null ? "" : title;

      if (text != null) {
        // Jsoup.clean with an empty Whitelist allows no tags, so only the title's text stays.
        text.setText(Jsoup.clean(title, new Whitelist()));
      }
      // title is reused to hold the course title looked up by the alert's key. The badge appears
      // only when that lookup is empty.
      title = (String) AppState.getCourseTitles(TabletDashboardScreen.this).get(alerts[position].getKey());
      if (StringUtils.isEmpty(title) && countView != null) {
        countView.setVisibility(View.VISIBLE);
      }
      long date = alerts[position].getTimestamp();
      text = (TextView) itemView.findViewById(R.id.courses_list_item_text2_id);

      // A timestamp of 0 leaves the date line blank.
      String itemDate = date == 0 ? "" : formatAlertDate(date);

      if (text != null) {
        text.setText(itemDate);
      }
    }

    /**
     * The day windows are computed when the adapter is built and again on every
     * notifyDataSetChanged. HOUR is the 12-hour field, so HOUR 0 with AM is midnight, and minute 0
     * puts each start at 00:00:00. With now at 14:30, "Today" covers 00:00:00 to 14:30 today and
     * "Yesterday" covers 00:00:00 to 23:59:59 of the day before.
     */
    private void initDayBounds() {
      Calendar c = Calendar.getInstance();
      nowMillis = c.getTimeInMillis();

      c.set(Calendar.HOUR, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      c.set(Calendar.AM_PM, Calendar.AM);
      todayStart = c.getTimeInMillis();

      yesterdayMillis = nowMillis - DateUtils.DAY_IN_MILLIS;
      // The same Calendar is moved to now minus one day, so the field settings below apply to
      // yesterday's date.
      c.setTimeInMillis(yesterdayMillis);

      c.set(Calendar.HOUR, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      c.set(Calendar.AM_PM, Calendar.AM);
      yesterdayStart = c.getTimeInMillis();

      c.set(Calendar.HOUR, 11);
      c.set(Calendar.MINUTE, 59);
      c.set(Calendar.SECOND, 59);
      c.set(Calendar.MILLISECOND, 0);
      c.set(Calendar.AM_PM, Calendar.PM);
      yesterdayEnd = c.getTimeInMillis();
    }

    /**
     * The row and its inner list_item_fragment_id view both send taps to onClick. That handler
     * reads tags from the inner view's parent, so the inner view must sit directly inside the row.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      View currentView = view;

      if (currentView == null) {
        currentView = getLayoutInflater().inflate(R.layout.widget_list_item_courses_details, null);
        currentView.setOnClickListener(TabletDashboardScreen.this);
        currentView.findViewById(R.id.list_item_fragment_id).setOnClickListener(TabletDashboardScreen.this);
      }

      if (alerts != null && alerts.length > position) {
        bindAlertView(currentView, position);
        // Stores the index under R.id.INDEX and the alert as the default tag; onClick reads both
        // from the row.
        currentView.setTag(R.id.INDEX, position);
        currentView.setTag(alerts[position]);
      }

      return currentView;
    }

    /**
     * Day bounds are recomputed first, so "Today" moves forward after midnight. The snapshot must
     * come before the footer update, since the footer uses the new alert count.
     */
    @Override
    public void notifyDataSetChanged() {
      initDayBounds();
      alerts = NotificationQueue.snapshot().toArray(new NotificationStore.CalendarEvent[0]); // get alerts from notification queue
      updateFooterBadge(footerView, getAlertCount());
      super.notifyDataSetChanged();
    }
  }

  private class CoursesLoadTask extends ca.torvotix.tasks.CoursesLoadTask {
    protected boolean refresh;
    private TabletDashboardScreen screen;

    public CoursesLoadTask(TabletDashboardScreen context, String url, boolean refresh, boolean useCache) {
      super(context, url, refresh, useCache);

      this.screen = context;
      this.refresh = refresh;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is cast to a map of course item sets keyed by string; dispatchLoadedCourses
      // takes it as is.
      dispatchLoadedCourses((Map<String, TreeSet<CourseList.CourseItem>>) result);
    }

    protected void dispatchLoadedCourses(Map<String, TreeSet<CourseList.CourseItem>> courses) {
      if (!isFinishing()) {
        // For a private module with no logged-in user, runPendingLogout runs and no tiles are
        // loaded.
        if (modulePrivate && !CommonUtil.isLoggedIn() && screen != null) {
          screen.runPendingLogout();
          return;
        }
        // Per-tile loads start once the course list is in (as the home screen's do). One task runs
        // per tile, matched by its localized title.
        if (!CourseCache.isLoading()) {
          for (CourseListItem item : dashboardItems) {
            if (item.title.equalsIgnoreCase(getString(R.string.assignments))) {
              new AssignmentsTask(TabletDashboardScreen.this, dashboardUrl, this.refresh, true)
                  .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else if (item.title.equalsIgnoreCase(getString(R.string.grades))) {
              new GradesTask(TabletDashboardScreen.this, dashboardUrl, this.refresh, true)
                      .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else if (item.title.equalsIgnoreCase(getString(R.string.discussions))) {
              // discussionsV2 picks the threaded loader, matching the screen onClick opens for the
              // discussions tile.
              if (AppState.discussionsV2) {
                new ThreadedDiscussionsTask(TabletDashboardScreen.this, dashboardUrl, this.refresh, true)
                        .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
              } else {
                new DiscussionsTask(TabletDashboardScreen.this, dashboardUrl, this.refresh, true)
                        .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
              }
            } else if (item.title.equalsIgnoreCase(getString(R.string.announcements))) {
              new AnnouncementsTask(TabletDashboardScreen.this, dashboardUrl, this.refresh, true)
                      .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
          }
        }
      }
    }
  }

  /**
   * Clears the shared assignments cache before the background load starts. When done, it rebinds
   * the grid, which refetches the badge counts.
   */
  private class AssignmentsTask extends ca.torvotix.tasks.AssignmentsTask {

    private AssignmentsTask(TabletDashboardScreen context, String url, boolean refresh, boolean useCache) {
      super(context, url, refresh, useCache, "descending");
    }

    @Override
    protected void onPreExecute() {
      AppState.assignmentsCache.clear();
    }

    @Override
    protected void onPostExecute(Object o) {
      // The finishing check stops grid updates after the activity is closing. gridAdapter may
      // still be null if the grid was never built.
      if (!isFinishing() && gridAdapter != null) {
        gridAdapter.notifyDataSetChanged();
      }
    }
  }

  private class GradesTask extends ca.torvotix.tasks.GradesLoadTask {

    private GradesTask(TabletDashboardScreen context, String url, boolean refresh, boolean useCache) {
      super(context, url, refresh, useCache, "descending");
    }

    @Override
    protected void onPreExecute() {
      AppState.gradesCache.clear();
    }

    @Override
    protected void onPostExecute(Object o) {
      if (!isFinishing() && gridAdapter != null) {
        gridAdapter.notifyDataSetChanged();
      }
    }
  }

  private class DiscussionsTask extends ca.torvotix.tasks.DiscussionsTask {

    private DiscussionsTask(TabletDashboardScreen context, String url, boolean refresh, boolean useCache) {
      super(context, url, refresh, useCache, "descending");
    }

    @Override
    protected void onPreExecute() {
      AppState.discussionsCache.clear();
    }

    @Override
    protected void onPostExecute(Object o) {
      if (!isFinishing() && gridAdapter != null) {
        gridAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * This class does not override onPreExecute, so unlike DiscussionsTask it does not clear
   * AppState.discussionsCache.
   */
  private class ThreadedDiscussionsTask extends ca.torvotix.tasks.DiscussionsLoadTask {

    private ThreadedDiscussionsTask(TabletDashboardScreen context, String url, boolean refresh, boolean useCache) {
      super(context, url, refresh, useCache, "descending");
    }

    @Override
    protected void onPostExecute(Object o) {
      if (!isFinishing() && gridAdapter != null) {
        gridAdapter.notifyDataSetChanged();
      }
    }
  }

  private class AnnouncementsTask extends ca.torvotix.tasks.AnnouncementsTask {

    private AnnouncementsTask(TabletDashboardScreen context, String url, boolean refresh, boolean useCache) {
      super(context, url, refresh, useCache, "descending");
    }

    @Override
    protected void onPreExecute() {
      AppState.announcementsCache.clear();
    }

    @Override
    protected void onPostExecute(Object o) {
      if (!isFinishing() && gridAdapter != null) {
        gridAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Rebuilds tabLinks, tabTitles and the four entry lists for each feed that is flagged and
   * enabled. A node is kept only when TabVisibilityStore reports its title visible, its "visible"
   * value is "true", the module is enabled, and it is public or the user is logged in. A
   * window-days value that is not numeric throws NumberFormatException, which is not caught here.
   */
  public void refreshWidgetData() {
    this.tabLinks.clear();
    this.tabTitles.clear();
    if (this.newsVisible && this.isWidgetEnabled(NewsKeys.sectionKey, NewsKeys.tagKey, EventTracker.newsListEvent)) {
      this.newsItems.clear();
      // The variable holds the login state, and private entries are kept only when it is true.
      boolean debugMode = CommonUtil.isLoggedIn();
      ConfigNode newsFeed = AppConfig.NewsFeed.getConfig();
      String daysStr = newsFeed.getValue("rssWindowDays");
      if (daysStr != null) {
        this.newsWindowDays = Integer.parseInt(daysStr);
      }
      ConfigNode[] entries = newsFeed.getNodes("Items");
      if (entries == null) {
        entries = new ConfigNode[0];
      }
      // If no module is found, the list stays empty and no tab label or link is registered, so
      // that feed gets no pager tab.
      Module module = ModuleManager.findModuleByKey(EventTracker.newsListEvent);
      if (module != null) {
        for (ConfigNode node : entries) {
          boolean visible = TabVisibilityStore.isVisible(EventTracker.newsListEvent, node.getValue("title"));
          boolean feedStash = "true".equals(node.getValue("visible"));

          if (visible && feedStash && module.isEnabled()) {
            if (!"true".equals(node.getValue("private")) || debugMode) {
              this.newsItems.add(node);
            }
          }
        }
        // build a map of the labels for tabs
        String title = module.getTitleOverride();
        String tabTitle = title == null ? getString(R.string.news) : title;
        this.tabTitles.put(getString(R.string.news), tabTitle);
        this.tabLinks.put(getString(R.string.news), module.getUrl());
      }
    }
    if (this.eventsVisible && this.isWidgetEnabled(EventsKeys.sectionKey, EventsKeys.tagKey, EventTracker.eventsListEvent)) {
      this.eventItems.clear();
      boolean debugMode = CommonUtil.isLoggedIn();
      ConfigNode eventsFeed = AppConfig.EventsFeed.getConfig();
      // Events write their window settings into the shared static Constants fields, not into this
      // activity. The events tab itself is still created with fixed values.
      String cacheDaysStr = eventsFeed.getValue("eventsWindowDays");
      if (cacheDaysStr != null) {
        Constants.cacheDays = Integer.parseInt(cacheDaysStr);
      }
      String eventsTimeout = eventsFeed.getValue("eventsWindowSize");
      if (eventsTimeout != null) {
        Constants.timeoutSeconds = Integer.parseInt(eventsTimeout);
      }
      ConfigNode[] entries = eventsFeed.getNodes("Items");
      if (entries == null) {
        entries = new ConfigNode[0];
      }
      Module module = ModuleManager.findModuleByKey(EventTracker.eventsListEvent);
      if (module != null) {
        for (ConfigNode node : entries) {
          boolean visible = TabVisibilityStore.isVisible(EventTracker.eventsListEvent, node.getValue("title"));
          boolean feedStash = "true".equals(node.getValue("visible"));

          if (visible && feedStash && module.isEnabled()) {
            if (!"true".equals(node.getValue("private")) || debugMode) {
              this.eventItems.add(node);
            }
          }
        }
        // build a map of the labels for tabs
        String title = module.getTitleOverride();
        String tabTitle = title == null ? getString(R.string.events) : title;
        this.tabTitles.put(getString(R.string.events), tabTitle);
        this.tabLinks.put(getString(R.string.events), module.getUrl());
      }
    }
    if (this.videosVisible && this.isWidgetEnabled(VideosKeys.sectionKey, VideosKeys.tagKey, EventTracker.videoListEvent)) {
      this.videoItems.clear();
      boolean debugMode = CommonUtil.isLoggedIn();
      ConfigNode videosFeed = AppConfig.VideosFeed.getConfig();
      String daysStr = videosFeed.getValue("rssWindowDays");
      if (daysStr != null) {
        this.videoWindowDays = Integer.parseInt(daysStr);
      }
      ConfigNode[] entries = videosFeed.getNodes("Items");
      if (entries == null) {
        entries = new ConfigNode[0];
      }
      Module module = ModuleManager.findModuleByKey(EventTracker.videoListEvent);
      if (module != null) {
        for (ConfigNode node : entries) {
          String title = node.getValue("title");
          boolean visible = TabVisibilityStore.isVisible(EventTracker.videoListEvent, title);
          boolean feedStash = "true".equals(node.getValue("visible"));

          if (visible && feedStash && module.isEnabled()) {
            if (!"true".equals(node.getValue("private")) || debugMode) {
              // create short-term cache
              if (AppState.feedItemsByTitle.get(title) == null) {
                AppState.feedItemsByTitle.put(title, new FeedResult.Item[0]);
              }
              this.videoItems.add(node);
            }
          }
        }
        // build a map of the labels for tabs
        String title = module.getTitleOverride();
        String tabTitle = title == null ? getString(R.string.videos) : title;
        this.tabTitles.put(getString(R.string.videos), tabTitle);
        this.tabLinks.put(getString(R.string.videos), module.getUrl());
      }
    }
    if (this.sportsVisible && this.isWidgetEnabled(SportsKeys.sectionKey, SportsKeys.tagKey, EventTracker.sportsListEvent)) {
      this.sportsItems.clear();
      boolean debugMode = CommonUtil.isLoggedIn();
      ConfigNode sportsFeed = AppConfig.SportsFeed.getConfig();
      String daysStr = sportsFeed.getValue("rssWindowDays");
      if (daysStr != null) {
        this.sportsWindowDays = Integer.parseInt(daysStr);
      }
      ConfigNode[] entries = sportsFeed.getNodes("Items");
      if (entries == null) {
        entries = new ConfigNode[0];
      }
      Module module = ModuleManager.findModuleByKey(EventTracker.sportsListEvent);
      if (module != null) {
        for (ConfigNode node : entries) {
          boolean visible = TabVisibilityStore.isVisible(EventTracker.sportsListEvent, node.getValue("title"));
          boolean feedStash = "true".equals(node.getValue("visible"));

          if (visible && feedStash && module.isEnabled()) {
            if (!"true".equals(node.getValue("private")) || debugMode) {
              this.sportsItems.add(node);
            }
          }
        }
        // build a map of the labels for tabs
        String title = module.getTitleOverride();
        String tabTitle = title == null ? getString(R.string.sports) : title;
        this.tabTitles.put(getString(R.string.sports), tabTitle);
        this.tabLinks.put(getString(R.string.sports), module.getUrl());
      }
    }
  }

  /**
   * Sets the campus-life title from the first flagged feed, in order news, events, videos, sports,
   * with the default label as fallback. It reads the page limit, then builds the tabbed pager if
   * any feed is both flagged and enabled; otherwise it hides the pager.
   */
  private void setupCampusLifeWidget() {
    WidgetViews widget = new WidgetViews();
    String title = getString(R.string.dashboard_campuslife_label);
    String adminTitle = title;

    if (newsVisible) {
      // Only the flag decides which feed supplies the title; isWidgetEnabled is not checked here.
      adminTitle = DashboardScreen.getCategory(NewsKeys.sectionKey, NewsKeys.tagKey, title);
    } else if (eventsVisible) {
      adminTitle = DashboardScreen.getCategory(EventsKeys.sectionKey, EventsKeys.tagKey, title);
    } else if (videosVisible) {
      adminTitle = DashboardScreen.getCategory(VideosKeys.sectionKey, VideosKeys.tagKey, title);
    } else if (sportsVisible) {
      adminTitle = DashboardScreen.getCategory(SportsKeys.sectionKey, SportsKeys.tagKey, title);
    }
    widget.container = findViewById(R.id.dashboard_campuslife_container_id);
    widget.titleView = widget.container.findViewById(R.id.sliding_expander_title_id);
    widget.titleView.setOnClickListener(this);
    TextView titleTextView = (TextView) widget.titleView.findViewById(R.id.sliding_expander_title_text_id);

    titleTextView.setTextColor(accentColor);
    titleTextView.setText(adminTitle);
    ImageView arrow = (ImageView) widget.titleView.findViewById(R.id.widget_arrow_indicator);
    arrow.setImageResource(R.drawable.img_btn_collapse);
    arrow.getDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
    arrow.setVisibility(View.GONE);

    // read the page limit if set
    TextView pageLimitTextView = (TextView) widget.titleView.findViewById(R.id.sliding_expander_option_text_id);
    if (pageLimitTextView != null) {
      // Parses the option text as the item count per tab, so "5" gives 5. A value that is not
      // numeric is logged and pageLimit keeps its old value.
      String pageLimitStr = (String) pageLimitTextView.getText();

      if (!StringUtils.isEmpty(pageLimitStr)) {
        try {
          this.pageLimit = Integer.parseInt(pageLimitStr);
        } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
        }
      }
    }
    widget.titleView.setTag(R.id.sliding_parent_container_id, widget);
    widget.titleView.setTag(title);
    widget.titleView.setVisibility(View.GONE);

    // populate tabs if there is at least one tab
    if ((newsVisible && isWidgetEnabled(NewsKeys.sectionKey, NewsKeys.tagKey, EventTracker.newsListEvent)) ||
        (eventsVisible && isWidgetEnabled(EventsKeys.sectionKey, EventsKeys.tagKey, EventTracker.eventsListEvent)) ||
        (videosVisible && isWidgetEnabled(VideosKeys.sectionKey, VideosKeys.tagKey, EventTracker.videoListEvent)) ||
        (sportsVisible && isWidgetEnabled(SportsKeys.sectionKey, SportsKeys.tagKey, EventTracker.sportsListEvent))) {
      // This must run before the pager adapter is built, because the adapter snapshots the
      // tabLinks keys in its constructor.
      refreshWidgetData();

      DashboardPagerAdapter pagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
      ViewPager pager = (ViewPager) findViewById(R.id.dashboard_pager);
      pager.setVisibility(View.VISIBLE);
      // An offscreen limit of 4 keeps every tab's fragment alive, since there are at most four
      // tabs.
      pager.setOffscreenPageLimit(4);
      pager.setAdapter(pagerAdapter);
      final int overflowColor = Style.getActionbarOverflowColor(this);
      SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.dashboard_sliding_tabs);
      tabs.setTextColor(overflowColor);
      tabs.setDistributeEvenly(true);
      tabs.setBackgroundDrawable(BackgroundLayout.createBackground(this));
      // The indicator has the same colour for every position.
      tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
        @Override
        public int getIndicatorColor(int position) {
          return overflowColor;
        }
      });
      tabs.setViewPager(pager);
      tabs.setVisibility(View.VISIBLE);

      widget.titleView.setVisibility(View.VISIBLE);
    } else {
      ViewPager pager = (ViewPager) findViewById(R.id.dashboard_pager);

      pager.setVisibility(View.GONE);
    }
  }

  /**
   * Clears the stored auth password preference, then passes the intent's "track" extra to the
   * sidebar router if one exists. Any exception is printed and swallowed. It is reached through
   * runPendingLogout.
   */
  private void processIntentTrack() {
    try {
      AppState.setStringPref(this, "com.dub.app.auth_password", null);

      if (AppState.sideBarRouter != null) {
        AppState.sideBarRouter.setTrack(getIntent().getStringExtra("track"));
      }
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  @Override
  public void runPendingLogout() {
    processIntentTrack();
  }

  /**
   * setLoadingState(false) runs before the null check, so the loading text and spinner end even
   * for a null event. Both adapters are then refreshed, and the alerts adapter retakes its queue
   * snapshot.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onAlertsUpdatedEvent(AlertsUpdatedEvent event) {
    if (isFinishing()) {
      return;
    }
    setLoadingState(false);

    if (event == null) {
      return;
    } else {
      if (this.alertsAdapter != null) {
        this.alertsAdapter.notifyDataSetChanged();
      }
      if (this.gridAdapter != null) {
        this.gridAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Calls finish directly, skipping the base class's back handling.
    super.finish();
  }

  /**
   * With no thread mode given, the event-bus library delivers on the posting thread, so the grid
   * work is posted to the main looper. invalidateViews rebinds every tile, which restarts the
   * badge count tasks.
   */
  @Subscribe
  public void onBadgeCountChangedEvent(final BadgeCountChangedEvent event) {
    if (isFinishing()) {
      return;
    }

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        ExpandableHeightGridView grid = (ExpandableHeightGridView) findViewById(R.id.dashboard_grid_id);
        if (grid != null) {
          grid.invalidateViews();
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    // ignore repeated clicks within one second
    if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
      return;
    }
    lastClickTime = SystemClock.elapsedRealtime();

    switch (v.getId()) {
      case R.id.list_item_2_id:
        // The tapped view's tag must be a FeedResult.Item. It is stored globally even when its URL
        // is empty and nothing opens.
        AppState.selectedFeedItem = (FeedResult.Item) v.getTag();
        String url = AppState.selectedFeedItem.getUrl();

        if (!StringUtils.isEmpty(url)) {
          Intent detailWindow = new Intent(TabletDashboardScreen.this, WebScreenNew.class);
          detailWindow.putExtra("com.dub.app.web_url", url);
          detailWindow.putExtra("com.dub.app.banner_title", getString(R.string.detail));
          detailWindow.putExtra("com.dub.app.share_title", AppState.selectedFeedItem.getTitle());
          detailWindow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          startActivity(detailWindow);
          EventTracker.getInstance().trackEventName("Dashboard_News_Detail");
        }
        break;
      case R.id.action_header_navigation_id:
      case R.id.header_button_left_id:
        this.finish();
        break;
      // handle grid tile clicks
      case R.id.grid_item_container_id:
        CourseListItem item = (CourseListItem) v.getTag();

        // Checks run in order: assignments, then discussions, then any key without "Dashboard
        // Grades" goes to announcements, and only a grades key reaches the last branch. For
        // example, "Dashboard Announcements" opens the announcements screen.
        if (item.key.contains("Dashboard Assignments")) {
          Intent intent = new Intent(TabletDashboardScreen.this, CoursesAssignmentsScreen.class);
          String currentTerm = ActivityHelper.getCurrentTerm();

          // Term extras are added only when a current term exists; the same rule holds in each
          // branch below.
          if (!StringUtils.isEmpty(currentTerm)) {
            intent.putExtra("com.dub.app.course.sectionterm", currentTerm);
            intent.putExtra("com.dub.app.class.termNo", currentTerm);
          }
          intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

          startActivity(intent);
          EventTracker.getInstance().trackEventName("Dashboard_Assignments");
        } else if (item.key.contains("Dashboard Discussions")) {
          Intent intent;

          if (AppState.discussionsV2) {
            intent = new Intent(TabletDashboardScreen.this, CoursesThreadedDiscussionsScreen.class);
          } else {
            intent = new Intent(TabletDashboardScreen.this, CoursesDiscussionsScreen.class);
          }
          String currentTerm = ActivityHelper.getCurrentTerm();

          if (!StringUtils.isEmpty(currentTerm)) {
            intent.putExtra("com.dub.app.course.sectionterm", currentTerm);
            intent.putExtra("com.dub.app.class.termNo", currentTerm);
          }
          intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

          startActivity(intent);
          EventTracker.getInstance().trackEventName("Dashboard_Discussions");
        } else if (!item.key.contains("Dashboard Grades")) {
          Intent intent = new Intent(TabletDashboardScreen.this, CoursesAnnouncementsScreen.class);
          String currentTerm = ActivityHelper.getCurrentTerm();

          if (!StringUtils.isEmpty(currentTerm)) {
            intent.putExtra("com.dub.app.course.sectionterm", currentTerm);
            intent.putExtra("com.dub.app.class.termNo", currentTerm);
          }
          intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

          startActivity(intent);
          EventTracker.getInstance().trackEventName("Dashboard_Announcements");
        } else {
          Intent intent = new Intent(TabletDashboardScreen.this, CoursesGradesScreen.class);
          String currentTerm = ActivityHelper.getCurrentTerm();

          if (!StringUtils.isEmpty(currentTerm)) {
            intent.putExtra("com.dub.app.course.sectionterm", currentTerm);
            intent.putExtra("com.dub.app.class.termNo", currentTerm);
          }
          intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

          startActivity(intent);
          EventTracker.getInstance().trackEventName("Dashboard_Grades");
        }
        break;

      // handle link clicks
      case R.id.dashboard_link_text_id:
        // The tag comes from a feed link or from the footer (the notifications label). A tag
        // matching no label leaves intent null.
        String tag = (String) v.getTag();
        String trackEvent = null;

        if (!StringUtils.isEmpty(tag)) {
          Intent intent = null;

          if (tag.equalsIgnoreCase(getString(R.string.news))) {
            trackEvent = EventTracker.newsListEvent;
            intent = new Intent(TabletDashboardScreen.this, NewsScreen.class);

            if (tabTitles != null && tabTitles.get(getString(R.string.news)) != null) {
              intent.putExtra("com.dub.app.banner_title", tabTitles.get(getString(R.string.news)));
            }
            intent.putExtra("track", trackEvent);

            EventTracker.getInstance().trackEventName("Dashboard_News");
          } else if (tag.equalsIgnoreCase(getString(R.string.sports))) {
            trackEvent = EventTracker.sportsListEvent;
            intent = new Intent(TabletDashboardScreen.this, SportsNewsScreen.class);

            if (tabTitles != null && tabTitles.get(getString(R.string.sports)) != null) {
              intent.putExtra("com.dub.app.banner_title", tabTitles.get(getString(R.string.sports)));
            }
            intent.putExtra("track", trackEvent);

            EventTracker.getInstance().trackEventName("Dashboard_Sports");
          } else if (tag.equalsIgnoreCase(getString(R.string.videos))) {
            trackEvent = EventTracker.videoListEvent;
            intent = new Intent(TabletDashboardScreen.this, VideosNewsScreen.class);

            if (tabTitles != null && tabTitles.get(getString(R.string.videos)) != null) {
              intent.putExtra("com.dub.app.banner_title", tabTitles.get(getString(R.string.videos)));
            }
            intent.putExtra("track", trackEvent);

            EventTracker.getInstance().trackEventName("Dashboard_Videos");
          } else if (tag.equalsIgnoreCase(getString(R.string.events))) {
            trackEvent = EventTracker.eventsListEvent;
            intent = new Intent(TabletDashboardScreen.this, (DeviceUtil.isTablet(this)
                ? TabletEventsActivity.class : EventsActivity.class));

            if (tabTitles != null && tabTitles.get(getString(R.string.events)) != null) {
              intent.putExtra("com.dub.app.banner_title", tabTitles.get(getString(R.string.events)));
            }
            intent.putExtra("track", trackEvent);

            EventTracker.getInstance().trackEventName("Dashboard_Events");
          } else if (tag.equalsIgnoreCase(getString(R.string.notifications))) {
            intent = new Intent(TabletDashboardScreen.this, NotificationsScreen.class);
            intent.putExtra("track", EventTracker.notificationsEvent);

            EventTracker.getInstance().trackEventName("Dashboard_Notifications");
          }

          // A private tag with no cached password diverts to login. With an ssoUrl the web login
          // opens; without one the standard login opens. Both start with request code 5, and the
          // method returns without opening the feed. Without session config, only a toast is
          // shown.
          if (isTagPrivate(tag) && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
            if (AppConfig.SessionManager.getConfig() != null) {
              if (!StringUtils.isEmpty(AppConfig.SessionManager.getConfig().getValue("ssoUrl"))) {
                // prepare to launch WebLogin
                AppState.webLoginPending = true;
                intent = new Intent(TabletDashboardScreen.this, WebLoginScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              } else {
                // prepare to launch standardLogin
                intent = new Intent(TabletDashboardScreen.this, LoginScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
              }
              startActivityForResult(intent, 5);
              EventTracker.getInstance().trackEventName(EventTracker.loginEvent);
              return;
            }
            Toast.makeText(TabletDashboardScreen.this,
                tag + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
            break;
          } else if (AppState.sideBarRouter != null) {
            intent.putExtra("routeViaSideBar", true);
            AppState.sideBarRouter.routeIntent(intent);
          } else {
            startActivity(intent);
          }
        }
        break;

      // handle notifications
      case R.id.list_item_fragment_id:
        // Reads the row's index and alert from the tags set in AlertsAdapter.getView; the index
        // goes to AppState.selectedIndex for the detail screen.
        AppState.selectedIndex = (Integer) ((View) v.getParent()).getTag(R.id.INDEX);
        NotificationStore.CalendarEvent event = (NotificationStore.CalendarEvent) ((View) v.getParent()).getTag();
        if (event != null) {
          // handle marking notifications read
          if (!StringUtils.isEmpty(event.getKey())) {
            // Only alerts with a non-empty key set notificationOpened.
            AppState.notificationOpened = true;
          }
        }
        if (alertsAdapter != null) {
          // The queue is snapshotted again, and the footer count updated, before the detail screen
          // opens.
          alertsAdapter.notifyDataSetChanged();
        }

        Intent detailWindow = new Intent(TabletDashboardScreen.this, NotificationDetailScreen.class);
        detailWindow.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        super.startActivity(detailWindow);
        EventTracker.getInstance().trackEventName("Dashboard_Notification_Detail");
        break;
      default:
        break;
    }

  }

  /**
   * Order matters: the flags and accentColor must be set before updateWidgetWeights and
   * setupCampusLifeWidget read them. The course grid and notification list are not built here;
   * onResume builds them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.screen_dashboard);

    String title = getIntent().getStringExtra("com.dub.app.banner_title");
    title = title == null ? getString(R.string.dashboard) : title;

    // With the sidebar, the header shows only a title; otherwise it also shows a home button.
    if (isSideBarEnabled()) {
      setHeaderTitle(title, TabletDashboardScreen.this);
    } else {
      setHeaderTitleWithButton(title, getString(R.string.home), TabletDashboardScreen.this);
    }
    setHeaderActions(false, false, false);

    this.modulePrivate = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
    this.accentColor = Style.getWidgetTitleColor(this);

    // initialize the widget visibility flags
    if (AppConfig.DashboardConfig.getConfig() != null) {
      // courses
      String value = AppConfig.DashboardConfig.getConfig().getValue("coursesWidgetVisible");
      // Any value other than a case-insensitive "false" enables the flag, and a missing value
      // disables it. Courses also need at least one course feature, so "true" with none of the
      // four still gives false.
      this.coursesVisible = !(value == null || value.equalsIgnoreCase("false")) &&
          (ActivityHelper.hasAnnouncements() || ActivityHelper.hasAssignments() ||
          ActivityHelper.hasDiscussions() || ActivityHelper.hasGrades());

      // notifications
      value = AppConfig.DashboardConfig.getConfig().getValue("notificationsWidgetVisible");
      this.notificationsVisible = !(value == null || value.equalsIgnoreCase("false"));

      // news
      value = AppConfig.DashboardConfig.getConfig().getValue("newsWidgetVisible");
      this.newsVisible = !(value == null || value.equalsIgnoreCase("false"));

      // events
      value = AppConfig.DashboardConfig.getConfig().getValue("eventsWidgetVisible");
      this.eventsVisible = !(value == null || value.equalsIgnoreCase("false"));

      // videos
      value = AppConfig.DashboardConfig.getConfig().getValue("videosWidgetVisible");
      this.videosVisible = !(value == null || value.equalsIgnoreCase("false"));

      // sports
      value = AppConfig.DashboardConfig.getConfig().getValue("sportsWidgetVisible");
      this.sportsVisible = !(value == null || value.equalsIgnoreCase("false"));
    }

    // initialize the imageloader
    ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
    config.setMemoryFraction(this, 0.25f);
    imageLoader = new ImageLoader(this, 100, 80);
    imageLoader.setPlaceholder(R.drawable.icon_news_item);
    imageLoader.setAnimated(false);
    imageLoader.init(this, config);

    this.updateWidgetWeights();
    this.setupCampusLifeWidget();
  }

  @Override
  protected void onDestroy() {
    // Registration lasts from onStart to onDestroy, so events also arrive while the activity is
    // stopped. That is why each handler checks isFinishing.
    EventBusHelper.unregisterSafely(this);
    super.onDestroy();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Every case is a no-op. Row and tile taps reach onClick through the listeners the adapters
    // set.
    switch (view.getId()) {
      case R.id.list_item_2_id:
        break;
      case R.id.list_item_fragment_id:
        break;
      default:
        break;
    }
  }

  /**
   * Runs on the main looper because the event may be posted from any thread. It recomputes the
   * weights so notifications get space, builds the grid if it was not built, and either builds the
   * notification widget or reveals it and starts a load.
   */
  @Subscribe
  public void onLoggedInEvent(LoggedInEvent event) {
    if (isFinishing()) {
      return;
    }

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        updateWidgetWeights();
        if (gridAdapter == null) {
          loadCoursesWidget();
        }
        if (alertsAdapter == null) {
          setupNotificationsWidget();
        } else if (notificationsVisible && DashboardScreen.isUserLoggedIn()) {
          View container = findViewById(R.id.dashboard_notifications_container_id);
          View titleView = container.findViewById(R.id.list_expander_title_id);
          // The visibility check stops repeated login events from starting repeated loads.
          // emptyText is set whenever alertsAdapter exists, since both are assigned in the same
          // branch of setupNotificationsWidget.
          if (titleView.getVisibility() != View.VISIBLE) {
            titleView.setVisibility(View.VISIBLE);
            ((ListView) container.findViewById(android.R.id.list)).setEmptyView(findViewById(R.id.empty_view_lyt_id));
            emptyText.setVisibility(View.VISIBLE);
            startNotificationsLoad();
          }
        }
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The first resume builds both widgets once their conditions hold. Later resumes only refresh
    // them, which retakes the alert snapshot and refetches the badge counts.
    super.onResume();

    if (gridAdapter != null) {
      gridAdapter.notifyDataSetChanged();
    } else {
      loadCoursesWidget();
    }
    if (alertsAdapter != null) {
      alertsAdapter.notifyDataSetChanged();
    } else {
      setupNotificationsWidget();
    }

  }

  @Override
  protected void onStart() {
    super.onStart();

    // Registering here pairs with the unregister in onDestroy, not onStop.
    EventBusHelper.registerSafely(this);
  }

}
