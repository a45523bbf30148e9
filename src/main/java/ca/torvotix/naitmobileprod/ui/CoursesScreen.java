/*
 * Shows the signed-in user's courses as one swipeable tab per term, and launches bookstore, campus
 * map, course detail and calendar export from that screen. onCreate reads profile flags and
 * bookstore member settings into static and AppState fields, then starts a TermLoadTask; its
 * callback builds the TermPagerAdapter once CourseCache is filled. The tag on titleView holds the
 * key of the currently shown term, and the page listener, bookstore matching, calendar export,
 * announcement counts and push lookup all read it from there. Background tasks (campus, building
 * and calendar loading) report back through onPreExecute/onPostExecute hooks, and setLoading keeps
 * a counter so nested loads share one progress dialog.
 */
package ca.torvotix.naitmobileprod.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppExecutors;
import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.Comparators;
import ca.torvotix.Style;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.common.interfaces.Updatable;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.calendar.CourseSectionItem;
import ca.torvotix.services.IntentLauncher;
import ca.torvotix.tasks.BuildingsTask;
import ca.torvotix.tasks.ConfigLoadTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.tasks.DefaultBuildingsTask;
import ca.torvotix.tasks.GenericTask;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.PopupMenuFactory;
import ca.torvotix.widgets.SlidingTabLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.app.config.tracking.EventTracker;
import com.app.notifications.ConfigKeys;
import com.mobile.core.config.FeatureFlags;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.Defaults;
import com.mobile.core.model.Location;
import com.c.a.model.MeetingSchedule;
import com.c.a.model.MeetingSchedule.MeetingTime;
import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;
import com.mobile.core.util.DateHelper;
import com.platform.core.data.cache.AppCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoursesScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener
{
	/**
	 * Base courses URL read from the profile in onCreate and reused by reloadCourses, so a refresh
	 * hits the same endpoint as the first load.
	 */
	public static String url;
	private static boolean privateModule;
	/**
	 * One static slot holding whichever dialog was assigned last: the campus list from
	 * showCampusPicker or the progress dialog from setLoading.
	 */
	private static Dialog progressDialog;
	private TextView titleView;
	private View footerView;
	private String bannerTitle;
	private String pushCourseId;
	private String pushActionId;
	private TermPagerAdapter pagerAdapter;
	/**
	 * Static so other screens can read it; onCreate overwrites it from the profile's useCRN flag
	 * every time the screen is created.
	 */
	public static boolean useCrn = true;
	public boolean openBookstoreOnStart = false;
	/**
	 * Bookstore settings start from the profile in onCreate; selectBookstore, the campus picker
	 * and isCurrentCourseActive later replace the member, term and bookstore ids with values from
	 * a matching BookstoreMember.
	 */
	public static String bookstoreUrl;
	public static String bookstoreMemberId;
	public static String bookstoreActiveTermId;
	public static String selectedBookstoreId;
	public ConfigNode[] bookstoreMembers;
	private ViewPager viewPager;
	/**
	 * Number of outstanding setLoading(true) calls; the progress dialog is created when it reaches
	 * 1 and dismissed when it returns to 0.
	 */
	private int loadingCount;
	private boolean announcementsVisible = false;
	private boolean homeNavigable = true;
	private boolean purchasedTextbooksVisible = false;
	private boolean openedFromPush = false;
	public static int selectedCampusIndex;
	/**
	 * While true, onPageScrolled does nothing, so only onPageSelected updates the term tag and
	 * footer.
	 */
	private boolean pageSelecting;

	public void setHomeNavigable(boolean navigable)
	{
		homeNavigable = navigable;
	}

	/**
	 * Get keys of active terms.
	 * 
	 * @param terms
	 *            The term map
	 * @return Get keys of terms within the start/end date range, or the last term if none are active
	 */
	public static List<String> getActiveTermKeys(Map<String, TreeSet<CourseList.CourseItem>> terms)
	{
		// A term counts as active when its start is at or before now and its end is at or after
		// now, or when its end timestamp is 0, which is treated as open-ended.
		List<String> activeTerms = new ArrayList<String>();
		long now = StringUtils.now();
		List<String> keys = new ArrayList<String>(terms.keySet());
		for (String key : keys)
		{
			TreeSet<CourseList.CourseItem> termSections = terms.get(key);
			if (termSections != null && !termSections.isEmpty())
			{
				CourseList.CourseItem section = termSections.first();
				// Only the first section of each term's sorted set is read, so every section in a
				// term is taken to share the same term start and end dates.
				long s = DateHelper.parseTimestamp((String) section.getValue("SectionTermStartDate"));
				long e = DateHelper.parseTimestamp((String) section.getValue("SectionTermEndDate"));
				// Example: with start 100, end 0 and now 150, the second clause adds the key; with
				// start 200 and any end, the key is skipped because the term has not begun.
				if ((s <= now && e >= now) || (s <= now && e == 0))
					activeTerms.add(key);
			}
		}
		// Fallback when nothing is active: the keys are sorted with SectionComparator and the last
		// one is returned, so a non-empty map always yields exactly one key here.
		if (activeTerms.isEmpty() && !keys.isEmpty())
		{
			ListSorter.sortWith(keys, new Comparators.SectionComparator());
			activeTerms.add(keys.get(keys.size() - 1));
		}
		return activeTerms;
	}

	/**
	 * Get keys of active terms or return the last term.
	 * 
	 * @param sort
	 *            Sort the terms
	 * @param reverse
	 *            Reverse sort
	 * @return A list of terms (at least one if any terms exist)
	 */
	public static List<String> getFilteredTermKeys(boolean sort, boolean reverse)
	{
		List<String> supportedTerms = new ArrayList<String>();
		long now = StringUtils.now();
		// In single-term mode the loop below stops at the first active term, so the result holds
		// at most one active key and the sort order decides which one wins.
		boolean multiTermMode = CommonUtil.isMultiTermMode();
		List<String> keys = CourseCache.getTermKeys();
		// Sorting here changes only which active term is found first; the fallback below sorts
		// again regardless.
		if (sort)
			ListSorter.sortWith(keys, new Comparators.SectionComparator());
		for (String key : keys)
		{
			List<CourseList.CourseItem> sections = CourseCache.getSections(key);
			if (sections == null || sections.isEmpty())
				continue;
			CourseList.CourseItem section = sections.get(0);
			long s = DateHelper.parseTimestamp((String) section.getValue("SectionTermStartDate"));
			long e = DateHelper.parseTimestamp((String) section.getValue("SectionTermEndDate"));
			// Term Dates
			if (s <= now && e >= now)
			{
				supportedTerms.add((String) key);
				if (!multiTermMode)
					break;
			}
			else if (s <= now && e == 0)
			{
				supportedTerms.add((String) key);
				if (!multiTermMode)
					break;
			}
		}
		// Reached when no cached term is active, for example when every term starts in the future;
		// the last key after sorting is used so callers always get a term when any exist.
		if (supportedTerms.isEmpty() && !keys.isEmpty())
		{
			ListSorter.sortWith(keys, new Comparators.SectionComparator());
			supportedTerms.add(keys.get(keys.size() - 1));
		}
		// Reversal is applied after the fallback, so a single fallback key is unaffected and a
		// multi-term list comes back in the opposite order.
		if (reverse)
			Collections.reverse(supportedTerms);
		return supportedTerms;
	}

	/**
	 * Get keys of the cached terms that are active, or the last term if none are active.
	 * 
	 * @return A list of term keys
	 */
	public static List<String> getCurrentTermKeys()
	{
		// Same active-term rule as getActiveTermKeys, but the sections come from CourseCache and
		// every active term is kept regardless of multi-term mode.
		List<String> activeTerms = new ArrayList<String>();
		long now = StringUtils.now();
		List<String> keys = CourseCache.getTermKeys();
		for (String key : keys)
		{
			List<CourseList.CourseItem> sections = CourseCache.getSections(key);
			if (sections != null && !sections.isEmpty())
			{
				CourseList.CourseItem section = sections.get(0);
				long s = DateHelper.parseTimestamp((String) section.getValue("SectionTermStartDate"));
				long e = DateHelper.parseTimestamp((String) section.getValue("SectionTermEndDate"));
				if ((s <= now && e >= now) || (s <= now && e == 0))
					activeTerms.add(key);
			}
		}
		if (activeTerms.isEmpty() && !keys.isEmpty())
		{
			ListSorter.sortWith(keys, new Comparators.SectionComparator());
			activeTerms.add(keys.get(keys.size() - 1));
		}
		return activeTerms;
	}

	/**
	 * Show overflow menu options.
	 * 
	 * @param root
	 *            View to attach menu
	 * @param hasHierarchy
	 *            Indicates screen drill-down support
	 */
	private void showOverflowMenu(View root, boolean hasHierarchy)
	{
		// Each option label is a string resource; onClick compares the tapped item's tag against
		// these same strings to decide the action, so labels must stay distinct.
		popupMenu = PopupMenuFactory.create(this);
		List<String> list = new ArrayList();

		list.add(getString(R.string.courses_refresh_option));
		// Add map (if supported)
		if ((AppState2.isFeatureEnabled(FeatureFlags.MAP_CAMPUS, FeatureFlags.MAP_BUILDINGS) || hasBuildingsMap()) && !AppState.termBuildings.isEmpty())
		{
			list.add(getString(R.string.courses_map_option));
		}
		// Add calendar (if supported)
		if (!CourseCache.isEmpty() && !hasHierarchy)
		{
			list.add(getString(R.string.courses_calendar_option));
		}
		String[] widgets = list.toArray(new String[0]);

		popupMenu.setItems(widgets);
		popupMenu.show(root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// cancel the last notification
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null)
		{
			manager.cancel(R.id.notifications);
		}
		setContentView(R.layout.screen_tabs_courses);
		pageSelecting = false;
		Intent intent = getIntent();
		// These extras are set when launched from a push; pushCourseId triggers openCourseDetail
		// after courses load, and pushActionId is forwarded to the detail screen.
		pushCourseId = intent.getStringExtra("com.dub.app.vanilla.push_service_course_id");
		pushActionId = intent.getStringExtra("com.dub.app.vanilla.push_service_action_id");
		// Only an intent whose flags equal this exact value is treated as a push launch; it marks
		// the screen for a Home redirect on back and loads stored service config before anything
		// else.
		if (intent.getFlags() == 0x10008000)
		{
			openedFromPush = true;
			loadServiceInfo();
		}
		// Campus and bookstore lists live in AppState, so they are cleared before being rebuilt to
		// avoid duplicating entries from an earlier instance of this screen.
		AppState.cachedCampuses.clear();
		AppState.bookstoreEntries.clear();
		openBookstoreOnStart = false;
		// load settings
		ConfigNode profile = AppState2.profileHolder.get();
		// Profile flags default to false when missing, so announcements, purchased textbooks and
		// CRN display are all off unless explicitly enabled.
		announcementsVisible = parseFlag(profile.getString("announcementsvisible"), false);
		purchasedTextbooksVisible = parseFlag(profile.getString("purchasedTextbooksVisible"), false);
		useCrn = parseFlag(profile.getString("useCRN"), false);
		bookstoreUrl = profile.getString("bookstoreURL");
		bookstoreMemberId = profile.getString("bookstoreMemberId");
		bookstoreActiveTermId = profile.getString("bookstoreActiveTermId");
		selectedBookstoreId = null;
		bookstoreMembers = profile.getNodes("bookstoreMemberIds");
		// Restores the campus the user last picked in the campus picker, which is stored in
		// serialized form in AppCache.
		if (AppCache.getInstance().getStoredValue("com.dub.app.map_campus_selected") != null)
		{
			AppState.selectedCampus = new CampusRole(AppCache.getInstance().getStoredValue("com.dub.app.map_campus_selected"));
		}
		if (bookstoreMembers != null)
		{
			// Each configured member becomes a BookstoreMember; term dates are left at 0 when
			// absent or unparsable, and the index keeps the configured order.
			for (int index = 0; index < bookstoreMembers.length; index++)
			{
				ConfigNode member = bookstoreMembers[index];
				String campusName = member.getString("campusName");
				String memberId = member.getString("bookstoreMemberId");
				String termId = member.getString("termId");
				String startStr = member.getString("termStart");
				String endStr = member.getString("termEnd");
				String bookstoreId = member.getString("bookstoreId");
				long startDate = 0;
				long endDate = 0;
				if (!StringUtils.isEmpty(startStr))
					startDate = parseDate(startStr);
				if (!StringUtils.isEmpty(endStr))
					endDate = parseDate(endStr);
				BookstoreMember memb = new BookstoreMember(campusName, memberId, termId, startDate, endDate, index, bookstoreId);
				AppState.bookstoreEntries.add(memb);
			}
		}
		// preload courses data
		ClassDataHelper.load(this, R.raw.courses_list);
		// check for textbooks
		if (StringUtils.isEmpty(bookstoreUrl) || bookstoreMembers == null)
			purchasedTextbooksVisible = false;
		// check for auto-select
		if (purchasedTextbooksVisible && AppState.bookstorePending && !StringUtils.isEmpty(AppState.bookstorePendingId))
		{
			// Marks that a bookstore request made elsewhere should be honoured once the pager is
			// built; setupPager then opens that term's tab and calls selectBookstore.
			openBookstoreOnStart = true;
		}
		// cache the view
		footerView = findViewById(R.id.courses_footer_id);
		// The footer holds the bookstore action; it starts hidden and is shown only when textbooks
		// are enabled, then toggled per term by the page listener.
		footerView.setVisibility(View.GONE);
		if (purchasedTextbooksVisible)
			footerView.setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.header_title_id);
		bannerTitle = intent.getStringExtra("com.dub.app.banner_title");
		// The intent's private flag is a default only: a non-empty "private" value in the module
		// config below replaces it.
		privateModule = intent.getBooleanExtra("com.dub.app.vanilla.module_private", false);
		if (bannerTitle == null)
			bannerTitle = getString(R.string.courses);

		// As the root screen the header shows the sidebar button and the overflow menu may offer
		// the calendar; otherwise it shows a Home back label.
		if (isRootScreen())
		{
			setupHeader(bannerTitle, CoursesScreen.this);
			setHomeNavigable(false);
		}
		else
		{
			setupHeader(bannerTitle, getString(R.string.home), CoursesScreen.this);
		}
		configureHeader(true, false, false);
		url = profile.getString("url");
		// load module config if missing
		if (AppState.moduleConfig == null)
			loadConfigIfMissing();
		// Module config may be loaded just above from the stored config; if it is still null the
		// intent's private flag stands.
		if (AppState.moduleConfig != null)
		{
			String config = AppState.moduleConfig.getString("private");
			if (!StringUtils.isEmpty(config))
				privateModule = config.equals("true");
		}
		// Tapping the bookstore row routes through onClick to selectBookstore; the course load
		// task is started right after, which leads to setupPager through the callback.
		findViewById(R.id.bookstore_container_id).setOnClickListener(this);
		((TextView) findViewById(R.id.buybooks_action_text_id)).setTextColor(Style.getActionbarOverflowColor(this));
		// start loading courses
		new TermLoadTask(this, url, privateModule, false, createLoadCallback()).executeOnExecutor(AppExecutors.getExecutor());
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Used as the dismiss listener for the campus error dialog, so closing it leaves a screen
		// that was opened from another screen.
		if (!isRootScreen())
			finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (isRootScreen())
			sidebarButtonId = R.id.sidebar_header_button_left_id;
		navigationMode = 4;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The tag is set only after the pager exists, so on the first resume before loading
		// nothing is counted.
		if (titleView != null && !StringUtils.isEmpty((String) titleView.getTag()) && announcementsVisible)
		{
			// update the announcement count
			updateAnnouncementCount((String) titleView.getTag());
		}
	}

	/**
	 * The callback is wired to TermLoadTask: reset runs before the load starts and update runs
	 * with the result on completion, both on the main thread.
	 */
	private Updatable<Map<String, TreeSet<CourseList.CourseItem>>> createLoadCallback()
	{
		return new Updatable<Map<String, TreeSet<CourseList.CourseItem>>>()
		{
			@Override
			public void reset()
			{
				// The task can finish after the activity is closing; touching views then is
				// pointless, so both callbacks bail out.
				if (isFinishing())
					return;
				showLoading(true);
			}

			@Override
			public void update(Map<String, TreeSet<CourseList.CourseItem>> u)
			{
				if (isFinishing())
					return;
				// For a private module with no stored password the data is not shown; onAuthError
				// clears credentials and hands the user back to the push handler or HomeScreen.
				showLoading(false);
				// check for auth
				if (privateModule && StringUtils.isEmpty(AppCache.getInstance().getValue("com.dub.app.auth_password")))
				{
					onAuthError();
					return;
				}
				// The result map itself is ignored; the screen reads CourseCache, which the load
				// task fills, to decide between the empty message and the pager.
				if (CourseCache.isEmpty())
				{
					findViewById(R.id.empty_container).setVisibility(View.VISIBLE);
					TextView message = (TextView) findViewById(R.id.infoMsg);
					message.setVisibility(View.VISIBLE);
				}
				else
				{
					// setupPager runs on every completed load, including refreshes, so it rebuilds
					// the adapter each time.
					setupPager();
					findViewById(R.id.courses_main_container).setVisibility(View.VISIBLE);
				}
				// open the course detail if needed
				if (!StringUtils.isEmpty(pushCourseId))
					openCourseDetail();
			}
		};
	}

	private void setupPager()
	{
		// setup the pager
		List<String> termKeys = CourseCache.getTermKeys();
		// With no term keys nothing is built and the pager stays without an adapter; the
		// null-checks on pagerAdapter elsewhere rely on this.
		if (!termKeys.isEmpty())
		{
			final int tabColor = Style.getActionbarOverflowColor(this);
			// sort term-keys
			ListSorter.sortWith(termKeys, new Comparators.SectionComparator());
			// Term keys are sorted with SectionComparator, so tab order follows that comparator
			// rather than the cache's order.
			pagerAdapter = new TermPagerAdapter(getSupportFragmentManager(), termKeys.toArray(new String[0]));
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);
			SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.courses_sliding_tabs);
			tabs.setTextColor(tabColor);
			tabs.setDistributeEvenly(true);
			tabs.setBackgroundDrawable(BackgroundLayout.createBackground(this));
			tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
			{
				@Override
				public int getIndicatorColor(int position)
				{
					return tabColor;
				}
			});
			tabs.setViewPager(viewPager);
			tabs.setVisibility(View.VISIBLE);
			// Removing first keeps a single listener attached when setupPager runs again after a
			// refresh.
			viewPager.removeOnPageChangeListener(pageChangeListener);
			viewPager.addOnPageChangeListener(pageChangeListener);
			// select current page
			String selectedTermKey = null;
			if (pagerAdapter.pageCodes != null)
			{
				// The preferred term comes from ActivityHelper unless a pending bookstore request
				// names a term, which then takes priority.
				selectedTermKey = ActivityHelper.getSelectedTermKey();
				if (openBookstoreOnStart)
					selectedTermKey = AppState.bookstorePendingId;
				titleView.setTag(selectedTermKey);
				// Falls back to the first tab when the preferred key is null or not among the page
				// codes.
				int selectedIndex = 0;
				for (int index = 0; index < pagerAdapter.pageCodes.length; index++)
				{
					if (selectedTermKey != null && selectedTermKey.equals(pagerAdapter.pageCodes[index]))
					{
						selectedIndex = index;
						break;
					}
				}
				viewPager.setCurrentItem(selectedIndex);
			}
			// Buildings are fetched only once per course load: the check on an empty termBuildings
			// skips the task when a previous run already filled it.
			if ((AppState2.isFeatureEnabled(FeatureFlags.MAP_CAMPUS, FeatureFlags.MAP_BUILDINGS) || hasBuildingsMap()) && AppState.termBuildings.isEmpty())
			{
				// pre-load the buildings
				BuildingLoadTask task = new BuildingLoadTask(this);
				task.executeOnExecutor(AppExecutors.getExecutor());
			}
			// Opens the bookstore automatically only when the pending id is the term that was
			// actually selected, so a pending id for a term with no tab does nothing.
			if (!StringUtils.isEmpty(selectedTermKey) && openBookstoreOnStart)
			{
				if (AppState.bookstorePending && !StringUtils.isEmpty(AppState.bookstorePendingId))
				{
					if (AppState.bookstorePendingId.equals(selectedTermKey))
						selectBookstore();
				}
			}
		}
	}

	private void selectBookstore()
	{
		// All four must exist, which means the pager has been built and a term is selected;
		// otherwise the tap is ignored.
		if (titleView != null && !StringUtils.isEmpty((String) titleView.getTag()) && viewPager != null && pagerAdapter != null)
		{
			String selectedTermKey = (String) titleView.getTag();
			// The tab title, usually the term description, is matched against member term ids as
			// well as the term key.
			String sectionDisplayText = (String) pagerAdapter.pageTitles[viewPager.getCurrentItem()];
			String buildingsUrl = null;
			if (AppState2.buildingsConfigHolder.get() != null)
				buildingsUrl = AppState2.buildingsConfigHolder.get().getString("buildingsUrl");
			// Campus-aware path: used when the campus map feature is on and a buildings URL of at
			// least two characters is configured; bookstore members are then matched by campus as
			// well as term.
			if (AppState2.isFeatureEnabled(FeatureFlags.MAP_CAMPUS, FeatureFlags.MAP_BUILDINGS) && !StringUtils.isEmpty(buildingsUrl) && buildingsUrl.length() >= 2)
			{
				// Restores a previously chosen campus from AppCache when AppState lost it.
				if (AppState.selectedCampus == null)
					restoreSelectedCampus();
				// init list of campus
				if (AppState.campuses.isEmpty())
				{
					// With no campus list yet, pending bookstore state is dropped and
					// CampusLoadTask fetches campuses and then shows the picker; the user's choice
					// continues the flow from the picker.
					resetBookstoreState();
					CampusLoadTask task = new CampusLoadTask(this);
					task.executeOnExecutor(AppExecutors.getExecutor());
				}
				else
				{
					// Several campuses and none chosen: the picker decides; a single campus is
					// chosen automatically without asking.
					if (AppState.selectedCampus == null && AppState.campuses.size() > 1)
					{
						resetBookstoreState();
						showCampusPicker();
					}
					else if (AppState.campuses.size() == 1)
					{
						AppState.selectedCampus = AppState.campuses.get(0);
					}
				}
				// Stops here while the campus is still unknown, for example while CampusLoadTask
				// or the picker is pending.
				if (AppState.selectedCampus == null)
					return;
				String campusName = AppState.selectedCampus.getCampusName();
				// A member without term and dates matches on campus name alone but only when an
				// active term id is already set; otherwise its term id must contain the term key
				// or tab title, e.g. a term id of "T1,T2" matches the key "T2".
				for (BookstoreMember m : AppState.bookstoreEntries)
				{
					// The first matching member wins because of the breaks, so members are tried
					// in the order of AppState.bookstoreEntries.
					if (StringUtils.isEmpty(m.termId) && m.startDate == 0 && m.endDate == 0 && !StringUtils.isEmpty(bookstoreActiveTermId))
					{
						if (!StringUtils.isEmpty(m.campusName) && !StringUtils.isEmpty(campusName) && !StringUtils.isEmpty(m.memberId)  && m.campusName.equalsIgnoreCase(campusName))
						{
							bookstoreMemberId = m.memberId;
							if (!StringUtils.isEmpty(m.bookstoreId))
								selectedBookstoreId = m.bookstoreId;
							break;
						}
					}
					// match term-id to configured accounts
					else if (m.termId != null && (m.termId.contains(selectedTermKey) || m.termId.contains(sectionDisplayText)))
					{
						if (!StringUtils.isEmpty(m.campusName) && !StringUtils.isEmpty(campusName) && !StringUtils.isEmpty(m.memberId) && m.campusName.equalsIgnoreCase(campusName))
						{
							bookstoreMemberId = m.memberId;
							bookstoreActiveTermId = m.termId;
							if (!StringUtils.isEmpty(m.bookstoreId))
								selectedBookstoreId = m.bookstoreId;
							break;
						}
					}
				}
				// Without both a member id and an active term id the page fragment is not told to
				// open the bookstore.
				if (StringUtils.isEmpty(bookstoreMemberId) || StringUtils.isEmpty(bookstoreActiveTermId))
					return;
			}
			else
			{
				// validate info for bookstore id
				if (!AppState.bookstoreEntries.isEmpty())
				{
					// Non-campus path: term ids must equal the term key or tab title ignoring
					// case, so "T1,T2" does not match "T2" here as it would in the campus path.
					List<BookstoreMember> matchingMembers = new ArrayList<BookstoreMember>();
					for (BookstoreMember m : AppState.bookstoreEntries)
					{
						// check for matching term
						if (!StringUtils.isEmpty(m.termId) && (m.termId.equalsIgnoreCase(selectedTermKey) || m.termId.equalsIgnoreCase(sectionDisplayText)))
							matchingMembers.add(m);
					}
					// With no exact term match the first bookstore entry is used, so a single
					// configured member serves every term.
					BookstoreMember member = AppState.bookstoreEntries.first();
					if (!matchingMembers.isEmpty())
					{
						member = matchingMembers.get(0);
					}
					if (!StringUtils.isEmpty(member.memberId))
					{
						bookstoreMemberId = member.memberId;
						if (!StringUtils.isEmpty(member.termId))
							bookstoreActiveTermId = member.termId;
						if (!StringUtils.isEmpty(member.bookstoreId))
							selectedBookstoreId = member.bookstoreId;
					}
				}
				if (StringUtils.isEmpty(bookstoreMemberId) || StringUtils.isEmpty(bookstoreActiveTermId))
					return;
			}
			// Hands off to the visible page fragment, which opens the bookstore;
			// selectPageFragment also clears the pending request once it reaches the fragment.
			pagerAdapter.selectPageFragment(viewPager.getCurrentItem());
		}
	}

	private void resetBookstoreState()
	{
		// Clears both the local auto-open flag and the shared pending request so it is not
		// replayed on the next pager build.
		openBookstoreOnStart = false;
		AppState.bookstorePending = false;
		AppState.bookstorePendingId = null;
		AppState.pendingTermId = null;
	}

	private void showCampusPicker()
	{
		if (!AppState.campuses.isEmpty())
		{
			// Labels are built in the order of AppState.campuses, so the picked list index maps
			// straight back to a campus.
			String[] items = new String[AppState.campuses.size()];
			for (int i = 0; i < AppState.campuses.size(); i++)
				items[i] = AppState.campuses.get(i).getDisplayName();
			progressDialog = DialogFactory.createListDialog(this, items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Tapping a list row reports its index, which only records the choice; the
					// positive button applies it and the negative button does nothing.
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The static index starts at 0 when the dialog opens, so confirming
							// without tapping a row picks the first campus.
							AppState.selectedCampus = AppState.campuses.get(selectedCampusIndex);
							// Persisted so restoreSelectedCampus and onCreate pick the same campus
							// next time.
							AppCache.getInstance().putValue("com.dub.app.map_campus_selected", AppState.selectedCampus.serialize());
							if (CoursesScreen.this.titleView != null && !StringUtils.isEmpty((String) CoursesScreen.this.titleView.getTag()) && CoursesScreen.this.viewPager != null && pagerAdapter != null)
							{
								String selectedTermKey = (String) CoursesScreen.this.titleView.getTag();
								String sectionDisplayText = (String) pagerAdapter.pageTitles[CoursesScreen.this.viewPager.getCurrentItem()];
								if (AppState.selectedCampus != null)
								{
									String campusName = AppState.selectedCampus.getCampusName();
									for (BookstoreMember m : AppState.bookstoreEntries)
									{
										if (StringUtils.isEmpty(m.termId) && m.startDate == 0 && m.endDate == 0 && !StringUtils.isEmpty(bookstoreActiveTermId))
										{
											if (!StringUtils.isEmpty(m.campusName) && !StringUtils.isEmpty(campusName) && !StringUtils.isEmpty(m.memberId)  && m.campusName.equalsIgnoreCase(campusName))
											{
												bookstoreMemberId = m.memberId;
												if (!StringUtils.isEmpty(m.bookstoreId))
													selectedBookstoreId = m.bookstoreId;
												break;
											}
										}
										// match term-id to configured accounts
										else if (m.termId != null && (m.termId.contains(selectedTermKey) || m.termId.contains(sectionDisplayText)))
										{
											if (!StringUtils.isEmpty(m.campusName) && !StringUtils.isEmpty(campusName) && !StringUtils.isEmpty(m.memberId) && m.campusName.equalsIgnoreCase(campusName))
											{
												bookstoreMemberId = m.memberId;
												bookstoreActiveTermId = m.termId;
												if (!StringUtils.isEmpty(m.bookstoreId))
													selectedBookstoreId = m.bookstoreId;
												break;
											}
										}
									}
									// Same member matching as selectBookstore's campus path; the
									// fragment is told to open the bookstore only if a member and
									// term were found.
									if (!StringUtils.isEmpty(bookstoreMemberId) && !StringUtils.isEmpty(bookstoreActiveTermId))
									{
										pagerAdapter.selectPageFragment(CoursesScreen.this.viewPager.getCurrentItem());
									}
								}
							}
							break;
						default:
							selectedCampusIndex = which;
							break;
					}
				}
			}, this.getString(R.string.choose_campus_title));
			// Reset before showing so a previous session's row index does not carry over.
			selectedCampusIndex = 0;
			progressDialog.show();
		}
	}

	private void restoreSelectedCampus()
	{
		// The stored value is parsed back into a CampusRole; when nothing is stored the current
		// selection is left as it is.
		if (AppCache.getInstance().getStoredValue("com.dub.app.map_campus_selected") != null)
		{
			AppState.selectedCampus = new CampusRole(AppCache.getInstance().getStoredValue("com.dub.app.map_campus_selected"));
		}
	}

	public static boolean hasBuildingsMap()
	{
		// True only for a buildings URL that passes isValidUrl, which lets the map option appear
		// even when the map feature flags are off.
		if (AppState2.buildingsConfigHolder.get() != null)
		{
			String buildingsUrl = AppState2.buildingsConfigHolder.get().getString("buildingsUrl");
			if (!StringUtils.isEmpty(buildingsUrl) && isValidUrl(buildingsUrl))
				return true;
		}
		return false;
	}

	public static boolean isValidUrl(String url)
	{
		if (!StringUtils.isEmpty(url))
		{
			// matches() requires the whole string to fit: it must start with http or https
			// followed by "://", and the final character may not be a period, comma, colon,
			// semicolon, question mark or exclamation mark, so a URL ending in a period fails.
			String regex = "\\b(https?|http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
			Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(url);
			return m.matches();
		}
		return false;
	}

	public static CourseList.CourseItem[] getCourseSections(String termKey)
	{
		// Returns an empty array rather than null for a null key or an uncached term, so callers
		// can loop without checks.
		CourseList.CourseItem[] sections = new CourseList.CourseItem[0];
		if (termKey != null)
		{
			List<CourseList.CourseItem> sectionsTemp = CourseCache.getSections(termKey);
			if (sectionsTemp != null)
				sections = sectionsTemp.toArray(new CourseList.CourseItem[0]);
		}
		return sections;
	}

	public static void loadConfigIfMissing()
	{
		// Builds module config from the stored config preference only when no config has been
		// loaded in this process; parse or init errors are printed and leave config unset.
		if (AppState2.configNode == null)
		{
			ConfigNode config = ConfigLoadTask.parseConfig(AppState.getPref("com.dub.app.config"));
			if (config != null)
			{
				try
				{
					if (config.getNode(ConfigKeys.MODULES) != null)
					{
						ConfigLoadTask.initModules(config);
					}
				}
				catch (Exception ex)
				{
					ThrowableExtension.printStackTrace(ex);
				}
			}
		}
	}

	public static List<String> getSortedTermKeys()
	{
		// Filtered active terms in SectionComparator order, then reversed.
		return getFilteredTermKeys(true, true);
	}

	public static List<String> getAllTermKeys()
	{
		// Filtered active terms in cache order, without sorting or reversal; the same active-term
		// filter and fallback apply.
		return getFilteredTermKeys(false, false);
	}

	private void updateAnnouncementCount(String termKey)
	{
		// update the announcement count
		List<CourseList.CourseItem> sections = CourseCache.getSections(termKey);
		if (sections != null)
		{
			// Sums the announcement counts of every section with an id; sections without an id add
			// nothing, and the total is stored as a string preference.
			int count = 0;
			for (CourseList.CourseItem section : sections)
			{
				String value = section.getSectionId();
				if (StringUtils.isEmpty(value))
					continue;
				count += ActivityHelper.countAnnouncements(value, this);
			}
			AppState.setPref(this, "com.dub.app.vanilla.pull_count_announcements", String.valueOf(count));
		}
	}

	public static boolean isAnyFeatureVisible()
	{
		ConfigNode features = AppState2.profileHolder.get();
		// True when any one of the five course feature flags is on; missing flags count as off.
		return parseFlag(features.getString("assignmentsvisible"), false)
				|| parseFlag(features.getString("discussionsvisible"), false)
				|| parseFlag(features.getString("gradesvisible"), false)
				|| parseFlag(features.getString("announcementsvisible"), false)
				|| parseFlag(features.getString("rostervisible"), false);
	}

	private CourseList.CourseItem findSection(String sectionId)
	{
		try
		{
			// Searches only the term in the titleView tag, so a pushed course from another term is
			// not found and null is returned.
			if (titleView == null || StringUtils.isEmpty((String) titleView.getTag()))
				return null;
			CourseList.CourseItem[] sections = CoursesScreen.getCourseSections((String) titleView.getTag());
			for (CourseList.CourseItem section : sections)
			{
				String value = section.getSectionId();
				if (StringUtils.isEmpty(value))
					continue;
				// compare if same section
				if (value.equalsIgnoreCase(sectionId))
					return section;
			}
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);
		}
		return null;
	}

	private void loadServiceInfo()
	{
		// Runs only when no config is loaded, as on a cold start from a push; it rebuilds modules
		// from the stored config and copies the app info values into preferences and Defaults.
		if (AppState2.configNode == null)
		{
			ConfigNode config = ConfigLoadTask.parseConfig(AppState.getPref("com.dub.app.config"));
			if (config != null)
			{
				try
				{
					if (config.getNode(ConfigKeys.MODULES) != null)
					{
						ConfigLoadTask.initModules(config);
						if (AppState2.infoHolder.get() != null)
						{
							// The organization is written even when empty, while service tag,
							// stage and mobile app id are written only when present.
							String orgId = AppState2.infoHolder.get().getString("organization");
							AppState.setPref("com.dub.app.info_organization", orgId);
							Defaults.getInstance().setOrganization(orgId);
							String srvTag = AppState2.infoHolder.get().getString("serviceTag");
							String appStage = AppState2.infoHolder.get().getString("reportTracker");
							if (!StringUtils.isEmpty(srvTag))
							{
								AppState.setPref("com.dub.app.info_servicetag", srvTag);
								Defaults.getInstance().setServiceTag(srvTag);
							}
							if (!StringUtils.isEmpty(appStage))
							{
								AppState.setPref("com.dub.app.info_stage", appStage);
								Defaults.getInstance().setStage(appStage);
							}
							String mobAppId = AppState2.infoHolder.get().getString("mobileAppId");
							if (!StringUtils.isEmpty(mobAppId))
							{
								AppState.setPref("com.dub.app.info_mobileappid", mobAppId);
								Defaults.getInstance().setMobileAppId(mobAppId);
							}
						}
						// update style
						Style.applyTheme(this);
					}
				}
				catch (Exception ex)
				{
					ThrowableExtension.printStackTrace(ex);
				}
			}
		}
	}

	/**
	 * Open course details based on push data.
	 */
	private void openCourseDetail()
	{
		try
		{
			// If the section is not in the current term, pushCourseId is kept, so a later load
			// retries the lookup.
			CourseList.CourseItem section = findSection(pushCourseId);
			if (section != null)
			{
				AppState.selectedCourse = section;
				Intent intent = new Intent(this, CoursesDetailScreen.class);
				intent.putExtra("com.dub.app.banner_title", CourseTitleFormatter.getCourseTitle(AppState.selectedCourse));
				intent.putExtra("com.dub.app.banner_button_label", bannerTitle);
				if (!StringUtils.isEmpty(pushActionId))
				{
					intent.putExtra("com.dub.app.vanilla.push_service_action_id", pushActionId);
				}
				intent.putExtra("com.dub.app.refresh", true);
				// Reuses an existing detail screen on top of the stack rather than stacking
				// another one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				EventTracker.getInstance().trackEventName("Courses Detail");
				// Cleared only after a successful launch so the same push opens the detail once.
				pushCourseId = null;
			}
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Display warning message and add the courses of the current term to Calendar.
	 */
	private void confirmAddToCalendar()
	{
		// Confirmation is required before writing events; the sections come from the term in the
		// titleView tag at the moment the user confirms.
		Dialog warningDialog = DialogFactory.createConfirmDialog(this, this.getString(R.string.courses_calendar_warning_msg), this.getString(R.string.yes), this.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// An uncached term yields null and no export task is started, but the
						// dialog is still dismissed.
						List<CourseList.CourseItem> sections = CourseCache.getSections((String) titleView.getTag());
						if (sections != null)
						{
							CourseList.CourseItem[] sectionArray = (CourseList.CourseItem[]) sections.toArray(new CourseList.CourseItem[0]);
							new CalendarExportTask().executeOnExecutor(AppExecutors.getExecutor(), sectionArray);
						}
						break;
					default:
						// Any other button returns without calling dismiss.
						return;
				}
				dialog.dismiss();
			}
		});
		warningDialog.show();
	}

	@Override
	public void onBackPressed()
	{
		// A push launch may have no activity beneath it, so Home is started first before this
		// screen closes.
		if (openedFromPush && !isRootScreen())
		{
			super.startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// force-stop loading if needed
		setLoading(false);
		// setLoading(false) just before this decrements the counter and dismisses the progress
		// dialog if the count drops to zero.
		super.finish();
	}

	@Override
	public void onClick(View v)
	{
		// Header back, overflow, refresh and bookstore views and popup rows all share this
		// listener and are told apart by view id.
		switch (v.getId())
		{
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				if (openedFromPush && !isRootScreen())
				{
					super.startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				finish();
				break;
			case R.id.header_overflow_view_id:
				showOverflowMenu(v, homeNavigable);
				break;
			case R.id.header_refresh_view_id:
				// Refresh is ignored while any load counted by setLoading is in progress.
				if (isLoading())
					return;
				reloadCourses();
				break;
			case R.id.bookstore_container_id:
				if (!isLoading() && pagerAdapter != null)
					selectBookstore();
				break;
			case R.id.popup_list_item_id:
				// auto-dismiss popup menu for all options
				if (popupMenu.isShowing())
					popupMenu.dismiss();
				// Popup rows carry their label as the tag; the tag is compared with the option
				// strings below to pick the action.
				clearPopupState();
				String tag = (String) v.getTag();
				if (tag.equalsIgnoreCase(this.getString(R.string.courses_refresh_option)))
				{
					if (isLoading())
						return;
					reloadCourses();
				}
				else
				if (tag.equalsIgnoreCase(this.getString(R.string.courses_calendar_option)))
				{
					if (AppUtils.hasCalendarPermission(this))
					{
						if (!StringUtils.isEmpty((String) titleView.getTag()))
							confirmAddToCalendar();
					}
					else
					{
						// Calendar access is requested at runtime; the request code 205 is what
						// onRequestPermissionsResult matches to resume with confirmAddToCalendar.
						IntentLauncher.requestPermissions(this, new String[]{ Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR }, 205);
					}
				}
				else
				if (tag.equalsIgnoreCase(this.getString(R.string.courses_map_option)))
				{
					// reset selection
					AppState.selectedCourse = null;
					// The map screen gets the current term key as its banner title, and the
					// selected course is cleared so it shows buildings for the whole term.
					Intent intent = new Intent(this, CoursesMapScreen.class);
					intent.putExtra("com.dub.app.banner_title", (String)titleView.getTag());
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					EventTracker.getInstance().trackEventName(EventTracker.coursesMapViewEvent);
				}
				break;
		}
	}

	public void reloadCourses()
	{
		// reset map cache if available
		AppState.cachedCampuses.clear();
		// Locks the same object as BuildingLoadTask, so clearing cannot interleave with a
		// background run that is filling the map; the next setupPager then reloads buildings.
		synchronized (AppState.termBuildings)
		{
			AppState.termBuildings.clear();
		}
		// start loading courses
		new TermLoadTask(this, url, privateModule, true, createLoadCallback()).executeOnExecutor(AppExecutors.getExecutor());
	}

	private void showLoading(boolean loading)
	{
		if (isFinishing())
			return;
		try
		{
			// The main container is hidden in both states; the load callback shows it again or
			// shows the empty state after the load.
			findViewById(R.id.courses_main_container).setVisibility(View.GONE);
			findViewById(R.id.courseProgress).setVisibility(loading ? View.VISIBLE : View.GONE);
			TextView msg = (TextView) findViewById(R.id.infoMsg);
			msg.setVisibility(loading ? View.VISIBLE : View.GONE);
			msg.setText(this.getString(loading ? R.string.courses_loading_msg : R.string.msg_no_courses));
			findViewById(R.id.empty_container).setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);
		}
	}

	@Override
	public void setLoading(boolean loading)
	{
		// Only the transition to 1 creates a dialog and only the return to 0 dismisses it;
		// intermediate counts leave the dialog as it is.
		loadingCount += loading ? 1 : -1;
		if (loadingCount == 1)
		{
			progressDialog = DialogFactory.createProgressDialog(this, this.getString(R.string.please_wait), this.getString(R.string.courses_loading_msg));
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
		else
		if (loadingCount == 0)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	@Override
	public boolean isLoading()
	{
		// Any non-zero count, including a negative one, counts as loading.
		return loadingCount != 0;
	}

	@Override
	public void onAuthError()
	{
		try
		{
			// The stored password is cleared first so later private loads prompt for sign-in.
			AppState.setPref(this, "com.dub.app.auth_password", null);
			// With a push handler the tracking id from the intent is passed on; otherwise
			// HomeScreen receives this intent to replay after sign-in, and this screen closes.
			if (AppState.pushHandler != null)
				AppState.pushHandler.handlePushTrack(getIntent().getStringExtra("track"));
			else
			{
				HomeScreen.pendingIntent = getIntent();
				finish();
			}
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);
		}
	}

	private long parseDate(String sDate)
	{
		try
		{
			// Non-lenient "MM/dd/yyyy" parsing rejects values such as month 13 instead of rolling
			// them over; a rejected value returns 0, which the rest of the code treats as no date.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			dateFormat.setLenient(false);
			Date d = dateFormat.parse(sDate);
			long m = d.getTime();
			int offset = -1; // force offset to beginning of the day
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(m);
			// With offset fixed at -1 the hour, minute, second and AM/PM fields are zeroed, giving
			// midnight at the start of the parsed day in the device time zone.
			c.set(Calendar.HOUR, offset > 0 ? 12 : 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.AM_PM, offset > 0 ? 1 : 0);
			m = c.getTimeInMillis();
			return m;
		}
		catch (ParseException ex)
		{
			ThrowableExtension.printStackTrace(ex);
		}
		return 0L;
	}

	public boolean isCurrentCourseActive()
	{
		// Used to set footer visibility for the shown term; a match without a date window sets
		// bookstoreMemberId as a side effect.
		long today = Calendar.getInstance().getTimeInMillis();
		boolean isMatchingActiveCourse = false;
		if (titleView != null && !StringUtils.isEmpty((String) titleView.getTag()) && viewPager != null && pagerAdapter != null)
		{
			String selectedTermKey = (String) titleView.getTag();
			String sectionDisplayText = null;
			if (pagerAdapter.pageTitles != null)
				sectionDisplayText = (String) pagerAdapter.pageTitles[viewPager.getCurrentItem()];
			try
			{
				// For dated members the end date is midnight at the start of its day, so one day
				// is added to keep the whole end day active; e.g. with an end at midnight and
				// today at noon of that day, end plus a day is still ahead.
				for (BookstoreMember m : AppState.bookstoreEntries)
				{
					if (StringUtils.isEmpty(m.termId) && m.startDate == 0 && m.endDate == 0)
					{
						// member without term or dates matches the active term id
						if (!StringUtils.isEmpty(bookstoreActiveTermId) && (bookstoreActiveTermId.equalsIgnoreCase(selectedTermKey) || (!StringUtils.isEmpty(sectionDisplayText) && bookstoreActiveTermId.equalsIgnoreCase(sectionDisplayText))))
						{
							bookstoreMemberId = m.memberId;
							isMatchingActiveCourse = true;
							break;
						}
					}
					else if (m.termId != null && (m.termId.equalsIgnoreCase(selectedTermKey)  || (!StringUtils.isEmpty(sectionDisplayText) && m.termId.equalsIgnoreCase(sectionDisplayText))))
					{
						// only terms within their date range
						if (m.startDate <= today && (m.endDate + DateUtils.DAY_IN_MILLIS) >= today)
						{
							isMatchingActiveCourse = true;
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				ThrowableExtension.printStackTrace(ex);
			}
		}
		// Even a matching member gives false when purchased textbooks are disabled in the profile
		// or config.
		return purchasedTextbooksVisible && isMatchingActiveCourse;
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Updates the term tag and footer as the user drags, so the bookstore footer tracks
			// the page under the finger.
			if (!pageSelecting) {
				if (pagerAdapter.pageCodes == null || pagerAdapter.pageCodes.length < position)
					return;
				String key = pagerAdapter.pageCodes[position];
				if (key == null)
					return;
				titleView.setTag(key);
				footerView.setVisibility(isCurrentCourseActive() ? View.VISIBLE : View.GONE);
				pagerAdapter.showPageFragment(position);
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			// Set before the updates so onPageScrolled stops repeating this work.
			pageSelecting = true;
			if (pagerAdapter.pageCodes == null || pagerAdapter.pageCodes.length < position)
			{
				pageSelecting = false;
				return;
			}
			String key = pagerAdapter.pageCodes[position];
			if (key == null)
			{
				return;
			}
			titleView.setTag(key);
			footerView.setVisibility(isCurrentCourseActive() ? View.VISIBLE : View.GONE);
			pagerAdapter.showPageFragment(position);
		}
	};

	/**
	 * Builds one CoursesFragment per term key and keeps its own map of them so the screen can
	 * reach the live fragment for the current page.
	 */
	public class TermPagerAdapter extends FragmentPagerAdapter
	{
		private String[] pageCodes;
		private String[] pageTitles;
		/**
		 * Keyed by term key in insertion order; it lets showPageFragment and selectPageFragment
		 * reach the fragment without asking the FragmentManager.
		 */
		private LinkedHashMap<String, Fragment> fragmentCache = new LinkedHashMap<String, Fragment>();

		TermPagerAdapter(FragmentManager fm, String[] pageKeys)
		{
			super(fm);
			this.pageCodes = pageKeys;
			// A title is added only for keys with cached sections; lookups below check the array
			// length and fall back to the term code.
			List<String> titles = new ArrayList<String>();
			for (String key : this.pageCodes)
			{
				List<CourseList.CourseItem> sectionList = CourseCache.getSections(key);
				if (sectionList != null && !sectionList.isEmpty())
				{
					CourseList.CourseItem section = sectionList.get(0);
					String title = key;
					if (section != null)
					{
						String value = (String) section.getProperty("SectionTermDescription");
						if (!StringUtils.isEmpty(value))
							title = value;
					}
					titles.add(title);
				}
			}
			// add titles if needed
			if (!titles.isEmpty())
				this.pageTitles = titles.toArray(new String[0]);
		}

		/**
		 * Notifies the page only when its fragment is attached and visible; errors such as an
		 * index outside pageCodes are printed and ignored.
		 */
		public void showPageFragment(int position)
		{
			try
			{
				if (fragmentCache.containsKey(this.pageCodes[position]))
				{
					CoursesFragment fragment = (CoursesFragment) fragmentCache.get(this.pageCodes[position]);
					if (fragment != null && fragment.isAdded() && fragment.isVisible())
					{
						fragment.onPageShown();
					}
				}
			}
			catch (Exception ex)
			{
				ThrowableExtension.printStackTrace(ex);
			}
		}

		/**
		 * Opening the bookstore in the fragment consumes the pending request, which is why the
		 * pending state is reset only when the fragment was reached.
		 */
		void selectPageFragment(int position)
		{
			try
			{
				if (fragmentCache.containsKey(this.pageCodes[position]))
				{
					CoursesFragment fragment = (CoursesFragment) fragmentCache.get(this.pageCodes[position]);
					if (fragment != null && fragment.isAdded() && fragment.isVisible())
					{
						fragment.onPageSelected();
						resetBookstoreState();
					}
				}
			}
			catch (Exception ex)
			{
				ThrowableExtension.printStackTrace(ex);
			}
		}

		@Override
		public int getCount()
		{
			return pageCodes.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// FragmentPagerAdapter may return a fragment restored by the FragmentManager instead
			// of calling getItem, so the cache is refreshed with the instance actually in use.
			Object item = super.instantiateItem(container, position);
			fragmentCache.put(this.pageCodes[position], (Fragment) item);
			return item;
		}

		@Override
		public Fragment getItem(int position)
		{
			// A cached fragment is returned directly so the same instance is reused for a term.
			if (fragmentCache.containsKey(this.pageCodes[position]))
				return fragmentCache.get(this.pageCodes[position]);
			// Each new page receives the current auto-open flag, so fragments created while a
			// bookstore request is pending can act on it.
			CoursesFragment fragment = CoursesFragment.newInstance(this.pageCodes[position], (pageTitles != null && pageTitles.length > position) ? pageTitles[position] : this.pageCodes[position], openBookstoreOnStart);
			fragmentCache.put(this.pageCodes[position], fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			if (pageTitles != null && pageTitles.length > position)
				return pageTitles[position];
			return pageCodes[position]; // use term-code by default
		}
	}

	/**
	 * Interim holder for bookstore association data.
	 */
	public static class BookstoreMember
	{
		public String campusName;
		public String memberId;
		public String termId;
		/**
		 * Start and end are epoch milliseconds at local midnight from parseDate, or 0 when not
		 * configured; a member with no term id and both dates 0 is matched by campus alone in the
		 * bookstore lookups.
		 */
		public long startDate = 0;
		public long endDate = 0;
		public int index = 0;
		public String bookstoreId;

		public BookstoreMember(String campus, String member, String term, long start, long end, int pos, String bookId)
		{
			this.campusName = campus;
			this.memberId = member;
			this.termId = term;
			this.startDate = start;
			this.endDate = end;
			this.index = pos;
			this.bookstoreId = bookId;
		}
	}

	/**
	 * Async task extension to load course terms and invoke the {@link Updatable} callback.
	 */
	private static class TermLoadTask extends CoursesLoadTask
	{
		/**
		 * Receives reset before loading and update with the result; null disables both callbacks.
		 */
		private Updatable<Map<String, TreeSet<CourseList.CourseItem>>> listener;

		/**
		 * Init term loading task.
		 * 
		 * @param ctx
		 *            The courses screen
		 * @param url
		 *            The base URL
		 * @param isPrivate
		 *            Indicates that the request needs authentication
		 * @param force
		 *            Force a data refresh
		 * @param listener
		 *            The callback listner
		 */
		public TermLoadTask(CoursesScreen ctx, String url, boolean isPrivate, boolean force, Updatable<Map<String, TreeSet<CourseList.CourseItem>>> listener)
		{
			super(ctx, url, isPrivate, force);
			this.listener = listener;
		}

		/**
		 * Invoke on load completion.
		 * 
		 * @param sections
		 *            The loaded sections by term
		 */
		protected void onTermsLoaded(Map<String, TreeSet<CourseList.CourseItem>> sections)
		{
			if (listener != null)
				listener.update(sections);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The loaded map is handed to the screen's callback, which then reads CourseCache to
			// build the pager.
			onTermsLoaded((Map<String, TreeSet<CourseList.CourseItem>>) result);
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the background load, letting the screen show its
			// loading state.
			if (listener != null)
				listener.reset();
		}
	}

	/**
	 * Async task extension to load campus data and show the campus picker.
	 */
	private static class CampusLoadTask extends BuildingsTask
	{
		/**
		 * Static so a second task does not open another copy while one error dialog is still
		 * showing.
		 */
		private static Dialog unableCampusDialog;
		private CoursesScreen screen;

		/**
		 * Init campus loading task.
		 * 
		 * @param context
		 *            The courses screen
		 */
		CampusLoadTask(CoursesScreen context)
		{
			super(context);
			this.screen = context;
		}

		protected void onCampusLoaded(Map<String, TreeSet<CampusRole>> campus)
		{
			// Balances the setLoading(true) from onPreExecute; the picker is shown only when a
			// campus map came back and the screen is still open.
			this.screen.setLoading(false);
			if (!this.screen.isFinishing() && campus != null)
			{
				this.screen.showCampusPicker();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onCampusLoaded((Map<String, TreeSet<CampusRole>>) result);
		}

		@Override
		protected void onPreExecute()
		{
			screen.setLoading(true);
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			// A null progress value signals that campuses could not be loaded; the error dialog's
			// dismiss listener is the screen, so closing it also leaves a non-root screen.
			if (values == null)
			{
				// show error message
				if (!screen.isFinishing() && (unableCampusDialog == null || !unableCampusDialog.isShowing()))
				{
					unableCampusDialog = DialogFactory.createConfirmDialog(this.screen, this.screen.getString(R.string.unable_campus_msg), this.screen.getString(R.string.close), null, null);
					unableCampusDialog.setOnDismissListener(this.screen);
					unableCampusDialog.show();
				}
			}
		}
	}

	/**
	 * Async task extension to load building data and map it to the terms.
	 */
	private static class BuildingLoadTask extends DefaultBuildingsTask
	{
		BuildingLoadTask(CoursesScreen ctx)
		{
			super(ctx);
		}

		@Override
		protected Map<String, TreeSet<CampusRole>> fetchBuildings(Object... p)
		{
			// Building data from the base task is mapped onto terms here, still on the background
			// thread, before the result reaches onPostExecute.
			Map<String, TreeSet<CampusRole>> t = super.fetchBuildings(p);
			synchronized (AppState.termBuildings)
			{
			// Mapping runs only when buildings arrived, no mapping exists yet and courses are
			// cached, so a second task after the first one filled the map adds nothing.
			if (!t.isEmpty() && AppState.termBuildings.size() == 0 && !CourseCache.isEmpty())
			{
				List<String> termKeys = CourseCache.getTermKeys();
				for (String key : termKeys)
					AppState.termBuildings.put(key, new TreeSet<CampusRole>(new Comparators.BuildingComparator()));
				// Every term gets an empty, comparator-ordered set first, so the map option's
				// emptiness check and later lookups see an entry even for terms without matches.
				for (String key : termKeys)
				{
					if (StringUtils.isEmpty(key))
						continue;
					TreeSet<CampusRole> tlist = AppState.termBuildings.get(key);
					List<CourseList.CourseItem> slist = CourseCache.getSections(key);
					if (slist == null || slist.isEmpty())
						continue;
					for (CourseList.CourseItem s : slist)
					{
						MeetingSchedule sectionMeeting = s.getSchedule();
						if (sectionMeeting == null)
							continue;
						MeetingTime[] meetings = sectionMeeting.getMeetings();
						if (meetings == null)
							continue;
						for (MeetingSchedule.MeetingTime e : meetings)
						{
							if (e == null)
								continue;
							Location sectionLocation = e.getLocation();
							if (sectionLocation == null)
								continue;
							String sectionBuildingId = sectionLocation.getBuildingId();
							if (StringUtils.isEmpty(sectionBuildingId))
								continue;

							// For each meeting only the first building found is added; the search
							// stops across all campuses once one matches.
							boolean match = false;
							for (String k : t.keySet())
							{
								TreeSet<CampusRole> cList = t.get(k);
								if (cList == null)
									continue;
								for (CampusRole b : cList.toArray(new CampusRole[0]))
								{
									// A building matches when its building id equals the meeting's
									// building id, or, given a non-empty id, when its campus name
									// does.
									String bId = (String) b.getValue("X-D-BLDG-ID");
									String addr = (String) b.getCampusName();
									if (!StringUtils.isEmpty(bId) && (bId.equals(sectionBuildingId) || (!StringUtils.isEmpty(addr) && addr.equals(sectionBuildingId))))
									{
										match = true;
										tlist.add(b);
										break;
									}
								}
								if (match)
									break;
							}
						}
					}
				}
			}
			}
			return t;
		}

		/**
		 * Nothing is done on completion; the result is used through AppState.termBuildings, which
		 * the menu and map screen read.
		 */
		protected void onBuildingsLoaded(Map<String, TreeSet<CampusRole>> campus)
		{
		}

		@Override
		protected Object doInBackground(Object[] p)
		{
			return fetchBuildings(p);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onBuildingsLoaded((Map<String, TreeSet<CampusRole>>) result);
		}
	}

	/**
	 * Task to add course sections to the calendar as events.
	 */
	public class CalendarExportTask extends GenericTask
	{
		/**
		 * A separate progress dialog from the screen's static one, so export progress does not
		 * touch the loading counter.
		 */
		private Dialog progressDialog = null;
		/**
		 * Counts sections processed, not events written; showResult uses it to pick the singular
		 * or plural success message.
		 */
		private int eventCount = 0;

		private String formatToday()
		{
			// Used as the date for meetings that have no start or end date.
			Calendar now = Calendar.getInstance();
			SimpleDateFormat iCalDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			return iCalDate.format(now.getTime());
		}

		private String formatIcsDate(long val)
		{
			try
			{
				// The seconds are fixed to the literal "00", so the output has the form
				// yyyyMMddTHHmm00 for the recurrence end.
				SimpleDateFormat iCalDate = new SimpleDateFormat("yyyyMMdd'T'HHmm'00'", Locale.ENGLISH);
				iCalDate.setLenient(false);
				return iCalDate.format(new Date(val));
			}
			catch (Exception ex)
			{
				ThrowableExtension.printStackTrace(ex);
			}
			return "";
		}

		private String emptyIfNull(String value)
		{
			if (StringUtils.isEmpty(value))
				return "";
			return value;
		}

		private long parseDateMillis(String dateStr)
		{
			// A null string yields 0; other strings go to DateHelper, whose result is compared as
			// epoch milliseconds.
			if (dateStr == null)
				return 0L;
			return DateHelper.parseTimestamp(dateStr);
		}

		/**
		 * Add course sections to calendar.
		 * 
		 * @param sections
		 *            The sections to update as calendar events
		 * @return True if the add succeeds
		 */
		protected Boolean addSectionsToCalendar(CourseList.CourseItem... sections)
		{
			boolean completed = false;
			CourseList.CourseItem section;
			try
			{
				boolean singleLetterMode = false;
				// A string resource switches on single-letter weekday codes; only the exact value
				// SL_ENABLE, ignoring case, enables them.
				String jsonValueRaw = CoursesScreen.this.getString(R.string.USE_SINGLELETTER_DAYS);
				if (!StringUtils.isEmpty(jsonValueRaw) && jsonValueRaw.equalsIgnoreCase("SL_ENABLE"))
					singleLetterMode = true;
				for (CourseList.CourseItem sectionTemp : sections)
				{
					section = sectionTemp;
					// One event object per section; each meeting of that section overwrites its
					// fields and adds it to the calendar again.
					CourseSectionItem event = new CourseSectionItem();
					event.setType(1);
					eventCount += 1;
					String courseName = section.getName();
					// Title is "name - section title" when a course name exists, otherwise the
					// section title alone.
					event.setTitle(StringUtils.isEmpty(courseName) ? section.getSectionTitle() : courseName + " - " + emptyIfNull(section.getSectionTitle()));
					event.setDescription(section.getPath());
					MeetingSchedule sectionMeeting = section.getSchedule();
					if (sectionMeeting != null)
					{
						MeetingTime[] meetings = sectionMeeting.getMeetings();
						if (meetings.length > 0)
						{
							for (MeetingTime mt : meetings)
							{
								// Location text collects the non-empty name, building, building id
								// and room, each on its own line, and is also appended to the
								// description.
								Location location = mt.getLocation();
								String sectionLocation = "";
								if (location != null)
								{
									// get more location data
									String bldgStr = location.getBuilding();
									String nameStr = location.getName();
									String roomStr = location.getRoom();
									String idStr = location.getBuildingId();

									if (!StringUtils.isEmpty(nameStr))
										sectionLocation += nameStr + "\n";
									if (!StringUtils.isEmpty(bldgStr))
										sectionLocation += "Building:" + bldgStr + "\n";
									if (!StringUtils.isEmpty(idStr))
										sectionLocation += idStr + "\n";
									if (!StringUtils.isEmpty(roomStr))
										sectionLocation += "Room:" + roomStr + "\n";
								}
								if (!StringUtils.isEmpty(sectionLocation))
								{
									event.setDescription(section.getPath() + "\nLocation=" + sectionLocation);
									event.setLocation(sectionLocation);
								}
								// Missing times default to "0:00 AM" so date-only meetings still
								// parse into a timestamp.
								String sectionStartDate1 = StringUtils.isEmpty(mt.getStartDate()) ? formatToday() : mt.getStartDate();
								String sectionStartTime1 = mt.getStartTime();
								if (sectionStartTime1 == null)
									sectionStartTime1 = "0:00 AM";
								String sectionStart1 = sectionStartDate1 + " " + sectionStartTime1;
								event.setStart(parseDateMillis(sectionStart1));
								String sectionEndDate1 = StringUtils.isEmpty(mt.getEndDate()) ? formatToday() : mt.getEndDate();
								String sectionEndTime1 = mt.getEndTime();
								if (sectionEndTime1 == null)
									sectionEndTime1 = "0:00 AM";
								String sectionEnd1 = sectionEndDate1 + " " + sectionEndTime1;
								long endTimeval = parseDateMillis(sectionEnd1);
								// A meeting that ends before it starts stops the whole export with
								// false, so later meetings and sections are not added.
								if (endTimeval < parseDateMillis(sectionStart1))
								{
									// end before start
									return false;
								}
								// without times, end at the end date
								if (mt.getStartTime() == null && mt.getEndTime() == null)
								{
									// With no times at all the event runs until the parsed end
									// date instead of having a duration.
									event.setEndTime(endTimeval);
								}
								else
								{
									String sectionStartDate = sectionStartDate1;
									String sectionStartTime = mt.getEndTime();
									String sectionStart = sectionStartDate + " " + sectionStartTime;
									long s = parseDateMillis(sectionStart1);
									// Duration is the end time on the start date minus the start;
									// e.g. 9:00 AM to 10:30 AM gives 5,400,000 ms, which becomes
									// "P5400S".
									long e = parseDateMillis(sectionStart) - s;
									if (e < 1)
										e = 0;
									else
										e = e / DateUtils.SECOND_IN_MILLIS;
									event.setDuration("P" + e + "S");
								}
								// add output RRULE using the iCalendar recurrence syntax
								//
								// WEEKDAY=  "SU" /  "MO" /  "TU" /  "WE" /  "TH" / "FR" /  "SA"
								// FREQ=     "SECONDLY" / "MINUTELY" / "HOURLY" / "DAILY" / "WEEKLY" / "MONTHLY" / "YEARLY"
								// COUNT=    1 *DIGIT
								// UNTIL=    date (default in UTC)
								// DTSTART;TZID=America/New_York:19970105T083000
								// RRULE:FREQ=MONTHLY;BYMONTHDAY=2,15
								// RRULE:FREQ=YEARLY;INTERVAL=4;BYMONTH=11;BYDAY=TU;BYMONTHDAY=2,3,4,5,6,7,8
								//
								// Special UTC Usage
								// FREQ=DAILY;COUNT=10;UNTIL=19970829T045959Z
								// Local "Floating" Time
								// RRULE:FREQ=DAILY;COUNT=14 --> Every day for 2 weeks:
								//
								boolean useSingleLetterDays = singleLetterMode; // flag for single-letter days-of-week
								// Maps meeting days to BYDAY codes; e.g. "MOWE" gives "MO,WE,",
								// and in single-letter mode "MWF" gives "MO,WE,FR,". Sunday is
								// recognised only as "SU".
								StringBuilder weekDaysBuilder = new StringBuilder();
								String dateListStr = (String) mt.getValue("Days");
								if (!StringUtils.isEmpty(dateListStr))
								{
									if (dateListStr.contains("MO") || (useSingleLetterDays && dateListStr.contains("M")))
										weekDaysBuilder.append("MO,");
									if (dateListStr.contains("TU") || (useSingleLetterDays && dateListStr.contains("T")))
										weekDaysBuilder.append("TU,");
									if (dateListStr.contains("WE") || (useSingleLetterDays && dateListStr.contains("W")))
										weekDaysBuilder.append("WE,");
									if (dateListStr.contains("TH") || (useSingleLetterDays && dateListStr.contains("R")))
										weekDaysBuilder.append("TH,");
									if (dateListStr.contains("FR") || (useSingleLetterDays && dateListStr.contains("F")))
										weekDaysBuilder.append("FR,");
									if (dateListStr.contains("SA") || (useSingleLetterDays && dateListStr.contains("S")))
										weekDaysBuilder.append("SA,");
									if (dateListStr.contains("SU"))
										weekDaysBuilder.append("SU,");
								}
								// Events are written only when the end parses to a positive time;
								// a meeting whose end could not be parsed is skipped.
								if (endTimeval > 0)
								{
									// The recurrence end is pushed one day past the end timestamp
									// so meetings on the final date are still included.
									String dateStringObject = formatIcsDate(endTimeval + DateUtils.DAY_IN_MILLIS);
									String recurrenceRule = "FREQ=WEEKLY;UNTIL=" + dateStringObject + "Z";
									if (!StringUtils.isEmpty(weekDaysBuilder.toString()))
									{
										// Drops the trailing comma left by the appends above.
										weekDaysBuilder.deleteCharAt(weekDaysBuilder.length() - 1);
										recurrenceRule += ";BYDAY=" + weekDaysBuilder;
									}
									event.setRecurrenceRule(recurrenceRule);
									Uri uri = event.addToCalendar(CoursesScreen.this);
									// The flag reflects only the latest write, so the result
									// reports whether the last event added returned a URI.
									completed = uri != null ? true : false;
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ThrowableExtension.printStackTrace(ex);
			}
			return completed;
		}

		/**
		 * Show the result.
		 * 
		 * @param result
		 *            The output code
		 */
		protected void showResult(Boolean result)
		{
			// The progress dialog opened in onPreExecute is closed before the result dialog
			// replaces it.
			progressDialog.dismiss();
			String errMsg;
			if (result)
			{
				// More than one section gives the plural success message; a single section gives
				// the singular one.
				if (eventCount > 1)
					errMsg = CoursesScreen.this.getString(R.string.msg_success_add_to_calendar);
				else
					errMsg = CoursesScreen.this.getString(R.string.msg_single_success_add_to_calendar);
			}
			else
			{
				errMsg = CoursesScreen.this.getString(R.string.msg_error_add_to_calendar);
			}
			Dialog confirm = DialogFactory.createConfirmDialog(CoursesScreen.this, errMsg, CoursesScreen.this.getString(R.string.ok), null, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							break;
					}
				}
			});
			confirm.show();
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Sections are passed as the task's parameter array from confirmAddToCalendar.
			return addSectionsToCalendar((CourseList.CourseItem[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showResult((Boolean) result);
		}

		@Override
		protected void onPreExecute()
		{
			// Not cancelable, so the user cannot dismiss it while events are being written.
			progressDialog = DialogFactory.createProgressDialog(CoursesScreen.this, CoursesScreen.this.getString(R.string.please_wait), CoursesScreen.this.getString(R.string.msg_add_to_calendar));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first grant result is checked; a grant for request 205 resumes the calendar
		// flow, and a denial for any request shows the no-permission toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			switch (requestCode)
			{
				case 205:
				{
					confirmAddToCalendar();
					break;
				}
			}
		else
		{
			Toast.makeText(this, this.getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPermissionResultEvent(PermissionResultEvent event)
	{
		// Permission results can also arrive as an EventBus event on the main thread; the activity
		// is rebound to IntentLauncher and the result goes through the same handler with an empty
		// permission list.
		IntentLauncher.bindActivity(this);
		this.onRequestPermissionsResult(event.requestCode, new String[] {}, event.grantResults);
	}
}
