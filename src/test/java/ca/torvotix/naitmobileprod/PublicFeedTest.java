/*
 * Checks the public feed in the notifications screen by driving the app through AppHost in
 * Robolectric. openPublicFeed launches the campus, opens the notifications screen and fills the
 * home and notifications fields; choose then picks sources in the filter and waits for the synced
 * items. Rows are then found by title in the feed's RecyclerView and acted on through row, tapIn
 * and readLabel. Later steps, such as the tab icon check and the reset, reuse the two screens kept
 * in the fields, so openPublicFeed has to run first.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public feed, from the Public tab of the notifications screen of a campus whose config lists public
 * sources (data/feeds/config.xml): choosing sources, read, remove and select states kept in ObjectBox, title
 * search, reset from settings. Every test opens ObjectBox's store and is skipped where its native library
 * (objectbox-linux, x86 only) can't load. A tall phone, so that the feed's rows all show.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h2400dp")
public class PublicFeedTest {

	private final AppHost host = new AppHost();
	/**
	 * Set by openPublicFeed; the reset test later opens settings from this home screen.
	 */
	private Activity home;
	/**
	 * Set by openPublicFeed and replaced whenever a test relaunches, so the tab checks and
	 * re-syncs act on the live notifications screen.
	 */
	private Activity notifications;

	@After
	public void stop() {
		host.close();
	}

	/** Starts the campus with a public feed, opens the notifications screen and taps its Public tab. */
	private Activity openPublicFeed() {
		home = host.launchCampusHome("/feeds/config.xml");
		notifications = host.tapId(home, R.id.home_trans_notification_icon_id);
		// The store is fetched before the Public tab is tapped, so a native library that can't
		// load (a LinkageError, such as UnsatisfiedLinkError) makes the test count as skipped
		// instead of failing inside the feed.
		try {
			((Main) RuntimeEnvironment.getApplication()).getObjectBox();
		} catch (LinkageError e) {
			Assume.assumeNoException("ObjectBox's native library (objectbox-linux, x86 only) can't load here", e);
		}
		return host.tap(notifications, "Public");
	}

	/** Turns these sources on in the feed's filter, saves, and waits for the feed's items. */
	private Activity choose(Activity feed, String... sources) {
		Activity filter = host.tap(feed, feed.getString(R.string.public_feed_filter));
		for (String source : sources) {
			// Each source toggle is tagged with its source name; an unknown name gives null from
			// findViewWithTag and the test fails with a NullPointerException.
			filter.getWindow().getDecorView().findViewWithTag(source).performClick();
		}
		host.tap(filter, "Save");
		// The wait text is a News item, so this returns only once a sync has brought News in;
		// every caller therefore picks News.
		return host.followUntilShown(host.returnFrom(filter), "Library opens late tonight");
	}

	/** The row of the item with this title. */
	private static View row(Activity feed, String title) {
		// Only the rows the RecyclerView has laid out are its children, so a title below the
		// visible area is not found.
		RecyclerView list = feed.findViewById(R.id.feed_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView shown = list.getChildAt(i).findViewById(R.id.feed_title);
			if (shown != null && title.contentEquals(shown.getText())) {
				return list.getChildAt(i);
			}
		}
		// Ends the search with a failure that shows the screen's content, rather than returning
		// null to the caller.
		throw new AssertionError("no row \"" + title + "\" on " + AppHost.describe(feed));
	}

	private Activity tapIn(Activity feed, String title, int action) {
		row(feed, title).findViewById(action).performClick();
		// After the click, returns whichever activity is now shown, as the action may refresh or
		// change the screen.
		return host.follow(feed);
	}

	private static String readLabel(Activity feed, String title) {
		// The read button's label gives the item's read state: "Mark Read" while unread, "Mark
		// Unread" once read.
		return ((TextView) row(feed, title).findViewById(R.id.action_mark_read)).getText().toString();
	}

	@Test
	public void chosenSourcesFillTheFeedByDateAndTheTabTurnsActive() {
		Activity feed = openPublicFeed();
		assertTrue(AppHost.describe(feed), AppHost.texts(feed).containsAll(Arrays.asList(
				feed.getString(R.string.public_feed_not_configured), feed.getString(R.string.public_feed_filter))));
		assertEquals(feed.getString(R.string.public_feed_title), ((TextView) feed.findViewById(R.id.header_title_id)).getText().toString());
		Activity filter = host.tap(feed, feed.getString(R.string.public_feed_filter));
		assertEquals(filter.getString(R.string.feed_view_filters_screen), ((TextView) filter.findViewById(R.id.header_title_id)).getText().toString());
		List<String> sources = AppHost.texts(filter);
		assertTrue(sources.toString(), sources.containsAll(Arrays.asList("News", "Research")) && !sources.contains("Events"));
		filter.finish();
		feed = choose(host.returnFrom(filter), "News");

		List<String> texts = AppHost.texts(feed);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Today", "Library opens late tonight", "Yesterday", "Orientation week wrap-up")));
		// The date header "Today" must come before its item, and that item before the "Yesterday"
		// header.
		assertTrue(texts.toString(), texts.indexOf("Today") < texts.indexOf("Library opens late tonight")
				&& texts.indexOf("Library opens late tonight") < texts.indexOf("Yesterday"));
		assertFalse("a source not chosen", texts.contains("Solar lab results published"));
		TextView tab = notifications.findViewById(R.id.notifications_tab_public);
		assertEquals("Public", tab.getText().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable, which holds the active icon.
		assertNotNull("the tab's active icon", tab.getCompoundDrawables()[2]);
	}

	@Test
	public void readRemovedAndSelectedItemsStaySoAfterTheAppStartsAgain() throws Exception {
		Activity feed = choose(openPublicFeed(), "News", "Research");
		assertEquals("Mark Read", readLabel(feed, "Library opens late tonight"));
		tapIn(feed, "Library opens late tonight", R.id.action_mark_read);
		tapIn(feed, "Solar lab results published", R.id.action_mark_read);
		// A second tap marks the item unread again, so it should come back as "Mark Read" after
		// the restart.
		tapIn(feed, "Solar lab results published", R.id.action_mark_read);
		tapIn(feed, "Parking lot resurfacing", R.id.action_save);
		// The edit button in the floating menu turns on selection, so the next two btn_action_five
		// taps select items for the delete below.
		host.tapFabItem(feed, R.drawable.edit_inactive);
		tapIn(feed, "Orientation week wrap-up", R.id.btn_action_five);
		tapIn(feed, "Grant awarded for water study", R.id.btn_action_five);
		host.tap(feed, feed.getString(R.string.public_feed_delete));

		// a new start of the app: a new store on the same directory
		Main app = (Main) RuntimeEnvironment.getApplication();
		// Closes the store and clears Main's private objectBox field through reflection, so the
		// relaunch below does not reuse the closed store.
		app.getObjectBox().close();
		java.lang.reflect.Field store = Main.class.getDeclaredField("objectBox");
		store.setAccessible(true);
		store.set(app, null);
		notifications = host.tapId(host.launchCampusHome("/feeds/config.xml"), R.id.home_trans_notification_icon_id);
		feed = host.followUntilShown(host.tap(notifications, "Public"), "Library opens late tonight");
		List<String> texts = AppHost.texts(feed);
		assertEquals("Mark Unread", readLabel(feed, "Library opens late tonight"));
		assertEquals("Mark Read", readLabel(feed, "Solar lab results published"));
		for (String gone : new String[] {"Parking lot resurfacing", "Orientation week wrap-up", "Grant awarded for water study"}) {
			assertFalse(gone, texts.contains(gone));
		}
	}

	@Test
	public void aTitleSearchShowsTheMatchesAndSaysWhenNothingMatches() {
		Activity feed = choose(openPublicFeed(), "News");
		// The second search replaces the first, and the no-match text quotes the typed query
		// exactly.
		AppHost.type(feed, feed.getString(R.string.public_feed_search), "library");
		List<String> texts = AppHost.texts(host.follow(feed));
		assertTrue(texts.toString(), texts.contains("Library opens late tonight") && !texts.contains("Orientation week wrap-up"));
		AppHost.type(feed, feed.getString(R.string.public_feed_search), "Chemistry");
		assertTrue(AppHost.describe(feed), AppHost.texts(host.follow(feed)).contains("No results for \"Chemistry\""));
	}

	@Test
	public void aResetInSettingsLeavesThePublicFeedNotConfigured() {
		// Both screens are finished so that the app returns to the home screen before settings is
		// opened from its overflow menu.
		choose(openPublicFeed(), "News").finish();
		notifications.finish();
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		host.tap(settings, "Reset");
		host.answerDialog(settings, "Yes");
		// After the reset, the app has to be taken past the first-run steps again before the home
		// screen's notification icon can be tapped.
		notifications = host.tapId(host.pastOnboarding(host.returnFrom(settings)), R.id.home_trans_notification_icon_id);
		Activity feed = host.tap(notifications, "Public");
		assertTrue(AppHost.describe(feed), AppHost.texts(feed).contains(feed.getString(R.string.public_feed_not_configured)));
	}

	@Test
	public void theDateGroupsLeaveOutAnItemOlderThanThisMonthAndAnUndatedOne() {
		List<String> texts = AppHost.texts(choose(openPublicFeed(), "News"));
		// An item that does show is checked first, so the two absences below can't come from an
		// empty feed.
		assertTrue(texts.toString(), texts.contains("Parking lot resurfacing"));
		assertFalse(texts.contains("Spring convocation announced"));
		assertFalse(texts.contains("Campus map updated"));
	}

	@Test
	public void aRemovedItemStaysOutAfterANewSync() {
		Activity feed = tapIn(choose(openPublicFeed(), "News"), "Orientation week wrap-up", R.id.action_save);
		feed.finish();
		// Tapping Public again syncs once more; waiting for a fresh item confirms the sync ran
		// before the removed item's absence is checked.
		List<String> texts = AppHost.texts(host.followUntilShown(host.tap(notifications, "Public"), "Library opens late tonight"));
		assertTrue(texts.toString(), texts.contains("Library opens late tonight") && !texts.contains("Orientation week wrap-up"));
	}
}
