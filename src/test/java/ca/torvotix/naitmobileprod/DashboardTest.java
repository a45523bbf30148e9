package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.ui.SplashScreen;
import standin.campus.CampusServer;

import com.platform.core.data.cache.AppCache;

/**
 * The dashboard of a campus whose home lists the courses module: its academic widget opens the
 * term's assignments, grades, discussions (threaded or version 1) and announcements of every course,
 * its campus-life pages link to their modules; on the home screen the courses tile counts the unread
 * course items and the buy-books reminder opens the term's bookstore once; a private page's "More" link
 * opens its module for the logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theAcademicWidgetCountsTheUnreadItemsAndOpensTheTermsGradesAndAssignments() {
		Activity dashboard = openDashboard();
		List<String> texts = AppHost.texts(dashboard);
		// each with its unread count: the items the courses service lists, none read yet
		assertEquals(texts.toString(), "3", texts.get(texts.indexOf("Assignments") + 1));
		assertEquals(texts.toString(), "2", texts.get(texts.indexOf("Grades") + 1));
		assertEquals(texts.toString(), "1", texts.get(texts.indexOf("Discussions") + 1));
		assertEquals(texts.toString(), "3", texts.get(texts.indexOf("Announcements") + 1));
		Activity grades = tapLater(dashboard, "Grades");
		assertEquals(AppHost.describe(grades), "CoursesGradesScreen", grades.getClass().getSimpleName());
		assertTrue(AppHost.describe(grades), AppHost.texts(grades).contains("Quiz 1"));

		Activity assignments = tapLater(dashboard, "Assignments");
		assertEquals(AppHost.describe(assignments), "CoursesAssignmentsScreen", assignments.getClass().getSimpleName());
		assertTrue(AppHost.describe(assignments), AppHost.texts(assignments).contains("Lab 2: Loops"));
		assertTrue(AppHost.describe(assignments), AppHost.texts(assignments).contains("CMPE 1200 - Introduction to Programming"));
	}

	@Test
	public void discussionsOfVersion2AreTheThreadedOnes() {
		Activity discussions = tapLater(openDashboard(), "Discussions");
		assertEquals(AppHost.describe(discussions), "CoursesThreadedDiscussionsScreen", discussions.getClass().getSimpleName());
		assertTrue(count("/courses/CMPE-1200-A01/discussions2") > 0);
		assertEquals(0, count("/courses/CMPE-1200-A01/discussions"));
		Activity thread = host.tapListItem(discussions, "Questions about Lab 2");
		assertEquals(AppHost.describe(thread), "ThreadDiscussionScreen", thread.getClass().getSimpleName());
	}

	@Test
	public void theCampusLifePagerShowsTheEventsAndItsMoreLinkOpensTheEventsModule() {
		Activity dashboard = openDashboard();
		List<String> texts = AppHost.texts(dashboard);
		assertTrue(texts.toString(), texts.contains("Winter Orientation"));
		Activity events = tapLater(dashboard, "More");
		assertEquals(AppHost.describe(events), "EventsActivity", events.getClass().getSimpleName());
		assertEquals("Events", events.getIntent().getStringExtra("com.dub.app.banner_title"));
	}

	@Test
	public void theMoreLinkOfAPrivatePageOpensItsModuleForTheLoggedInUser() {
		Activity events = tapLater(openDashboard("/dashboard/config-private.xml"), "More");
		assertEquals(AppHost.describe(events), "EventsActivity", events.getClass().getSimpleName());
	}

	@Test
	public void discussionsOfVersion1AreTheCoursesDiscussionLists() {
		Activity discussions = tapLater(openDashboard("/dashboard/config-v1.xml"), "Discussions");
		assertEquals(AppHost.describe(discussions), "CoursesDiscussionsScreen", discussions.getClass().getSimpleName());
		assertTrue(AppHost.describe(discussions), AppHost.texts(discussions).contains("Introduce yourself"));
		assertEquals(0, count("/courses/v1/CMPE-1200-A01/discussions2"));
	}

	@Test
	public void theCoursesTileOnHomeCountsTheUnreadCourseItems() {
		Activity home = host.followUntilShown(openHome("/dashboard/config.xml"), "9");
		List<String> texts = AppHost.texts(home);
		// 3 assignments, 2 grades, 1 discussion and 3 announcements, none read yet
		assertEquals(texts.toString(), "9", texts.get(texts.indexOf("Courses") + 1));
	}

	@Test
	public void theBuyBooksReminderAtStartOpensTheBookstoreForTheTerm() {
		openHome("/dashboard/config-bookstore.xml");
		// the first start loads the terms; the app started again reminds of the term's books
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().isEmpty());
		Activity home = host.pastOnboarding(host.launchCampus("/dashboard/config-bookstore.xml"));
		assertEquals(AppHost.describe(home), "HomeScreen", home.getClass().getSimpleName());
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("Your textbooks for this term are ready to order at the campus bookstore."));
		host.answerDialog(home, "View books");
		android.content.Intent browser = host.lastOutside(android.content.Intent.ACTION_VIEW);
		assertTrue(String.valueOf(browser), browser != null && browser.getDataString().startsWith(host.server.baseUrl() + "/bookstore?"));
		assertEquals("2026FA", browser.getData().getQueryParameter("termId"));
		assertEquals("CMPE 1200", browser.getData().getQueryParameter("courses"));
		// the bookstore opens once
		int views = 0;
		for (android.content.Intent outside : host.outside) {
			views += android.content.Intent.ACTION_VIEW.equals(outside.getAction()) ? 1 : 0;
		}
		assertEquals(1, views);

		// a later term the bookstore doesn't list yet is no current term before it starts
		AppState.bookstoreMembers.removeIf(member -> "2027WI".equals(member.termId));
		ca.torvotix.common.BookstoreAlerts.refreshCurrentTerm();
		assertEquals("2026FA", AppCache.getInstance().get("current_bookstore_term"));
	}

	private Activity openDashboard() {
		return openDashboard("/dashboard/config.xml");
	}

	/** Starts the campus (its config at this path) whose home lists the courses module, logs in as it asks, and opens the dashboard. */
	private Activity openDashboard(String configPath) {
		Activity home = openHome(configPath);
		Activity dashboard = host.tapId(home, R.id.home_dashboard_button_id);
		assertEquals(AppHost.describe(dashboard), "DashboardScreen", dashboard.getClass().getSimpleName());
		return dashboard;
	}

	/** Starts the campus (its config at this path), logs in at the onboarding's login step and returns the home screen. */
	private Activity openHome(String configPath) {
		AppCache.getInstance().put("com.dub.app.config_url", host.server.baseUrl() + configPath);
		// the login is the first step of the onboarding
		Activity login = host.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		Activity home = host.pastOnboarding(top());
		assertEquals(AppHost.describe(home), "HomeScreen", home.getClass().getSimpleName());
		return home;
	}

	/** Taps after a pause (the dashboard drops a tap within a second of the one before). */
	private Activity tapLater(Activity screen, String text) {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return host.tap(screen, text);
	}

	/** The screen on top: the last one opened that is still open. */
	private Activity top() {
		for (int i = host.screens().size() - 1; i >= 0; i--) {
			if (!host.screens().get(i).isFinishing()) {
				return host.screens().get(i);
			}
		}
		throw new AssertionError("no open screen");
	}

	private int count(String path) {
		int n = 0;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				n++;
			}
		}
		return n;
	}
}
