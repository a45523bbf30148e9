/*
 * Opens the Maps module through AppHost and checks the map itself: its markers, map type,
 * my-location state and camera. It also checks the search, list and info-window paths to a
 * building's details, and how one string resource sends the Maps module to a web page instead.
 * Campus and module data kept in static fields are emptied before each test, and each test's
 * server is closed after it. The map helper gets the GoogleMap through its async callback, and
 * customMapsBuild wraps the application context so that a single string reads differently. The
 * last tests call BuildingsTask and the URL validators directly, without any screens.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The campus map (Maps module): the buildings of the chosen campus as markers, the campus and map-type
 * menus, my location, and finding a building (search, building list, a marker's info window, a building's
 * own map).
 */
@RunWith(RobolectricTestRunner.class)
public class CampusMapTest {

	private final AppHost host = new AppHost();

	@Before
	public void start() {
		// AppState's campus and building data outlive a test and are separate from what AppHost's
		// constructor empties, so they are cleared here before each launch.
		AppHost.freshCampusData();
		// the home modules an earlier test's start built (one test builds them for a custom maps build)
		ca.torvotix.common.helpers.ItemCache.clear();
	}

	@After
	public void stop() {
		host.close();
	}

	/** Opens the Maps module from the home screen and picks the campus the map asks for (North or South). */
	private Activity openMap(String campus) {
		// the home screen tells the waiting map a second after it opens
		Activity maps = host.later(host.tap(host.launchHome(), "Maps"), 1000);
		assertEquals(AppHost.describe(maps), "MapsScreen", maps.getClass().getSimpleName());
		// Buildings arrive from background work, so this waits until one of the chosen campus's
		// buildings shows: Library for North, Trades Workshop for any other.
		return host.followUntilShown(host.chooseInDialog(maps, campus), campus.startsWith("North") ? "Library" : "Trades Workshop");
	}

	static GoogleMap map(Activity screen, int fragmentId) {
		// A one-element array lets the anonymous callback hand the map out; if the callback has
		// not run by the time settle returns, null is returned.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(fragmentId))
				.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap ready) {
						map[0] = ready;
					}
				});
		// Runs the main looper so the callback that getMapAsync posts runs before map[0] is read.
		AppHost.settle();
		return map[0];
	}

	@Test
	public void theMapShowsTheBuildingsOfTheChosenCampusInTheChosenMapType() {
		Activity maps = openMap("North Campus");
		List<String> shown = AppHost.texts(maps);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("North Campus", "Library", "Science Hall", "Student Centre")));
		assertFalse(shown.toString(), shown.contains("Trades Workshop"));
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /maps/buildings"));

		host.chooseFromOverflow(maps, "Satellite");
		// The type is read back from the GoogleMap itself, so the check shows the menu choice
		// reached the map and not just the menu.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(maps, R.id.maps_map_id).getMapType());
		host.chooseFromOverflow(maps, "Hybrid");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(maps, R.id.maps_map_id).getMapType());

		host.chooseFromOverflow(maps, "Choose campus");
		// Buildings are reloaded in the background, so this waits for a South building; the later
		// check for Library shows the North markers were replaced, not added to.
		host.followUntilShown(host.chooseInDialog(maps, "South Campus"), "Trades Workshop");
		shown = AppHost.texts(maps);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("South Campus", "Trades Workshop", "South Commons")));
		assertFalse(shown.toString(), shown.contains("Library"));
	}

	@Test
	public void myLocationTurnsOnOnceThePermissionIsGrantedAndStaysOffWhenRefused() {
		Activity maps = openMap("North Campus");
		org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		// Both location permissions are denied at application level, so the GPS button has to ask
		// instead of turning my-location on directly.
		app.denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		String[] asked = {android.Manifest.permission.ACCESS_FINE_LOCATION};

		host.tapId(maps, R.id.header_maps_gps_button_id);
		// tapId does not answer permission requests, so the request stays pending and the test
		// delivers each result itself, with the code read here.
		assertEquals(204, org.robolectric.Shadows.shadowOf(maps).getLastRequestedPermission().requestCode);
		maps.onRequestPermissionsResult(204, asked, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(map(maps, R.id.maps_map_id).isMyLocationEnabled());

		// Granting in the application before sending the granted result means the result and any
		// later permission check agree.
		app.grantPermissions(asked);
		maps.onRequestPermissionsResult(204, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(map(maps, R.id.maps_map_id).isMyLocationEnabled());
		// With the permission now held, a second tap turns my-location back off.
		host.tapId(maps, R.id.header_maps_gps_button_id);
		assertFalse(map(maps, R.id.maps_map_id).isMyLocationEnabled());
	}

	@Test
	public void aSearchedBuildingOpensItsDetailsAndItsOwnMap() {
		Activity maps = openMap("North Campus");
		Activity search = host.tapId(maps, R.id.header_search_view_id);
		assertEquals(AppHost.describe(search), "BuildingsSearchScreen", search.getClass().getSimpleName());
		AppHost.type(search, "Search buildings", "hall");
		// Advances the looper clock so that work the app posts with a delay after the text changes
		// runs before the results are read.
		host.later(search, 100);
		List<String> found = AppHost.texts(search);
		assertTrue(found.toString(), found.contains("Science Hall"));
		assertFalse(found.toString(), found.contains("Library"));

		Activity detail = host.tapListItem(search, "Science Hall");
		assertEquals("BuildingDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("5 College Road"));

		Activity own = host.tap(detail, "Show on map");
		assertEquals("MapsScreen", own.getClass().getSimpleName());
		GoogleMap map = map(own, R.id.maps_map_id);
		// The building's own map has exactly one marker, and its camera is centred on that
		// building to within 1e-6 degrees.
		assertEquals(1, map.getMarkers().size());
		assertEquals("Science Hall", map.getMarkers().get(0).getTitle());
		assertEquals(53.5712, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(-113.4995, map.getCameraPosition().target.longitude, 1e-6);
	}

	@Test
	public void theBuildingListAndAMarkersInfoWindowOpenTheBuildingDetails() {
		Activity maps = openMap("North Campus");
		Activity list = host.chooseFromOverflow(maps, "Building list");
		// chooseFromOverflow returns the screen where follow stopped, which here is the building
		// list opened from the map.
		assertEquals(AppHost.describe(list), "BuildingScreenNew", list.getClass().getSimpleName());
		assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).containsAll(java.util.Arrays.asList("Library", "Science Hall", "Student Centre")));

		// Both taps go to the map screen behind the list: first the view showing the building's
		// name, then the one showing its address. followTo then waits, since the detail screen can
		// be opened from background work.
		host.tap(maps, "Library");
		Activity detail = host.followTo(host.tap(maps, "1 College Road"), "BuildingDetailScreen");
		assertEquals(AppHost.describe(detail), "BuildingDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("Library"));
	}

	/** A build whose USE_CUSTOM_MAPS_MODULE resource is set (the app reads it through this context). */
	private static android.content.Context customMapsBuild() {
		final android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		final android.content.res.Resources base = app.getResources();
		// The subclass shares the real assets, metrics and configuration; only getString(int) is
		// overridden, so the switch reads differently through that call alone.
		final android.content.res.Resources resources = new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.USE_CUSTOM_MAPS_MODULE ? "cm_maps_enable" : super.getString(id);
			}
		};
		// Every call except getResources goes to the real application context.
		return new android.content.ContextWrapper(app) {
			@Override
			public android.content.res.Resources getResources() {
				return resources;
			}
		};
	}

	@Test
	public void aBuildWithTheCustomMapsSwitchOpensTheMapsModulePage() {
		Activity home = host.launchHome();
		ca.torvotix.common.helpers.ItemCache.clear();
		// Rebuilds the home modules from the wrapped context after emptying ItemCache, so the Maps
		// entry already on the home screen now opens the custom page.
		ca.torvotix.tasks.HomeTask.buildModuleList(customMapsBuild());
		Activity custom = host.tap(home, "Maps");
		assertEquals(AppHost.describe(custom), "CustomScreen", custom.getClass().getSimpleName());
		android.webkit.WebView web = findWebView(custom.getWindow().getDecorView());
		// The custom screen's first WebView, found depth first, must have loaded the server's
		// /maps page.
		assertEquals(host.server.baseUrl() + "/maps", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
	}

	private static android.webkit.WebView findWebView(android.view.View view) {
		// Unlike AppHost's searches, this one ignores visibility, and it returns null when the
		// tree has no WebView.
		if (view instanceof android.webkit.WebView) {
			return (android.webkit.WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.webkit.WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void theModuleManagerRoutesTheMapsModuleByTheCustomMapsSwitch() {
		host.launchHome();
		// The plain Maps class is read before the app context is swapped; resetAll then makes
		// ModuleManager build its modules again from the wrapped context.
		Class<?> plain = mapsModuleScreen();
		com.c.a.util.AppContext.appContext = customMapsBuild();
		ca.torvotix.common.helpers.ModuleManager.resetAll();
		assertEquals("MapsScreen", plain.getSimpleName());
		assertEquals("CustomScreen", mapsModuleScreen().getSimpleName());
	}

	private static Class<?> mapsModuleScreen() {
		// Returns the class of the first module titled Maps, and fails the test if there is none.
		for (ca.torvotix.common.model.CourseListItem item : ca.torvotix.common.helpers.ModuleManager.getCustomModules()) {
			if ("Maps".equals(item.title)) {
				return item.activityClass;
			}
		}
		throw new AssertionError("no Maps module");
	}

	@Test
	public void aContactsPlaceAndAOneBuildingMapOpenOnThatPlace() {
		host.launchHome();
		java.util.Hashtable<String, Object> place = new java.util.Hashtable<String, Object>();
		place.put("name", "Registrar");
		place.put("GEO", "53.5690;-113.5030");
		place.put("ADR", "Room 101, Student Centre");
		// The GEO value is latitude and longitude split by a semicolon; the camera checks below
		// compare against those two numbers.
		ca.torvotix.AppState.selectedLocation = new com.c.a.model.Section.CampusRole(place);

		android.content.Intent contact = new android.content.Intent().putExtra("com.dub.app.map_type", 1);
		// The place is put into AppState before launch, because the maps screen reads the selected
		// location from there and not from the intent.
		Activity maps = host.launch(ca.torvotix.naitmobileprod.ui.MapsScreen.class, contact);
		GoogleMap map = map(maps, R.id.maps_map_id);
		assertEquals(1, map.getMarkers().size());
		assertEquals(53.5690, map.getCameraPosition().target.latitude, 1e-6);
		assertTrue(AppHost.describe(maps), AppHost.texts(maps).contains("Registrar"));
		host.tap(maps, "Registrar");
		Activity detail = host.followTo(host.tap(maps, "Room 101, Student Centre"), "ImportantNoDetailScreen");
		assertEquals(AppHost.describe(detail), "ImportantNoDetailScreen", detail.getClass().getSimpleName());

		android.content.Intent building = new android.content.Intent().putExtra("com.dub.app.map_type", 4);
		maps = host.launch(ca.torvotix.naitmobileprod.ui.MapsScreen.class, building);
		map = map(maps, R.id.maps_map_id);
		assertEquals(-113.5030, map.getCameraPosition().target.longitude, 1e-6);
		// tap returns the activity that follow ended on, so getting back the same maps screen
		// shows the info-window tap started nothing.
		host.tap(maps, "Registrar");
		// a one-building map's info window opens nothing
		assertEquals(maps, host.tap(maps, "Room 101, Student Centre"));
	}

	/** BuildingsTask keeps one campus a campus name and files each building under its campus's location. */
	@Test
	public void buildingsAreGroupedByTheLocationOfTheirCampus() {
		host.launchHome();
		// Campus names are read back in the order AppState.campuses holds them.
		new ca.torvotix.tasks.BuildingsTask().start();
		List<String> campuses = new java.util.ArrayList<String>();
		for (com.c.a.model.Section.CampusRole campus : ca.torvotix.AppState.campuses) {
			campuses.add(campus.getName());
		}
		// List equality compares order, so these checks also fix the order in which campuses and
		// each location's buildings are stored.
		assertEquals(java.util.Arrays.asList("North Campus", "South Campus"), campuses);
		assertEquals(java.util.Arrays.asList("Library", "Science Hall", "Student Centre"), names("NORTH"));
		assertEquals(java.util.Arrays.asList("South Commons", "Trades Workshop"), names("SOUTH"));
		// a building whose location no campus has is left out
		assertEquals(2, ca.torvotix.AppState.buildingsByLocation.size());
	}

	private static List<String> names(String location) {
		List<String> out = new java.util.ArrayList<String>();
		// buildingsByLocation.get gives null for a location it lacks, so iterating it throws, and
		// names fails on a location with no buildings.
		for (com.c.a.model.Section.CampusRole building : ca.torvotix.AppState.buildingsByLocation.get(location)) {
			out.add(building.getName());
		}
		return out;
	}

	@Test
	public void buildingsUrlsMustBeWholeHttpUrls() {
		// Accepted: http, and HTTPS in upper case, with a port, a path or a query. Rejected:
		// another scheme, a trailing dot, text before the URL, and a space in the path (the last
		// through BuildingsTask's own check).
		assertTrue(ca.torvotix.common.helpers.BuildingsUrlValidator.isValidUrl("http://127.0.0.1:8765/maps/buildings"));
		assertTrue(ca.torvotix.common.helpers.BuildingsUrlValidator.isValidUrl("HTTPS://campus.example/maps?campus=north&v=2"));
		assertFalse(ca.torvotix.common.helpers.BuildingsUrlValidator.isValidUrl("ftp://campus.example/maps"));
		assertFalse(ca.torvotix.common.helpers.BuildingsUrlValidator.isValidUrl("http://campus.example/maps."));
		assertFalse(ca.torvotix.common.helpers.BuildingsUrlValidator.isValidUrl("see http://campus.example/maps"));
		assertFalse(ca.torvotix.common.helpers.BuildingsUrlValidator.isValidUrl(""));
		assertFalse(ca.torvotix.tasks.BuildingsTask.isValidUrl("http://campus.example/my maps"));
	}
}
