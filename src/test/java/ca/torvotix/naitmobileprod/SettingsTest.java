/*
 * Drives the Settings screen through AppHost, which launches the app, taps views by their visible
 * text, and records both the intents sent outside the app and the requests the server received.
 * Each test opens Settings from the home overflow menu through openSettings and acts on one row.
 * It then checks the screen that opens, the outgoing intent, the dialog, a cache entry, a stored
 * preference or the server's request log. lastOutside, count and lastRequest read those records.
 * The host is closed after every test, so no screen or server state carries into the next one.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.platform.core.data.cache.AppCache;

/**
 * Settings, opened from the home screen's overflow menu: its rows and what they open, rating the app,
 * feedback, reset, fingerprint login and the hidden config URL screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SettingsTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own host and
	 * server.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		// @After runs even when an assertion failed, so a failing test still closes its host.
		host.close();
	}

	/**
	 * Picks the overflow entry by the localized settings string. It fails at once, with the
	 * screen's description, if anything other than SettingsScreen opened, so later taps never land
	 * on the wrong screen.
	 */
	private Activity openSettings(Activity home) {
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		assertEquals(AppHost.describe(settings), "SettingsScreen", settings.getClass().getSimpleName());
		return settings;
	}

	@Test
	public void listsTheSettingsAndARowOpensItsScreen() {
		Activity settings = openSettings(host.launchHome());
		assertTrue(AppHost.describe(settings), AppHost.texts(settings).containsAll(
				Arrays.asList("Module management", "Rate this app", "Give feedback", "Reset")));
		assertFalse("no fingerprint row without enableBiometricLogin", AppHost.texts(settings).contains("Fingerprint login"));

		Activity modules = host.tap(settings, "Module management");
		assertEquals(AppHost.describe(modules), "ModuleManagementScreen", modules.getClass().getSimpleName());
	}

	@Test
	public void rateOpensTheMarketListingAndFeedbackWritesAnEmail() {
		Activity settings = openSettings(host.launchHome());
		host.tap(settings, "Rate this app");
		// Robolectric's activity checking is off in this test, so the market intent is recorded as
		// sent even though no installed app resolves it.
		assertEquals("market://details?id=ca.torvotix.naitmobileprod", lastOutside().getDataString());

		host.tap(settings, "Give feedback");
		// Feedback goes out through a chooser, so the mail intent is the EXTRA_INTENT wrapped
		// inside the last outgoing intent, not that intent itself.
		Intent mail = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version : 1.0"));
	}

	/** Without a market app the store's web page opens. */
	@Test
	public void rateFallsBackToTheWebStoreWithoutAMarketApp() {
		Activity settings = openSettings(host.launchHome());
		// With activity checking on, starting an intent that nothing resolves fails, so the market
		// intent cannot open and the app has to take its web fallback.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
				"https://play.google.com/store/apps/details?id=ca.torvotix.naitmobileprod"));
		// A browser registered for exactly this view intent, so the web address is the only one
		// that resolves.
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);

		host.tap(settings, "Rate this app");
		assertEquals(web.getDataString(), lastOutside().getDataString());
	}

	@Test
	public void resetAsksThenClearsTheAppAndStartsAgain() {
		Activity home = host.launchHome();
		Activity settings = openSettings(home);
		// A cached value written just before the reset; the null read after Yes shows the reset
		// cleared AppCache itself.
		AppCache.getInstance().put("com.dub.app.directory_search_text", "library");
		host.tap(settings, "Reset");
		assertEquals("Reset the app? Your settings and the data saved on this device will be cleared.",
				shadowOf(AppHost.dialog()).getMessage().toString());
		host.answerDialog(settings, "Yes");
		// Answering Yes finishes Settings; the cache is already empty before the next start
		// begins.
		assertTrue(settings.isFinishing());
		assertEquals(null, AppCache.getInstance().get("com.dub.app.directory_search_text"));

		// Config fetches are counted before the restart, so the +1 below proves exactly one new
		// config load.
		int configLoads = count("/config.xml");
		// returnFrom hands back the screen that follows the finished Settings, and pastOnboarding
		// skips the onboarding steps that a new start shows.
		Activity next = host.pastOnboarding(host.returnFrom(settings));
		assertEquals(AppHost.describe(next), "HomeScreen", next.getClass().getSimpleName());
		assertEquals("the app starts again", configLoads + 1, count("/config.xml"));
	}

	/** No sensor on this device: the fingerprint screen says so and its switch stays off. */
	@Test
	public void theFingerprintRowOpensTheFingerprintSetting() {
		// This campus config shows the fingerprint row, which the default config in the first test
		// does not.
		Activity settings = openSettings(host.launchCampusHome("/settings/southridge.xml"));
		Activity fingerprint = host.tap(settings, "Fingerprint login");
		assertEquals(AppHost.describe(fingerprint), "FingerPrintActivity", fingerprint.getClass().getSimpleName());
		assertTrue(AppHost.describe(fingerprint), AppHost.texts(fingerprint).contains("This device has no fingerprint sensor."));
		// No sensor was set up in this test, so the switch is both disabled and unchecked.
		CompoundButton toggle = (CompoundButton) fingerprint.findViewById(R.id.finger_print_switch);
		assertFalse(toggle.isEnabled());
		assertFalse(toggle.isChecked());
	}

	/** With a sensor, turning the switch on asks for a touch; a recognized finger turns fingerprint login on. */
	@Test
	public void withASensorATouchTurnsFingerprintLoginOn() {
		Activity settings = openSettings(host.launchCampusHome("/settings/southridge.xml"));
		// The sensor is set up before the row is tapped, so the fingerprint screen opens with
		// hardware present and a finger enrolled.
		org.robolectric.shadows.ShadowFingerprintManager sensor = fingerprintSensor();
		Activity fingerprint = host.tap(settings, "Fingerprint login");
		CompoundButton toggle = (CompoundButton) fingerprint.findViewById(R.id.finger_print_switch);
		assertTrue(toggle.isEnabled());
		toggle.performClick();
		// settle runs the work the click posted, so the prompt is on screen before it is checked.
		AppHost.settle();
		assertTrue(AppHost.describe(fingerprint), AppHost.texts(fingerprint).contains("Touch the fingerprint sensor."));
		// Reports success to the authentication callback the screen registered, as a recognized
		// finger would.
		sensor.authenticationSucceeds();
		AppHost.settle();
		assertTrue(AppHost.describe(fingerprint), AppHost.texts(fingerprint).contains("Fingerprint login is on."));
		// The setting persists in the default shared preferences; false is returned when the key
		// was never written.
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(fingerprint)
				.getBoolean("key_fingerprint_enabled", false));
	}

	/** A device sensor with one enrolled finger. */
	static org.robolectric.shadows.ShadowFingerprintManager fingerprintSensor() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The feature flag, detected hardware and one enrolled fingerprint are all set, so the
		// screen sees a usable sensor from every check shown here.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
		org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
				app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		return sensor;
	}

	/** Three quick taps on the title open the config URL screen; applying a URL loads that config and its home. */
	@Test
	public void theHiddenAdvancedScreenSwitchesTheConfigUrl() {
		Activity settings = openSettings(host.launchHome());
		// The clicks come with no time passing between them, so they count as quick taps.
		for (int i = 0; i < 3; i++) {
			settings.findViewById(R.id.header_title_id).performClick();
		}
		Activity advanced = host.follow(settings);
		assertEquals(AppHost.describe(advanced), "ColorChooser", advanced.getClass().getSimpleName());
		android.widget.EditText url = (android.widget.EditText) advanced.findViewById(R.id.color_chooser_url);
		// The field starts with the config URL currently in use on the server.
		assertEquals(host.server.baseUrl() + "/config.xml", url.getText().toString());
		url.setText(host.server.baseUrl() + "/settings/southridge.xml");
		host.tapId(advanced, R.id.color_chooser_apply);

		// Applying finishes the advanced screen and then Settings. The first returnFrom yields
		// Settings, already finishing, and the second yields the new start.
		Activity closed = host.returnFrom(advanced);
		assertTrue(closed.isFinishing());
		Activity home = host.pastOnboarding(host.returnFrom(closed));
		// The config is fetched from the entered path, and the exact module list below comes from
		// it.
		assertNotNull(lastRequest("/settings/southridge.xml"));
		assertEquals(AppHost.describe(home), "HomeScreen", home.getClass().getSimpleName());
		assertEquals(Arrays.asList("Events", "News", "Courses"), AppHost.texts(home));
	}

	private Intent lastOutside() {
		// Fails with a readable message instead of an index error when nothing went out; otherwise
		// returns the newest intent.
		assertFalse("nothing opened outside the app", host.outside.isEmpty());
		return host.outside.get(host.outside.size() - 1);
	}

	private int count(String path) {
		int n = 0;
		for (standin.campus.CampusServer.Request request : host.server.requests()) {
			// Only exact path matches count; a different path adds nothing.
			if (request.path.equals(path)) {
				n++;
			}
		}
		return n;
	}

	private standin.campus.CampusServer.Request lastRequest(String path) {
		standin.campus.CampusServer.Request last = null;
		for (standin.campus.CampusServer.Request request : host.server.requests()) {
			// Each later match overwrites the earlier one, so the newest wins; null is returned
			// when none matches.
			if (request.path.equals(path)) {
				last = request;
			}
		}
		return last;
	}
}
