package ca.torvotix.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.torvotix.naitmobileprod.AppHost;
import ca.torvotix.naitmobileprod.ui.SplashScreen;

/**
 * The home host the launcher opens once onboarding is done: the config's layout, or the layout the user
 * stored. Only the host the launcher starts is read (the hosts themselves have their own tests).
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingLauncherTest {

	private final AppHost host = new AppHost();

	@Before
	public void onboard() {
		host.launchHome();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theConfigLayoutIsMatchedInAnyCaseAndAnOtherNameGivesTheSpringboard() {
		assertEquals("SideBarActivity", hostStartedFor("sidebarlayout"));
		assertEquals("FeedActivity", hostStartedFor("FEEDLAYOUT"));
		assertEquals("HomeScreen", hostStartedFor("GridLayout"));
	}

	@Test
	public void aStoredLayoutOverridesTheConfigLayout() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE)
				.edit().putString("com.dub.app.vanilla.app.design.layout", "FeedLayout").commit();
		assertEquals("FeedActivity", hostStartedFor("SidebarLayout"));
	}

	/** Starts the launcher with the config serving this layout; the screen it opens. */
	private String hostStartedFor(String layout) {
		host.server.setLayout(layout);
		Robolectric.buildActivity(SplashScreen.class).setup();
		AppHost.settle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null) {
				return next.getComponent().getClassName().substring(next.getComponent().getClassName().lastIndexOf('.') + 1);
			}
		}
		return null;
	}
}
