/*
 * Tests choosing the campus in Settings against the test host's server. Before each test, the app
 * cache is seeded with a chosen campus name and an institution directory URL on that server, and
 * each test opens the list through openInstitutions. The list is read back with listed and
 * collect, which walk the visible text under the fragment container. settle advances the main
 * looper's clock, so the debounced search filter runs only when a test lets enough time pass.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.platform.core.data.cache.AppCache;

/**
 * Choosing the campus in Settings: the institution row opens the institution list downloaded from the
 * campus's directory, typing filters it, and picking another campus switches the app to its config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CampusSearchTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own host and server.
	 */
	private final AppHost host = new AppHost();

	/** What the first start's institution choice leaves stored: the campus and the institution directory. */
	@Before
	public void campusChosen() {
		// the institution list kept in memory by an earlier test names an earlier server
		ca.torvotix.AppState.cachedInstitutionConfig = null;
		// The Settings row checked in openInstitutions shows this stored name.
		AppCache.getInstance().put("com.dub.app.config_name", "Northgate Polytechnic");
		// Points the directory at this host's server, so its download shows up as "GET
		// /institutions.xml" in the recorded requests.
		AppCache.getInstance().put("com.dub.app.institution_url", host.server.baseUrl() + "/institutions.xml");
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Goes from home to Settings through the overflow menu and taps the Institution row. The
	 * campus name must be the text right after the "Institution" label. If the label is missing,
	 * indexOf gives -1, so the check passes only when the name is the first text.
	 */
	private Activity openInstitutions() {
		Activity home = host.launchHome();
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		List<String> shown = AppHost.texts(settings);
		assertTrue(shown.toString(), shown.indexOf("Northgate Polytechnic") == shown.indexOf("Institution") + 1);
		return host.tap(settings, "Institution");
	}

	@Test
	public void pickingAnotherCampusSwitchesToItsConfig() {
		Activity settings = openInstitutions();
		// The empty search box adds no entry, because collect skips empty text.
		assertEquals(java.util.Arrays.asList("Northgate Polytechnic", "Southridge College"), listed(settings));
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /institutions.xml"));

		// The first back press closes the list and returns to Settings, where the row now names
		// the new campus.
		settings = host.tap(settings, "Southridge College");
		settings.onBackPressed();
		AppHost.settle();
		assertTrue("the campus row shows the choice: " + AppHost.describe(settings),
				AppHost.texts(settings).contains("Southridge College"));
		// A second back press finishes Settings, and the app then loads the chosen campus's config
		// from /settings/southridge.xml.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());

		Activity home = host.pastOnboarding(host.returnFrom(settings));
		assertEquals(AppHost.describe(home), "HomeScreen", home.getClass().getSimpleName());
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /settings/southridge.xml"));
		assertEquals("Southridge College", AppCache.getInstance().get("com.dub.app.config_name"));
		assertTrue(AppHost.describe(home), AppHost.texts(home).contains("Events"));
		// The home tiles come from the new config, which lists Events but no Maps.
		assertFalse("Southridge has no maps: " + AppHost.describe(home), AppHost.texts(home).contains("Maps"));
	}

	/** The list is searchable once the directory has been loaded (its config enables search). */
	@Test
	public void typingFiltersTheInstitutionsIgnoringCase() {
		Activity settings = openInstitutions();
		// The list is closed and opened again, because only the reopened list shows the search
		// field.
		settings.onBackPressed();
		settings = host.tap(settings, "Institution");
		EditText search = (EditText) settings.findViewById(R.id.text_input_edit_text);
		assertEquals(View.VISIBLE, search.getVisibility());

		search.setText("SOUTH");
		settle(500);
		// The search text comes first, since the EditText is itself a TextView. Uppercase "SOUTH"
		// still matches "Southridge College".
		assertEquals(java.util.Arrays.asList("SOUTH", "Southridge College"), listed(settings));

		search.setText("college.");
		settle(500);
		// No institution contains the literal text "college.", so only the search text remains.
		assertEquals("a dot is no wildcard", java.util.Arrays.asList("college."), listed(settings));
	}

	/** Filtering waits until typing pauses. */
	@Test
	public void filteringWaitsForAPauseInTyping() {
		Activity settings = openInstitutions();
		settings.onBackPressed();
		settings = host.tap(settings, "Institution");
		EditText search = (EditText) settings.findViewById(R.id.text_input_edit_text);
		// Timeline: "north" at 0 ms, "south" at 300 ms, still unfiltered at 600 ms, filtered at
		// 900 ms. So the pause the filter waits for is longer than 300 ms. Together with the 500
		// ms waits in the test above, it is at most 500 ms.
		search.setText("north");
		settle(300);
		search.setText("south");
		settle(300);
		assertEquals("nothing filtered yet", java.util.Arrays.asList("south", "Northgate Polytechnic", "Southridge College"), listed(settings));
		settle(300);
		assertEquals(java.util.Arrays.asList("south", "Southridge College"), listed(settings));
	}

	/** What the institution list over the settings shows: the search text, then the institutions. */
	private static List<String> listed(Activity settings) {
		List<String> out = new java.util.ArrayList<>();
		collect(settings.findViewById(R.id.fragment_container), out);
		return out;
	}

	/**
	 * Walks the tree depth-first, parents before children. A view that is not VISIBLE drops its
	 * whole subtree, and empty texts are skipped.
	 */
	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
			out.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void settle(long millis) {
		// Runs the main looper's tasks that fall due within this much clock time, which includes
		// the delayed filter.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		AppHost.settle();
	}
}
