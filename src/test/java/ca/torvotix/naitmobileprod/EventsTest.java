/*
 * Robolectric tests that start the app through an AppHost, tap "Events" on the home screen, and
 * check three things: the tabs and entries shown, the share and add-to-calendar intents a detail
 * screen sends out through a chooser, and the list's date filter. The filter test swaps the
 * visible list's content for entries placed around the current time. It then reads the adapter's
 * titles back after each filter choice. Every test builds its own host and closes it afterwards.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.naitmobileprod.ui.fragments.EventsListFragment;

import com.c.a.model.CalendarEntryList;
import com.mobile.core.model.Body;

/**
 * Events: the module's tabs by category (an "All" tab first), an event's detail that shares the event and
 * adds it to the calendar, and the date filter of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets a fresh host.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		// Runs after each test whether it passed or failed, so no host outlives its test.
		host.close();
	}

	@Test
	public void anEventOpensItsDetailWhichSharesItAndAddsItToTheCalendar() {
		Activity events = host.tap(host.launchHome(), "Events");
		List<String> shown = AppHost.texts(events);
		// The whole list of shown texts is the failure message, so a missing tab or title can be
		// seen next to what was there.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("ALL", "CAMPUS EVENTS", "ATHLETICS", "Career Fair",
				"Basketball: Northgate vs Riverside")));

		Activity detail = host.tapListItem(events, "Career Fair");
		assertEquals("EventDetailActivity", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail),
				AppHost.texts(detail).contains("Employers from across the region meet students in the gym."));

		host.tapId(detail, R.id.ivShare);
		// The share is found as a chooser intent; the ACTION_SEND being checked is the one wrapped
		// in its EXTRA_INTENT.
		Intent share = host.lastOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Career Fair\n"));

		// An app that takes ACTION_EDIT on the calendar event type is installed before the tap, so
		// the calendar edit intent has an activity to resolve to.
		Intent edit = new Intent(Intent.ACTION_EDIT);
		edit.setType("vnd.android.cursor.item/event");
		AppHost.installAppFor(edit);
		host.tapId(detail, R.id.ivAddToCalendar);
		Intent add = host.lastOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_EDIT, add.getAction());
		assertEquals("Career Fair", add.getStringExtra("title"));
		// The begin time must equal the Career Fair start in epoch milliseconds exactly; 0 is the
		// fallback if the extra is missing.
		assertEquals(1801659600000L, add.getLongExtra("beginTime", 0));
	}

	@Test
	public void theFilterNarrowsTheEventsToTodayOrTheNextDays() {
		Activity events = host.tap(host.launchHome(), "Events");
		long now = System.currentTimeMillis();
		// Starts at 0, +3, +20 and -40 days from now. So "Today" keeps one entry, "Next 7 days"
		// two, "Next 30 days" three, and only "All" keeps the past one.
		showEntries(events, entry("Now", now), entry("In three days", now + TimeUnit.DAYS.toMillis(3)),
				entry("In twenty days", now + TimeUnit.DAYS.toMillis(20)), entry("Last month", now - TimeUnit.DAYS.toMillis(40)));

		// Lists compare by order, so the filtered adapter must keep the entries in the order they
		// were given.
		assertEquals(Arrays.asList("Now"), filtered(events, "Today"));
		assertEquals(Arrays.asList("Now", "In three days"), filtered(events, "Next 7 days"));
		assertEquals(Arrays.asList("Now", "In three days", "In twenty days"), filtered(events, "Next 30 days"));
		assertEquals(4, filtered(events, "All").size());
	}

	/** The titles the list shows after choosing this filter in the header's filter dialog. */
	private List<String> filtered(Activity events, String filter) {
		host.tapId(events, R.id.header_filter_view_id);
		host.chooseInDialog(events, filter);
		// The titles are read from the adapter of the visible fragment's ListView, whose items are
		// CalendarEntry objects, not from on-screen text.
		ListView list = (ListView) firstList(events).getView().findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((CalendarEntryList.CalendarEntry) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private static EventsListFragment firstList(Activity events) {
		for (Fragment fragment : ((FragmentActivity) events).getSupportFragmentManager().getFragments()) {
			// The user-visible hint marks the selected tab's fragment; if no events list has it,
			// the test fails.
			if (fragment instanceof EventsListFragment && fragment.getUserVisibleHint()) {
				return (EventsListFragment) fragment;
			}
		}
		throw new AssertionError("no events list");
	}

	/** The entries as the first tab's calendar answers them. */
	private void showEntries(Activity events, String... entries) {
		// For example, two entries become {"entries": [{…},{…}]}, which is then parsed from UTF-8
		// bytes.
		String json = "{\"entries\": [" + String.join(",", entries) + "]}";
		EventsListFragment list = firstList(events);
		ArrayList<CalendarEntryList.CalendarEntry> items = new ArrayList<>(Arrays.asList(
				CalendarEntryList.parse(new Body(json.getBytes(StandardCharsets.UTF_8))).getEntries()));
		list.showItems(host.server.baseUrl() + "/events/campus", items);
		// The athletics URL is answered with an empty list, so nothing from that feed adds to the
		// given entries.
		list.showItems(host.server.baseUrl() + "/events/athletics", new ArrayList<CalendarEntryList.CalendarEntry>());
	}

	private static String entry(String title, long start) {
		// entry("Now", 5) yields {"title": "Now", "startTime": 5}. The title is not escaped, so it
		// must not contain quotes or backslashes.
		return "{\"title\": \"" + title + "\", \"startTime\": " + start + "}";
	}
}
