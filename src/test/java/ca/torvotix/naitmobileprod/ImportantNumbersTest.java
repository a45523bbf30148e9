/*
 * Drives the Important Numbers screens from the home screen. The first test checks that the list
 * shows the campus entries, that an entry opens a detail screen with its numbers, that tapping a
 * number sends a call intent out of the app, and that the header button shares the name and
 * numbers through a chooser. The second types into the search field and checks the filter: case is
 * ignored, surrounding spaces are dropped, an entry without a name is found by its other name, and
 * an empty query brings back the whole list.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Important numbers: the campus list with its search; an entry's detail calls a number or shares the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportantNumbersTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void anEntryOpensItsNumbersWhichCallAndShare() {
		Activity numbers = host.tap(host.launchHome(), "Important Numbers");
		assertEquals("ImportantNosScreen", numbers.getClass().getSimpleName());
		// containsAll passes whatever the order of the entries, so this checks only that each
		// entry is on the screen.
		assertTrue(AppHost.describe(numbers), AppHost.texts(numbers).containsAll(Arrays.asList(
				"Campus Security", "555-0111", "Office of the Registrar", "IT Help Desk")));

		Activity detail = host.tap(numbers, "Campus Security");
		assertEquals("ImportantNoDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).containsAll(Arrays.asList("Campus Security", "555-0111", "555-0112")));

		// The call intent has to resolve to an activity, so one that accepts this exact tel: URI
		// is installed before the number is tapped.
		AppHost.installAppFor(new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:555-0112")));
		host.tap(detail, "555-0112");
		// lastOutside returns the last intent with this action that left the app; its data is the
		// number that was tapped, with the tel: scheme.
		assertEquals("tel:555-0112", host.lastOutside(Intent.ACTION_CALL).getDataString());

		// Granted on the application before the share tap, so the tap runs with storage permission
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.tapId(detail, R.id.header_optional_view_id);
		// The chooser wraps the real share intent in EXTRA_INTENT, so the text is read from that
		// inner intent.
		Intent share = host.lastOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the name followed by each number, one per line: the entry's name,
		// then both numbers in the order the detail screen shows them.
		assertEquals("Campus Security\n555-0111\n555-0112", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theSearchKeepsTheEntriesWhoseNameHoldsTheTextInAnyCase() {
		Activity numbers = host.tap(host.launchHome(), "Important Numbers");
		host.tapId(numbers, R.id.header_search_view_id);
		// The spaces and the capitals are part of the input: the lower-case name still has to
		// match.
		search(numbers, "  HEALTH ");
		List<String> shown = AppHost.texts(numbers);
		assertTrue(shown.toString(), shown.contains("Health and Wellness Centre"));
		assertFalse(shown.toString(), shown.contains("Campus Security"));

		search(numbers, "help desk");
		shown = AppHost.texts(numbers);
		assertTrue("an entry without a name is found by its other name: " + shown, shown.contains("IT Help Desk"));
		assertFalse(shown.toString(), shown.contains("Health and Wellness Centre"));

		// An empty query has to bring back the entries the two earlier searches filtered out.
		search(numbers, "");
		assertTrue(AppHost.texts(numbers).containsAll(Arrays.asList("Campus Security", "IT Help Desk")));
	}

	/** Types into the search field and waits out the pause after which it searches. */
	private static void search(Activity numbers, String text) {
		// Typing goes into the field found by its search_numbers text, so a change to that string
		// resource changes which field is used.
		AppHost.type(numbers, numbers.getString(R.string.search_numbers), text);
		// The search runs only after a pause in typing; idling the paused main looper for 600 ms
		// moves the clock past that pause, and settle then runs what it posted. If the pause is
		// ever longer than 600 ms, the list will not change before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		AppHost.settle();
	}
}
