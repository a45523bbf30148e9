/*
 * Runs the tablet landscape Courses and Dashboard modules, each opened inside the sidebar host
 * after a login, and checks their list and detail panes and the requests they send. openModule and
 * openDashboard get past the login to the host, and screen returns the module embedded in it.
 * tapInPopup, tapRow, find, collect and texts locate views by their text inside popups and panes.
 * lastRequest pulls the newest matching request from the server log so its parameters and posted
 * body can be checked. freshCampusData runs before each test builds any screen.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.AppState;
import standin.campus.CampusServer;

/**
 * The courses, the course's discussions and the dashboard on a tablet in landscape: the tablet screens the
 * Courses and Dashboard modules open inside the home host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class TabletCoursesTest {

	/**
	 * The full course title, as the host shows it once the section is picked.
	 */
	private static final String COURSE = "CMPE 1200 - Introduction to Programming";

	private final AppHost host = new AppHost();

	@Before
	public void freshCampusData() {
		// Runs before the host launches anything in the test.
		AppHost.freshCampusData();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void coursesByTermWithTheCoursesListsAndTheTappedItemBeside() {
		Activity sidebar = openModule("Courses");
		Activity courses = screen(sidebar);
		assertEquals(AppHost.describe(sidebar), "TabletCoursesScreen", courses.getClass().getSimpleName());
		// the term picker lists the terms by name; the term's course shows with its tabs
		host.tapId(courses, R.id.header_spinner_view_id);
		tapInPopup(courses, "Winter 2027");
		List<String> shown = AppHost.texts(sidebar);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("CMPE 2300 - Data Structures", "Winter 2027",
				"Announcements", "Roster", "Lab room change")));
		host.tapId(courses, R.id.header_spinner_view_id);
		tapInPopup(courses, "Fall 2026");
		// the section popup lists the term's courses
		host.tapId(courses, R.id.header_title_id);
		tapInPopup(courses, "Introduction to Programming");
		assertTrue(AppHost.describe(sidebar), AppHost.texts(sidebar).contains(COURSE));

		// tapListItem opens the row in the detail pane beside the list, not in a new activity.
		host.tapListItem(courses, "Lab room change");
		assertTrue("the detail pane shows the announcement: " + AppHost.describe(sidebar),
				AppHost.texts(sidebar).contains("Today's lab meets in room B-204."));
		host.tap(courses, "Roster");
		assertTrue(AppHost.describe(sidebar), AppHost.texts(sidebar).contains("Dana Whitfield"));
		// The roster request's termcode follows the term picked last, not the first term loaded.
		assertEquals("2026FA", lastRequest("GET", "/courses/CMPE-1200-A01/roster").param("termcode"));
	}

	@Test
	public void aTappedRosterPersonShowsBesideTheList() {
		Activity sidebar = openModule("Courses");
		Activity courses = screen(sidebar);
		host.tapId(courses, R.id.header_spinner_view_id);
		tapInPopup(courses, "Fall 2026");
		host.tap(courses, "Roster");
		host.tapListItem(courses, "Sam Okafor");
		// The person's detail pane is made visible; its title holds the name and its body the user
		// name.
		View pane = courses.findViewById(R.id.tablet_course_detail_id);
		assertEquals(AppHost.describe(sidebar), View.VISIBLE, pane.getVisibility());
		assertEquals(java.util.Arrays.asList("Sam Okafor", "sokafor"), java.util.Arrays.asList(
				((android.widget.TextView) pane.findViewById(R.id.tablet_course_detail_title_id)).getText().toString(),
				((android.widget.TextView) pane.findViewById(R.id.tablet_course_detail_body_id)).getText().toString()));
	}

	@Test
	public void aCourseTermsBooksMapAndCalendar() {
		Activity courses = screen(openModule("Courses"));
		host.tapId(courses, R.id.header_spinner_view_id);
		tapInPopup(courses, "Winter 2027");

		// The header's optional view opens the course map as its own activity, so it is finished
		// before the next tap.
		Activity map = host.tapId(courses, R.id.header_optional_view_id);
		assertEquals(AppHost.describe(map), "TabletCourseMapDialog", map.getClass().getSimpleName());
		assertEquals("Science Hall", CampusMapTest.map(map, R.id.courses_map_container).getMarkers().get(0).getTitle());
		map.finish();

		Activity books = host.tap(courses, "Buy books");
		assertEquals(AppHost.describe(books), "TabletSmallWebViewScreen", books.getClass().getSimpleName());
		assertEquals(host.server.baseUrl() + "/bookstore", books.getIntent().getStringExtra("com.dub.app.web_url"));
		// the term's bookstore account (member and bookstore), and the course
		assertEquals("merfnbr=NP-200&termDir=north&division1=&department1=CMPE&course1=2300&section1=B01",
				books.getIntent().getStringExtra("com.dub.app.web_post_data"));
		books.finish();

		// Calendar permissions are granted before the tap, and the provider registered under
		// CalendarContract's authority collects every inserted event.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.grantPermissions("android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR");
		CoursesTest.DeviceCalendar calendar = org.robolectric.Robolectric.setupContentProvider(CoursesTest.DeviceCalendar.class, android.provider.CalendarContract.AUTHORITY);
		host.tapId(courses, R.id.header_second_optional_view_id);
		host.answerDialog(courses, "Yes");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Your class has been added to the calendar."));
		// the term's meetings, weekly on their days until the term's end
		assertEquals(1, calendar.events.size());
		android.content.ContentValues event = calendar.events.get(0);
		assertEquals("CMPE 2300 - Data Structures", event.getAsString(android.provider.CalendarContract.Events.TITLE));
		assertEquals("P5400S", event.getAsString(android.provider.CalendarContract.Events.DURATION));
		String rule = event.getAsString(android.provider.CalendarContract.Events.RRULE);
		// The expected UNTIL date is today plus 131 days in yyyyMMdd form; the time after T is not
		// checked, and the rule must end with the meeting days.
		java.util.Calendar end = java.util.Calendar.getInstance();
		end.add(java.util.Calendar.DAY_OF_MONTH, 130 + 1); // the day after the term's last (data/courses.json)
		String until = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(end.getTime());
		assertTrue(rule, rule.startsWith("FREQ=WEEKLY;UNTIL=" + until + "T") && rule.endsWith(";BYDAY=MO,WE"));
	}

	@Test
	public void aCourseWithoutItsSubjectNumberAndSectionOpensNoBookstoreAndSaysSo() {
		Activity courses = screen(openModule("Courses"));
		host.tapId(courses, R.id.header_spinner_view_id);
		tapInPopup(courses, "Fall 2026");
		// the Fall term has a bookstore account, its course no book identifiers
		assertEquals(courses, host.tap(courses, "Buy books"));
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("The bookstore has no books listed for this course."));
	}

	@Test
	public void aDiscussionsThreadItsPostsAReplyAndANewPostInOnePane() {
		Activity sidebar = openModule("Courses");
		Activity courses = openDiscussions(sidebar);
		View pager = courses.findViewById(R.id.threaded_discussions_pager);
		// the thread's posts, then the tapped post with its replies and the reply box
		tapRow(courses, find(pager, "Questions about Lab 2"));
		assertTrue(AppHost.describe(sidebar), AppHost.texts(sidebar).contains("Does the while loop need a counter?"));
		AppHost.type(courses, "Write a reply", "Yes, count the passes.");
		host.tapId(courses, R.id.reply_to_discussion);
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Your post has been sent."));
		// The JSON body is checked by substring, for both the reply text and the id of the post
		// being answered.
		String sent = lastRequest("POST", "/courses/CMPE-1200-A01/discussions2").body;
		assertTrue(sent, sent.contains("\"body\":\"Yes, count the passes.\"") && sent.contains("\"messageId\":\"t1-1\""));
		host.answerDialog(courses, "Ok");
		assertTrue(AppHost.describe(sidebar), AppHost.texts(sidebar).contains("Yes, count the passes."));

		// back to the thread, and a new post in it
		host.tapId(courses, R.id.action_subheader_navigation_id);
		host.tapId(courses, R.id.subheader_optional_view_id);
		AppHost.type(courses, "Subject", "Lab 3 partners");
		AppHost.type(courses, "Message", "Who still needs a partner?");
		// Tapping this view sends the new post, as the request check below shows.
		host.tapId(courses, R.id.subheader_search_view_id);
		sent = lastRequest("POST", "/courses/CMPE-1200-A01/discussions2").body;
		assertTrue(sent, sent.contains("\"title\":\"Lab 3 partners\"") && sent.contains("\"threadId\":\"t1\""));
		host.answerDialog(courses, "Ok");
		// The new post is listed in the pager's thread list after the Ok.
		assertTrue(AppHost.describe(sidebar), texts(pager).contains("Lab 3 partners"));
	}

	@Test
	public void aNewPostWithoutItsMessageIsNotSent() {
		Activity courses = openDiscussions(openModule("Courses"));
		host.tapId(courses, R.id.subheader_optional_view_id);
		AppHost.type(courses, "Subject", "Lab 3 partners");
		host.tapId(courses, R.id.subheader_search_view_id);
		// The empty message is caught on the device: a toast appears and no post is sent.
		assertEquals("Please fill in the required fields.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		for (CampusServer.Request request : host.server.requests()) {
			// No POST to any path ending in discussions2 may appear, which shows validation
			// stopped the send before any request.
			assertFalse(request.path, request.method.equals("POST") && request.path.endsWith("/discussions2"));
		}
	}

	@Test
	public void theDashboardShowsTheCourseWidgetsAlertsAndCampusLifeAndOpensTheTermsLists() {
		Activity sidebar = openDashboard();
		Activity dashboard = screen(sidebar);
		assertEquals(AppHost.describe(sidebar), "TabletDashboardScreen", dashboard.getClass().getSimpleName());
		List<String> shown = AppHost.texts(dashboard);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Assignments", "Grades", "Discussions",
				"Announcements", "Notifications", "Campus closed Friday", "EVENTS")));

		// the campus's discussions are version 2: the threaded ones
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity discussions = host.tap(dashboard, "Discussions");
		assertEquals(AppHost.describe(discussions), "CoursesThreadedDiscussionsScreen", discussions.getClass().getSimpleName());
		assertTrue(AppHost.describe(discussions), AppHost.texts(discussions).contains("Questions about Lab 2"));
		discussions.finish();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity grades = host.tap(dashboard, "Grades");
		assertEquals(AppHost.describe(grades), "CoursesGradesScreen", grades.getClass().getSimpleName());
		assertTrue(AppHost.describe(grades), AppHost.texts(grades).contains("Quiz 1"));
	}

	@Test
	public void aTileTappedWithinASecondOfTheLastTapOpensNothing() {
		Activity dashboard = screen(openDashboard());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity grades = host.tap(dashboard, "Grades");
		assertEquals(AppHost.describe(grades), "CoursesGradesScreen", grades.getClass().getSimpleName());
		grades.finish();
		// Tapped right after Grades, Assignments opens nothing, so tap returns the dashboard
		// itself.
		assertEquals(dashboard, host.tap(dashboard, "Assignments"));
		// Once a full second has passed, the same tap opens its screen.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("CoursesAssignmentsScreen", host.tap(dashboard, "Assignments").getClass().getSimpleName());
	}

	/** Starts the campus whose home lists the courses module, logs in as it asks, and opens the dashboard from the sidebar. */
	private Activity openDashboard() {
		// This campus config makes the app ask for a login at start, so launchCampus returns the
		// login screen.
		Activity login = host.launchCampus("/dashboard/config.xml");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		Activity top = null;
		// Each unfinished screen replaces the one before it, so top ends as the last unfinished
		// screen in host.screens(), or null if every screen is finishing.
		for (Activity screen : host.screens()) {
			top = screen.isFinishing() ? top : screen;
		}
		return host.tap(host.pastOnboarding(top), "Dashboard");
	}

	/** Shows the Fall course's discussions tab, whose first thread opens in the pane beside. */
	private Activity openDiscussions(Activity sidebar) {
		Activity courses = screen(sidebar);
		host.tapId(courses, R.id.header_spinner_view_id);
		tapInPopup(courses, "Fall 2026");
		host.tap(courses, "Discussions");
		return courses;
	}

	/** Taps the list row (its tapped inner view) that holds this view. */
	private void tapRow(Activity activity, View view) {
		// Climbs the parents to the row with this id; the loop ends at null when no ancestor has
		// it.
		while (view != null && view.getId() != R.id.list_item_fragment_id) {
			view = (View) view.getParent();
		}
		assertNotNull("no row on " + AppHost.describe(activity), view);
		view.performClick();
		// follow returns whatever screen the click leads to, after the app settles.
		host.follow(activity);
	}

	private static List<String> texts(View view) {
		// The non-empty TextView texts under the view, collected in depth-first order.
		List<String> out = new java.util.ArrayList<>();
		collect(view, out);
		return out;
	}

	private CampusServer.Request lastRequest(String method, String path) {
		CampusServer.Request last = null;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.method.equals(method) && request.path.equals(path)) {
				last = request;
			}
		}
		// Fails with the method and path when nothing matched, instead of returning null as
		// SettingsTest's version does.
		assertNotNull("no " + method + " " + path, last);
		return last;
	}

	/** The texts of the popup window on show (a picker or the course list), empty when none is. */
	private static List<String> popupTexts() {
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<String> out = new java.util.ArrayList<>();
		// The latest popup counts only while it is still showing; a dismissed one gives an empty
		// list.
		if (popup != null && popup.isShowing()) {
			collect(popup.getContentView(), out);
		}
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Button and EditText are TextViews too, so their texts are collected; views with empty
		// text are skipped.
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
			out.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Taps the row of the popup window on show that shows this text, then lets the app settle. */
	private Activity tapInPopup(Activity activity, String text) {
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no popup on " + AppHost.describe(activity), popup != null && popup.isShowing());
		View row = find(popup.getContentView(), text);
		assertNotNull("no \"" + text + "\" in " + popupTexts(), row);
		// Climbs from the matched text to the nearest ancestor with a click listener, stopping at
		// the top view when none has one, then clicks that view.
		while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
			row = (View) row.getParent();
		}
		row.performClick();
		return host.follow(activity);
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		// Texts are trimmed before an exact match, and a parent is checked before its children, so
		// the first match in depth-first order is returned.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the module from the home host's list, logging in on the way; returns the host. */
	private Activity openModule(String title) {
		Activity sidebar = host.launchHome();
		// The sidebar lays out only the rows that fit, so when the title is not among them,
		// selecting the last item scrolls the later rows into view.
		if (!AppHost.texts(sidebar).contains(title)) {
			// further down the sidebar's list
			ListView list = sidebarList(sidebar.getWindow().getDecorView());
			list.setSelection(list.getAdapter().getCount() - 1);
			AppHost.settle();
		}
		Activity login = host.tap(sidebar, title);
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		// After login, control returns to the sidebar host, which embeds the module.
		return host.returnFrom(login);
	}

	/** The screen the home host shows in its content area. */
	private static Activity screen(Activity sidebar) {
		// Null when the host embeds no module.
		return ((android.app.ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
	}

	private static ListView sidebarList(View view) {
		// Only a visible ListView counts, and the first one found in depth-first order is
		// returned.
		if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = sidebarList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
