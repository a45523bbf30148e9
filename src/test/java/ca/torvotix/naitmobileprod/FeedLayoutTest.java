/*
 * Robolectric test that switches the server config to the feed layout and then launches home. It
 * checks that bottom-bar modules load as activities embedded in the host's ActivityGroup, read
 * through its LocalActivityManager, instead of as new screens. Back is then expected to bring the
 * earlier module's content back.
 */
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
		// Null means the group has no embedded activity yet.
		return screen == null ? null : screen.getClass().getSimpleName();
	}

	@Test
	public void bottomBarOpensTheTopModulesInsideTheHost() {
		// The layout is set before launching, so the config read at start already names the feed
		// layout.
		host.server.setLayout("FeedLayout");
		Activity feed = host.launchHome();
		assertEquals("FeedActivity", feed.getClass().getSimpleName());
		assertTrue(AppHost.texts(feed).toString(),
				AppHost.texts(feed).containsAll(Arrays.asList("Notifications", "Events", "News")));
		// the first top module opens at start
		assertEquals("NotificationsScreen", embedded(feed));

		feed = host.tap(feed, "News");
		assertEquals("FeedActivity", feed.getClass().getSimpleName());
		assertEquals("NewsScreen", embedded(feed));
		assertTrue("the bottom bar stays: " + AppHost.texts(feed), AppHost.texts(feed).contains("Events"));

		// Back goes to the host activity, and settle runs before the texts are read again.
		feed.onBackPressed();
		AppHost.settle();
		assertTrue("Back shows the module opened before: " + AppHost.texts(feed), AppHost.texts(feed).contains("Library hours extended"));
	}
}
