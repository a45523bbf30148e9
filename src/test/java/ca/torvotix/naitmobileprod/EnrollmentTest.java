package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.campus.CampusServer;

/** Course registration on the phone, from the home screen's Course Registration module. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theEnrolledClassesOfTheTermShow() {
		Activity screen = openRegistration();
		System.out.println(AppHost.describe(screen));
		assertEquals(AppHost.describe(screen), "EnrollmentScreen", screen.getClass().getSimpleName());
		assertTrue(AppHost.describe(screen), AppHost.texts(screen).contains("CMPE 1200 - Introduction to Programming"));
		Activity detail = host.tap(screen, "CMPE 1200 - Introduction to Programming");
		System.out.println(AppHost.describe(detail));
		assertEquals(AppHost.describe(detail), "EnrollmentDetailScreen", detail.getClass().getSimpleName());
	}

	@Test
	public void aSearchBySubjectListsItsClasses() {
		Activity search = host.tapId(openRegistration(), R.id.enrollment_search_container_id);
		assertEquals(AppHost.describe(search), "EnrollmentSearchScreen", search.getClass().getSimpleName());
		Activity picker = host.follow(tapTagged(search, "subject"));
		assertEquals(AppHost.describe(picker), "SearchSelectorScreen", picker.getClass().getSimpleName());
		host.tapListItem(picker, "CMPE - Computer Engineering");
		search = host.returnFrom(picker);
		AppHost.type(search, "e.g. 1200", "2100");
		Activity results = host.tap(search, "Search");
		System.out.println(AppHost.describe(results));
		assertEquals(AppHost.describe(results), "ClassesScreen", results.getClass().getSimpleName());
		assertTrue(AppHost.describe(results), AppHost.texts(results).contains("CMPE 2100 - Data Structures"));
	}

	/** Taps the view tagged with this (a search field's picker button), and returns the screen. */
	private static Activity tapTagged(Activity screen, String tag) {
		android.view.View view = screen.getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull("no view tagged " + tag, view);
		view.performClick();
		return screen;
	}

	/** Opens the module from the home screen, logging in on the way. */
	private Activity openRegistration() {
		Activity login = host.tap(host.launchHome(), "Course Registration");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}
}
