/*
 * Tests the courses module logged in to the test host's server. openCourses logs in through the
 * Courses tile, and openCourse opens the COURSE row from there. The assertions read the screens'
 * texts and the server's recorded requests, found through lastRequest and count. DeviceCalendar is
 * installed under the calendar authority to collect the events the app writes. The last test calls
 * CoursesScreen.getActiveTermKeys directly, on terms dated relative to today.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import standin.campus.CampusServer;

import com.c.a.model.Credentials;

/**
 * The courses module, logged in: the courses by term, a course's tabs (announcements, assignments,
 * discussions, roster) with their filters and read marks, replying in a discussion and starting a new
 * thread, the term's class meetings added to the device calendar, and the term's courses on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

	/**
	 * The title as the course list shows it. Tests tap it, and the calendar test expects it as the
	 * event title.
	 */
	private static final String COURSE = "CMPE 1200 - Introduction to Programming";

	private final AppHost host = new AppHost();

	@Before
	public void freshCampusData() {
		AppHost.freshCampusData();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void myCoursesShowATabPerTermWithTheTermsCourses() {
		Activity courses = openCourses();
		List<String> texts = AppHost.texts(courses);
		assertTrue(texts.toString(), texts.contains("FALL 2026"));
		assertTrue(texts.toString(), texts.contains("WINTER 2027"));
		assertTrue(texts.toString(), texts.contains(COURSE));
		// The course list request carries an Authorization header once logged in. lastRequest
		// fails if no such request was made.
		assertNotNull(lastRequest("GET", "/courses").header("Authorization"));
	}

	@Test
	public void buyBooksOpensTheBookstoreForTheTermsCourses() {
		Activity courses = openCourses();
		host.tap(courses, "Buy books");
		android.content.Intent browser = host.outside.get(host.outside.size() - 1);
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		android.net.Uri page = browser.getData();
		// Compares the page URL without its query, then each query parameter decoded.
		assertEquals(host.server.baseUrl() + "/bookstore", page.toString().substring(0, page.toString().indexOf('?')));
		assertEquals("NP-100", page.getQueryParameter("memberId"));
		assertEquals("2026FA", page.getQueryParameter("termId"));
		assertEquals("CMPE 1200", page.getQueryParameter("courses"));
	}

	@Test
	public void aRefusedCourseListLogsOutAndLeavesTheScreen() {
		Activity home = host.launchHome();
		// Logs in once so that the next tap reaches the course list.
		logIn(host.tap(home, "Courses"));
		// the campus no longer takes the stored password (changed elsewhere)
		Credentials.getInstance().setPassword("changed-elsewhere");

		// Tapping Courses again opens the screen, which then finishes itself and logs out.
		Activity courses = host.tap(home, "Courses");
		assertEquals("CoursesScreen", courses.getClass().getSimpleName());
		assertTrue(courses.isFinishing());
		assertFalse(CommonUtil.isLoggedIn());
	}

	@Test
	public void aCourseOpensOnItsTabsFilledFromTheSectionsLists() {
		Activity detail = openCourse();
		List<String> texts = AppHost.texts(detail);
		for (String tab : new String[] {"ANNOUNCEMENTS", "ASSIGNMENTS", "DISCUSSIONS", "ROSTER"}) {
			assertTrue(texts.toString(), texts.contains(tab));
		}
		assertTrue(texts.toString(), texts.contains("Lab room change"));
		assertTrue(texts.toString(), texts.contains("Lab 2: Loops"));
		// Index 3 is the fourth tab, the roster, whose list is fetched only then.
		showTab(detail, 3);
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("Dana Whitfield"));
		// The roster request names the course's term in its termcode parameter.
		assertEquals("2026FA", lastRequest("GET", "/courses/CMPE-1200-A01/roster").param("termcode"));
	}

	@Test
	public void theFilterShowsOneDateBucketOfTheList() {
		Activity detail = openCourse();
		// The filter in the header applies one date bucket to every list on the course.
		host.tapId(detail, R.id.header_filter_view_id);
		host.chooseInDialog(detail, "Later");
		List<String> texts = AppHost.texts(detail);
		assertTrue(texts.toString(), texts.contains("Midterm review session"));
		assertFalse(texts.toString(), texts.contains("Welcome to the course"));
		assertFalse(texts.toString(), texts.contains("Lab room change"));
		// the other lists take the same filter
		assertTrue(texts.toString(), texts.contains("Project proposal"));
		assertFalse(texts.toString(), texts.contains("Lab 2: Loops"));

		host.tapId(detail, R.id.header_filter_view_id);
		host.chooseInDialog(detail, "Past");
		texts = AppHost.texts(detail);
		assertTrue(texts.toString(), texts.contains("Welcome to the course"));
		assertFalse(texts.toString(), texts.contains("Lab room change"));
		assertTrue(texts.toString(), texts.contains("Lab 1: Hello, Java"));
	}

	@Test
	public void anOpenedAnnouncementIsShownAndMarkedRead() {
		Activity detail = openCourse();
		// The badge is visible on both rows before the tap. The tap shows the announcement in a
		// dialog and hides the badge on that row only.
		assertEquals(View.VISIBLE, unreadBadge(detail, "Lab room change"));
		host.tapListItem(detail, "Lab room change");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Today's lab meets in room B-204."));
		assertEquals(View.GONE, unreadBadge(detail, "Lab room change"));
		assertEquals(View.VISIBLE, unreadBadge(detail, "Welcome to the course"));
	}

	@Test
	public void aReplyToADiscussionPostIsSentStoredAndShown() {
		Activity detail = openCourse();
		showTab(detail, 2);
		Activity thread = host.tapListItem(detail, "Questions about Lab 2");
		assertEquals(AppHost.describe(thread), "ThreadDiscussionScreen", thread.getClass().getSimpleName());
		// Tapping the thread title on the thread screen opens the post screen with the posts and a
		// reply box.
		Activity post = host.tap(thread, "Questions about Lab 2");
		assertEquals(AppHost.describe(post), "PostThreadDiscussionScreen", post.getClass().getSimpleName());
		assertTrue(AppHost.describe(post), AppHost.texts(post).contains("Does the while loop need a counter?"));

		AppHost.type(post, "Write a reply", "Yes, count the passes.");
		host.tapId(post, R.id.reply_to_discussion);
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Your post has been sent."));
		// Replies and new threads use the same endpoint. A reply's JSON body carries the threadId
		// of the thread it answers.
		CampusServer.Request sent = lastRequest("POST", "/courses/CMPE-1200-A01/discussions2");
		assertTrue(sent.body, sent.body.contains("\"body\":\"Yes, count the passes.\""));
		assertTrue(sent.body, sent.body.contains("\"threadId\":\"t1\""));
		// the thread as the server now has it, reloaded
		assertTrue(AppHost.describe(post), AppHost.texts(post).contains("Yes, count the passes."));
	}

	@Test
	public void anEmptyReplyIsNotSent() {
		Activity detail = openCourse();
		showTab(detail, 2);
		Activity post = host.tap(host.tapListItem(detail, "Questions about Lab 2"), "Questions about Lab 2");
		AppHost.type(post, "Write a reply", "");
		host.tapId(post, R.id.reply_to_discussion);
		// With empty text, nothing reaches the server.
		assertEquals(0, count("POST", "/courses/CMPE-1200-A01/discussions2"));
	}

	@Test
	public void aNewThreadIsSentStoredAndListed() {
		Activity detail = openCourse();
		showTab(detail, 2);
		Activity thread = host.tapListItem(detail, "Questions about Lab 2");
		// On the thread screen, the optional header button starts a new thread.
		assertEquals(View.VISIBLE, thread.findViewById(R.id.header_optional_view_id).getVisibility());
		Activity post = host.tapId(thread, R.id.header_optional_view_id);
		assertEquals(AppHost.describe(post), "PostThreadDiscussionDetailScreen", post.getClass().getSimpleName());

		AppHost.type(post, "Subject", "Lab 3 partners");
		AppHost.type(post, "Message", "Who still needs a partner?");
		host.tap(post, "Post");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Your post has been sent."));
		CampusServer.Request sent = lastRequest("POST", "/courses/CMPE-1200-A01/discussions2");
		assertTrue(sent.body, sent.body.contains("\"title\":\"Lab 3 partners\""));
		// A new thread sends a title and no threadId, which is what sets it apart from a reply.
		assertFalse(sent.body, sent.body.contains("threadId"));
		// Confirming the dialog closes the post screen.
		host.answerDialog(post, "Ok");
		assertTrue(post.isFinishing());

		// back on the course, its refreshed discussions list the thread the server now has
		host.tapId(detail, R.id.header_refresh_view_id);
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("Lab 3 partners"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h2400dp")
	public void theTermsClassMeetingsGoToTheDeviceCalendar() {
		// Installs DeviceCalendar under the calendar authority, so the app's calendar queries and
		// inserts reach it.
		DeviceCalendar calendar = org.robolectric.Robolectric.setupContentProvider(DeviceCalendar.class, android.provider.CalendarContract.AUTHORITY);
		// With the sidebar layout, the courses screen runs inside an ActivityGroup and is read
		// from its local activity manager.
		host.server.setLayout("SidebarLayout");
		Activity sidebar = logIn(host.tap(host.launchHome(), "Courses"));
		Activity courses = ((android.app.ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
		assertEquals("CoursesScreen", courses.getClass().getSimpleName());
		// The calendar permissions are granted before the calendar action is chosen.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR);

		host.chooseFromOverflow(courses, "Add to calendar");
		host.answerDialog(courses, "Yes");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Your class has been added to the calendar."));
		// Exactly one event stands for all of the term's meetings.
		assertEquals(1, calendar.events.size());
		android.content.ContentValues event = calendar.events.get(0);
		assertEquals(COURSE, event.getAsString(android.provider.CalendarContract.Events.TITLE));
		// P5400S is 5400 seconds, so each meeting lasts 90 minutes.
		assertEquals("P5400S", event.getAsString(android.provider.CalendarContract.Events.DURATION));
		String rule = event.getAsString(android.provider.CalendarContract.Events.RRULE);
		// Only the start and end of the rule are fixed. The UNTIL value between them is not
		// checked.
		assertTrue(rule, rule.startsWith("FREQ=WEEKLY;UNTIL=") && rule.endsWith(";BYDAY=MO,WE"));
		assertTrue(event.getAsString(android.provider.CalendarContract.Events.EVENT_LOCATION), event.getAsString(android.provider.CalendarContract.Events.EVENT_LOCATION).contains("Room:B-204"));
	}

	@Test
	public void theTermsCoursesShowOnTheMapAtTheirBuildings() {
		Activity map = host.chooseFromOverflow(openCourses(), "Show on map");
		assertEquals(AppHost.describe(map), "CoursesMapScreen", map.getClass().getSimpleName());
		List<String> texts = AppHost.texts(map);
		assertTrue(texts.toString(), texts.contains("Science Hall"));
		assertFalse(texts.toString(), texts.contains("Library"));
	}

	/** The device's calendar: one visible calendar, and the events written into it. */
	public static class DeviceCalendar extends android.content.ContentProvider {
		/**
		 * Package-private so the test can read the events written.
		 */
		final java.util.List<android.content.ContentValues> events = new java.util.ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor calendars = new android.database.MatrixCursor(new String[] {android.provider.CalendarContract.Calendars._ID});
			calendars.addRow(new Object[] {1L});
			return calendars;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			events.add(values);
			// The returned id is the list size after adding, so the first event gets id 1.
			return android.content.ContentUris.withAppendedId(uri, events.size());
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theActiveTermsAreThoseInSessionElseTheLastTerm() {
		java.util.Map<String, java.util.TreeSet<com.c.a.model.CourseList.CourseItem>> terms = new java.util.TreeMap<>();
		terms.put("2025SP", term("2025SP", day(-600), day(-500)));
		terms.put("2026FA", term("2026FA", day(-30), day(30)));
		terms.put("2026SU", term("2026SU", day(-10), null));
		terms.put("2027WI", term("2027WI", day(30), day(120)));
		assertEquals(java.util.Arrays.asList("2026FA", "2026SU"), ca.torvotix.naitmobileprod.ui.CoursesScreen.getActiveTermKeys(terms));

		terms.remove("2026FA");
		terms.remove("2026SU");
		assertEquals(java.util.Arrays.asList("2027WI"), ca.torvotix.naitmobileprod.ui.CoursesScreen.getActiveTermKeys(terms));
	}

	/**
	 * Builds one course section in the given term. The end date is left out when null, because a
	 * Hashtable rejects null values.
	 */
	private static java.util.TreeSet<com.c.a.model.CourseList.CourseItem> term(String key, String start, String end) {
		java.util.Hashtable<String, Object> section = new java.util.Hashtable<>();
		section.put("SectionId", "S-" + key);
		section.put("SectionTerm", key);
		section.put("SectionTermStartDate", start);
		if (end != null) {
			section.put("SectionTermEndDate", end);
		}
		java.util.TreeSet<com.c.a.model.CourseList.CourseItem> set = new java.util.TreeSet<>();
		set.add(new com.c.a.model.CourseList.CourseItem(section));
		return set;
	}

	/** The date (yyyy-MM-dd, as the course list gives it) so many days from today. */
	private static String day(int days) {
		// Calendar.add carries across month and year ends. Locale.US keeps the digits in ASCII.
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, days);
		return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime());
	}

	/** Logs in through the Courses module and returns the courses screen. */
	private Activity openCourses() {
		Activity courses = logIn(host.tap(host.launchHome(), "Courses"));
		assertEquals(AppHost.describe(courses), "CoursesScreen", courses.getClass().getSimpleName());
		return courses;
	}

	private Activity openCourse() {
		Activity detail = host.tapListItem(openCourses(), COURSE);
		assertEquals(AppHost.describe(detail), "CoursesDetailScreen", detail.getClass().getSimpleName());
		return detail;
	}

	/**
	 * Fills the login form with the server's credentials and returns the screen that
	 * host.returnFrom gives after the login screen.
	 */
	private Activity logIn(Activity login) {
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}

	/**
	 * Switches the pager, then has the host follow the app's reaction before returning.
	 */
	private void showTab(Activity detail, int index) {
		((ViewPager) detail.findViewById(R.id.course_detail_pager)).setCurrentItem(index);
		host.follow(detail);
	}

	/** The visibility of the unread mark on the list row showing the text. */
	private static int unreadBadge(Activity activity, String text) {
		// Climbs from the matching text to its list row. row is null when no view shows the text,
		// which fails with the text in the message.
		View row = find(activity.getWindow().getDecorView(), text);
		while (row != null && row.getId() != R.id.list_item_fragment_id) {
			row = (View) row.getParent();
		}
		assertNotNull("no row " + text, row);
		return row.findViewById(R.id.list_read_image_id).getVisibility();
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given text.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

	/**
	 * Counts the recorded requests whose method and path both match exactly.
	 */
	private int count(String method, String path) {
		int n = 0;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.method.equals(method) && request.path.equals(path)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Keeps the latest match, since requests are listed in the order they arrived.
	 */
	private CampusServer.Request lastRequest(String method, String path) {
		CampusServer.Request last = null;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.method.equals(method) && request.path.equals(path)) {
				last = request;
			}
		}
		assertNotNull("no " + method + " " + path, last);
		return last;
	}
}
