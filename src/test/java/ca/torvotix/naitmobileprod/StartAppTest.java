package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as `mvn -B test -Dtest=StartAppTest` runs it: the launcher loads the campus config from
 * the stand-in server, the onboarding screens are skipped, and the home screen shows the modules. Each
 * screen is printed once it settles.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void startsAtTheHomeScreenWithTheCampusModules() {
		Activity screen = host.launch();
		System.out.println(AppHost.describe(screen));
		for (int i = 0; i < 8 && !(screen instanceof ca.torvotix.naitmobileprod.ui.HomeScreen); i++) {
			// Onboarding: skip a step, or answer the location step
			screen = host.tap(screen, AppHost.texts(screen).contains("Skip") ? "Skip" : "Allow location access");
			System.out.println(AppHost.describe(screen));
		}
		assertEquals("HomeScreen", screen.getClass().getSimpleName());
		assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains("Events"));
		assertEquals("/config.xml", host.server.requests().get(0).path);
	}
}
