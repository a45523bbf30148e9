package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Module management in the sidebar layout (config designLayout "SidebarLayout"), opened from the sidebar's
 * Settings: the home module and the order of the modules, as the sidebar shows them at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SidebarModulesTest {

	private final AppHost host = new AppHost();

	@Before
	public void sidebarLayout() {
		host.server.setLayout("SidebarLayout");
	}

	@After
	public void stop() {
		host.close();
	}

	/** Leaves a screen with Back and returns to the screen that opened it, which gets its result. */
	private Activity back(Activity screen) {
		screen.onBackPressed();
		host.follow(screen);
		return host.returnFrom(screen);
	}

	/** In the sidebar layout a module's details can make it the module the app opens at start. */
	@Test
	public void aModuleSetAsHomeModuleOpensAtStart() {
		Activity sidebar = host.launchHome();
		Activity settings = host.tap(sidebar, "Settings");
		Activity modules = host.tap(settings, "Module management");
		Activity details = host.tap(modules, "News");
		assertTrue(AppHost.describe(details), AppHost.texts(details).contains("Current: Events"));
		ModuleManagementTest.toggle(details, "Set as home module");
		settings = back(back(details));
		Activity sidebarAgain = back(settings);
		assertEquals(7, shadowOf(settings).getResultCode());
		assertTrue("the sidebar opens the new home module: " + AppHost.describe(sidebarAgain),
				AppHost.texts(sidebarAgain).contains("News"));
		Activity again = host.launchHome();
		assertEquals("and at the next start", "NewsScreen", embedded(again));
	}

	@Test
	public void theSidebarShowsTheDraggedOrder() throws Exception {
		Activity sidebar = host.launchHome();
		Activity settings = host.tap(sidebar, "Settings");
		Activity modules = host.tapId(host.tap(settings, "Module management"), R.id.rerrange_button);
		ModuleManagementTest.drag(modules, "News", "Maps");
		modules.onBackPressed();
		AppHost.settle();
		settings = back(modules);
		assertEquals(40044, shadowOf(modules).getResultCode());
		back(settings);
		Activity again = host.launchHome();
		if (!AppHost.texts(again).contains("Campus")) {
			// the home module opened over the sidebar: Back shows the sidebar
			again.onBackPressed();
			AppHost.settle();
		}
		List<String> order = AppHost.texts(again);
		assertTrue(order.toString(), order.indexOf("Maps") < order.indexOf("News"));
	}

	private static String embedded(Activity sidebar) {
		Activity screen = ((android.app.ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
		return screen == null ? null : screen.getClass().getSimpleName();
	}

}
