package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.AppUtils;

/**
 * The first-run steps the start runs before the home screen: the feed set-up where the campus lets the user
 * choose the layout, then location; each step once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class OnboardingTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	private SharedPreferences flags(Activity activity) {
		return activity.getSharedPreferences("STORAGE_NAME", Context.MODE_PRIVATE);
	}

	@Test
	public void settingUpTheFeedStartsTheAppInTheFeedLayout() {
		Activity feed = host.launchCampus("/settings/southridge.xml");
		assertEquals(AppHost.describe(feed), "FeedOnBoardingActivity", feed.getClass().getSimpleName());
		feed = host.tap(feed, "Set up my feed");
		for (int i = 0; i < 50 && !AppHost.texts(feed).contains("Events"); i++) {
			AppHost.settle();
		}
		assertTrue(AppHost.describe(feed), AppHost.texts(feed).containsAll(java.util.Arrays.asList("Your campus feed", "Events", "Apply")));

		Activity next = host.tap(feed, "Apply");
		assertEquals(AppHost.describe(next), "LocationOnboardingActivity", next.getClass().getSimpleName());
		Activity home = host.pastOnboarding(next);
		assertEquals(AppHost.describe(home), "FeedActivity", home.getClass().getSimpleName());
		assertEquals("FeedLayout", AppUtils.getStoredLayout(home));
		assertTrue(flags(home).getBoolean("FEED_FLOW_COMPLETED", false));
	}

	/** Skipping the feed set-up shows a notice, keeps the campus layout and goes on to the next step. */
	@Test
	public void skippingTheFeedSetUpKeepsTheLayout() {
		Activity feed = host.launchCampus("/settings/southridge.xml");
		host.tap(feed, "Skip");
		assertNotNull("no notice", AppHost.dialog());
		Activity next = host.answerDialog(feed, feed.getString(R.string.ok));
		assertEquals(AppHost.describe(next), "LocationOnboardingActivity", next.getClass().getSimpleName());
		assertEquals("", AppUtils.getStoredLayout(next));
		assertTrue(flags(next).getBoolean("FEED_FLOW_COMPLETED", false));
	}

	/** Where the campus offers fingerprint login and the device has a sensor, that step comes before the feed. */
	@Test
	public void theFingerprintStepComesBeforeTheFeedSetUp() {
		SettingsTest.fingerprintSensor();
		Activity first = host.launchCampus("/settings/southridge.xml");
		assertEquals(AppHost.describe(first), "FingerPrintActivity", first.getClass().getSimpleName());
		Activity next = host.tapId(first, R.id.finger_print_done);
		assertEquals(AppHost.describe(next), "FeedOnBoardingActivity", next.getClass().getSimpleName());
		assertTrue(flags(next).getBoolean("LOGIN_TOUCH_ID_FLOW_COMPLETED", false));
	}

	/** Where the campus sends push but names no notification sources yet, the push step opens the notification settings. */
	@Test
	public void thePushStepOpensTheNotificationSettingsThenGoesOn() {
		// a campus chosen by name, whose config has no style
		ca.torvotix.AppState.putSetting("com.dub.app.config_name", "Eastgate Institute");
		Activity push = host.launchCampus("/onboarding/eastgate.xml");
		assertEquals(AppHost.describe(push), "NotificationTutorialEntryActivity", push.getClass().getSimpleName());
		Activity settings = host.tap(push, push.getString(R.string.notification_tutorial_button));
		assertEquals(AppHost.describe(settings), "NotificationManagementScreen", settings.getClass().getSimpleName());
		Activity next = host.tapId(settings, R.id.tvDone);
		assertEquals(AppHost.describe(next), "LocationOnboardingActivity", next.getClass().getSimpleName());
		assertTrue(flags(next).getBoolean("PUSH_NOTIFICATION_FLOW_COMPLETED", false));
		Activity home = host.pastOnboarding(next);
		assertEquals(AppHost.describe(home), "HomeScreen", home.getClass().getSimpleName());
	}

	/** Each step runs once: the next start goes straight to the home screen. */
	@Test
	public void theStepsRunOnceAndInOrder() {
		Activity first = host.launch();
		assertEquals(AppHost.describe(first), "LoginScreen", first.getClass().getSimpleName());
		Activity location = host.tap(first, "Skip");
		assertEquals(AppHost.describe(location), "LocationOnboardingActivity", location.getClass().getSimpleName());
		Activity home = host.pastOnboarding(location);
		assertEquals("HomeScreen", home.getClass().getSimpleName());
		assertTrue(flags(home).getBoolean("LOCATION_FLOW_COMPLETED", false));
		assertTrue(flags(home).getBoolean("IS_ONBOARDING_FLOW_COMPLETED", false));
		assertFalse("no feed step where the campus keeps its layout", flags(home).getBoolean("FEED_FLOW_COMPLETED", false));

		Activity again = host.launch();
		assertEquals(AppHost.describe(again), "HomeScreen", again.getClass().getSimpleName());
	}
}
