package ca.torvotix.naitmobileprod.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.AppModules;
import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.naitmobileprod.ui.fragments.AnnouncementsListFragment;
import ca.torvotix.naitmobileprod.ui.fragments.AssignmentsListFragment;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import ca.torvotix.naitmobileprod.ui.fragments.RoasterListFragment;
import ca.torvotix.naitmobileprod.ui.fragments.ThreadedDiscussionsListFragment;

import com.c.a.model.ApiResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.FeedResult;
import com.c.a.model.JsonDocument;
import com.mobile.core.model.Roster;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The course pane of TabletCoursesScreen: the tabs of one course (announcements, assignments,
 * discussions and roster, those the courses config marks "true") with the chosen tab's list on the
 * left, and the item picked in it on the right (a discussion thread in TabletThreadDiscussionsFragment).
 * Each list loads from the courses "url" + "/{section}/{kind}?termcode={term}".
 */
public class TabletCoursesFragment extends Fragment implements View.OnClickListener {

	private static final int TAB_ROSTER = 0;
	private static final int TAB_ANNOUNCEMENTS = 2;
	private static final int TAB_ASSIGNMENTS = 3;
	private static final int TAB_DISCUSSIONS = 4;

	private final List<Integer> tabs = new ArrayList<Integer>();
	private CourseList.CourseItem course;
	private int currentTab = -1;
	private BaseReadUnreadFragment listFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tablet_courses, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buildTabs();
		// the bookstore of the course's term, when the courses config offers it
		View buyBooks = getView().findViewById(R.id.tablet_course_buybooks_id);
		buyBooks.setVisibility(TabletCoursesScreen.purchasedTextbooksVisible ? View.VISIBLE : View.GONE);
		buyBooks.setOnClickListener(this);
		showCourse(AppState.selectedCourse);
	}

	private void buildTabs() {
		ConfigNode config = AppModules.ProfileHolder.getConfig();
		tabs.clear();
		if (isVisible(config, "announcementsvisible")) {
			tabs.add(TAB_ANNOUNCEMENTS);
		}
		if (isVisible(config, "assignmentsvisible")) {
			tabs.add(TAB_ASSIGNMENTS);
		}
		if (isVisible(config, "discussionsvisible")) {
			tabs.add(TAB_DISCUSSIONS);
		}
		if (isVisible(config, "rostervisible")) {
			tabs.add(TAB_ROSTER);
		}
		LinearLayout bar = (LinearLayout) getView().findViewById(R.id.tablet_course_tabs_id);
		bar.removeAllViews();
		for (int tab : tabs) {
			TextView label = new TextView(getActivity());
			label.setText(tabTitle(tab));
			label.setTag(tab);
			label.setPadding(24, 16, 24, 16);
			label.setOnClickListener(this);
			bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	/** The same rule as TabletCoursesScreen's empty state: a feature shows only when set to "true". */
	private static boolean isVisible(ConfigNode config, String key) {
		return config != null && "true".equalsIgnoreCase(config.getValue(key));
	}

	private static int tabTitle(int tab) {
		switch (tab) {
			case TAB_ANNOUNCEMENTS:
				return R.string.course_tab_announcements;
			case TAB_ASSIGNMENTS:
				return R.string.course_tab_assignments;
			case TAB_DISCUSSIONS:
				return R.string.course_tab_discussions;
			default:
				return R.string.course_tab_roster;
		}
	}

	private static String kind(int tab) {
		return tab == TAB_ANNOUNCEMENTS ? "announcements" : tab == TAB_ASSIGNMENTS ? "assignments"
				: tab == TAB_DISCUSSIONS ? "discussions2" : "roster";
	}

	private String sectionUrl(int tab) {
		ConfigNode config = AppModules.ProfileHolder.getConfig();
		String url = config == null ? null : config.getValue("url");
		if (StringUtils.isEmpty(url) || course == null) {
			return null;
		}
		return url + "/" + StringUtils.encode(course.getSectionId()) + "/" + kind(tab)
				+ "?termcode=" + StringUtils.encode(course.getSectionTerm());
	}

	private boolean isPrivate() {
		ConfigNode config = AppModules.ProfileHolder.getConfig();
		return config != null && "true".equalsIgnoreCase(config.getValue("private"));
	}

	public void showCourse(CourseList.CourseItem item) {
		showCourse(item, false);
	}

	/** Shows the tabs of item, keeping the chosen tab; reload makes the list skip its cache. */
	public void showCourse(CourseList.CourseItem item, boolean reload) {
		if (item == null || getView() == null) {
			return;
		}
		course = item;
		// the course the section loaders and the discussion pages read, as CoursesDetailScreen sets it
		CoursesDetailScreen.currentCourse = item;
		AppState.currentCourse = item;
		clearItem(0);
		if (tabs.isEmpty()) {
			return;
		}
		selectTab(tabs.contains(currentTab) ? currentTab : tabs.get(0), reload);
	}

	private void selectTab(int tab, boolean reload) {
		currentTab = tab;
		LinearLayout bar = (LinearLayout) getView().findViewById(R.id.tablet_course_tabs_id);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View label = bar.getChildAt(i);
			label.setSelected(Integer.valueOf(tab).equals(label.getTag()));
		}
		String url = sectionUrl(tab);
		String sectionId = course.getSectionId();
		if (tab == TAB_ANNOUNCEMENTS) {
			listFragment = AnnouncementsListFragment.newInstance(url, isPrivate(), reload, sectionId);
		} else if (tab == TAB_ASSIGNMENTS) {
			listFragment = AssignmentsListFragment.newInstance(url, isPrivate(), reload, sectionId);
		} else if (tab == TAB_DISCUSSIONS) {
			AppState.selectedBaseUrl = url;
			listFragment = ThreadedDiscussionsListFragment.newInstance(url, isPrivate(), reload, sectionId);
		} else {
			listFragment = RoasterListFragment.newInstance(url, isPrivate(), reload, sectionId);
		}
		getChildFragmentManager().beginTransaction()
				.replace(R.id.tablet_course_list_container_id, listFragment)
				.commitAllowingStateLoss();
	}

	/** Reloads the shown list from the server. */
	public void refreshCourses() {
		if (listFragment != null && listFragment.isAdded() && course != null) {
			listFragment.load(sectionUrl(currentTab), course.getSectionId(), true, isPrivate());
		}
	}

	public void reloadCourses() {
		refreshCourses();
	}

	/** Shows in the right pane what was picked in a list; the int is the tab (or a position). */
	public void showItem(Object item, int position) {
		if (item == null || getView() == null) {
			clearItem(position);
			return;
		}
		if (item instanceof ApiResponse.Entry && position == TAB_DISCUSSIONS) {
			showThread((ApiResponse.Entry) item);
		} else if (item instanceof FeedResult.Item) {
			showText(((FeedResult.Item) item).getTitle(), ((FeedResult.Item) item).getDescription());
		} else if (item instanceof Roster.Contact) {
			Roster.Contact contact = (Roster.Contact) item;
			String name = contact.getString((Object) "PreferredName");
			if (StringUtils.isEmpty(name)) {
				name = contact.getString((Object) "FirstName") + " " + contact.getString((Object) "LastName");
			}
			showText(name, contact.getString((Object) "UserName"));
		} else if (item instanceof JsonDocument && !(item instanceof CourseList.CourseItem)) {
			JsonDocument document = (JsonDocument) item;
			String title = document.getString((Object) "title");
			if (StringUtils.isEmpty(title)) {
				title = document.getString((Object) "name");
			}
			showText(title, document.getString((Object) "description"));
		}
	}

	private void showText(String title, String body) {
		View view = getView();
		view.findViewById(R.id.tablet_course_discussion_container_id).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.tablet_course_detail_title_id)).setText(title);
		((TextView) view.findViewById(R.id.tablet_course_detail_body_id)).setText(body == null ? "" : Html.fromHtml(body));
		view.findViewById(R.id.tablet_course_detail_id).setVisibility(View.VISIBLE);
	}

	private void showThread(ApiResponse.Entry thread) {
		AppState.selectedThread = thread;
		AppState.selectedBaseUrl = sectionUrl(TAB_DISCUSSIONS);
		View view = getView();
		view.findViewById(R.id.tablet_course_detail_id).setVisibility(View.GONE);
		view.findViewById(R.id.tablet_course_discussion_container_id).setVisibility(View.VISIBLE);
		TabletThreadDiscussionsFragment pane = (TabletThreadDiscussionsFragment) getChildFragmentManager()
				.findFragmentById(R.id.tablet_course_discussion_container_id);
		if (pane == null) {
			pane = new TabletThreadDiscussionsFragment();
			pane.isPrivate = isPrivate();
			// added at once, so the next thread the list selects finds this pane (one pane, one pager)
			getChildFragmentManager().beginTransaction()
					.add(R.id.tablet_course_discussion_container_id, pane)
					.commitNowAllowingStateLoss();
		}
		pane.showThreadDiscussion();
	}

	/** Shows a post of the thread in the pane, with its replies and the reply box. */
	public void showPost(Object post) {
		TabletThreadDiscussionsFragment pane = (TabletThreadDiscussionsFragment) getChildFragmentManager()
				.findFragmentById(R.id.tablet_course_discussion_container_id);
		if (post instanceof ApiResponse.Entry && pane != null && pane.isAdded()) {
			AppState.selectedPost = (ApiResponse.Entry) post;
			pane.showPostReplyTab();
		}
	}

	/** Empties the right pane. */
	public void clearItem(int position) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.tablet_course_detail_id).setVisibility(View.GONE);
			view.findViewById(R.id.tablet_course_discussion_container_id).setVisibility(View.GONE);
		}
	}

	public void setRefreshing(boolean refreshing) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.tablet_course_progress_id).setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}

	/** Page requests of the discussions pane (TabletCoursesScreen.THREAD_DISCUSSIONS / THREAD_DETAIL). */
	public void performPageAction(int actionId) {
		if (course == null || !tabs.contains(TAB_DISCUSSIONS)) {
			return;
		}
		if (actionId == TabletCoursesScreen.THREAD_DISCUSSIONS) {
			if (currentTab != TAB_DISCUSSIONS) {
				selectTab(TAB_DISCUSSIONS, false);
			}
		} else if (actionId == TabletCoursesScreen.THREAD_DETAIL) {
			// A thread was just created and put in the section's cache: the list is built again
			// from the cache so it shows the new thread.
			selectTab(TAB_DISCUSSIONS, false);
		}
	}

	/** Back first closes the right pane; true when it did. */
	public boolean handleBackPressed() {
		View view = getView();
		if (view == null) {
			return false;
		}
		if (view.findViewById(R.id.tablet_course_detail_id).getVisibility() == View.VISIBLE
				|| view.findViewById(R.id.tablet_course_discussion_container_id).getVisibility() == View.VISIBLE) {
			clearItem(0);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tablet_course_buybooks_id) {
			((TabletCoursesScreen) getActivity()).onAction(TabletCoursesScreen.ACTION_BOOKSTORE);
			return;
		}
		if (view.getTag() instanceof Integer && course != null) {
			selectTab((Integer) view.getTag(), false);
			clearItem(0);
		}
	}
}
