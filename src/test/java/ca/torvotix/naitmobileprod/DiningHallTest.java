/*
 * Drives the dining module through AppHost under Robolectric and checks what the screens show,
 * what the server was asked and which intents left the app. Each UI test goes through openDining:
 * launch home, tap Dining, pick a campus in the dialog, then wait for a hall known to be on that
 * campus. The later tests skip the UI. They call DiningHallMenuTask's static helpers and
 * DiningHoursAdapter directly, on halls built by hall from key/value pairs, so the meal-status,
 * option and filter rules can be checked one case at a time. One test sets AppState.selectedCampus
 * directly.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dining halls (Dining module): the halls of the chosen campus open now or all, search, the days ahead,
 * the map of halls, and a hall's hours.
 */
@RunWith(RobolectricTestRunner.class)
public class DiningHallTest {

	/**
	 * JUnit builds a new test instance for every test method, so each test gets its own host,
	 * server and screen history, which stop closes.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void start() {
		// Runs before every test, ahead of any screen launch, so each test starts from the campus
		// data this call sets up and not from what an earlier test chose.
		AppHost.freshCampusData();
	}

	@After
	public void stop() {
		host.close();
	}

	private Activity openDining(String campus) {
		// Lets the dining screen run one second of delayed work before its class is checked.
		Activity dining = host.later(host.tap(host.launchHome(), "Dining"), 1000);
		assertEquals(AppHost.describe(dining), "DiningHallScreen", dining.getClass().getSimpleName());
		// The campus dialog decides which hall to wait for. A name starting with "North" waits for
		// "Commons Cafe" and any other name waits for "Workshop Grill", so the list is loaded
		// before a test reads it.
		return host.followUntilShown(host.chooseInDialog(dining, campus), campus.startsWith("North") ? "Commons Cafe" : "Workshop Grill");
	}

	@Test
	public void theHallsOfTheChosenCampusShowOpenNowAllBySearchAndByDay() {
		Activity dining = openDining("North Campus");
		List<String> shown = AppHost.texts(dining);
		// The first list is the open-now view, so the hall that shows up only under All must be
		// absent.
		assertTrue(shown.toString(), shown.contains("Commons Cafe"));
		assertFalse(shown.toString(), shown.contains("Library Coffee Bar"));
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /dining/menus"));

		// All widens the list to every hall of the chosen campus, closed ones with their "Closed"
		// status included, but still none from the other campus.
		host.tap(dining, "All");
		shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Commons Cafe", "Library Coffee Bar", "Closed")));
		assertFalse(shown.toString(), shown.contains("Workshop Grill"));

		AppHost.type(dining, "Search dining halls", "coffee");
		// The search text is applied after a delay, so the test advances 600 ms before reading the
		// narrowed list.
		host.later(dining, 600);
		shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.contains("Library Coffee Bar"));
		assertFalse(shown.toString(), shown.contains("Commons Cafe"));

		// the config's menudays is 3: today and two days ahead
		TextView date = dining.findViewById(R.id.dining_date_title_id);
		String today = date.getText().toString();
		// The first tap on next must change the title. The second reaches the last day allowed,
		// which disables next and leaves prev enabled.
		host.tapId(dining, R.id.dining_date_navigator_next_button_id);
		assertFalse(today.equals(date.getText().toString()));
		host.tapId(dining, R.id.dining_date_navigator_next_button_id);
		assertFalse(dining.findViewById(R.id.dining_date_navigator_next_button_id).isEnabled());
		assertTrue(dining.findViewById(R.id.dining_date_navigator_prev_button_id).isEnabled());
	}

	/** The date title names today's local date, also in a zone where local time and UTC fall on different days. */
	@Test
	public void theDateTitleShowsTodaysLocalDateFarFromUtc() {
		// The default zone is process-wide, so it is saved here and restored in finally; otherwise
		// later tests would format dates in the shifted zone.
		java.util.TimeZone before = java.util.TimeZone.getDefault();
		// UTC+12 in the UTC morning, UTC-12 in the afternoon: now shifted once more by the offset is another local day
		boolean utcMorning = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() < 12;
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(utcMorning ? "GMT+12" : "GMT-12"));
		try {
			Activity dining = openDining("North Campus");
			TextView date = dining.findViewById(R.id.dining_date_title_id);
			// The expected title uses the same "EEEE MM/dd" pattern in the now-default zone. A
			// screen that formatted the UTC day would show a different date and fail.
			assertEquals(android.text.format.DateFormat.format("EEEE MM/dd", System.currentTimeMillis()).toString(),
					date.getText().toString());
		} finally {
			java.util.TimeZone.setDefault(before);
		}
	}

	@Test
	public void aHallInTheListOrOnTheMapOpensItsHours() {
		Activity dining = openDining("North Campus");
		Activity detail = host.tap(dining, "Commons Cafe");
		assertEquals(AppHost.describe(detail), "DiningHallDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("Breakfast: 24 hours"));
		host.tap(detail, "View menu");
		// "View menu" leaves the app. The last intent recorded in host.outside must carry the
		// server's menus URL ending in the hall's path segment.
		assertEquals(host.server.baseUrl() + "/dining/menus/commons-cafe", host.outside.get(host.outside.size() - 1).getDataString());

		// On the map, the test waits for the second hall's name, taps it, then taps the address
		// text it reveals; followTo waits for the detail screen to come up.
		host.followUntilShown(host.tap(dining, "Map"), "Library Coffee Bar");
		host.tap(dining, "Library Coffee Bar");
		detail = host.followTo(host.tap(dining, "1 College Road"), "DiningHallDetailScreen");
		assertEquals(AppHost.describe(detail), "DiningHallDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("Library Coffee Bar"));
		// The detail belongs to the hall picked on the map, and its hours say that no meal is
		// served that day.
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("No meals served this day"));
	}

	@Test
	public void theCampusFilterShowsTheHallsOfTheOtherCampus() {
		Activity dining = openDining("North Campus");
		host.tap(dining, "All");
		// The campus is switched through the overflow item and then the same campus dialog,
		// waiting for the South hall before the list is read.
		host.chooseFromOverflow(dining, "Campus selector");
		host.followUntilShown(host.chooseInDialog(dining, "South Campus"), "Workshop Grill");
		List<String> shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.contains("Workshop Grill"));
		assertFalse(shown.toString(), shown.contains("Commons Cafe"));
	}

	/**
	 * The arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
	 * at meals[i + 1]. "name" is set first, so a "name" pair among the arguments replaces "Test
	 * Hall", as the filter test relies on. A Hashtable takes no null keys or values.
	 */
	private static com.c.a.model.Section.CampusRole hall(String... meals) {
		java.util.Hashtable<String, Object> properties = new java.util.Hashtable<String, Object>();
		properties.put("name", "Test Hall");
		for (int i = 0; i < meals.length; i += 2) {
			properties.put(meals[i], meals[i + 1]);
		}
		return new com.c.a.model.Section.CampusRole(properties);
	}

	/**
	 * Every weekday code, used as the day part of a meal value so that the meal counts whatever
	 * today is.
	 */
	private static final String EVERY_DAY = "SU,MO,TU,WE,TH,FR,SA";

	/** A meal is open from its start to its end today, restricted when it names who may eat, else closed. */
	@Test
	public void aMealIsOpenRestrictedOrClosedByItsHoursToday() {
		// The arguments are start, end, a restriction text and a day offset. Start and end both at
		// 240000Z count as open, and a window from 000000Z to 240000Z is open.
		assertEquals(R.drawable.icon_open, ca.torvotix.tasks.DiningHallMenuTask.createMealStatus("240000Z", "240000Z", null, 0).iconResId);
		assertEquals(R.drawable.icon_open, ca.torvotix.tasks.DiningHallMenuTask.createMealStatus("000000Z", "240000Z", null, 0).iconResId);
		// The same whole-day window with a restriction text turns restricted.
		assertEquals(R.drawable.icon_restricted, ca.torvotix.tasks.DiningHallMenuTask.createMealStatus("000000Z", "240000Z", "Staff only", 0).iconResId);
		// A window whose start equals its end is closed, and so is one that ends one second after
		// midnight.
		assertEquals(R.drawable.icon_closed, ca.torvotix.tasks.DiningHallMenuTask.createMealStatus("000000Z", "000000Z", null, 0).iconResId);
		assertEquals(R.drawable.icon_closed, ca.torvotix.tasks.DiningHallMenuTask.createMealStatus("000000Z", "000001Z", null, 0).iconResId);
		// A start that is not in the six-digit-plus-Z form leaves the meal closed.
		assertEquals(R.drawable.icon_closed, ca.torvotix.tasks.DiningHallMenuTask.createMealStatus("7am", "240000Z", null, 0).iconResId);
	}

	/** The current meal is the first of the day, in meal order, that has not ended; its status comes from its hours. */
	@Test
	public void theCurrentMealIsTheFirstOfTheDayThatHasNotEnded() {
		// Breakfast ends one second after it starts. Lunch runs to 240000Z and names who may eat.
		// Dinner both starts and ends at 240000Z.
		com.c.a.model.Section.CampusRole hall = hall(
				"X-DH-BREAKFAST;OPTION=1", EVERY_DAY + ";000001Z;000002Z",
				"X-DH-LUNCH;OPTION=1", EVERY_DAY + ";000001Z;240000Z;Residents",
				"X-DH-DINNER;OPTION=1", EVERY_DAY + ";240000Z;240000Z");
		ca.torvotix.common.IconStatus current = ca.torvotix.tasks.DiningHallMenuTask.findCurrentMeal(hall, 0);
		// Breakfast has already ended, so lunch is the first meal still going, mealType 2. Its
		// restriction text gives icon_restricted.
		assertEquals(2, current.mealType);
		assertEquals(R.drawable.icon_restricted, current.iconResId);
		// findOpenMeal passes over the restricted lunch and lands on dinner, mealType 3, while
		// findRestrictedMeal picks lunch.
		assertEquals(3, ca.torvotix.tasks.DiningHallMenuTask.findOpenMeal(hall, 0).mealType);
		assertEquals(2, ca.torvotix.tasks.DiningHallMenuTask.findRestrictedMeal(hall, 0).mealType);
	}

	/** A meal counts on a day when an option names the weekday with hours; options 1 to 7 are tried in order. */
	@Test
	public void aMealsOptionMustNameTheDayAndHaveHours() {
		String[] days = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
		java.util.Calendar today = java.util.Calendar.getInstance();
		today.setTimeInMillis(ca.torvotix.common.helpers.TimeUtils.now());
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Minus one gives today's index; the
		// value mod 7 gives tomorrow's, so Saturday's 7 wraps to Sunday's 0.
		String day = days[today.get(java.util.Calendar.DAY_OF_WEEK) - 1];
		String otherDay = days[today.get(java.util.Calendar.DAY_OF_WEEK) % 7];

		// Option 1 names another day, option 2 names today with a zero-length window, and option 3
		// names today with real hours.
		com.c.a.model.Section.CampusRole hall = hall(
				"X-DH-LUNCH;OPTION=1", otherDay + ";110000Z;140000Z",
				"X-DH-LUNCH;OPTION=2", day + ";000000Z;000000Z",
				"X-DH-LUNCH;OPTION=3", day + ";113000Z;133000Z");
		// With offset 0, option 3 is the first that names today and has hours. With offset 1 the
		// day looked at is tomorrow, which option 1 names.
		assertEquals("X-DH-LUNCH;OPTION=3", ca.torvotix.tasks.DiningHallMenuTask.findOptionKey("X-DH-LUNCH", hall, 0));
		assertEquals("X-DH-LUNCH;OPTION=1", ca.torvotix.tasks.DiningHallMenuTask.findOptionKey("X-DH-LUNCH", hall, 1));
		// A meal with no option keys gives null, and a hall with no meal keys at all gives an
		// empty list.
		assertEquals(null, ca.torvotix.tasks.DiningHallMenuTask.findOptionKey("X-DH-DINNER", hall, 0));
		assertTrue(ca.torvotix.tasks.DiningHallMenuTask.getMeals(hall(), 0).isEmpty());

		// The value splits on ';' into day, start, end, and a fourth part that becomes extra, the
		// restriction text.
		ca.torvotix.common.TimeRange restricted = ca.torvotix.tasks.DiningHallMenuTask.parseMealInfo(day + ";070000Z;093000Z;Staff");
		assertEquals(Arrays.asList("070000Z", "093000Z", "Staff"), Arrays.asList(restricted.start, restricted.end, restricted.extra));
		// In this case the "+2" suffix adds two hours to 24: 26 × 3,600,000 = 93,600,000 ms.
		assertEquals(26 * 3600000L, ca.torvotix.tasks.DiningHallMenuTask.parseTimeOfDay("240000Z+2"));
	}

	/**
	 * With a buildings service, halls are kept by their building: on any campus before a campus is chosen,
	 * then on the chosen one (building ids match in any case); the search text narrows them by hall or
	 * building name.
	 */
	@Test
	public void hallsAreFilteredByTheChosenCampusAndTheSearchText() {
		Activity home = host.launchHome();
		// Started before the adapter is built, so building data is in place when the adapter
		// filters halls by campus.
		new ca.torvotix.tasks.BuildingsTask().start();
		// The third hall has no building id, so it drops out in every case here. Workshop Grill's
		// id is lower case to test matching without regard to case.
		com.c.a.model.Section.CampusRole[] halls = {
				hall("name", "Commons Cafe", "X-D-BLDG-ID", "N3", "X-D-BLDG-NAME", "Student Centre"),
				hall("name", "Workshop Grill", "X-D-BLDG-ID", "s1"),
				hall("name", "Food Truck")};
		// A one-element array lets the anonymous ItemInfo read search text that the test changes
		// later, since a captured local must be effectively final. null stands for no search.
		final String[] search = {null};
		ca.torvotix.naitmobileprod.ui.contracts.ItemInfo filter = new ca.torvotix.naitmobileprod.ui.contracts.ItemInfo() {
			@Override
			public String getLabel() {
				return search[0];
			}

			@Override
			public int getPosition() {
				return 0;
			}
		};
		ca.torvotix.naitmobileprod.adapters.DiningHoursAdapter adapter =
				new ca.torvotix.naitmobileprod.adapters.DiningHoursAdapter(filter, null, home, halls);
		// Before a campus is chosen, both halls that have a building id are kept: 2 of the 3.
		assertEquals(2, adapter.getCount());

		// setItems has to be called again after the campus changes, because the filter runs when
		// items are set.
		ca.torvotix.AppState.selectedCampus = ca.torvotix.AppState.campuses.get(1);
		adapter.setItems(halls);
		assertEquals(1, adapter.getCount());
		assertEquals("Workshop Grill", ((com.c.a.model.Section.CampusRole) adapter.getItem(0)).getName());

		ca.torvotix.AppState.selectedCampus = ca.torvotix.AppState.campuses.get(0);
		// "student" matches Commons Cafe through its building name. "grill" finds nothing on
		// campus 0 because Workshop Grill belongs to the other campus.
		search[0] = "student";
		adapter.setItems(halls);
		assertEquals(1, adapter.getCount());
		search[0] = "grill";
		adapter.setItems(halls);
		assertEquals(0, adapter.getCount());
	}
}
