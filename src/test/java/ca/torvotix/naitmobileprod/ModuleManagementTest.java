/*
 * Tests the module management screen, which is reached through Settings in the home screen's
 * overflow menu. With a campus config that allows it, the screen offers the Feed, Grid and Sidebar
 * layouts; choosing Sidebar leads through Settings to a sidebar home and stores that layout, while
 * leaving without a change stores nothing. With GridLayout set on the server, the tests drag rows
 * through the list's ItemTouchHelper callback and check the saved module positions, the home
 * order, rearranging after the screen is recreated, and hiding a module or an item with a detail
 * screen's switch. The static helpers find rows by walking each bound row's views for a text.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.AppUtils;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.naitmobileprod.model.Module;

/**
 * Module management from Settings: choosing the home layout, rearranging the modules by drag, and a
 * module's details (showing or hiding it, the home module). The screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ModuleManagementTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own host and server.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Goes from home through Settings to Module management and fails at once if another screen
	 * opened, so a wrong screen is reported here and not in a later check.
	 */
	private Activity openModuleManagement(Activity home) {
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		Activity modules = host.tap(settings, "Module management");
		assertEquals(AppHost.describe(modules), "ModuleManagementScreen", modules.getClass().getSimpleName());
		return modules;
	}

	/** Leaves a screen with Back and returns to the screen that opened it, which gets its result. */
	Activity back(Activity screen) {
		// Back finishes the screen, follow runs what that set off, and returnFrom then delivers
		// the finished screen's result to the screen that opened it.
		screen.onBackPressed();
		host.follow(screen);
		return host.returnFrom(screen);
	}

	@Test
	public void choosingTheSidebarLayoutRestartsTheAppInIt() {
		// The southridge settings file is the config that offers the layout choice; the next test
		// shows that GridLayout takes it away.
		Activity modules = openModuleManagement(host.launchCampusHome("/settings/southridge.xml"));
		List<String> shown = AppHost.texts(modules);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Feed", "Grid", "Sidebar")));

		// The tap returns the screen in front afterwards, so the code goes on with whatever screen
		// that is.
		modules = host.tap(modules, "Sidebar");
		Activity settings = back(modules);
		// After a layout change module management finishes with this fixed code, and a different
		// one after a drag below; going Back from Settings then leads to SideBarActivity with the
		// new layout stored.
		assertEquals(20022, shadowOf(modules).getResultCode());
		Activity next = back(settings);
		assertEquals(AppHost.describe(next), "SideBarActivity", next.getClass().getSimpleName());
		assertEquals("SidebarLayout", AppUtils.getStoredLayout(next));
	}

	/** The campus config decides whether the user may choose a layout. */
	@Test
	public void noLayoutChoiceWhereTheConfigDoesNotAllowIt() {
		// Set before the home screen is launched, so the config the app reads when it starts
		// already holds this layout.
		host.server.setLayout("GridLayout");
		Activity modules = openModuleManagement(host.launchHome());
		assertFalse(AppHost.describe(modules), AppHost.texts(modules).contains("Sidebar"));
	}

	/** Leaving without a change saves nothing and tells Settings nothing. */
	@Test
	public void leavingWithoutAChangeKeepsTheLayout() {
		Activity modules = openModuleManagement(host.launchCampusHome("/settings/southridge.xml"));
		back(modules);
		// RESULT_CANCELED is the result code of a screen that set no result, so Settings is told
		// of no change.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(modules).getResultCode());
		assertEquals("", AppUtils.getStoredLayout(modules));
	}

	@Test
	public void draggingAModuleSavesTheNewOrder() throws Exception {
		host.server.setLayout("GridLayout");
		Activity modules = openModuleManagement(host.launchHome());
		// The Active tab lists the modules in use; the rearrange button then puts that list into
		// drag mode.
		modules = host.tap(modules, "Active");
		modules = host.tapId(modules, R.id.rerrange_button);
		assertTrue(AppHost.describe(modules), AppHost.texts(modules).contains("Module order"));
		drag(modules, "News", "Maps");
		// This first Back only ends rearranging and keeps the screen; the later back() call is
		// what leaves it.
		modules.onBackPressed();
		AppHost.settle();
		assertTrue("Back leaves rearranging first: " + AppHost.describe(modules), AppHost.texts(modules).contains("Module management"));
		List<String> order = AppHost.texts(modules);
		assertTrue(order.toString(), order.indexOf("Maps") < order.indexOf("News"));

		Activity settings = back(modules);
		// A different fixed code from the one a layout change gives.
		assertEquals(40044, shadowOf(modules).getResultCode());
		assertTrue(position("MapsModule") < position("NewsModule"));
		// the order stays when module management opens again
		Activity again = host.tap(settings, "Module management");
		again = host.tap(again, "Active");
		order = AppHost.texts(again);
		assertTrue(order.toString(), order.indexOf("Maps") < order.indexOf("News"));
	}

	/**
	 * The screen is recreated while rearranging (the device turned, say): it comes back rearranging, and its
	 * rows, shown again under Active, stay in edit mode, where a tap opens no details.
	 */
	@Test
	public void rearrangingGoesOnWhenTheScreenIsRecreated() {
		host.server.setLayout("GridLayout");
		// The screen is put into rearranging mode first, so that the recreation below happens
		// while rearranging.
		Activity modules = host.tapId(host.tap(openModuleManagement(host.launchHome()), "Active"), R.id.rerrange_button);
		// The recreated screen opens on its default tab, so Active is tapped again to get back to
		// the module rows.
		Activity again = host.tap(host.recreate(modules), "Active");
		assertTrue(AppHost.describe(again), AppHost.texts(again).contains("Module order"));
		// Rows in edit mode have no click listener, so the tap on News below must leave the same
		// screen in front instead of opening details.
		assertFalse("a row in edit mode takes no taps", row(list(again), "News").itemView.hasOnClickListeners());
		assertEquals(again, host.tap(again, "News"));
		assertTrue(AppHost.describe(again), AppHost.texts(again).contains("Module order"));
	}

	@Test
	public void theHomeScreenShowsTheDraggedOrder() throws Exception {
		host.server.setLayout("GridLayout");
		Activity home = host.launchHome();
		List<String> before = AppHost.texts(home);
		// Before any drag News comes before Maps on the home screen, so the reversed order checked
		// at the end can only come from the drag.
		assertTrue(before.toString(), before.indexOf("News") < before.indexOf("Maps"));
		Activity modules = host.tapId(host.tap(openModuleManagement(home), "Active"), R.id.rerrange_button);
		drag(modules, "News", "Maps");
		modules.onBackPressed();
		AppHost.settle();
		// Back twice: from module management to Settings, then from Settings to the home screen
		// that follows it.
		Activity shown = back(back(modules));
		assertEquals(AppHost.describe(shown), "HomeScreen", shown.getClass().getSimpleName());
		List<String> order = AppHost.texts(shown);
		// indexOf gives -1 for a text that is missing, so Maps is first checked to be on the
		// screen at all.
		assertTrue(order.toString(), order.indexOf("Maps") >= 0 && order.indexOf("Maps") < order.indexOf("News"));
	}

	@Test
	public void aModuleHiddenInItsDetailsLeavesTheHomeScreen() {
		host.server.setLayout("GridLayout");
		Activity home = host.launchHome();
		Activity modules = host.tap(openModuleManagement(home), "Active");
		Activity details = host.tap(modules, "News");
		assertEquals(AppHost.describe(details), "ModuleManagementDetailScreen", details.getClass().getSimpleName());
		assertTrue(AppHost.describe(details), AppHost.texts(details).contains("Show this module"));
		// Turning Show this module off clears the module's default flag in the cached modules,
		// which is checked next.
		toggle(details, "Show this module");
		assertFalse(module("NewsModule").isDefault());
		// Three Backs leave the details, module management and Settings in turn.
		back(back(back(details)));
		// the home screen shows the modules anew at the next start
		Activity again = host.launchHome();
		assertFalse(AppHost.describe(again), AppHost.texts(again).contains("News"));
		assertTrue(AppHost.describe(again), AppHost.texts(again).contains("Events"));
	}

	/** A module's details list its items (the calendars of Events); an item switched off stays hidden. */
	@Test
	public void anItemSwitchedOffInAModulesDetailsIsKeptHidden() {
		host.server.setLayout("GridLayout");
		Activity modules = host.tap(openModuleManagement(host.launchHome()), "Active");
		Activity details = host.tap(modules, "Events");
		assertTrue(AppHost.describe(details), AppHost.texts(details).containsAll(java.util.Arrays.asList("Campus events", "Athletics")));
		// Visibility is kept by module and item name, and only the item that was switched off is
		// hidden; Campus events stays visible.
		toggle(details, "Athletics");
		assertFalse(ca.torvotix.common.helpers.TabVisibilityStore.isVisible("Events", "Athletics"));
		assertTrue(ca.torvotix.common.helpers.TabVisibilityStore.isVisible("Events", "Campus events"));
	}

	/** Flips the switch of the detail row showing this text. */
	static void toggle(Activity details, String row) {
		RecyclerView list = list(details);
		// The switch sits inside the row, and it is the switch that is clicked, not the row,
		// because the setting is changed by the switch.
		row(list, row).itemView.findViewById(R.id.detail_switch).performClick();
		AppHost.settle();
	}

	private static int position(String key) {
		// Drops the cached modules, so getCachedModules has to load them again; the drag must have
		// been saved for the positions to show the new order.
		ModuleManager.clearCachedModules();
		return module(key).getPosition();
	}

	private static Module module(String key) {
		Module module = ModuleManager.findCachedModule(ModuleManager.getCachedModules(), key);
		// Fails with the key named when no cached module has it, instead of a NullPointerException
		// later.
		assertNotNull("no module " + key, module);
		return module;
	}

	/** Drags the row showing one text onto the row showing another, as ItemTouchHelper does for a finger. */
	static void drag(Activity screen, String from, String to) throws Exception {
		RecyclerView list = list(screen);
		ItemTouchHelper.Callback callback = null;
		// ItemTouchHelper attaches itself to the list as an item decoration, so the decorations
		// are searched for it; the loop does not stop at a match, so if there were several, the
		// last one would be used.
		for (int i = 0; i < list.getItemDecorationCount(); i++) {
			if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
				// The callback is kept in a private field, so it is read by reflection; if the
				// support library renamed the field, this would throw NoSuchFieldException.
				Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
				field.setAccessible(true);
				callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
			}
		}
		assertNotNull("no drag on " + AppHost.describe(screen), callback);
		RecyclerView.ViewHolder source = row(list, from);
		RecyclerView.ViewHolder target = row(list, to);
		// Movement flags of zero mean the callback allows no drag for this row, and the test stops
		// here with a clear message.
		assertTrue(from + " can't be dragged", callback.getMovementFlags(list, source) != 0);
		// onMove asks the callback to move the source row to the target's place and must accept
		// it. onMoved and then clearView are called after it, as ItemTouchHelper calls them after
		// a move and when the finger is lifted.
		assertTrue(callback.onMove(list, source, target));
		// The positions are read after onMove; the last two arguments are the x and y of the drop,
		// given as 0.
		callback.onMoved(list, source, source.getAdapterPosition(), target, target.getAdapterPosition(), 0, 0);
		callback.clearView(list, source);
		AppHost.settle();
	}

	/** The list of the pane (fragment) the screen shows. */
	static RecyclerView list(Activity screen) {
		// Looks inside the fragment container first, so that only the list of the pane shown is
		// found.
		return (RecyclerView) screen.findViewById(R.id.fragment_container).findViewById(R.id.recyclerView);
	}

	static RecyclerView.ViewHolder row(RecyclerView list, String text) {
		// findViewHolderForAdapterPosition gives null for a row that is not bound to a view, so
		// only rows on the screen are found; the class asks for a tall screen for this reason.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null && shows(holder.itemView, text)) {
				return holder;
			}
		}
		// Reached when no bound row shows the text; the test fails here with that text in the
		// message.
		throw new AssertionError("no row " + text);
	}

	private static boolean shows(View view, String text) {
		// A depth-first search for a TextView whose whole text equals the given one; a text that
		// only contains it does not count.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
