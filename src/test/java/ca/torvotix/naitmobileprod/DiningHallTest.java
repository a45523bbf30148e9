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

	private final AppHost host = new AppHost();

	@Before
	public void start() {
		AppHost.freshCampusData();
	}

	@After
	public void stop() {
		host.close();
	}

	private Activity openDining(String campus) {
		Activity dining = host.later(host.tap(host.launchHome(), "Dining"), 1000);
		assertEquals(AppHost.describe(dining), "DiningHallScreen", dining.getClass().getSimpleName());
		return host.chooseInDialog(dining, campus);
	}

	@Test
	public void theHallsOfTheChosenCampusShowOpenNowAllBySearchAndByDay() {
		Activity dining = openDining("North Campus");
		List<String> shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.contains("Commons Cafe"));
		assertFalse(shown.toString(), shown.contains("Library Coffee Bar"));
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /dining/menus"));

		host.tap(dining, "All");
		shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Commons Cafe", "Library Coffee Bar", "Closed")));
		assertFalse(shown.toString(), shown.contains("Workshop Grill"));

		AppHost.type(dining, "Search dining halls", "coffee");
		host.later(dining, 600);
		shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.contains("Library Coffee Bar"));
		assertFalse(shown.toString(), shown.contains("Commons Cafe"));

		// the config's menudays is 3: today and two days ahead
		TextView date = dining.findViewById(R.id.dining_date_title_id);
		String today = date.getText().toString();
		host.tapId(dining, R.id.dining_date_navigator_next_button_id);
		assertFalse(today.equals(date.getText().toString()));
		host.tapId(dining, R.id.dining_date_navigator_next_button_id);
		assertFalse(dining.findViewById(R.id.dining_date_navigator_next_button_id).isEnabled());
		assertTrue(dining.findViewById(R.id.dining_date_navigator_prev_button_id).isEnabled());
	}

	@Test
	public void aHallInTheListOrOnTheMapOpensItsHours() {
		Activity dining = openDining("North Campus");
		Activity detail = host.tap(dining, "Commons Cafe");
		assertEquals(AppHost.describe(detail), "DiningHallDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("Breakfast: 24 hours"));

		host.tap(dining, "Map");
		host.tap(dining, "Library Coffee Bar");
		detail = host.tap(dining, "1 College Road");
		assertEquals(AppHost.describe(detail), "DiningHallDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("Library Coffee Bar"));
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("No meals served this day"));
	}

	@Test
	public void theCampusFilterShowsTheHallsOfTheOtherCampus() {
		Activity dining = openDining("North Campus");
		host.tap(dining, "All");
		host.chooseFromOverflow(dining, "Campus selector");
		host.chooseInDialog(dining, "South Campus");
		List<String> shown = AppHost.texts(dining);
		assertTrue(shown.toString(), shown.contains("Workshop Grill"));
		assertFalse(shown.toString(), shown.contains("Commons Cafe"));
	}
}
