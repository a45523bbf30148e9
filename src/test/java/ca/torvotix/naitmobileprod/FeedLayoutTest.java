package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed home (config designLayout "FeedLayout"): a bottom bar of the top modules, each opening inside
 * the host's content frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedLayoutTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	private static String embedded(Activity feed) {
		Activity screen = ((ActivityGroup) feed).getLocalActivityManager().getCurrentActivity();
		return screen == null ? null : screen.getClass().getSimpleName();
	}

	@Test
	public void bottomBarOpensTheTopModulesInsideTheHost() {
		host.server.setLayout("FeedLayout");
		System.out.println("PROBE t " + System.currentTimeMillis());
		Activity feed = host.launch();
		System.out.println("PROBE t " + System.currentTimeMillis() + AppHost.describe(feed) + host.server.requests());
		feed = host.pastOnboarding(feed);
		System.out.println("PROBE t " + System.currentTimeMillis() + host.server.requests());
		assertEquals("FeedActivity", feed.getClass().getSimpleName());
		assertTrue(AppHost.texts(feed).toString(),
				AppHost.texts(feed).containsAll(Arrays.asList("Notifications", "Events", "News", "Maps", "Important Numbers")));
		// the first top module opens at start
		assertEquals("NotificationsScreen", embedded(feed));

		feed = host.tap(feed, "News");
		System.out.println("PROBE t " + System.currentTimeMillis());
		assertEquals("FeedActivity", feed.getClass().getSimpleName());
		assertEquals("NewsScreen", embedded(feed));
		assertTrue("the bottom bar stays: " + AppHost.texts(feed), AppHost.texts(feed).contains("Events"));

		System.out.println("PROBE t " + System.currentTimeMillis());
		feed.onBackPressed();
		AppHost.settle();
		System.out.println("PROBE t " + System.currentTimeMillis() + " " + AppHost.describe(feed));
		assertTrue("Back shows the module opened before: " + AppHost.texts(feed), AppHost.texts(feed).contains("Campus closed Friday"));
	}
}
