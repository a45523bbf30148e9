/*
 * Robolectric tests that run the app on a large landscape tablet and check that each module's
 * tablet screen keeps its list and the chosen entry's detail side by side. Every test works
 * through one AppHost. It launches the home sidebar and opens a module in one of two ways:
 * openModule taps the sidebar row whose title and item type both match, and openAlertFromPush goes
 * through stored push extras. The test then taps, types and waits, and reads the screen back
 * through AppHost.texts. Screens hosted in the sidebar's ActivityGroup are unwrapped by embedded
 * before any assertion. The After method closes the host and clears the push extras that
 * openAlertFromPush stores.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.c.a.model.ConfigNode;
import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.torvotix.common.model.CourseListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tablet screens the modules open on a tablet: a list with the chosen entry's detail beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class TabletScreensTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own host, which
	 * stop closes.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
		// openAlertFromPush stores these extras through a static helper call, so they are cleared
		// here to keep them out of a later test's launch.
		ca.torvotix.common.helpers.PushNotificationHelper.clearPushExtras();
	}

	/**
	 * Opens the module from the home sidebar: the config lists some titles twice (e.g. Important Numbers as a
	 * directory too), so this taps the row whose item has the given type. Returns the module's screen.
	 */
	private Activity openModule(String title, String type) {
		Activity home = host.launchHome();
		// Every visible TextView whose trimmed text equals the title is collected, since more than
		// one row can carry the same title.
		List<View> found = new ArrayList<>();
		find(home.getWindow().getDecorView(), title, found);
		for (View view : found) {
			// Climbs from the matched text through its parents toward the row holding the
			// CourseListItem tag. The walk ends at the first parent that is not a View, which is
			// the window's root.
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				// Only a row whose item names the wanted root controller is tapped. A second row
				// with the same title but another type is passed over, and the loop goes on to the
				// next match.
				if (v.getTag() instanceof CourseListItem && type.equals(((CourseListItem) v.getTag()).rootViewController)) {
					v.performClick();
					// follow takes the screen the tap led to from home, and embedded lifts the
					// module out of the sidebar host's content pane.
					return embedded(host.follow(home));
				}
			}
		}
		// No row matched, so the failure message includes AppHost.describe of the home to show
		// what was there.
		throw new AssertionError("no " + type + " row \"" + title + "\" on " + AppHost.describe(home));
	}

	/** The screen the sidebar host shows in its content pane (or the screen itself when it is no such host). */
	private static Activity embedded(Activity shown) {
		// Any activity that is not an ActivityGroup comes back unchanged, so callers can pass
		// every screen the host returns through this.
		return shown instanceof android.app.ActivityGroup
				? ((android.app.ActivityGroup) shown).getLocalActivityManager().getCurrentActivity() : shown;
	}

	private static void find(View view, String text, List<View> out) {
		// A hidden or gone view is skipped along with its whole subtree, so text in a closed pane
		// never counts as a match.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The comparison is exact after trimming: "IT Help Desk" matches " IT Help Desk " but not
		// "IT Help Desk hours".
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			out.add(view);
		}
		// The walk is depth-first, so matches are collected in layout order with a parent checked
		// before its children.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), text, out);
			}
		}
	}

	@Test
	public void importantNumbersShowTheTappedEntryBesideTheListAndSearch() {
		Activity numbers = openModule("Important Numbers", "ImportantNumbersRootVC");
		assertEquals("TabletImportantNosScreen", numbers.getClass().getSimpleName());
		assertTrue(AppHost.describe(numbers), AppHost.texts(numbers).containsAll(Arrays.asList("Campus Security", "IT Help Desk")));

		// tap returns the screen shown after the tap. Getting the same screen back shows that the
		// entry opened in its pane and not in a new screen.
		assertEquals(numbers, host.tap(numbers, "IT Help Desk"));
		// The phone number is part of the entry's detail, so it appears only once the detail pane
		// is filled.
		assertTrue("the detail pane shows the entry: " + AppHost.describe(numbers), AppHost.texts(numbers).contains("555-0100"));

		// The header search reveals the field that AppHost.type then finds by its hint string.
		host.tapId(numbers, R.id.header_search_view_id);
		AppHost.type(numbers, numbers.getString(R.string.search_numbers), "health");
		// Moves the paused main looper's clock on by 600 ms, so messages posted with a delay of up
		// to that long run. settle then runs whatever they posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		AppHost.settle();
		List<String> shown = AppHost.texts(numbers);
		// The query keeps the entry that contains "health" and drops Campus Security, which does
		// not.
		assertTrue(shown.toString(), shown.contains("Health and Wellness Centre"));
		assertFalse(shown.toString(), shown.contains("Campus Security"));
	}

	@Test
	public void eventsTheHomeModuleShowTheTappedEventBesideTheListAndFilterIt() {
		// Events is the home module on this layout, so the sidebar's content pane already holds it
		// right after launch.
		Activity events = embedded(host.launchHome());
		assertEquals("TabletEventsActivity", events.getClass().getSimpleName());
		assertTrue(AppHost.describe(events), AppHost.texts(events).containsAll(Arrays.asList("Career Fair",
				"Basketball: Northgate vs Riverside")));

		// Getting the same screen back from tapListItem means the event opened beside the list.
		assertEquals(events, host.tapListItem(events, "Career Fair"));
		assertTrue("the detail pane shows the event: " + AppHost.describe(events),
				AppHost.texts(events).contains("Employers from across the region meet students in the gym."));

		Spinner sources = (Spinner) events.findViewById(R.id.spnEventSource);
		// Spinner entries are ConfigNode.Filter objects. Position 0 is All, and position 2 is
		// expected to be Athletics.
		assertEquals("All", ((ConfigNode.Filter) sources.getItemAtPosition(0)).getTitle());
		// AdapterView reports a selection change through a posted message, so settle is needed
		// before the list reflects the new source.
		sources.setSelection(2);
		AppHost.settle();
		assertEquals("Athletics", ((ConfigNode.Filter) sources.getSelectedItem()).getTitle());
		android.widget.ListView list = (android.widget.ListView) events.findViewById(android.R.id.list);
		// Exactly one event of the served list belongs to the Athletics source.
		assertEquals("the chosen source's events: " + AppHost.describe(events), 1, list.getAdapter().getCount());
		assertFalse("the list's empty view hides: " + AppHost.describe(events), AppHost.texts(events).contains("No events to show"));
		// the user leaves and comes back: the screen reloads and keeps the chosen source
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(events);
		// Pause and then resume run the screen's lifecycle callbacks directly. The list view found
		// before the pause is read again to check that the reload kept the source.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(events);
		AppHost.settle();
		assertEquals("the chosen source's events: " + AppHost.describe(events), 1, list.getAdapter().getCount());

		// The header's filter button opens a dialog, and chooseInDialog picks its Today entry.
		host.tapId(events, R.id.header_filter_view_id);
		host.chooseInDialog(events, "Today");
		assertFalse("no event of the served list is today: " + AppHost.describe(events),
				AppHost.texts(events).contains("Basketball: Northgate vs Riverside"));
	}

	@Test
	public void theMapShowsTheChosenCampusBuildingsAndFindsOne() {
		// Called before the module opens, so the screen loads its campus data after this.
		AppHost.freshCampusData();
		// host.later gives the screen 1000 ms before the campus dialog is used.
		Activity maps = host.later(openModule("Maps", "MapsRootVC"), 1000);
		assertEquals(AppHost.describe(maps), "TabletMapsScreen", maps.getClass().getSimpleName());
		// Choosing North Campus reloads the screen, and followUntilShown returns the screen once
		// "Library" is on it.
		maps = host.followUntilShown(host.chooseInDialog(maps, "North Campus"), "Library");
		List<String> shown = AppHost.texts(maps);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Library", "Science Hall", "Student Centre")));
		// Trades Workshop is not among the chosen campus's buildings, so its absence shows that
		// the choice filters the list.
		assertFalse(shown.toString(), shown.contains("Trades Workshop"));

		// The overflow menu's Satellite entry switches the map type, which is read back through
		// CampusMapTest's map helper.
		host.chooseFromOverflow(maps, "Satellite");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, CampusMapTest.map(maps, R.id.maps_map_id).getMapType());

		// On a tablet the header search opens a screen of its own, and tapId returns it.
		Activity search = host.tapId(maps, R.id.header_search_view_id);
		assertEquals(AppHost.describe(search), "TabletSearchBuildingScreen", search.getClass().getSimpleName());
		// "hall" matches Science Hall but not Library.
		AppHost.type(search, "Search buildings", "hall");
		host.later(search, 100);
		assertFalse(AppHost.texts(search).toString(), AppHost.texts(search).contains("Library"));
		// The same screen comes back, so the building's details open beside the results.
		assertEquals(search, host.tapListItem(search, "Science Hall"));
		assertTrue("the building's details show beside the list: " + AppHost.describe(search),
				AppHost.texts(search).toString().contains("5 College Road"));
	}

	@Test
	public void myLocationShowsOnTheMapOnceThePermissionIsGrantedAndHidesOnTheNextTap() {
		AppHost.freshCampusData();
		Activity maps = host.later(openModule("Maps", "MapsRootVC"), 1000);
		maps = host.followUntilShown(host.chooseInDialog(maps, "North Campus"), "Library");
		// location access not (yet) allowed: the tap asks for it
		org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		// With both location permissions denied, the GPS tap has to request them instead of
		// turning my-location on.
		app.denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		host.tapId(maps, R.id.header_maps_gps_button_id);
		// The shadow keeps the screen's last permission request, with its code and the permissions
		// asked for.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(maps).getLastRequestedPermission();
		assertEquals(204, asked.requestCode);
		assertFalse(CampusMapTest.map(maps, R.id.maps_map_id).isMyLocationEnabled());
		// Robolectric does not answer the request itself. The grant is recorded in the shadow, and
		// then the result is delivered by hand with the same code the screen asked with, so it
		// matches that request.
		app.grantPermissions(asked.requestedPermissions);
		maps.onRequestPermissionsResult(204, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		assertTrue(CampusMapTest.map(maps, R.id.maps_map_id).isMyLocationEnabled());

		// With the permission now held, a second tap turns the my-location layer off again.
		host.tapId(maps, R.id.header_maps_gps_button_id);
		assertFalse(CampusMapTest.map(maps, R.id.maps_map_id).isMyLocationEnabled());
	}

	@Test
	public void diningHallsOfTheChosenCampusShowTheirMenuAndDetails() {
		AppHost.freshCampusData();
		Activity dining = host.later(openModule("Dining", "DiningHallRootVC"), 1000);
		assertEquals(AppHost.describe(dining), "TabletDiningHallScreen", dining.getClass().getSimpleName());
		// Choosing North Campus reloads the halls, and followUntilShown waits until Commons Cafe
		// shows.
		dining = host.followUntilShown(host.chooseInDialog(dining, "North Campus"), "Commons Cafe");
		List<String> shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.contains("Commons Cafe"));
		// Workshop Grill is not among the chosen campus's halls.
		assertFalse(shown.toString(), shown.contains("Workshop Grill"));
		// a hall in the list shows on the map; its info window opens the hall's details
		host.tap(dining, "Commons Cafe");
		// "9 College Road" is the text in the hall's info window, and tapping it opens the hall's
		// details.
		host.tap(dining, "9 College Road");
		shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Student Centre (Services)", "Hours", "BREAKFAST",
				"Sunday - Saturday : Open 24 Hours")));

		host.tapId(dining, R.id.dining_menu_button_id);
		String menu = shadowOf((android.webkit.WebView) dining.findViewById(R.id.dining_web_id)).getLastLoadedUrl();
		// Only the prefix is checked, since the address goes on with more, such as the day
		// parameter checked in the next test.
		assertTrue(menu, menu.startsWith(host.server.baseUrl() + "/dining/menus/commons-cafe"));
	}

	@Test
	public void aDiningHallsMenuFollowsTheDayStepsAndAPdfMenuOpensInTheViewer() {
		AppHost.freshCampusData();
		Activity dining = host.later(openModule("Dining", "DiningHallRootVC"), 1000);
		dining = host.followUntilShown(host.chooseInDialog(dining, "North Campus"), "Commons Cafe");
		host.tap(dining, "Commons Cafe");
		host.tap(dining, "9 College Road");
		TextView date = (TextView) dining.findViewById(R.id.dining_date_title_id);
		String today = date.getText().toString();
		// One step forward changes the date title, so the title read before the step no longer
		// matches.
		host.tapId(dining, R.id.dining_date_navigator_next_button_id);
		String day = date.getText().toString();
		assertFalse(today, today.equals(day));
		host.tapId(dining, R.id.dining_menu_button_id);
		// For a title ending "03/15", day.substring(length - 5) gives "03/15" and Uri.encode turns
		// it into "03%2F15". The check then looks for "&d=03%2F15%2F", where the month and day
		// come before the encoded slash that leads to the year.
		String menu = shadowOf((android.webkit.WebView) dining.findViewById(R.id.dining_web_id)).getLastLoadedUrl();
		// the menu of the day shown: MM/dd/yyyy, the date title ending in MM/dd
		assertTrue(menu + " for " + day, menu.contains("&d=" + android.net.Uri.encode(day.substring(day.length() - 5)) + "%2F"));
		// the config's menudays is 3: the third day is the last
		assertTrue(dining.findViewById(R.id.dining_date_navigator_next_button_id).isEnabled());
		host.tapId(dining, R.id.dining_date_navigator_next_button_id);
		assertFalse(dining.findViewById(R.id.dining_date_navigator_next_button_id).isEnabled());

		// The All tab lists every hall and holds the search field that is typed into next.
		host.tap(dining, "All");
		AppHost.type(dining, dining.getString(R.string.dining_search_hint), "coffee");
		// Gives the search 600 ms to apply before the list is counted.
		host.later(dining, 600);
		android.widget.ListView all = (android.widget.ListView) dining.findViewById(R.id.dining_all_id);
		// getChildCount counts the row views laid out, so a count of 1 means the search left a
		// single hall.
		assertEquals("only the hall found: " + AppHost.describe(dining), 1, all.getChildCount());
		host.tap(dining, "Library Coffee Bar");
		// The menu button now loads the menu of the hall just tapped.
		host.tapId(dining, R.id.dining_menu_button_id);
		menu = shadowOf((android.webkit.WebView) dining.findViewById(R.id.dining_web_id)).getLastLoadedUrl();
		// the config's viewer setting shows the PDF menu, which the web view can't show itself
		assertEquals(host.server.baseUrl() + "/docs/viewer.html?embedded=true&url=" + android.net.Uri.encode(host.server.baseUrl()
				+ "/dining/menus/library-coffee-bar.pdf"), menu);
	}

	@Test
	public void nextShowsTheFollowingAlertAndTheFilterButtonOpensTheManagementPanelInTheDetailPane() {
		// Opens the notifications screen on alert-1 through a stored push.
		Activity alerts = openAlertFromPush("alert-1", "n");
		assertTrue(AppHost.describe(alerts), AppHost.texts(alerts).contains("The library is open until midnight during exam week."));
		host.tapId(alerts, R.id.action_next_notification);
		assertTrue(AppHost.describe(alerts), AppHost.texts(alerts).contains("All campus buildings are closed on Friday for maintenance."));

		// The filter item of the floating action menu is found by its inactive icon.
		host.tapFabItem(alerts, R.drawable.filter_inactive);
		assertTrue(AppHost.describe(alerts), AppHost.texts(alerts).containsAll(Arrays.asList("Filters", "Academic", "Apply")));
		// While the panel fills the detail pane, the next button is INVISIBLE, so it keeps its
		// space in the header.
		assertEquals(View.INVISIBLE, alerts.findViewById(R.id.action_next_notification).getVisibility());
		// applying keeps the screen open and shows the alert again in place of the panel
		host.tap(alerts, alerts.getString(R.string.notifications_apply));
		assertFalse(alerts.isFinishing());
		List<String> shown = AppHost.texts(alerts);
		assertFalse(shown.toString(), shown.contains("Apply"));
		assertTrue(shown.toString(), shown.contains("Emergency"));
		// the panel's Delete on a tablet only closes the panel, leaving the screen open
		host.tapFabItem(alerts, R.drawable.filter_inactive);
		// Delete is tapped inside the reopened panel.
		host.tap(alerts, "Delete");
		assertFalse(alerts.isFinishing());
		assertFalse(AppHost.describe(alerts), AppHost.texts(alerts).contains("Apply"));
		// an alert tapped in the list while the panel is open takes the panel's place
		host.tapFabItem(alerts, R.drawable.filter_inactive);
		// The panel is opened once more before this tap, so the tapped alert has to replace it.
		host.tap(alerts, "Library hours extended");
		shown = AppHost.texts(alerts);
		assertFalse(shown.toString(), shown.contains("Apply"));
		assertTrue(shown.toString(), shown.contains("The library is open until midnight during exam week."));
	}

	/** Launches the app the way a tapped push on this alert does: the notifications screen on the alert. */
	private Activity openAlertFromPush(String key, String action) {
		// The home comes up before the push extras are stored, so only the second launch below can
		// pick them up.
		host.launchHome();
		android.content.Intent push = new android.content.Intent()
				.putExtra("com.dub.app.vanilla.push_notification_unique_key", key)
				.putExtra("com.dub.app.vanilla.push_service_action_id", action);
		// The extras stay in the helper until stop clears them.
		ca.torvotix.common.helpers.PushNotificationHelper.storePushExtras(push);
		// SideBarActivity starts from an empty intent, so the push details reach it only through
		// the helper.
		return embedded(host.launch(ca.torvotix.naitmobileprod.ui.SideBarActivity.class, new android.content.Intent()));
	}

	@Test
	public void chatListsTheChannelsAndOpensAGroupAndAnOpenChannelBesideTheList() throws Exception {
		// a new start of the app: the chat service and the channel stores' memory start empty
		com.e.a.r.reset();
		// The channel list is static, so channels from an earlier test would otherwise still be in
		// it.
		ca.torvotix.chat.ChatManager.channels.clear();
		for (Class<?> store : new Class<?>[] {ca.torvotix.chat.storage.HiddenChannelStore.class, ca.torvotix.chat.storage.PushChannelStore.class}) {
			java.lang.reflect.Field cache = store.getDeclaredField("cache");
			cache.setAccessible(true);
			// A null target works because each cache field is static, and setting it to null
			// empties the store's memory.
			cache.set(null, null);
		}
		// chat is a private module: the login comes first
		Activity login = host.tap(host.launchHome(), "Chat");
		AppHost.type(login, "Username", standin.campus.CampusServer.USERNAME);
		AppHost.type(login, "Password", standin.campus.CampusServer.PASSWORD);
		host.tap(login, "Login");
		// returnFrom gives back the screen the login returns to, and embedded lifts the chat
		// screen out of the sidebar.
		Activity chat = embedded(host.returnFrom(login));
		assertEquals(AppHost.describe(chat), "TabletDubChannelScreen", chat.getClass().getSimpleName());

		// The channel pane is a support-library fragment container, so it is read through the
		// support FragmentManager.
		android.support.v4.app.FragmentManager fragments = ((android.support.v4.app.FragmentActivity) chat).getSupportFragmentManager();
		// A group channel fills the container with GroupChatFragment. Tapping General below
		// replaces it with OpenChatFragment.
		host.tapListItem(chat, "Study Group");
		assertTrue(String.valueOf(fragments.findFragmentById(R.id.container_dub_channel)),
				fragments.findFragmentById(R.id.container_dub_channel) instanceof ca.torvotix.chat.ui.GroupChatFragment);
		host.tapListItem(chat, "General");
		assertTrue(String.valueOf(fragments.findFragmentById(R.id.container_dub_channel)),
				fragments.findFragmentById(R.id.container_dub_channel) instanceof ca.torvotix.chat.ui.OpenChatFragment);
		assertTrue("the channel beside the list: " + AppHost.describe(chat),
				AppHost.texts(chat).containsAll(Arrays.asList("Study Group", "General", "Write a message")));
	}

	@Test
	public void aPushOpensTheNotificationsListOnItsAlertWithPreviousAndNext() {
		// Opens the notifications screen on alert-2 through a stored push.
		Activity alerts = openAlertFromPush("alert-2", "em");
		assertEquals("TabletActionNotificationScreen", alerts.getClass().getSimpleName());
		List<String> shown = AppHost.texts(alerts);
		assertTrue("the list with the pushed alert's detail beside it: " + shown, shown.containsAll(Arrays.asList(
				"Library hours extended", "Campus closed Friday", "All campus buildings are closed on Friday for maintenance.")));

		// Previous steps back from alert-2 to alert-1, whose text is checked.
		host.tapId(alerts, R.id.action_previous_notification);
		assertTrue(AppHost.describe(alerts), AppHost.texts(alerts).contains("The library is open until midnight during exam week."));
	}
}
