/*
 * Robolectric tests of the home screen driven through AppHost. They cover the springboard and
 * footer icons that open module screens, and the dashboard button that goes through login first.
 * They also check the standard header on detail screens and the dashboard. Version tests set the
 * config's announced Android version: "1.0" brings no prompt, while "1.0.1" and "2.0" bring an
 * upgrade dialog whose answers are checked. One test drives HomeTask.buildModuleList against a map
 * that starts ItemCache.getSortedItems on another thread midway through filling AppState.modules.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ca.torvotix.AppState;
import ca.torvotix.common.helpers.ItemCache;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.tasks.HomeTask;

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
		// The server's request log must include the campus events GET, showing the configured
		// calendar feed was fetched.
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

		// Settings has no icon; it is reached through the options overflow by its localized label.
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
		// After the Login tap, returnFrom gives the screen the login hands back to, which must be
		// the dashboard.
		Activity dashboard = host.returnFrom(login);
		assertEquals(AppHost.describe(dashboard), "DashboardScreen", dashboard.getClass().getSimpleName());
		assertTrue(AppHost.describe(dashboard),
				AppHost.texts(dashboard).contains(dashboard.getString(R.string.dashboard_notifications_label)));
	}

	@Test
	public void theDetailScreensAndTheDashboardShowTheStandardHeader() {
		Activity home = host.launchHome();
		Activity number = host.tap(host.tap(home, "Important Numbers"), "Campus Security");
		// A number's detail screen shows the information category string as its header title.
		assertEquals(number.getString(R.string.cat_information), headerTitle(number));

		Activity alert = host.tap(host.tapId(home, R.id.home_trans_notification_icon_id), "Campus closed Friday");
		assertEquals("NotificationDetailScreen", alert.getClass().getSimpleName());
		// The header's navigation button acts as Back and must finish the alert screen.
		host.tapId(alert, R.id.action_header_navigation_id);
		assertTrue("Back did not close the alert", alert.isFinishing());

		Activity login = host.tapId(home, R.id.home_dashboard_button_id);
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		Activity dashboard = host.returnFrom(login);
		assertEquals(dashboard.getString(R.string.dashboard), headerTitle(dashboard));
	}

	/** The home task's build walks the shared module list; a sort of that list on another thread waits until it is done. */
	@Test
	public void aSortOfTheModuleListWaitsForTheBuildThatWalksIt() throws InterruptedException {
		Activity home = host.launchHome();
		List<Thread> sorts = new ArrayList<>();
		// Only the first put starts a sort, since the list stays non-empty afterwards. The put
		// waits until that sort is running before it stores its own entry.
		AppState.modules = new HashMap<String, Module>() {
			@Override
			public Module put(String key, Module module) {
				if (sorts.isEmpty()) {
					Thread sort = new Thread(ItemCache::getSortedItems);
					sorts.add(sort);
					sort.start();
					// BLOCKED is the state of a thread waiting to enter a monitor, so the loop
					// ends once the sort waits on a lock the build holds. TERMINATED ends it if
					// the sort never waited.
					while (sort.getState() != Thread.State.BLOCKED && sort.getState() != Thread.State.TERMINATED) {
						Thread.yield();
					}
				}
				return super.put(key, module);
			}
		};
		HomeTask.buildModuleList(home);
		// The sort can only finish after the build releases the lock. Then more than one module
		// shows the build kept filling the map while the sort waited.
		sorts.get(0).join();
		assertTrue(AppState.modules.toString(), AppState.modules.size() > 1);
	}

	private static String headerTitle(Activity screen) {
		return ((android.widget.TextView) screen.findViewById(R.id.header_title_id)).getText().toString();
	}

	@Test
	public void aNewerVersionPromptsAndLaterPostponesThePromptForAWeek() {
		Activity home = launchWithAnnouncedVersion("2.0");
		assertNotNull("no upgrade prompt on " + AppHost.describe(home), AppHost.dialog());
		long now = System.currentTimeMillis();
		host.answerDialog(home, home.getString(R.string.reminder_upgrade_app_later));
		// "Later" stores the next prompt time under nextAppear. It must be about now plus seven
		// days, with one minute allowed for the time between reading now and the tap.
		long next = home.getSharedPreferences("update_pref", Context.MODE_PRIVATE).getLong("nextAppear", 0);
		assertTrue(Math.abs(next - now - TimeUnit.DAYS.toMillis(7)) < TimeUnit.MINUTES.toMillis(1));

		// A relaunch within that week must open home without any dialog.
		Activity again = host.launchHome();
		assertEquals("HomeScreen", again.getClass().getSimpleName());
		assertNull("prompted again", AppHost.dialog());
	}

	@Test
	public void theUpgradeButtonOpensTheMarketListing() {
		Activity home = launchWithAnnouncedVersion("1.0.1");
		host.answerDialog(home, home.getString(R.string.ok));
		// The upgrade answer must send this package's market details URI as the last intent that
		// left the app.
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
		// The version is set between launches, so it reaches the second start's check.
		host.server.setAndroidVersion(version);
		return host.launchHome();
	}
}
