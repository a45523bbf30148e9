/*
 * Exercises logging in and out through the app. Tapping Courses while logged out opens the login
 * screen, and the campus server's credentials lead to the courses screen after a /login request
 * sent with HTTP Basic authorization. Other tests check that a second tap on Courses skips the
 * login without a new request, and that blank fields are refused before any request while a wrong
 * password makes one failed request. The last test checks that Logout in the overflow menu asks
 * first, then posts one LoggedOutEvent, ends the session, empties the stored password and brings
 * the login screen back.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.CommonUtil;
import ca.torvotix.common.events.LoggedOutEvent;
import standin.campus.CampusServer;

import com.platform.core.data.cache.AppCache;

/**
 * The account: a private module asks for a login and opens once logged in, the login screen's errors,
 * and logging out from the home screen's overflow menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own host and request
	 * log.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void aPrivateModuleAsksForALoginAndOpensAfterIt() {
		Activity login = host.tap(host.launchHome(), "Courses");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());

		Activity courses = logIn(login, CampusServer.USERNAME, CampusServer.PASSWORD);
		assertEquals(AppHost.describe(courses), "CoursesScreen", courses.getClass().getSimpleName());
		assertTrue(AppHost.describe(courses), AppHost.texts(courses).contains("CMPE 1200 - Introduction to Programming"));
		// lastRequest takes the most recent /login, so earlier login requests in the log do not
		// affect the check.
		CampusServer.Request request = lastRequest("/login");
		// Builds the expected header the way Basic authentication does: username, a colon and the
		// password, encoded as UTF-8 bytes and then in base64.
		String basic = Base64.getEncoder().encodeToString(
				(CampusServer.USERNAME + ":" + CampusServer.PASSWORD).getBytes(StandardCharsets.UTF_8));
		assertEquals("Basic " + basic, request.header("Authorization"));
	}

	@Test
	public void aPrivateModuleOpensDirectlyWhileLoggedIn() {
		Activity home = host.launchHome();
		logIn(host.tap(home, "Courses"), CampusServer.USERNAME, CampusServer.PASSWORD);
		// Counting after the first login lets the check below require that opening Courses again
		// made no new /login request.
		int logins = count("/login");

		// Courses is tapped on the same home screen, now logged in, and has to open directly
		// instead of showing the login screen.
		Activity courses = host.tap(home, "Courses");
		assertEquals(AppHost.describe(courses), "CoursesScreen", courses.getClass().getSimpleName());
		assertEquals(logins, count("/login"));
	}

	@Test
	public void theLoginScreenRefusesEmptyFieldsAndShowsAFailedLogin() {
		Activity login = host.tap(host.launchHome(), "Courses");

		// Only the password is filled, so the message expected is the one for an empty username.
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		assertTrue(AppHost.describe(login), AppHost.texts(login).contains("Please enter your username."));
		AppHost.type(login, "Username", CampusServer.USERNAME);
		// The password is emptied again, so this time only the password is missing.
		AppHost.type(login, "Password", "");
		host.tap(login, "Login");
		assertTrue(AppHost.describe(login), AppHost.texts(login).contains("Please enter your password."));
		// Neither refused attempt reached the server: the empty fields are caught on the screen.
		assertEquals(0, count("/login"));

		AppHost.type(login, "Password", "wrong");
		host.tap(login, "Login");
		assertTrue(AppHost.describe(login),
				AppHost.texts(login).contains("Login failed. Check your username and password and try again."));
		// The wrong password made exactly one request, and the screen stays open for another try
		// while the app stays logged out.
		assertEquals(1, count("/login"));
		assertFalse(login.isFinishing());
		assertFalse(CommonUtil.isLoggedIn());
	}

	@Test
	public void logoutFromTheOverflowMenuAsksThenEndsTheSession() {
		Activity home = host.launchHome();
		logIn(host.tap(home, "Courses"), CampusServer.USERNAME, CampusServer.PASSWORD);
		assertTrue(CommonUtil.isLoggedIn());
		LogoutListener listener = new LogoutListener();
		// Registering on the default bus before Logout lets the listener count the LoggedOutEvent
		// posts. Unregistering in finally keeps it off the bus even when an assertion fails,
		// because the bus is shared by all the tests.
		EventBus.getDefault().register(listener);
		try {
			host.chooseFromOverflow(home, "Logout");
			assertNotNull("no confirm dialog", AppHost.dialog());
			// The dialog is read twice, once for the null check and once for its message, so both
			// checks see the same dialog that is showing.
			assertEquals("Do you want to log out?", org.robolectric.Shadows.shadowOf(AppHost.dialog()).getMessage().toString());
			host.answerDialog(home, "Yes");
		} finally {
			EventBus.getDefault().unregister(listener);
		}
		// Answering Yes closes the dialog, so none is showing any more.
		assertNull(AppHost.dialog());
		assertFalse(CommonUtil.isLoggedIn());
		String password = AppCache.getInstance().get("com.dub.app.auth_password");
		// A stored password that is null or empty both count as cleared.
		assertTrue(password, password == null || password.isEmpty());
		// Exactly one event was heard: a second post would show as a count of two.
		assertEquals(1, listener.heard);
		// the private module asks for a login again
		Activity next = host.tap(home, "Courses");
		assertEquals(AppHost.describe(next), "LoginScreen", next.getClass().getSimpleName());
	}

	public static class LogoutListener {
		int heard;

		@Subscribe
		public void onLoggedOut(LoggedOutEvent event) {
			heard++;
		}
	}

	/** Logs in on the login screen and returns to the screen the app shows next. */
	private Activity logIn(Activity login, String username, String password) {
		AppHost.type(login, "Username", username);
		AppHost.type(login, "Password", password);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}

	/**
	 * Counts the logged requests whose path equals this one exactly.
	 */
	private int count(String path) {
		int n = 0;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Scans the whole log and keeps the last match, so the most recent request to the path is
	 * returned; it fails the test when there is none.
	 */
	private CampusServer.Request lastRequest(String path) {
		CampusServer.Request last = null;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				last = request;
			}
		}
		assertNotNull("no request to " + path, last);
		return last;
	}
}
