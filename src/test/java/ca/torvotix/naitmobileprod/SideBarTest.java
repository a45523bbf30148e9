/*
 * Exercises the sidebar home layout, which each test asks the server to serve before anything
 * launches. It covers the grouped module list, module screens embedded in the sidebar through its
 * LocalActivityManager, the Help group, login-gated modules, timed background loads, session
 * expiry and deep links. embedded reads which module the sidebar currently hosts. count reads the
 * server's request log, and later advances the main looper's clock. restart runs a second host in
 * the same process to model a new app start against the cache the first one left.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.ui.SplashScreen;
import com.platform.core.data.cache.AppCache;
import standin.campus.CampusServer;

/**
 * The sidebar home (config designLayout "SidebarLayout"): the grouped module list, module screens embedded
 * in the host, the fixed Help group, and links that open a module. The screen is tall enough to show the
 * whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SideBarTest {

	/**
	 * A new host per test instance, so each test starts its own app and server.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void sidebarLayout() {
		// Set before the first launch in each test, so the config served at start already carries
		// the sidebar layout.
		host.server.setLayout("SidebarLayout");
	}

	@After
	public void stop() {
		host.close();
	}

	private static String embedded(Activity sidebar) {
		// The sidebar is an ActivityGroup, and the current activity of its local manager is the
		// embedded module; null means nothing is embedded yet.
		Activity screen = ((ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
		return screen == null ? null : screen.getClass().getSimpleName();
	}

	@Test
	public void listsTheModulesByGroupAndEmbedsTheTappedOne() {
		Activity sidebar = host.launchHome();
		assertEquals("SideBarActivity", sidebar.getClass().getSimpleName());
		List<String> shown = AppHost.texts(sidebar);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Campus", "Events", "News", "Maps", "Academics", "Courses", "Help")));
		// the config's home module opens at start
		assertEquals("EventsActivity", embedded(sidebar));
		// dialogTexts lists the texts of any dialog on show, so an empty list means nothing covers
		// the embedded module.
		assertTrue("a dialog over the embedded events: " + AppHost.dialogTexts(), AppHost.dialogTexts().isEmpty());

		// tap returns the sidebar itself because the module opens inside it, not as a new
		// activity.
		sidebar = host.tap(sidebar, "News");
		assertEquals("NewsScreen", embedded(sidebar));
		assertFalse("the sidebar closes over the module: " + AppHost.texts(sidebar), AppHost.texts(sidebar).contains("Campus"));

		// Back from an embedded module brings the list back instead of finishing the host.
		sidebar.onBackPressed();
		AppHost.settle();
		assertTrue("Back shows the sidebar again: " + AppHost.texts(sidebar), AppHost.texts(sidebar).contains("Campus"));
		assertFalse(sidebar.isFinishing());
	}

	@Test
	public void helpGroupShowsAboutAndSharesTheAppByEmail() {
		Activity sidebar = host.launchHome();
		sidebar = host.tap(sidebar, "About");
		assertEquals("InfoScreen", embedded(sidebar));
		assertTrue(AppHost.texts(sidebar).toString(),
				AppHost.texts(sidebar).contains("Northgate Polytechnic campus app.\n\nQuestions? Call the help desk at 555-0100."));

		sidebar.onBackPressed();
		AppHost.settle();
		Activity share = host.tap(sidebar, "Share");
		assertEquals("ShareAppScreen", share.getClass().getSimpleName());
		AppHost.type(share, "Email", "friend@mail.example");
		host.tap(share, "Send email");
		// Sharing by email goes through a chooser, so the mail intent is the EXTRA_INTENT of the
		// last outgoing intent.
		Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:friend@mail.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("Download the Northgate Polytechnic App today"));
	}

	@Test
	public void helpGroupOpensSettingsAndLogsOut() {
		Activity sidebar = host.launchHome();
		// Logout is listed only while a user is logged in.
		assertFalse(AppHost.texts(sidebar).contains("Logout"));
		Activity settings = host.tap(sidebar, "Settings");
		assertEquals("SettingsScreen", settings.getClass().getSimpleName());
		// Settings opens as its own activity, so it is finished and returned from before the
		// sidebar is used again.
		settings.finish();
		host.returnFrom(settings);

		// Courses needs a login, so tapping it opens the login screen first.
		Activity login = host.tap(sidebar, "Courses");
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		host.returnFrom(login);
		sidebar.onBackPressed();
		AppHost.settle();
		host.tap(sidebar, "Logout");
		// Logout asks for confirmation; the session ends only after Yes.
		host.answerDialog(sidebar, "Yes");
		assertFalse(CommonUtil.isLoggedIn());
		assertFalse(AppHost.texts(sidebar).toString(), AppHost.texts(sidebar).contains("Logout"));
	}

	/** The springboard names the groups too (HomeTask): a sidebar start after it in the same process still lists them. */
	@Test
	public void afterTheSpringboardHasRunTheHelpGroupStillListsSettingsAndAbout() {
		// A null layout serves the default springboard home, which runs before the sidebar start
		// in the same process.
		host.server.setLayout(null);
		assertEquals("HomeScreen", host.launchHome().getClass().getSimpleName());
		host.server.setLayout("SidebarLayout");
		Activity sidebar = host.launchHome();
		assertEquals("SideBarActivity", sidebar.getClass().getSimpleName());
		List<String> shown = AppHost.texts(sidebar);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Help", "Settings", "About")));
	}

	/** Tablets offer the support choices in a dialog. */
	@Test
	@Config(qualifiers = "sw600dp-w800dp-h1280dp")
	public void supportOffersTheHelpdeskWebsiteAndEmail() {
		Activity sidebar = host.launchHome();
		sidebar = host.tap(sidebar, "Support");
		List<String> dialog = AppHost.dialogTexts();
		assertTrue(dialog.toString(), dialog.containsAll(Arrays.asList("Call the helpdesk", "Website", "Email")));

		// chooseInDialog picks the named choice in the support dialog on show.
		host.chooseInDialog(sidebar, "Website");
		assertEquals(host.server.baseUrl() + "/support", host.outside.get(host.outside.size() - 1).getDataString());
		host.tap(sidebar, "Support");
		host.chooseInDialog(sidebar, "Email");
		Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:helpdesk@northgate.example", mail.getDataString());
	}

	@Test
	public void afterTheLoginThePrivateModuleOpensThenTheAlertsAndTheTermsLoad() {
		Activity sidebar = host.launchHome();
		Activity login = host.tap(sidebar, "Courses");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		// After login, control returns to the same sidebar instance, which now embeds the private
		// module.
		assertSame(sidebar, host.returnFrom(login));
		assertEquals("CoursesScreen", embedded(sidebar));

		// Alert requests are counted before any time passes; the steps below bound when each timed
		// load fires.
		int alerts = count("/alerts");
		later(2000);
		assertEquals(alerts, count("/alerts"));
		later(1000);
		// One alerts request arrives more than 2 and at most 3 seconds after login.
		assertEquals(alerts + 1, count("/alerts"));
		later(6000);
		assertEquals(0, count("/registration/terms"));
		later(1000);
		// The terms load fires more than 9 and at most 10 seconds after login (2+1+6, then +1).
		assertEquals(1, count("/registration/terms"));
	}

	@Test
	public void aSessionPastItsLogoutTimeEndsAtTheNextStart() {
		Activity login = host.tap(host.launchHome(), "Courses");
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		assertTrue(CommonUtil.isLoggedIn());

		// The logout time is kept as a string of epoch milliseconds: a minute ahead keeps the
		// session, and a second in the past ends it at the next launch.
		AppCache.getInstance().put("com.dub.app.auto_logout_time", String.valueOf(System.currentTimeMillis() + 60000));
		restart();
		assertTrue("not yet expired", CommonUtil.isLoggedIn());
		AppCache.getInstance().put("com.dub.app.auto_logout_time", String.valueOf(System.currentTimeMillis() - 1000));
		restart();
		assertFalse(CommonUtil.isLoggedIn());
	}

	/** A new start of the app (the stored account stays). */
	private static void restart() {
		AppHost again = new AppHost();
		again.server.setLayout("SidebarLayout");
		// The second host is closed in finally, so a failing launch still releases it.
		try {
			again.launchHome();
		} finally {
			again.close();
		}
	}

	/** Lets this much time pass on the main looper's clock, then lets the app settle. */
	private static void later(long millis) {
		// idleFor runs the tasks scheduled within this span of the main looper's clock, in time
		// order.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		AppHost.settle();
	}

	private int count(String path) {
		int n = 0;
		for (CampusServer.Request request : host.server.requests()) {
			n += request.path.equals(path) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aLinkOpensItsModuleInTheHost() {
		// A view link whose module parameter names the module to open.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/open?module=NewsModule"));
		// Checks that the manifest routes this link to SplashScreen before launching it directly.
		ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(SplashScreen.class.getName(), receiver.activityInfo.name);

		// The splash screen receives the link, and the sidebar it leads to embeds the named
		// module.
		Activity sidebar = host.pastOnboarding(host.launch(SplashScreen.class, link));
		assertEquals("SideBarActivity", sidebar.getClass().getSimpleName());
		assertEquals("NewsScreen", embedded(sidebar));
	}
}
