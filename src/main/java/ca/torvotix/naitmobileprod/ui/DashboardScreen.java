package ca.torvotix.naitmobileprod.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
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
import ca.torvotix.comparators.ItemComparator;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.contracts.EntryProvider;
import ca.torvotix.naitmobileprod.ui.contracts.ListenerRegistry;
import ca.torvotix.naitmobileprod.ui.contracts.ThumbnailLoader;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEventsActivity;
import ca.torvotix.tasks.AlertsTask;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.FetchAnnouncementsTask;
import ca.torvotix.tasks.FetchAssignmentsTask;
import ca.torvotix.tasks.FetchCoursesTask;
import ca.torvotix.tasks.FetchDiscussionsTask;
import ca.torvotix.tasks.FetchGradesTask;
import ca.torvotix.tasks.FetchThreadedDiscussionsTask;
import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageLoader;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.ExpandableHeightGridView;
import ca.torvotix.widgets.SlidingTabLayout;

import com.c.config.Constants;
import com.app.notifications.AuthKeys;
import com.campus.core.keys.EventsKeys;
import com.campus.core.keys.NewsKeys;
import com.campus.core.keys.SportsKeys;
import com.campus.core.keys.VideosKeys;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.FeedResult;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class represents the Dashboard screen
 * where all the items are displayed 
 * in a Grid widget, List widget or Sliding widget
 *
 */
public class DashboardScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener
, ListenerRegistry, EntryProvider, ThumbnailLoader {	
	public static String feedUrl;
	/**
	 * The keys are the localized widget titles. The values are each module's private flag.
	 */
	public HashMap<String, String> privateFlags = new HashMap<String, String>();
	private NotificationsAdapter notificationsAdapter = null;
	private GridAdapter gridAdapter = null;
	private static int headerColor;
	private WidgetPagerAdapter pagerAdapter = null;	
	private TextView emptyView = null;
	private ProgressBar progressBar;	
	private long lastClickTime;
	
	private LinearLayout widgetContainer;

	/**
	 * Static, so it is shared by every instance of this screen.
	 */
	public static TreeSet<CourseListItem> dashboardItems =
		new TreeSet<CourseListItem>(
				new ItemComparator());
	
	boolean coursesWidgetVisible = false;
	boolean notificationsWidgetVisible = false;
	boolean newsWidgetVisible = false;
	boolean eventsWidgetVisible = false;
	boolean videosWidgetVisible = false;
	boolean sportsWidgetVisible = false;

	private ArrayList<ConfigNode> newsItems = 
		new ArrayList<ConfigNode>();
	private ArrayList<ConfigNode> videoItems = 
		new ArrayList<ConfigNode>();
	private ArrayList<ConfigNode> sportsItems = 
		new ArrayList<ConfigNode>();	
	private ArrayList<ConfigNode> eventItems = 
		new ArrayList<ConfigNode>();

	private RelativeLayout footerLayout;	
	private Hashtable<String, WeakReference<BaseTask>> taskCache = 
		new Hashtable<String, WeakReference<BaseTask>>();

	private ImageLoader imageLoader;

	// Window sizes, in days, of the News, Videos and Sports widgets
	private int newsWindowDays = 365;
	/**
	 * The default is 365 days until the config supplies a window.
	 */
	private int videosWindowDays = 365;
	private int sportsWindowDays = 365;

	private Map<String, String> pageTitleOverrides = new HashMap<String, String>();
	
	/**
	 * Method to get category name of a given category note
	 * @param categoryType - Category type
	 * @param categoryNote - Note of a particular category
	 * @param defaultCategory - Default category name
	 * @return category Name or defaultCategory depending upon configuration
	 */
	public static String getCategory(String categoryType, String categoryNote, String defaultCategory) {
		// The default is returned when the category is disabled, the config is missing, no record
		// matches, or the category is empty.
		if(AppState2.isEnabled(categoryType, categoryNote)
				&& AppState2.notesConfig != null 
				&& AppState2.notesConfig.getNode() != null) {
			ConfigNode[] notesTree = ModuleManager.getModuleRecords();
			ConfigNode record =
				AppState2.findRecord(notesTree, categoryType, categoryNote);
			if(record != null) {
				String category = record.getValue("category");
				if(!StringUtils.isEmpty(category)) {
					return category;
				}
			}
		}
		return defaultCategory;
	}

	/**
	 * Method to populate dashboard items
	 * @param context - context of the app
	 */
	public static void populateDashboardItems(Context context) {
		// dashboardItems is a static set shared by all instances, and it is rebuilt from scratch
		// here. Positions run from 1 with no gaps over the active sections only. For example, if
		// only grades and announcements are active, they get 1 and 2.
		dashboardItems.clear();
		int iPos = 0;
		boolean coursesActive = ActivityHelper.isAssignmentsActive();
		if(coursesActive) {
			CourseListItem item = new CourseListItem(CoursesScreen.class, 
						context.getString(R.string.assignments), R.drawable.img_academic_ico_assignments, ++iPos, true,
						"Dashboard Assignments", null, "", null, "Dashboard Assignments");	
			item.showBadge = true;
			// The TreeSet uses ItemComparator, so an item that compares equal to one already
			// present is not added.
			dashboardItems.add(item);            
		}
		coursesActive = ActivityHelper.isGradesActive();
		if(coursesActive) {
			CourseListItem item = new CourseListItem(CoursesScreen.class, 
						context.getString(R.string.grades), R.drawable.img_academic_ico_grades, ++iPos, true,
						"Dashboard Grades", null, "", null, "Dashboard Grades");	
			item.showBadge = true;
			dashboardItems.add(item);
			
		}
		coursesActive = ActivityHelper.isDiscussionsActive();
		if(coursesActive) {
			CourseListItem item = new CourseListItem(CoursesScreen.class, 
						context.getString(R.string.discussions), R.drawable.img_academic_ico_discussions, ++iPos, true,
						"Dashboard Discussions", null, "", null, "Dashboard Discussions");
			item.showBadge = true;
			dashboardItems.add(item);            
		}
		coursesActive = ActivityHelper.isAnnouncementsActive();
		if(coursesActive) {
			CourseListItem item = new CourseListItem(CoursesScreen.class, 
						context.getString(R.string.announcements), R.drawable.img_academic_ico_announcements, ++iPos, true,
						"Dashboard Announcements", null, "", null, "Dashboard Announcements");
			item.showBadge = true;
			dashboardItems.add(item);            
		}
	}

	private class GradesTask extends FetchGradesTask {

		private GradesTask(DashboardScreen activity, String url, boolean isFresh, boolean isTest) {
			super(activity, url, isFresh, isTest, "descending");
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is not read here. Rebinding the grid starts a new unread-count fetch for
			// each badge.
			if(!DashboardScreen.this.isFinishing()) {
				if(gridAdapter != null) {	
					gridAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The shared list is emptied before the fetch, so the refresh replaces items rather
			// than adding to them.
			AppState.gradeItems.clear();
		}
	}
	
	private class AssignmentsTask extends FetchAssignmentsTask {

		private AssignmentsTask(DashboardScreen activity, String url, boolean isFresh, boolean isTest) {
			super(activity, url, isFresh, isTest, "descending");
		}

		@Override
		protected void onPostExecute(Object result) {
			if(!DashboardScreen.this.isFinishing()) {
				if(gridAdapter != null) {	
					gridAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			AppState.assignmentItems.clear();
		}
	}

	private class DiscussionsTask extends FetchDiscussionsTask {

		private DiscussionsTask(DashboardScreen activity, String url, boolean isFresh, boolean isTest) {
			super(activity, url, isFresh, isTest, "descending");
		}

		@Override
		protected void onPostExecute(Object result) {
			if(!DashboardScreen.this.isFinishing()) {
				if(gridAdapter != null) {	
					gridAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			AppState.discussionItems.clear();
		}
	}

	private class ThreadedDiscussionsTask extends FetchThreadedDiscussionsTask {

		private ThreadedDiscussionsTask(DashboardScreen activity, String url, boolean isFresh, boolean isTest) {
			super(activity, url, isFresh, isTest, "descending");
		}

		@Override
		protected void onPostExecute(Object result) {
			if(!DashboardScreen.this.isFinishing()) {
				if(gridAdapter != null) {	
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class AnnouncementsTask extends FetchAnnouncementsTask {

		private AnnouncementsTask(DashboardScreen activity, String url, boolean isFresh, boolean isTest) {
			super(activity, url, isFresh, isTest, "descending");
		}

		@Override
		protected void onPostExecute(Object result) {
			if(!DashboardScreen.this.isFinishing()) {
				if(gridAdapter != null) {	
					gridAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			AppState.announcementItems.clear();
		}
	}

	/**
	 * Loads courses, then starts one fetch per active dashboard section.
	 */
	private class CoursesLoadTask extends FetchCoursesTask {
		private DashboardScreen screen;
		protected boolean fresh;

		public CoursesLoadTask(DashboardScreen activity, String url, boolean isFresh, boolean isTest) {
			super(activity, url, isFresh, isTest);
			screen = activity;
			fresh = isFresh;
		}

		@Override
		protected void onPostExecute(Object result) {
			handleCourses((Map<String, TreeSet<CourseList.CourseItem>>)result);
		}

		protected void handleCourses(Map<String, TreeSet<CourseList.CourseItem>> courses) {
			if(!DashboardScreen.this.isFinishing()) {
				if(fresh) {
					// On a fresh load with no authenticated user, the screen is asked to log in,
					// and no section fetches start.
					if(!CommonUtil.isAuthenticated()) {
						if(screen != null) { 
							screen.onLoginRequired();
							return;
						}
					}
				}
				// Section fetches start only when the course cache is empty. Each dashboard item
				// is matched by its title against the same string resources used in
				// populateDashboardItems.
				if(!CourseCache.isCached()) {                            
					Iterator<CourseListItem> it = DashboardScreen.dashboardItems.iterator();
					while(it.hasNext()) {
						CourseListItem anItem = it.next();
						
						if(anItem.title.equalsIgnoreCase(getString(R.string.assignments))) {
							AssignmentsTask t1 = new AssignmentsTask(DashboardScreen.this, feedUrl, fresh, true);
							t1.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						} else if(anItem.title.equalsIgnoreCase(getString(R.string.grades))) {
							GradesTask t2 = new GradesTask(DashboardScreen.this, feedUrl, fresh, true);
							t2.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);                        	
						} else if(anItem.title.equalsIgnoreCase(getString(R.string.discussions))) {
							// The same flag decides which discussions screen the grid opens in
							// onClick, so the fetched data and the screen match.
							if(AppState.discussionsV2) {
								ThreadedDiscussionsTask threadedTask = new ThreadedDiscussionsTask(DashboardScreen.this, feedUrl, fresh, true);
								threadedTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
							} else {
								DiscussionsTask discussionsTask = new DiscussionsTask(DashboardScreen.this, feedUrl, fresh, true);
								discussionsTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
							}
						} else if(anItem.title.equalsIgnoreCase(getString(R.string.announcements))) {
							AnnouncementsTask t4 = new AnnouncementsTask(DashboardScreen.this, feedUrl, fresh, true);
							t4.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						}
					}
				}
			}
		}
	}

	/**
	 * Method to get list of items for a given feed title
	 */
	@Override
	public ArrayList<ConfigNode> getEntries(String feedTitle) {
		// This returns the live lists, which reloadWidgetData clears and refills in place.
		if(feedTitle.equalsIgnoreCase(getString(R.string.news)))
			return newsItems;
		else if(feedTitle.equalsIgnoreCase(getString(R.string.sports)))
			return sportsItems;
		else if(feedTitle.equalsIgnoreCase(getString(R.string.videos)))
			return videoItems;
		else if(feedTitle.equalsIgnoreCase(getString(R.string.events)))
			return eventItems;

		// Any other title gives null.
		return null;
	}

	/**
	 * Loads the image at the given url into the thumbnail view
	 */
	@Override
	public void load(String url, ImageView thumbnail) {
		imageLoader.loadImage(url, thumbnail);
	}
	
	/**
	 * Hook provided by ListenerRegistry
	 */
	@Override
	public void addListener(String id, BaseTask task) {
		// Only a weak reference is held, so a task can be collected. Hashtable rejects a null id
		// or task with NullPointerException.
		taskCache.put(id, new WeakReference<BaseTask>(task));
	}

	/**
	 * Hook provided by ListenerRegistry
	 */
	@Override
	public WeakReference<BaseTask> getListener(String id) {
		// This may return null, or a reference whose task has already been collected.
		return taskCache.get(id);
	}

	/**
	 * This method reloads the items and page titles
	 * of the enabled campus life widgets
	 */
	public void reloadWidgetData() {
		ConfigNode rssNode;
		// Both maps are rebuilt from scratch, so a widget that is now hidden or disabled loses its
		// page title and private flag.
		privateFlags.clear();
		pageTitleOverrides.clear();
		if(newsWidgetVisible) {
			if(isWidgetEnabled(NewsKeys.type, 
					NewsKeys.title, EventTracker.newsListEvent)) {
				newsItems.clear();
				boolean isUserLoggedIn = CommonUtil.isAuthenticated();
				rssNode = AppState2.newsConfig.getNode();
				String windowDays = rssNode.getValue("rssWindowDays");
				if(windowDays != null) {
					// The value must parse as an int. A non-numeric value throws
					// NumberFormatException out of reloadWidgetData. When the value is absent, the
					// previous value (365 at first) is kept.
					newsWindowDays = Integer.parseInt(windowDays);
				}
				ConfigNode[] items = rssNode.getChildren("Items");				
				if(items == null) {
					items = new ConfigNode[0];
				}
				Module module = ModuleManager.findModuleByKey(EventTracker.newsListEvent);
				for(ConfigNode item : items) {
					// An item is kept only if four things hold: its tab is visible, its "visible"
					// value is exactly "true", the module is enabled, and it is either not marked
					// private or the user is authenticated.
					if(TabVisibilityStore.isVisible(EventTracker.newsListEvent, item.getValue("title"))
							&& "true".equals(item.getValue("visible")) && module.isEnabled() && (!"true".equals(item.getValue("private")) || isUserLoggedIn)) {
						newsItems.add(item);
					}
				}
				String title = module.getTitle();
				title = (title != null)?title:getString(R.string.news);
				pageTitleOverrides.put(getString(R.string.news), title);
				privateFlags.put(getString(R.string.news), module.getPrivateFlag());
			}
		}
		if(eventsWidgetVisible) {
			if(isWidgetEnabled(EventsKeys.type, 
					EventsKeys.title, EventTracker.eventsListEvent)) {

				eventItems.clear();
				boolean isUserLoggedIn = CommonUtil.isAuthenticated();
				rssNode = AppState2.eventsConfig.getNode();
				String windowDays = rssNode.getValue("eventsWindowDays");
				if(windowDays != null) {
					// These are static fields on Constants, so the values are shared outside this
					// screen. createPageFragment reads cacheDays for the events page.
					Constants.cacheDays = Integer.parseInt(windowDays);
				}
				String windowSize = rssNode.getValue("eventsWindowSize");
				if(windowSize != null) {
					Constants.timeoutSeconds = Integer.parseInt(windowSize);
				}
				ConfigNode[] items = rssNode.getChildren("Items");
				if(items == null) {
					items = new ConfigNode[0];
				}
				Module module = ModuleManager.findModuleByKey(EventTracker.eventsListEvent);
				for(ConfigNode item : items) {
					if(TabVisibilityStore.isVisible(EventTracker.eventsListEvent, item.getValue("title"))
							&& "true".equals(item.getValue("visible")) && module.isEnabled() && (!"true".equals(item.getValue("private")) || isUserLoggedIn)) {
						eventItems.add(item);
					}
				}
				String title = module.getTitle();
				title = (title != null)?title:getString(R.string.events);
				pageTitleOverrides.put(getString(R.string.events), title);
				privateFlags.put(getString(R.string.events), module.getPrivateFlag());
			}
		}
		if(videosWidgetVisible) {
			if(isWidgetEnabled(VideosKeys.type, 
					VideosKeys.title, EventTracker.videoListEvent)) {
				videoItems.clear();
				boolean isUserLoggedIn = CommonUtil.isAuthenticated();
				rssNode = AppState2.videosConfig.getNode();
				String windowDays = rssNode.getValue("rssWindowDays");
				if(windowDays != null) {
					videosWindowDays = Integer.parseInt(windowDays);
				}
				ConfigNode[] items = rssNode.getChildren("Items");				
				if(items == null) {
					items = new ConfigNode[0];
				}
				Module module = ModuleManager.findModuleByKey(EventTracker.videoListEvent);
				for(ConfigNode item : items) {
					if(TabVisibilityStore.isVisible(EventTracker.videoListEvent, item.getValue("title"))
							&& "true".equals(item.getValue("visible")) && module.isEnabled() && (!"true".equals(item.getValue("private")) || isUserLoggedIn)) {
						String title = item.getValue("title");
						// An empty array is stored for every visible video title, so later lookups
						// by title find an entry rather than null.
						FeedResult.Item[] items_temp = (FeedResult.Item[]) AppState.videoFeedItems.get(title);
						if (items_temp == null) {
							items_temp = new FeedResult.Item[0];
							AppState.videoFeedItems.put(title, items_temp);
						}
						videoItems.add(item);
					}
				}
				String title = module.getTitle();
				title = (title != null)?title:getString(R.string.videos);
				pageTitleOverrides.put(getString(R.string.videos), title);
				privateFlags.put(getString(R.string.videos), module.getPrivateFlag());
			}
		}
		if(sportsWidgetVisible) {
			if(isWidgetEnabled(SportsKeys.type, 
					SportsKeys.title, EventTracker.sportsListEvent)) {
				sportsItems.clear();
				boolean isUserLoggedIn = CommonUtil.isAuthenticated();
				rssNode = AppState2.sportsConfig.getNode();
				String windowDays = rssNode.getValue("rssWindowDays");
				if(windowDays != null) {
					sportsWindowDays = Integer.parseInt(windowDays);
				}
				ConfigNode[] items = rssNode.getChildren("Items");				
				if(items == null) {
					items = new ConfigNode[0];
				}
				Module module = ModuleManager.findModuleByKey(EventTracker.sportsListEvent);
				for(ConfigNode item : items) {
					if(TabVisibilityStore.isVisible(EventTracker.sportsListEvent, item.getValue("title"))
							&& "true".equals(item.getValue("visible")) && module.isEnabled() && (!"true".equals(item.getValue("private")) || isUserLoggedIn)) {
						sportsItems.add(item);
					}				
				}
				String title = module.getTitle();
				title = (title != null)?title:getString(R.string.sports);
				pageTitleOverrides.put(getString(R.string.sports), title);
				privateFlags.put(getString(R.string.sports), module.getPrivateFlag());
			}
		}
	}

	/**
	 * Holds a widget's root view and its expandable title bar
	 */
	public static class WidgetHolder {
		View widgetView;
		View titleView;
	}

	/**
	 * Fetches one badge count in the background and applies it to a grid cell. The activity must
	 * be a DashboardScreen, because applyCount casts it.
	 */
	private static class UnreadCountTask extends BaseTask {

		private TextView countView = null;
	
		private String url = null;
		private FragmentActivity activity = null;
		private View itemView = null;
		private String title;

		UnreadCountTask(View itemView, TextView countView, String url, FragmentActivity activity) {
			this.countView = countView;
			this.url = url;
			this.activity = activity;
			this.itemView = itemView;
		}
		// Accessibility ++
		UnreadCountTask(View itemView, TextView countView, String url, FragmentActivity activity, String title) {
			this.countView = countView;
			this.url = url;
			this.activity = activity;
			this.itemView = itemView;
			this.title = title;
		}
		// -- Accessibility

		/*
		 * Fetches the unread count in the background
		 */
		protected Integer loadUnreadCount(Void... voids) {
			return BadgeCountManager.getBadgeCount(url);
		}

		/*
		 * Shows or hides the count badge for the fetched count
		 */
		protected void applyCount(Integer result) {
			if(!activity.isFinishing()) {
				itemView.findViewById(R.id.gridview_progress).setVisibility(View.GONE);
				// Zero or a negative count hides the badge and clears both tags.
				if(result>0) {
					if(countView.isShown()) {
						Integer oldResult = (Integer)countView.getTag();
						if(oldResult != null) {
							if(!oldResult.equals(result))
								countView.setText(String.format("%d",result));
						} else {
							countView.setText(String.format("%d",result));
						}
					} else {
						countView.setText(String.format("%d",result));
						countView.setVisibility(View.VISIBLE);				
					}
					// The last count is kept on the view, so the text is rewritten only when the
					// count changes or the badge was hidden.
					countView.setTag(result);
					countView.setTag(R.string.show_label, result);
					// Accessibility ++
					if (((DashboardScreen) activity).accessibilityEnabled)  {
						itemView.setContentDescription(title + " ? " + result + " ? " 
								+ activity.getString(R.string.talkback_global_unread_notitication_string)
								+ " ? " + activity.getString(R.string.talkback_global_open_string));
					} // -- Accessibility
				} else {
					countView.setVisibility(View.GONE);
					countView.setTag(null);
					countView.setTag(R.string.show_label, null);
					// Accessibility ++
					if (((DashboardScreen) activity).accessibilityEnabled)  {
						itemView.setContentDescription(title + " ? " + activity.getString(R.string.talkback_global_open_string));
					} // -- Accessibility
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadUnreadCount();
		}

		@Override
		protected void onPostExecute(Object result) {
			applyCount((Integer) result);
		}
	}

	/**
	 * Grid of academic sections. Each bound cell starts an unread-count fetch when its item shows
	 * a badge.
	 */
	private static class GridAdapter extends BaseAdapter {

		@Override
		public boolean isEnabled(int position) {
			// Positions past the real items are disabled. getItem returns a transparent
			// placeholder for them.
			return position < items.length;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		private CourseListItem items[];
		private DashboardScreen screen;
		private int stride;

		private GridAdapter(DashboardScreen screen, TreeSet<CourseListItem> _items) {
			this.screen = screen;
			// The adapter copies the TreeSet into an array here. Later changes to dashboardItems
			// are not seen until a new adapter is built. notifyDataSetChanged only rebinds the
			// existing items.
			items = _items.toArray(new CourseListItem[0]);
			stride = 1;
		}

		public int getCount() {
			if(items == null) {
				return 0;
			}
			return items.length;
		}

		public Object getItem(int position) {
			if(position < items.length) {
				return items[position];
			}

			return new CourseListItem(null, null, R.drawable.transparent, position, false, null, null, null, null, null);
		}

		/**
		 * stride is set to 1 and not changed here, so both branches return the position. For
		 * example, with 4 items, position 2 gives id 2 and position 5 gives id 5. The ids are
		 * therefore stable only while the item order is unchanged.
		 */
		public long getItemId(int position) {					
			final long id = stride * position;
			if( id < items.length  ) {
				return stride * position;
			} else {
				return position;
			}
		}

		public boolean hasStableIds() {
			return true;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}		

		public View getView(int position, View view, ViewGroup parent) {			
			final CourseListItem item = (CourseListItem)getItem(position);		
			if (view == null) {
				LayoutInflater li = screen.getLayoutInflater();
				view = li.inflate(R.layout.widget_dashboard_gridview_item, null);
				view.setOnClickListener(screen);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_view_id);
			imageView.setImageResource(item.iconResId);
			TextView textView = (TextView) view.findViewById(R.id.grid_item_label_id);
			textView.setText(item.title);

			TextView countView = (TextView)view.findViewById(R.id.grid_item_count);
			// Accessibility ++
			if (screen.accessibilityEnabled) { 
				view.setContentDescription(item.title + " ? " + screen.getString(R.string.talkback_global_open_string));
			} // -- Accessibility
			
			if(item.showBadge) {
				// The show_label tag is set only by applyCount. While it is null, the badge has
				// not shown a count yet, so it is styled here first.
				Integer showLabel = (Integer)countView.getTag(R.string.show_label);
				if(showLabel == null) {
					countView.setTextColor(Style.getBadgeTextColor(screen));
					Resources res = parent.getResources();
					Drawable countDrawable = res.getDrawable(R.drawable.count_shape);
					countDrawable.setColorFilter(Style.getBadgeColor(parent.getContext()),PorterDuff.Mode.SRC_IN);
					countView.setBackgroundDrawable(countDrawable);
					countView.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getBadgeShadowColor(screen));
				}
				// Each bind starts a new background count fetch for this cell.
				if(screen.accessibilityEnabled) {
					new UnreadCountTask(view, countView, item.badgeKey, screen, item.title).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
				} else {
					new UnreadCountTask(view, countView, item.badgeKey, screen).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
			view.setTag(item);
			return view;
		}
	}

	/**
	 * Shows up to four queued notifications, with a footer link when there are more.
	 */
	private class NotificationsAdapter extends BaseAdapter {


		private NotificationStore.CalendarEvent[] notificationItems;
		LayoutInflater inflater;

		private NotificationsAdapter(LayoutInflater _inflater) {
			inflater = _inflater;
			computeDayBounds();
		}

		private int getItemCount() {
			if(notificationItems == null)
				return 0;
			return notificationItems.length;
		}

		private String formatDate(long time) {
			// "Today" covers todayStart up to the moment the bounds were computed. Later
			// timestamps fall through to the numeric date.
			if(time>=todayStart && time<=nowMillis) {
				return "Today";
			} else if(time>=yesterdayStart && time<=yesterdayEnd) {
				return "Yesterday";
			}
			// The pattern gives month/day/two-digit year with no leading zeros, such as "3/5/24".
			return CommonUtil.formatDate("M/d/yy", time);
		}

		private void bindRow(View convertView, int position) {
			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
			arrow.setVisibility(View.VISIBLE);
			if(Style.isArrowTinted()) {
				arrow.setColorFilter(Style.getArrowColor(convertView.getContext()));            	
			}
			//show unread image
			TextView unreadImageView = (TextView)convertView.findViewById(R.id.list_read_image_id);
			if(unreadImageView != null) {
				unreadImageView.setVisibility(View.GONE);
				Resources res = getResources();
				Drawable countDrawable = res.getDrawable(R.drawable.count_shape);
				countDrawable.setColorFilter(Style.getBadgeColor(DashboardScreen.this),PorterDuff.Mode.SRC_IN);
				unreadImageView.setBackgroundDrawable(countDrawable);
				unreadImageView.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getBadgeShadowColor(DashboardScreen.this));
			}
			TextView titleTextView = (TextView)convertView.findViewById(R.id.courses_list_item_text1_id);
			String titleText = notificationItems[position].getTitle();
			if(StringUtils.isEmpty(titleText)) {
				titleText = "";
			}
			if(titleTextView != null) {
				titleTextView.setText(Html.fromHtml(titleText));
			}
			// A notification counts as unread when its id has no stored read entry.
			String notificationId = (String) AppState.getReadNotifications(DashboardScreen.this).get(notificationItems[position].getId());
			if(StringUtils.isEmpty(notificationId)) {
				unreadImageView.setVisibility(View.VISIBLE);
			}

			TextView dateTextView = (TextView)convertView.findViewById(R.id.courses_list_item_text2_id);
			long time = notificationItems[position].getTimestamp();
			// A timestamp of 0 is treated as no date and shows an empty label.
			dateTextView.setText((time==0)?"":formatDate(time));
		}

		long todayStart;
		long yesterdayStart;
		long yesterdayEnd = 0L;
		long nowMillis;
		long yesterdayMillis;

		/**
		 * Computed when the adapter is built and again on each notifyDataSetChanged. The Today and
		 * Yesterday labels are relative to the latest computation.
		 */
		private void computeDayBounds() {			
			Calendar calendar = Calendar.getInstance();
			nowMillis = calendar.getTimeInMillis();
			// HOUR is the 12-hour field, so AM_PM is set to AM as well. Together with MINUTE 0,
			// this puts todayStart at 00:00:00.
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.AM_PM, Calendar.AM);
			todayStart = calendar.getTimeInMillis();
			// Yesterday is found by subtracting 24 hours from now. Its bounds run from 00:00:00 to
			// 23:59:59 on that day.
			yesterdayMillis = nowMillis - 1000L*60*60*24;
			calendar.setTimeInMillis(yesterdayMillis);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.AM_PM, Calendar.AM);
			yesterdayStart = calendar.getTimeInMillis();
			calendar.set(Calendar.HOUR, 11);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.AM_PM, Calendar.PM);
			yesterdayEnd = calendar.getTimeInMillis();
		}

		public int getCount() {
			if(notificationItems == null) {
				return 0;
			}
			// Caps the widget at four rows. The full list is reached through the footer link.
			return notificationItems.length < 4 ? notificationItems.length : 4;
		}

		public Object getItem(int position) {
			if(notificationItems == null) {
				return null;
			}
			return notificationItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// A new row is inflated on every call, so rows carry no state from earlier binds.
			View view = inflater.inflate(R.layout.widget_list_item_courses_details, null);
			view.setOnClickListener(DashboardScreen.this);		
			View title= view.findViewById(R.id.list_item_fragment_id);
			title.setOnClickListener(DashboardScreen.this);
			if(notificationItems != null && notificationItems.length>position) {
				bindRow(view, position);
				// onClick reads these two tags from the row, through getParent of the clicked
				// inner view, to get the index and the event. Both must be set on the row itself.
				view.setTag(R.id.INDEX, position);	
				view.setTag(notificationItems[position]);
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			// The queue is snapshotted, and the footer updated, before the list is told to rebind.
			computeDayBounds();
			notificationItems = NotificationQueue.snapshot().toArray(new NotificationStore.CalendarEvent[0]);
			updateFooterCount(footerLayout,getItemCount());
			super.notifyDataSetChanged();			
		}

	}

	/**
	 * Default constructor
	 */
	public DashboardScreen() {

	}

	/**
	 * Method to update Campus life footer on
	 * Notifications widget
	 * 
	 * @param footerView
	 * @param count
	 */
	private void updateFooterCount(View footerView, int count) {
		if(footerLayout != null) {    
			// The list shows at most four rows, so the link appears only when there are more. For
			// example, 7 notifications show 4 rows and a link reading "<label> (7)". A count of 0
			// to 4 hides the link.
			if(count == 0 || count <= 4) {
				footerLayout.findViewById(R.id.dashboard_link_container_id).setVisibility(View.GONE);
			} else {
				TextView footer = ((TextView) footerLayout.findViewById(R.id.dashboard_link_text_id));
				String linkText = getString(R.string.dashboard_campuslife_footer_label)+ " (" + count +")";
				SpannableString spanString = SpannableString.valueOf(linkText);

				spanString.setSpan(new ForegroundColorSpan(Style.getLinkColor(this)), 
						0, linkText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				footer.setText(spanString);                
				footer.setTag(getString(R.string.notifications));                               
				footer.setOnClickListener(this);
				footerLayout.findViewById(R.id.dashboard_link_container_id).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Method returns boolean value that defines whether
	 * the given notification is private or not.
	 * 
	 * @param notificationsNode
	 * @return boolean
	 */
	private boolean isPrivate(ConfigNode notificationsNode) {
		return (notificationsNode != null) && "true".equals(notificationsNode.getValue("private"));
	}

	
	/**
	 * Set the state of the loading spinner
	 * @param isLoading
	 */
	private void setLoadingState(boolean isLoading) {
		// This does nothing until the notifications widget has looked up both views.
		if(progressBar == null || emptyView == null) return;
		int state = isLoading ? View.VISIBLE : View.GONE;
		if(isLoading) {
			emptyView.setText(R.string.loading);
		} else {
			emptyView.setText(R.string.no_notifications_text);
		}
		progressBar.setVisibility(state);
	}

	/**
	 * Common method used to determine whether the given widget is enabled 
	 * or disabled in the app configuration
	 * 
	 * @param type
	 * @param title
	 * @param track
	 * @return boolean
	 */
	private boolean isWidgetEnabled(String type, String title, String track) {
		// A track with no registered module counts as enabled. The app configuration must also
		// enable the widget.
		Module module = AppState.modulesByTrack.get(track);
		boolean isEnabled=true;
		if(module!=null) {
			isEnabled = module.isEnabled();
		}
		return (AppState2.isEnabled(type, title) && isEnabled);
	}

	/**
	 * This method indicates is user logged into the app
	 * @return boolean
	 */
	public static boolean isUserLoggedIn() {
		return CommonUtil.isUserLoggedIn();
	}

	/**
	 * This method indicates is login required for the given
	 * section
	 * @param pageTitle
	 * @return boolean
	 */
	private boolean isLoginRequired(String pageTitle) {
		// Only the exact string "true" requires login. A missing key does not.
		return "true".equals(privateFlags.get(pageTitle));
	}
	
	/**
	 * This mehod adds the grid widget to the dashboard
	 */
	private void addGridWidget() {
		
		if(CommonUtil.isAuthenticated() && AppState2.isEnabled(AuthKeys.type, 
					AuthKeys.title) && Module.isRegistered("CoursesModule")) {

			final WidgetHolder gridHolder = new WidgetHolder();
			String defaultHeading = getString(R.string.dashboard_academic_label);
			String heading = getCategory(AuthKeys.type, AuthKeys.title
					, defaultHeading);
			gridHolder.widgetView = getLayoutInflater().inflate(R.layout.widget_dashboard_gridview, null);

			gridHolder.titleView = gridHolder.widgetView.findViewById(R.id.grid_expander_title_id);
			gridHolder.titleView.setOnClickListener(this);

			TextView headerTitle = ((TextView) gridHolder.titleView.findViewById(R.id.grid_expander_title_text_id));
			headerTitle.setTextColor(headerColor);
			headerTitle.setText(heading);
			ImageView indicator = (ImageView)gridHolder.titleView.findViewById(R.id.widget_arrow_indicator);
			indicator.setImageResource(R.drawable.img_btn_collapse);
			indicator.getDrawable().setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);

			gridHolder.titleView.setTag(R.id.grid_parent_container_id, gridHolder);
			gridHolder.titleView.setTag(defaultHeading);

			gridHolder.titleView.setVisibility(View.GONE);

			// Inserting at index 0 keeps the grid first, even when it is added after login, once
			// other widgets already exist.
			if(widgetContainer.getChildCount() == 0){
				widgetContainer.addView(gridHolder.widgetView);
			} else {
				widgetContainer.addView(gridHolder.widgetView, 0);		
			}
			populateDashboardItems(this);
			ExpandableHeightGridView gridView = (ExpandableHeightGridView) gridHolder.widgetView.findViewById(R.id.dashboard_grid_id);
			boolean isEnabled = isWidgetEnabled(AuthKeys.type,AuthKeys.title, EventTracker.courseListEvent);
			ConfigNode gridItem = AppState2.coursesConfig.getNode();
			// The grid is hidden unless the widget is visible, configured and enabled.
			if(!coursesWidgetVisible || gridItem == null|| !isEnabled) {
				gridView.setVisibility(View.GONE);
			} else {
				// feedUrl is static and is read by the section fetch tasks. It must be set before
				// CoursesLoadTask runs.
				feedUrl = gridItem.getValue("url");
				if(!StringUtils.isEmpty(feedUrl)) {
					gridView.setExpanded(true);
					gridAdapter = new GridAdapter(this, dashboardItems);
					gridView.setAdapter(gridAdapter); 
					gridAdapter.notifyDataSetChanged();
					// The title bar is shown only once a non-empty feed URL exists.
					gridHolder.titleView.setVisibility(View.VISIBLE);
					// Load the courses feed
					
						CoursesLoadTask courses = new CoursesLoadTask(this
								, feedUrl, true, false);
						courses.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
					}
			}
		}
	}
	
	/**
	 * This mehod adds the notification widget to the dashboard
	 */
	private void addNotificationsWidget() {
		final ConfigNode notificationsNode = AppState2.notificationsConfig.getNode();
		if(notificationsNode != null && (CommonUtil.isAuthenticated() || !isPrivate(notificationsNode))) {
			final WidgetHolder notificationsHolder = new WidgetHolder();
			String heading = getString(R.string.dashboard_notifications_label);
			notificationsHolder.widgetView = getLayoutInflater().inflate(R.layout.widget_dashboard_list, null);
			notificationsHolder.titleView = notificationsHolder.widgetView.findViewById(R.id.list_expander_title_id);
			notificationsHolder.titleView.setOnClickListener(this);

			TextView headerTitle = ((TextView) notificationsHolder.titleView.findViewById(R.id.list_expander_title_text_id));
			headerTitle.setTextColor(headerColor);
			headerTitle.setText(heading);
			ImageView indicator = (ImageView)notificationsHolder.titleView.findViewById(R.id.widget_arrow_indicator);
			indicator.setImageResource(R.drawable.img_btn_collapse);
			indicator.getDrawable().setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);

			notificationsHolder.titleView.setTag(R.id.list_parent_container_id, notificationsHolder);
			notificationsHolder.titleView.setTag(heading);

			notificationsHolder.titleView.setVisibility(View.GONE);		

			if(widgetContainer.getChildCount() == 0){
				widgetContainer.addView(notificationsHolder.widgetView);
			} else {
				// At onCreate the grid is at index 0, so this places notifications second. When
				// the container is empty it becomes the first child.
				widgetContainer.addView(notificationsHolder.widgetView, 1);		
			}
			ListView listView = (ListView) notificationsHolder.widgetView.findViewById(android.R.id.list);
			footerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.widget_dashboard_footer,  listView, false);                           

			// The footer starts hidden until the first snapshot gives a real count.
			updateFooterCount(footerLayout, 0);

			listView.addFooterView(footerLayout);			
			notificationsAdapter = new NotificationsAdapter(getLayoutInflater());
			listView.setAdapter(notificationsAdapter);
			listView.setVisibility(View.GONE);
			emptyView = (TextView) this.findViewById(R.id.empty_view_id);
			progressBar = (ProgressBar) this.findViewById(R.id.empty_progress_id);
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);

			// The list loads only when the widget is configured visible and a user is logged in.
			// Otherwise the title bar stays hidden.
			if(!notificationsWidgetVisible || !isUserLoggedIn()) { 
				emptyView.setVisibility(View.GONE);
			} else {
				notificationsHolder.titleView.setVisibility(View.VISIBLE);
				listView.setEmptyView(findViewById(R.id.empty_view_lyt_id));
				loadNotifications();
			}
		}
	}

	/**
	 * Loads the notifications
	 */
	private void loadNotifications() {
		// The spinner stays on until onAlertsUpdatedEvent arrives.
		setLoadingState(true);
		new AlertsTask().execute();
	}

	/**
	 * This mehod adds News/Sports/Videos or Events 
	 * widget to the dashboard
	 */
	private void addNewsWidget() {		
		final WidgetHolder newsHolder = new WidgetHolder();
		String heading = getString(R.string.dashboard_campuslife_label);
		String type = "";
		String title = "";
		// Heading from the news category when the news widget is visible
		if(newsWidgetVisible) {        	
			type = NewsKeys.type;
			title = NewsKeys.title;
			heading = getCategory(type, title
					, heading);
		}
		// otherwise from the events category when the events widget is visible
		else if(eventsWidgetVisible) {
			type = EventsKeys.type;
			title = EventsKeys.title;
			heading = getCategory(type, title
					, heading);

		}
		// otherwise from the videos category when the videos widget is visible
		else if(videosWidgetVisible) {
			type = VideosKeys.type;
			title = VideosKeys.title;
			heading = getCategory(type, title
					, heading);
		}
		// otherwise from the sports category when the sports widget is visible
		else if(sportsWidgetVisible) {
			type = SportsKeys.type;
			title = SportsKeys.title;
			heading = getCategory(type, title
					, heading);
		}
		newsHolder.widgetView = getLayoutInflater().inflate(R.layout.widget_dashboard_slidingview, null);
		newsHolder.titleView = newsHolder.widgetView.findViewById(R.id.sliding_expander_title_id);
		newsHolder.titleView.setOnClickListener(this);

		TextView headerTitle = ((TextView) newsHolder.titleView.findViewById(R.id.sliding_expander_title_text_id));
		headerTitle.setTextColor(headerColor);
		headerTitle.setText(heading);

		ImageView indicator = (ImageView)newsHolder.titleView.findViewById(R.id.widget_arrow_indicator);
		indicator.setImageResource(R.drawable.img_btn_collapse);
		indicator.getDrawable().setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);

		newsHolder.titleView.setTag(R.id.sliding_parent_container_id, newsHolder);
		// The click tag is the fixed campus life label, whichever category heading was chosen
		// above.
		newsHolder.titleView.setTag(getString(R.string.dashboard_campuslife_label));

		newsHolder.titleView.setVisibility(View.GONE);

		widgetContainer.addView(newsHolder.widgetView);
		// Show the tabs if any of the campus life widgets is visible and enabled
		if((newsWidgetVisible && isWidgetEnabled(NewsKeys.type, 
				NewsKeys.title, EventTracker.newsListEvent)) 
				|| (eventsWidgetVisible && isWidgetEnabled(EventsKeys.type, 
						EventsKeys.title, EventTracker.eventsListEvent))
						||(videosWidgetVisible && isWidgetEnabled(VideosKeys.type, 
								VideosKeys.title, EventTracker.videoListEvent))
								||(sportsWidgetVisible && isWidgetEnabled(SportsKeys.type, 
										SportsKeys.title, EventTracker.sportsListEvent)))
		{

			// This must run before WidgetPagerAdapter is constructed, because the adapter copies
			// the privateFlags keys in its constructor.
			reloadWidgetData();

			pagerAdapter = new WidgetPagerAdapter(getSupportFragmentManager());

			ViewPager pager = (ViewPager)findViewById(R.id.dashboard_pager);
			pager.setVisibility(View.VISIBLE);
			// With at most four pages, a limit of 4 keeps every page's fragment attached.
			pager.setOffscreenPageLimit(4);
			pager.setAdapter(pagerAdapter);
			final int actionColor = Style.getActionbarOverflowColor(this);
			SlidingTabLayout slidingTabs = (SlidingTabLayout)findViewById(R.id.dashboard_sliding_tabs);
			slidingTabs.setTextColor(actionColor);

			slidingTabs.setDistributeEvenly(true);            

			slidingTabs.setBackgroundDrawable(BackgroundLayout.getTabBackground(this));
			slidingTabs.setCustomTabColorizer(
					new SlidingTabLayout.TabColorizer() {
						@Override
						public int getIndicatorColor(int position) {
							return actionColor;
						}
					});
			slidingTabs.setViewPager(pager);

			slidingTabs.setVisibility(View.VISIBLE);
			newsHolder.titleView.setVisibility(View.VISIBLE);
		}
		else{
			ViewPager pager = (ViewPager)findViewById(R.id.dashboard_pager);
			pager.setVisibility(View.GONE);
		}
	}

	/**
	 * Pager adapter for the campus life tabs. It creates
	 * and caches one fragment per tab title
	 *
	 */
	private class WidgetPagerAdapter extends FragmentPagerAdapter {
		
		private final String[] pageTitles;
		private LinkedHashMap<String, Fragment> cachedFragments = new LinkedHashMap<String, Fragment>();

		private WidgetPagerAdapter(FragmentManager fm) {
			super(fm);
			// Tab titles are the keys of privateFlags, so only widgets that passed
			// reloadWidgetData get a page. A HashMap decides the tab order, not the order in which
			// the widgets were added. The array is taken once here, so later reloads do not add or
			// remove pages.
			pageTitles = privateFlags.keySet().toArray(new String[0]);        
		}

		private Fragment createPageFragment(String pageTitle) {
			if(pageTitle.equalsIgnoreCase(getString(R.string.news))) {
				return DashboardNewsFragment.newInstance
						(null,0,"descending", false, false, newsWindowDays); 
			} else if(pageTitle.equalsIgnoreCase(getString(R.string.events))) {
				// Events are listed ascending, using the window from Constants.cacheDays. The
				// other feeds are descending.
				return DashboardEventsFragment.newInstance
						(null,0,"ascending", false, false, Constants.cacheDays); 
			} else if(pageTitle.equalsIgnoreCase(getString(R.string.videos))) {
				return DashboardVideosFragment.newInstance(null,0,"descending", false, false, videosWindowDays); 
			} else if(pageTitle.equalsIgnoreCase(getString(R.string.sports))) {
				return DashboardSportsFragment.newInstance(null,0,"descending", false, false, sportsWindowDays); 
			}
			return null;
		}
		
		@Override
		public int getCount() {
			return pageTitles.length;
		}

		@Override
		public Fragment getItem(int i) {

			// There are at most four keys (news, events, videos and sports), so positions 0 to 3
			// cover every page. Each fragment is created once per title and then reused from
			// cachedFragments.
			switch (i) {
			case 0:
				if(cachedFragments.containsKey(pageTitles[0])) {
					return cachedFragments.get(pageTitles[0]);
				} else {
					Fragment fragment = createPageFragment(pageTitles[0]);
					cachedFragments.put(pageTitles[0], fragment);
					return fragment;
				}

			case 1:
				if(cachedFragments.containsKey(pageTitles[1])) {
					return cachedFragments.get(pageTitles[1]);
				} else {
					Fragment fragment = createPageFragment(pageTitles[1]);
					cachedFragments.put(pageTitles[1], fragment);
					return fragment;
				}

			case 2:
				if(cachedFragments.containsKey(pageTitles[2])) {
					return cachedFragments.get(pageTitles[2]);
				} else {
					Fragment fragment = createPageFragment(pageTitles[2]);
					cachedFragments.put(pageTitles[2], fragment);
					return fragment;
				}

			case 3:
				if(cachedFragments.containsKey(pageTitles[3])) {
					return cachedFragments.get(pageTitles[3]);
				} else {
					Fragment fragment = createPageFragment(pageTitles[3]);
					cachedFragments.put(pageTitles[3], fragment);
					return fragment;
				}
			}
			return null;			
		}

		@Override
		public CharSequence getPageTitle(int i) {
			// The module title from reloadWidgetData, when present, replaces the resource title
			// shown on the tab.
			if (pageTitleOverrides != null && pageTitleOverrides.get(pageTitles[i])!=null){
				return pageTitleOverrides.get(pageTitles[i]);
			}
			return pageTitles[i];
		}    
	}    
	
	/**
	 * Finishes the screen when a dialog is dismissed
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	/**
	 * This method is used for handling of click event on widgets
	 */
	@Override
	public void onClick(View view) {
		// Any click within 1000 ms of the last accepted click is dropped, across all widgets.
		// elapsedRealtime is monotonic, so clock changes do not affect this.
		if(SystemClock.elapsedRealtime() - lastClickTime < 1000) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		switch(view.getId()) {
		case R.id.dashboard_link_text_id: {
			String key = (String)view.getTag();
			EventTracker tracker;
			String event;
			Intent intent = null;
			if(!StringUtils.isEmpty(key)) {
				if(key.equalsIgnoreCase(getString(R.string.news))) {
					intent = new Intent(this, NewsScreen.class);
					if (pageTitleOverrides != null && pageTitleOverrides
							.get(getString(R.string.news))!=null)
						intent.putExtra("com.dub.app.banner_title", pageTitleOverrides.get(this.getString(R.string.news)));
					intent.putExtra("track", EventTracker.newsListEvent);
					tracker = EventTracker.getInstance();
					event = "Dashboard_News";
					tracker.trackEventName(event);
				}else if(key.equalsIgnoreCase(getString(R.string.sports))) {
					intent = new Intent(this, SportsNewsScreen.class);
					if (pageTitleOverrides != null && pageTitleOverrides
							.get(getString(R.string.sports))!=null)
						intent.putExtra("com.dub.app.banner_title", pageTitleOverrides.get(getString(R.string.sports)));
					intent.putExtra("track", EventTracker.sportsListEvent);
					tracker = EventTracker.getInstance();
					event = "Dashboard_Sports";
					tracker.trackEventName(event);
				}

				else if(key.equalsIgnoreCase((getString(R.string.videos)))) {
					intent = new Intent(this, VideosNewsScreen.class);
					if (pageTitleOverrides != null && pageTitleOverrides
							.get(getString(R.string.videos))!=null)
						intent.putExtra("com.dub.app.banner_title", pageTitleOverrides.get(getString(R.string.videos)));
					intent.putExtra("track", EventTracker.videoListEvent);
					tracker = EventTracker.getInstance();
					event = "Dashboard_Videos";
					tracker.trackEventName(event);
				}
				else if(key.equalsIgnoreCase(getString(R.string.events))) {
					Class<?> eventsActivity = EventsActivity.class;
					if (DeviceUtil.isTablet(this)) {
						eventsActivity = TabletEventsActivity.class;
					}
					intent = new Intent(this, eventsActivity);
					if (pageTitleOverrides != null && pageTitleOverrides
							.get(getString(R.string.events))!=null)
						intent.putExtra("com.dub.app.banner_title", pageTitleOverrides.get(getString(R.string.events)));
					intent.putExtra("track", EventTracker.eventsListEvent);
					tracker = EventTracker.getInstance();
					event = "Dashboard_Events";
					tracker.trackEventName(event);
				}else if(key.equalsIgnoreCase(getString(R.string.notifications))) {
					intent = new Intent(this, NotificationsScreen.class);
					intent.putExtra("track", EventTracker.notificationsEvent);
					tracker = EventTracker.getInstance();
					event = "Dashboard_Notifications";
					tracker.trackEventName(event);
				}
				// The notifications footer key is never put in privateFlags, so that section skips
				// this branch. When the branch is taken, the section intent built above is
				// replaced by a login intent.
				if (isLoginRequired(key) && !CommonUtil.isAuthenticated()) {
					if (AppState2.loginConfig.getNode() != null) {
						if (!StringUtils.isEmpty(AppState2.loginConfig.getNode().getValue(
								"ssoUrl"))) {
							intent = new Intent(this, WebLoginScreen.class);
							intent.putExtra("com.dub.app.banner_button_label",
									getString(R.string.cancel));
							// Set before the web login screen starts, so the pending single
							// sign-on state is already recorded when that screen runs.
							AppState.ssoLoginPending = true;
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						} else {
							intent = new Intent(this, LoginScreen.class);
							intent.putExtra("com.dub.app.banner_button_label",
									getString(R.string.back));
						}
						startActivityForResult(intent, 5);
						tracker = EventTracker.getInstance();
						tracker.trackEventName(EventTracker.loginEvent);
					} else {
						Toast.makeText(this,
								key + " " + getString(R.string.private_stmt),
								Toast.LENGTH_SHORT).show();
						return;
					}					
				} else if (intent != null) {
					// Only reached when no login redirect happened. A key matching no section
					// leaves intent null, and nothing starts.
					intent.putExtra("routeViaSideBar", true);
					startActivity(intent);
				}
			}
		}
		break;
		case R.id.list_expander_title_id: {
			WidgetHolder notificationsHolder = (WidgetHolder) view.getTag(R.id.list_parent_container_id);
			View listView = notificationsHolder.widgetView.findViewById(android.R.id.list);
			LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_view_lyt_id);
			// The widget expands only when both the list and its empty layout are hidden. If
			// either one is visible, both collapse.
			if(listView.getVisibility() != View.VISIBLE && (emptyLayout == null || emptyLayout.getVisibility() != View.VISIBLE)) {
				ImageView indicator = (ImageView)notificationsHolder.widgetView.findViewById(R.id.widget_arrow_indicator);
				indicator.setImageResource(R.drawable.img_btn_collapse);
				indicator.setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);
				emptyLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				if(notificationsAdapter != null) {
					notificationsAdapter.notifyDataSetChanged();
				}
			} else {
				ImageView indicator = (ImageView)notificationsHolder.widgetView.findViewById(R.id.widget_arrow_indicator);
				indicator.setImageResource(R.drawable.img_btn_expand);
				indicator.setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);
				listView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.GONE);
			}
		}
		break;
		case R.id.grid_expander_title_id: {
			WidgetHolder gridHolder = (WidgetHolder)view.getTag(R.id.grid_parent_container_id);
			ExpandableHeightGridView gridView = (ExpandableHeightGridView)gridHolder.widgetView.findViewById(R.id.dashboard_grid_id);
			if(gridView.getVisibility() == View.VISIBLE) {
				gridView.setExpanded(false);
				gridAdapter.notifyDataSetChanged();

				ImageView indicator = (ImageView)gridHolder.widgetView.findViewById(R.id.widget_arrow_indicator);
				indicator.setImageResource(R.drawable.img_btn_expand);
				indicator.setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);
				gridView.setVisibility(View.GONE);
			} else {
				gridView.setExpanded(true);
				gridAdapter.notifyDataSetChanged();

				ImageView indicator = (ImageView)gridHolder.widgetView.findViewById(R.id.widget_arrow_indicator);
				indicator.setImageResource(R.drawable.img_btn_collapse);
				indicator.setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);
				gridView.setVisibility(View.VISIBLE);
			}
		}
		break;
		case R.id.list_item_2_id: 
			// The selected item is stored globally before launch, for the detail screen to read.
			AppState.selectedFeedItem = (FeedResult.Item)view.getTag();
			String  link1 = AppState.selectedFeedItem.getLink();
			if (!StringUtils.isEmpty(link1)) {
				Intent intent2 = new Intent(this, WebScreenNew.class);
				intent2.putExtra("com.dub.app.web_url", link1);
				intent2.putExtra("com.dub.app.banner_title", getString(R.string.detail));
				intent2.putExtra("com.dub.app.share_title", AppState.selectedFeedItem.getTitle());
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
				EventTracker tracker = EventTracker.getInstance();
				String event = "Dashboard_News_Detail";
				tracker.trackEventName(event);
			}
			break;		
		case R.id.list_item_fragment_id: {
			// The row is the parent of the clicked view. Its tags come from
			// NotificationsAdapter.getView.
			AppState.selectedNotificationIndex = ((Integer)((View) view.getParent()).getTag(R.id.INDEX));
			NotificationStore.CalendarEvent notificationEvent = (NotificationStore.CalendarEvent) ((View)view.getParent()).getTag();
			if(notificationEvent != null) {
				String notificationId = notificationEvent.getId();
				if(!StringUtils.isEmpty(notificationId)) {
					// The notification is marked read before the rebind below, so its unread
					// marker is hidden when the row is drawn again.
					AppState.updateNotificationStatus(this, EventTracker.notificationsEvent, AppState.NotificationAction.READ, notificationId);
				}
			}
			if(notificationsAdapter != null)
				notificationsAdapter.notifyDataSetChanged();
			Intent intent1 = new Intent(this, NotificationDetailScreen.class);				
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent1.putExtra("com.dub.app.vanilla.notification_detail_navigation", false);
			startActivity(intent1);
			EventTracker tracker = EventTracker.getInstance();
			String event = "Dashboard_Notification_Detail";
			tracker.trackEventName(event);          
		}
		break;
		case R.id.sliding_expander_title_id:	    	        
			WidgetHolder newsHolder = (WidgetHolder) view.getTag(R.id.sliding_parent_container_id);
			SlidingTabLayout slidingTabs = (SlidingTabLayout) newsHolder.widgetView.findViewById(R.id.dashboard_sliding_tabs);	        	        
			ViewPager p = (ViewPager)newsHolder.widgetView.findViewById(R.id.dashboard_pager);
			if(p.getVisibility() == View.VISIBLE) {
				ImageView indicator = (ImageView)newsHolder.widgetView.findViewById(R.id.widget_arrow_indicator);
				indicator.setImageResource(R.drawable.img_btn_expand);
				indicator.setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);
				slidingTabs.setVisibility(View.GONE);
				p.setVisibility(View.GONE);
			} else {
				ImageView indicator = (ImageView)newsHolder.widgetView.findViewById(R.id.widget_arrow_indicator);
				indicator.setImageResource(R.drawable.img_btn_collapse);
				indicator.setColorFilter(headerColor, PorterDuff.Mode.MULTIPLY);
				slidingTabs.setVisibility(View.VISIBLE);
				p.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			finish();
			break;

		case R.id.grid_item_container_id:
			Intent courseIntent;
			CourseListItem item = (CourseListItem)view.getTag();
			// The match is on the badge key. Any item that is not assignments, grades or
			// discussions opens announcements.
			if(item.badgeKey.contains("Dashboard Assignments")) {
				courseIntent = new Intent(this, CoursesAssignmentsScreen.class);
				String keysTerm = ActivityHelper.getCurrentTerm();
				if(!StringUtils.isEmpty(keysTerm)) {                                    
					courseIntent.putExtra("com.dub.app.course.sectionterm", keysTerm);
					courseIntent.putExtra("com.dub.app.class.termNo", keysTerm);
				}                       
				courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
				courseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(courseIntent);
				EventTracker tracker = EventTracker.getInstance();
				String event = "Dashboard_Assignments";

				tracker.trackEventName(event);				
			} else if(item.badgeKey.contains("Dashboard Grades")) {
				courseIntent = new Intent(this, CoursesGradesScreen.class);
				String keysTerm = ActivityHelper.getCurrentTerm();
				if(!StringUtils.isEmpty(keysTerm)) {                                    
					courseIntent.putExtra("com.dub.app.course.sectionterm", keysTerm);
					courseIntent.putExtra("com.dub.app.class.termNo", keysTerm);
				}
				courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
				courseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(courseIntent);
				EventTracker tracker = EventTracker.getInstance();
				String event = "Dashboard_Grades";
				tracker.trackEventName(event);
			} else if(item.badgeKey.contains("Dashboard Discussions")) {

				if(AppState.discussionsV2) {
					courseIntent = new Intent(this, CoursesThreadedDiscussionsScreen.class);
				} else {
					courseIntent = new Intent(this, CoursesDiscussionsScreen.class);
				}
				String keysTerm = ActivityHelper.getCurrentTerm();
				if(!StringUtils.isEmpty(keysTerm)) {                                    
					courseIntent.putExtra("com.dub.app.course.sectionterm", keysTerm);
					courseIntent.putExtra("com.dub.app.class.termNo", keysTerm);
				}
				courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
				courseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(courseIntent);
				EventTracker tracker = EventTracker.getInstance();
				String event = "Dashboard_Discussions";
				tracker.trackEventName(event);
			} else {
				courseIntent = new Intent(this, CoursesAnnouncementsScreen.class);
				String keysTerm = ActivityHelper.getCurrentTerm();
				if(!StringUtils.isEmpty(keysTerm)) {                                    
					courseIntent.putExtra("com.dub.app.course.sectionterm", keysTerm);
					courseIntent.putExtra("com.dub.app.class.termNo", keysTerm);
				}
				courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
				courseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(courseIntent);
				EventTracker tracker = EventTracker.getInstance();
				String event = "Dashboard_Announcements";
				tracker.trackEventName(event);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the header and builds the dashboard widgets
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. Requesting them afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.screen_dashboard);

		String pageTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		if (pageTitle == null) {
			pageTitle = getString(R.string.dashboard);
		}
		if(isDrawerNavigation()) {
			setupHeader(pageTitle, this);
		} else {
			setupHeader(pageTitle, getString(R.string.home), this);
		}
		showHeaderButtons(false, false, false);
		// headerColor and widgetContainer must be set before the add*Widget calls below, which
		// read both.
		headerColor = Style.getHeaderColor(this);
		widgetContainer = (LinearLayout) findViewById(R.id.dashboard_container_id);

		if (AppState2.dashboardConfig.getNode() != null) {			
			String isMyCoursesVisible = AppState2.dashboardConfig.getNode()
					.getValue("coursesWidgetVisible");
			// A missing value hides the widget. Any other value except a case-insensitive "false"
			// shows it. For example, "yes" shows it.
			coursesWidgetVisible = isMyCoursesVisible != null
					&& !isMyCoursesVisible.equalsIgnoreCase("false");

			// Courses also require at least one active academic section. Otherwise the grid would
			// have no items.
			coursesWidgetVisible = coursesWidgetVisible && (ActivityHelper.isAnnouncementsActive()
					|| ActivityHelper.isAssignmentsActive() || ActivityHelper.isDiscussionsActive() || ActivityHelper.isGradesActive());

			String isNotificationsVisible = AppState2.dashboardConfig
					.getNode().getValue("notificationsWidgetVisible");
			notificationsWidgetVisible = isNotificationsVisible != null
					&& !isNotificationsVisible.equalsIgnoreCase("false");

			String isNewsVisible = AppState2.dashboardConfig
					.getNode().getValue("newsWidgetVisible");
			newsWidgetVisible = isNewsVisible != null
					&& !isNewsVisible.equalsIgnoreCase("false");

			String isEventsVisible = AppState2
					.dashboardConfig.getNode().getValue("eventsWidgetVisible");            
			eventsWidgetVisible = isEventsVisible != null
					&& !isEventsVisible.equalsIgnoreCase("false");
			
			String isVideosVisible = AppState2
					.dashboardConfig.getNode().getValue("videosWidgetVisible");            
			videosWidgetVisible = isVideosVisible != null
					&& !isVideosVisible.equalsIgnoreCase("false");

			String isSportsVisible = AppState2
					.dashboardConfig.getNode().getValue("sportsWidgetVisible");            
			sportsWidgetVisible = isSportsVisible != null
					&& !isSportsVisible.equalsIgnoreCase("false");
		}
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this,"thumbs");
		// A quarter of the available memory is given to the thumbnail cache.
		config.setMemCacheSizePercent(this, .25f);
		imageLoader = new ImageLoader(this, 100, 80);  
		// Placeholder image shown while a thumbnail loads
		imageLoader.setLoadingImage(R.drawable.icon_news_item);
		imageLoader.setImageFadeIn(false);
		imageLoader.addImageCache(this, config);
		addGridWidget();
		addNotificationsWidget();
		addNewsWidget();
	}
	
	@Override
	protected void onDestroy() {
		widgetContainer.removeAllViews();
		EventBusHelper.unregisterSafely(this);
		super.onDestroy();

	}

	/**
	 * This method handles event once the user is
	 * logged into the app
	 * @param event
	 */
	@Subscribe
	public void onLoggedInEvent(LoggedInEvent event) {
		if(isFinishing()) {
			return;
		}
		// A plain @Subscribe is delivered on the posting thread, so the view work is posted to the
		// main looper. The null checks stop the widgets being added twice.
		new Handler(Looper.getMainLooper()).post(
				new Runnable() {
					@Override
					public void run() {
						// Add the grid and notifications widgets into dashboard
						if(gridAdapter == null && widgetContainer.findViewById(R.id.grid_expander_title_id) == null) {
							addGridWidget();
						}
						if(notificationsAdapter == null) {
							addNotificationsWidget();
						}
					}
				});
	}

	/**
	 * This method handles refreshing of alerts
	 * @param event
	 */
	@Subscribe(threadMode=ThreadMode.MAIN)
	public void onAlertsUpdatedEvent(AlertsUpdatedEvent event) {
		if(isFinishing()) {
			return;
		}
		// The spinner is cleared even for a null event, before that early return.
		setLoadingState(false);

		if(event == null) {
			return;
		}
		if(notificationsAdapter != null) {
			notificationsAdapter.notifyDataSetChanged();    
		}
		if(gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * This method handles the event when 
	 * Badge count changes
	 * @param event
	 */
	@Subscribe
	public void onBadgeCountChangedEvent(BadgeCountChangedEvent event) {
		if(isFinishing())
			return;

		// Same as the login event: it is delivered on the posting thread and hopped to the main
		// thread before touching the adapter.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(gridAdapter != null) {
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		if(isFinishing()){
			// Views are dropped only when the screen is really finishing, not on a simple pause.
			widgetContainer.removeAllViews();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume rebinds every adapter. The grid refetches badge counts and the notifications list
		// snapshots the queue again.
		if(gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		if(notificationsAdapter != null) {
			notificationsAdapter.notifyDataSetChanged();
		}
		if(pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered only in onDestroy, so events are still received
		// while the screen is stopped.
		EventBusHelper.registerSafely(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#startActivity(android.content.Intent)
	 */
	@Override
	public void startActivity(Intent intent) {
		// When hosted inside a parent screen, launches go through it so the child stack is kept
		// there.
		if (AppState.parentScreen != null) {
			AppState.parentScreen.startChildActivity(intent);
		} else {
			super.startActivity(intent);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (AppState.parentScreen != null) {
			AppState.parentScreen.finish();
		} else {
			super.onBackPressed();
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// When hosted, the parent is finished instead. This covers onDismiss and the header
		// buttons, which call finish().
		if (AppState.parentScreen != null) {
			AppState.parentScreen.finish();
		} else {
			super.finish();
		}
	}	
}
