package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import standin.campus.CampusServer;

/**
 * The home screen: its springboard opens a module's screen, and at start it prompts for an upgrade when the
 * campus config announces a newer app version.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void tappingEventsOpensTheEventsOfTheConfiguredCalendar() {
		Activity home = host.launchHome();
		Activity events = host.tap(home, "Events");
		assertEquals("EventsActivity", events.getClass().getSimpleName());
		assertTrue(AppHost.describe(events), AppHost.texts(events).contains("Career Fair"));
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /events/campus"));
	}

	@Test
	public void theFooterAndOverflowOpenNotificationsInfoAndSettings() {
		Activity home = host.launchHome();
		Activity notifications = host.tapId(home, R.id.home_trans_notification_icon_id);
		assertEquals(AppHost.describe(notifications), "NotificationsScreen", notifications.getClass().getSimpleName());

		Activity info = host.tapId(home, R.id.home_trans_info_icon_id);
		assertEquals("InfoScreen", info.getClass().getSimpleName());
		assertTrue(AppHost.describe(info), AppHost.texts(info).toString().contains("Questions? Call the help desk at 555-0100."));

		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		assertEquals("SettingsScreen", settings.getClass().getSimpleName());
	}

	@Test
	public void theDashboardButtonOpensTheDashboardAfterLogin() {
		Activity home = host.launchHome();
		Activity login = host.tapId(home, R.id.home_dashboard_button_id);
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		Activity dashboard = host.returnFrom(login);
		assertEquals(AppHost.describe(dashboard), "DashboardScreen", dashboard.getClass().getSimpleName());
		assertTrue(AppHost.describe(dashboard),
				AppHost.texts(dashboard).contains(dashboard.getString(R.string.dashboard_notifications_label)));
	}

	@Test
	public void aNewerVersionPromptsAndLaterPostponesThePromptForAWeek() {
		Activity home = launchWithAnnouncedVersion("2.0");
		assertNotNull("no upgrade prompt on " + AppHost.describe(home), AppHost.dialog());
		long now = System.currentTimeMillis();
		host.answerDialog(home, home.getString(R.string.reminder_upgrade_app_later));
		long next = home.getSharedPreferences("update_pref", Context.MODE_PRIVATE).getLong("nextAppear", 0);
		assertTrue(Math.abs(next - now - TimeUnit.DAYS.toMillis(7)) < TimeUnit.MINUTES.toMillis(1));

		Activity again = host.launchHome();
		assertEquals("HomeScreen", again.getClass().getSimpleName());
		assertNull("prompted again", AppHost.dialog());
	}

	@Test
	public void theUpgradeButtonOpensTheMarketListing() {
		Activity home = launchWithAnnouncedVersion("1.0.1");
		host.answerDialog(home, home.getString(R.string.ok));
		assertEquals("market://details?id=" + home.getPackageName(), host.outside.get(host.outside.size() - 1).getDataString());
	}

	@Test
	public void theSameVersionDoesNotPrompt() {
		Activity home = launchWithAnnouncedVersion("1.0");
		assertEquals("HomeScreen", home.getClass().getSimpleName());
		assertNull(AppHost.dialog());
	}

	/** The first start registers for push; the upgrade check runs on the starts after it. */
	private Activity launchWithAnnouncedVersion(String version) {
		host.launchHome();
		host.server.setAndroidVersion(version);
		return host.launchHome();
	}
}
