/*
 * Covers the news module through the app and two rules of BaseFeedTask directly. Through the app,
 * the News screen shows one tab per feed with its items; an item with a link opens WebScreenNew
 * with the page's URL, and an item with only a description opens it with HTML text instead; the
 * tabs and items survive recreation. Directly, items built from JSON are grouped into date
 * headings, and a Window subclass loads a feed from the campus server, keeping the items inside a
 * window of days and returning null for a feed the server lacks.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ca.torvotix.tasks.BaseFeedTask;

import com.c.a.model.FeedResult;
import com.mobile.core.model.Body;

/**
 * News: the news module's feeds (RSS and Atom), one tab each, items grouped by date; an item with a link
 * opens the page, one with only a description opens it as HTML. The rules: date groups and the feed
 * task's window and sort order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class NewsTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own host and server.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theNewsFeedsShowTheirItemsAndAnItemOpensItsPageOrText() {
		Activity news = host.tap(host.launchHome(), "News");
		assertEquals("NewsScreen", news.getClass().getSimpleName());
		List<String> shown = AppHost.texts(news);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("CAMPUS NEWS", "STUDENT UNION",
				"Library extends its exam hours", "New labs open in the trades wing", "Winter formal tickets on sale")));
		// Within the campus feed, the library item is shown above the labs item.
		assertTrue(shown.toString(), shown.indexOf("Library extends its exam hours") < shown.indexOf("New labs open in the trades wing"));

		Activity page = host.tap(news, "Library extends its exam hours");
		assertEquals("WebScreenNew", page.getClass().getSimpleName());
		// A linked item passes its page to the web screen in the web_url extra, as an address on
		// the campus server.
		assertEquals(host.server.baseUrl() + "/news/library-hours.html", page.getIntent().getStringExtra("com.dub.app.web_url"));
		assertTrue(AppHost.describe(page), AppHost.texts(page).contains("Detail"));

		Activity text = host.tap(news, "New labs open in the trades wing");
		assertEquals("WebScreenNew", text.getClass().getSimpleName());
		// There is no URL extra, so the screen can show only the text in the html_text extra.
		assertNull(text.getIntent().getStringExtra("com.dub.app.web_url"));
		assertTrue(text.getIntent().getStringExtra("com.dub.app.html_text").contains("Four new welding bays opened this fall."));

	}

	/** The screen is recreated (the device turned, say): the feed tabs come back and still show their items. */
	@Test
	public void theNewsFeedsStillShowTheirItemsWhenTheScreenIsRecreated() {
		Activity news = host.tap(host.launchHome(), "News");
		Activity again = host.recreate(news);
		List<String> shown = AppHost.texts(again);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("CAMPUS NEWS", "STUDENT UNION",
				"Library extends its exam hours", "New labs open in the trades wing", "Winter formal tickets on sale")));
	}

	@Test
	public void itemsAreGroupedByTheirDateNewestGroupFirst() {
		long now = System.currentTimeMillis();
		long day = TimeUnit.DAYS.toMillis(1);
		// Worked cases: two days after now is in the future; the start of today less half a day is
		// midday of yesterday, whatever the time now; 70 days back is past a month; a time of 0
		// leaves the item undated.
		FeedResult.Item[] items = items(item("now", now), item("tomorrow", now + 2 * day), item("yesterday", startOfToday() - day / 2),
				item("long ago", now - 70 * day), item("undated", 0));

		// With false, undated items are left out. With true, below, they join the future items in
		// the first group.
		Map<String, ArrayList<FeedResult.Item>> groups = BaseFeedTask.groupEntriesByDate(items, RuntimeEnvironment.getApplication(), false);
		// Each key is a digit followed by a heading; the item dated two days ahead falls under
		// 1now, not under Today.
		assertEquals(Arrays.asList("tomorrow"), titles(groups.get("1now")));
		assertEquals(Arrays.asList("now"), titles(groups.get("2Today")));
		assertEquals(Arrays.asList("yesterday"), titles(groups.get("3Yesterday")));
		assertEquals(Arrays.asList("long ago"), titles(groups.get("8More than a month ago")));
		// Four groups for four dated items: the undated item made none, and headings with no items
		// are not in the map.
		assertEquals(4, groups.size());

		Map<String, ArrayList<FeedResult.Item>> withUndated = BaseFeedTask.groupEntriesByDate(items, RuntimeEnvironment.getApplication(), true);
		assertEquals(Arrays.asList("tomorrow", "undated"), titles(withUndated.get("1now")));
	}

	@Test
	public void theFeedTaskKeepsItemsInsideTheWindowAndUndatedOnesNewestFirst() {
		// a window back to 15 November 2026: the item of 30 November is in it, the one of 6 October is not
		int days = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - 1794700800000L);
		// With the sort order Newest to oldest, the items kept come newest first.
		FeedResult.Item[] kept = new Window(host.server.baseUrl() + "/news/campus.xml", "Newest to oldest", days).load();
		List<String> titles = new ArrayList<>();
		for (FeedResult.Item item : kept) {
			titles.add(item.getTitle());
		}
		assertEquals(Arrays.asList("Library extends its exam hours", "Campus map updated"), titles);

		// A feed the server does not have gives null, not an empty array.
		assertNull(new Window(host.server.baseUrl() + "/news/missing.xml", "descending", 365).load());
	}

	/** The generic feed task as a feed screen uses it. */
	private static final class Window extends BaseFeedTask {
		Window(String url, String sortOrder, int days) {
			// Both false flags and the given sort order and days go straight to the BaseFeedTask
			// constructor.
			super(RuntimeEnvironment.getApplication(), url, false, false, sortOrder, days);
		}

		FeedResult.Item[] load() {
			return loadEntries();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return load();
		}
	}

	private static long startOfToday() {
		// Today at midnight in the default time zone, found by zeroing each field below the day.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static String item(String title, long time) {
		// pubDate is written as epoch milliseconds inside a string; a time of 0 leaves the field
		// out, which makes the item undated.
		return "{\"title\": \"" + title + "\"" + (time == 0 ? "" : ", \"pubDate\": \"" + time + "\"") + "}";
	}

	private static FeedResult.Item[] items(String... items) {
		// Joins the items into an entries array and parses the whole JSON through FeedResult.parse
		// as a response body.
		String json = "{\"entries\": [" + String.join(",", items) + "]}";
		return FeedResult.parse(new Body(json.getBytes(StandardCharsets.UTF_8))).getEntries();
	}

	/**
	 * A missing group (null) gives an empty list, so a failed lookup shows as a mismatch in the
	 * assertion and not as a NullPointerException.
	 */
	private static List<String> titles(List<FeedResult.Item> items) {
		List<String> out = new ArrayList<>();
		if (items != null) {
			for (FeedResult.Item item : items) {
				out.add(item.getTitle());
			}
		}
		return out;
	}
}
