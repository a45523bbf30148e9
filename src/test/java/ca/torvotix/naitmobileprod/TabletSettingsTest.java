/*
 * Robolectric tests of Settings on a large portrait tablet, where module management sits in a pane
 * beside the settings list. Both tests open Settings from the home sidebar and work in the pane.
 * Each then presses Back and checks that Back ends only the pane's inner step while the screen
 * keeps running. The change is read from ModuleManager after its cached modules are cleared, so
 * the check sees what was saved and not the list held in memory.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.common.helpers.ModuleManager;

/**
 * Settings on a tablet: the list and, beside it, the detail pane of the chosen setting (module management
 * by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w800dp-h1280dp")
public class TabletSettingsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	private Activity openSettings() {
		Activity sidebar = host.launchHome();
		Activity settings = host.tap(sidebar, "Settings");
		assertEquals(AppHost.describe(settings), "SettingsScreen", settings.getClass().getSimpleName());
		return settings;
	}

	@Test
	public void aModuleTappedInThePaneShowsItsDetailsThere() {
		Activity settings = openSettings();
		assertTrue("module management shows at first: " + AppHost.describe(settings), AppHost.texts(settings).contains("Modules"));
		// tap returns the screen now shown. On a tablet this is the same Settings screen, with the
		// module's details in the pane.
		settings = host.tap(settings, "News");
		assertTrue(AppHost.describe(settings), AppHost.texts(settings).containsAll(
				java.util.Arrays.asList("Show this module", "Set as home module")));
		ModuleManagementTest.toggle(settings, "Show this module");
		settings.onBackPressed();
		AppHost.settle();
		assertFalse(settings.isFinishing());
		assertTrue("Back shows the modules again: " + AppHost.describe(settings), AppHost.texts(settings).contains("Modules"));
		// Clearing drops the modules held in memory, so the next getCachedModules call loads them
		// again.
		ModuleManager.clearCachedModules();
		assertFalse(ModuleManager.findCachedModule(ModuleManager.getCachedModules(), "NewsModule").isDefault());
	}

	@Test
	public void theReorderButtonRearrangesTheModulesInThePane() throws Exception {
		Activity settings = host.tapId(openSettings(), R.id.table_reorder_button);
		assertTrue(AppHost.describe(settings), AppHost.texts(settings).contains("Module order"));
		// Drags the News row onto the place of Maps, after which Maps' position is lower than
		// News'.
		ModuleManagementTest.drag(settings, "News", "Maps");
		settings.onBackPressed();
		AppHost.settle();
		assertFalse(settings.isFinishing());
		assertFalse("Back ends rearranging: " + AppHost.describe(settings), AppHost.texts(settings).contains("Module order"));
		ModuleManager.clearCachedModules();
		assertTrue(ModuleManager.findCachedModule(ModuleManager.getCachedModules(), "MapsModule").getPosition()
				< ModuleManager.findCachedModule(ModuleManager.getCachedModules(), "NewsModule").getPosition());
	}
}
