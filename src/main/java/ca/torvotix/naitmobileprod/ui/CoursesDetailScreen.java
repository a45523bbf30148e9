/*
 * Runs a course's tab pager. onCreate copies the selected course into the static course fields.
 * buildTabs then creates one list fragment for each tab the config leaves visible, keeping the tab
 * codes in tabs and the fragments in pages at the same indexes. The header's filter and refresh
 * buttons act on the page in view, and setFilter passes a filter choice to the other added pages
 * except the roster. Taps come back through showDetail, which opens a thread screen or a text
 * dialog.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.AnnouncementsListFragment;
import ca.torvotix.naitmobileprod.ui.fragments.AssignmentsListFragment;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import ca.torvotix.naitmobileprod.ui.fragments.RoasterListFragment;
import ca.torvotix.naitmobileprod.ui.fragments.ThreadedDiscussionsListFragment;
import ca.torvotix.ui.CourseScreenListener;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.SlidingTabLayout;

import com.c.a.model.ApiResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.FeedResult;
import com.appkit.core.model.AssignmentItem;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One course's tabs on a phone: announcements, assignments, discussions and roster of
 * AppState.selectedCourse, each shown when the courses config makes it visible. Each tab loads from
 * the courses service "url" + "/{section}/{kind}?termcode={term}"; a push opens on its kind's tab.
 * A tapped announcement or assignment opens in a dialog, a tapped discussion in
 * ThreadDiscussionScreen.
 */
public class CoursesDetailScreen extends FragmentActivity implements CourseScreenListener, View.OnClickListener {

	/** The course whose tabs are shown (read by the loaders for its id and term). */
	public static CourseList.CourseItem currentCourse;
	/** The course the reply rules are checked against; the tablet screen sets it too. */
	public static CourseList.CourseItem selectedCourse;
	/** Set from the courses config: grades without a value show the default value. */
	public static boolean showDefaultGradeValue;

	/**
	 * These codes pick the title, the URL kind and the detail behaviour; they are not pager
	 * positions, since a tab's position is its index in tabs.
	 */
	private static final int TAB_ROSTER = 0;
	private static final int TAB_ANNOUNCEMENTS = 2;
	private static final int TAB_ASSIGNMENTS = 3;
	private static final int TAB_DISCUSSIONS = 4;

	/**
	 * addTab fills tabs and pages together, so index i of each belongs to the same tab.
	 */
	private final List<Integer> tabs = new ArrayList<Integer>();
	private final List<BaseReadUnreadFragment> pages = new ArrayList<BaseReadUnreadFragment>();
	private ViewPager pager;
	/**
	 * The last filter choice, handed to a page when its filter dialog opens.
	 */
	private int filterIndex;
	/**
	 * True when the config's "private" value is "true", case ignored; it is passed to every page
	 * and to reloads.
	 */
	private boolean isPrivate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_course_detail);
		// All three are set from AppState.selectedCourse before the null check below, so they
		// become null when no course was selected.
		currentCourse = AppState.selectedCourse;
		selectedCourse = AppState.selectedCourse;
		AppState.currentCourse = AppState.selectedCourse;

		// The intent's title is used first; the formatted course title is used only when that
		// title is empty.
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		if (StringUtils.isEmpty(title) && currentCourse != null) {
			title = CourseTitleFormatter.getCourseTitle(currentCourse);
		}
		setupHeader(title, getIntent().getStringExtra("com.dub.app.banner_button_label"), this);
		findViewById(R.id.header_filter_view_id).setOnClickListener(this);

		// Without a course there is nothing to show; the header is still set up before the screen
		// finishes.
		if (currentCourse == null) {
			finish();
			return;
		}
		buildTabs();
	}

	private void buildTabs() {
		ConfigNode config = AppState2.profileHolder.getConfig();
		// With no config the url stays null, so sectionUrl gives null for every tab, while
		// isVisible shows every tab.
		String url = config == null ? null : config.getValue("url");
		isPrivate = config != null && "true".equalsIgnoreCase(config.getValue("private"));
		boolean reload = getIntent().getBooleanExtra("com.dub.app.refresh", false);
		String sectionId = currentCourse.getSectionId();
		// The order of these checks (announcements, assignments, discussions, roster) is the pager
		// order; threaded discussions use the "discussions2" path.
		if (isVisible(config, "announcementsvisible")) {
			addTab(TAB_ANNOUNCEMENTS, AnnouncementsListFragment.newInstance(sectionUrl(url, "announcements"), isPrivate, reload, sectionId));
		}
		if (isVisible(config, "assignmentsvisible")) {
			addTab(TAB_ASSIGNMENTS, AssignmentsListFragment.newInstance(sectionUrl(url, "assignments"), isPrivate, reload, sectionId));
		}
		if (isVisible(config, "discussionsvisible")) {
			addTab(TAB_DISCUSSIONS, ThreadedDiscussionsListFragment.newInstance(sectionUrl(url, "discussions2"), isPrivate, reload, sectionId));
		}
		if (isVisible(config, "rostervisible")) {
			addTab(TAB_ROSTER, RoasterListFragment.newInstance(sectionUrl(url, "roster"), isPrivate, reload, sectionId));
		}

		pager = (ViewPager) findViewById(R.id.course_detail_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Positions follow pages, so the pager gets the fragments built in buildTabs
				// rather than new ones.
				return pages.get(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// The title comes from the tab code at the same index in tabs.
				return getString(tabTitle(tabs.get(position)));
			}
		});
		((SlidingTabLayout) findViewById(R.id.course_detail_tabs)).setViewPager(pager);

		// Opened from a push: the tab of the pushed kind ("an" announcements, "as" assignments,
		// "di"/"dr" discussions) comes first.
		String action = getIntent().getStringExtra("com.dub.app.vanilla.push_service_action_id");
		// Any other action, including null, gives -1, which indexOf never finds.
		int pushedTab = "an".equals(action) ? TAB_ANNOUNCEMENTS : "as".equals(action) ? TAB_ASSIGNMENTS
				: ("di".equals(action) || "dr".equals(action)) ? TAB_DISCUSSIONS : -1;
		// The test is > 0, not >= 0: a pushed tab already at index 0 is left as is, and a missing
		// one (-1) is skipped.
		if (tabs.indexOf(pushedTab) > 0) {
			pager.setCurrentItem(tabs.indexOf(pushedTab));
		}
	}

	private static boolean isVisible(ConfigNode config, String key) {
		// A tab is hidden only when its key is "false" in any case; a missing config or key shows
		// it.
		return config == null || !"false".equalsIgnoreCase(config.getValue(key));
	}

	private void addTab(int tab, BaseReadUnreadFragment fragment) {
		tabs.add(tab);
		pages.add(fragment);
	}

	private String sectionUrl(String url, String kind) {
		// An empty base url gives a null page url.
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		// Example: base B, section S1, term T1 and kind roster give B/S1/roster?termcode=T1, with
		// the section and term passed through StringUtils.encode.
		return url + "/" + StringUtils.encode(currentCourse.getSectionId()) + "/" + kind
				+ "?termcode=" + StringUtils.encode(currentCourse.getSectionTerm());
	}

	private static int tabTitle(int tab) {
		switch (tab) {
			case TAB_ANNOUNCEMENTS:
				return R.string.course_tab_announcements;
			case TAB_ASSIGNMENTS:
				return R.string.course_tab_assignments;
			case TAB_DISCUSSIONS:
				return R.string.course_tab_discussions;
			// TAB_ROSTER and any unknown code both get the roster title.
			default:
				return R.string.course_tab_roster;
		}
	}

	private BaseReadUnreadFragment currentPage() {
		// Null before buildTabs has run or when no tab was added, so every caller checks for it.
		return pager == null || pages.isEmpty() ? null : pages.get(pager.getCurrentItem());
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.header_filter_view_id) {
			BaseReadUnreadFragment page = currentPage();
			if (page != null) {
				page.showFilterDialog(filterIndex);
			}
		} else if (id == R.id.header_refresh_view_id) {
			BaseReadUnreadFragment page = currentPage();
			if (page != null && currentCourse != null) {
				// The kind is rebuilt from the tab code and must match the path used in buildTabs,
				// or the refresh loads a different list.
				int tab = tabs.get(pager.getCurrentItem());
				ConfigNode config = AppState2.profileHolder.getConfig();
				String kind = tab == TAB_ANNOUNCEMENTS ? "announcements" : tab == TAB_ASSIGNMENTS ? "assignments"
						: tab == TAB_DISCUSSIONS ? "discussions2" : "roster";
				page.load(sectionUrl(config == null ? null : config.getValue("url"), kind), currentCourse.getSectionId(), true, isPrivate);
			}
		} else {
			// Any other clicked view closes the screen.
			finish();
		}
	}

	/** The lists share one filter choice: a pick in one list applies to the other lists too. */
	@Override
	public void setFilter(int filterIndex) {
		this.filterIndex = filterIndex;
		BaseReadUnreadFragment current = currentPage();
		for (int i = 0; i < pages.size(); i++) {
			BaseReadUnreadFragment page = pages.get(i);
			// The page in view is skipped, and so are pages not yet added and the roster page.
			if (page != current && page.isAdded() && tabs.get(i) != TAB_ROSTER) {
				page.setSelectedFilter(filterIndex);
			}
		}
	}

	@Override
	public void showDetail(Object item, int tab) {
		if (item == null) {
			return;
		}
		// Discussions are chosen by tab code, other items by their class. A discussion item is
		// cast to ApiResponse.Entry and stored as both the current discussion and the current
		// thread before ThreadDiscussionScreen starts.
		if (tab == TAB_DISCUSSIONS) {
			AppState.currentDiscussion = (ApiResponse.Entry) item;
			AppState.currentThread = (ApiResponse.Entry) item;
			Intent intent = new Intent(this, ThreadDiscussionScreen.class);
			intent.putExtra("com.dub.app.banner_title", ((ApiResponse.Entry) item).getTitle());
			intent.putExtra("com.dub.app.web_url", sectionUrl(AppState2.profileHolder.getConfig() == null ? null
					: AppState2.profileHolder.getConfig().getValue("url"), "discussions2"));
			intent.putExtra("com.dub.app.course.sectionterm", currentCourse.getSectionTerm());
			startActivity(intent);
		} else if (item instanceof FeedResult.Item) {
			showText(((FeedResult.Item) item).getTitle(), ((FeedResult.Item) item).getDescription());
		} else if (item instanceof AssignmentItem.Entry) {
			AssignmentItem.Entry assignment = (AssignmentItem.Entry) item;
			showText(assignment.getString((Object) "title"), assignment.getString((Object) "description"));
		}
	}

	private void showText(String title, String body) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(body == null ? "" : Html.fromHtml(body))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	public void showOffline() {
		// Going offline is handled by asking the user to log in again.
		requestLogin();
	}
}
