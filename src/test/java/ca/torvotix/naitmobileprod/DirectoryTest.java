/*
 * Tests the directory module end to end. Each test logs in through openDirectory, then checks the
 * list rows, dialog texts and the requests logged by host.server. last finds the latest request
 * for an exact path. find searches the view tree depth-first for a TextView with the given trimmed
 * text, and rowOf climbs from that text to its list_item_id row so a long press can be sent to the
 * row. There is no @Before; stop closes the host after each test.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.campus.CampusServer;

/**
 * The directory: after a login it lists the student's advisors from the courses service; a contact's
 * detail shows how to reach them; an advisor can't be removed from the list. A search of the directory
 * lists the people found, a result's profile shows how to reach them, and a person added from there to
 * the contacts can be removed again.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

	/**
	 * JUnit makes a new instance for every test, so each test owns its host and server log.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void afterALoginTheAdvisorsAreListedAndAContactShowsHowToReachThem() {
		Activity directory = openDirectory();
		assertEquals(AppHost.describe(directory), "DirectoryScreen", directory.getClass().getSimpleName());
		List<String> shown = AppHost.texts(directory);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Dr. Maria Lopez", "Primary advisor", "James Chen", "Advisor")));
		assertFalse("a contact without an account is left out: " + shown, shown.contains("No Account"));
		CampusServer.Request advisors = null;
		// Keeps the last request to the advisor path; its user must be the test login, which shows
		// the call carried the login's credentials.
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals("/courses/advisor")) {
				advisors = request;
			}
		}
		assertEquals(CampusServer.USERNAME, advisors.user());

		host.tap(directory, "Dr. Maria Lopez");
		// Tapping a contact opens a dialog rather than a screen, so its texts are read with
		// dialogTexts.
		List<String> detail = AppHost.dialogTexts();
		assertTrue(detail.toString(), detail.toString().contains("555-0150"));
		assertTrue(detail.toString(), detail.toString().contains("maria.lopez@northgate.example"));
		assertTrue(detail.toString(), detail.toString().contains("Primary advisor"));
	}

	@Test
	public void aLongPressOnAnAdvisorOffersNoRemoval() {
		Activity directory = openDirectory();
		View row = null;
		// Walks up from the name text through its parents until it reaches the list row, and sends
		// the long press to that row view.
		for (View v = find(directory.getWindow().getDecorView(), "James Chen"); v != null; v = (View) v.getParent()) {
			if (v.getId() == R.id.list_item_id) {
				row = v;
				break;
			}
		}
		row.performLongClick();
		// Lets anything the long press opens appear before the screen is read.
		AppHost.settle();
		assertFalse(AppHost.texts(directory).toString(), AppHost.texts(directory).contains("Remove"));
		assertTrue(AppHost.texts(directory).contains("James Chen"));
	}

	@Test
	public void aSearchListsThePeopleFoundAndAResultShowsTheirProfile() {
		Activity directory = openDirectory();
		AppHost.type(directory, "Search the directory", "garcia");
		// Search returns the activity now in front, so the variable is reassigned.
		directory = host.tap(directory, "Search");
		List<String> shown = AppHost.texts(directory);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ana Garcia", "Ben Garcia")));
		assertTrue("by last, then first name: " + shown, shown.indexOf("Ana Garcia") < shown.indexOf("Ben Garcia"));
		assertFalse(shown.toString(), shown.contains("Tomi Okafor"));
		CampusServer.Request search = last("/directory/search");
		// The request path excludes the query, which is read through param. The typed text goes
		// out unchanged, under the logged-in user.
		assertEquals("garcia", search.param("q"));
		assertEquals(CampusServer.USERNAME, search.user());

		host.tapListItem(directory, "Ana Garcia");
		String profile = AppHost.dialogTexts().toString();
		// Opening a result fetches that person's profile by id, and the dialog shows office, phone
		// and email from it.
		assertEquals("/directory/people/agarcia", last("/directory/people/agarcia").path);
		assertTrue(profile, profile.contains("Trades Building T-114"));
		assertTrue(profile, profile.contains("555-0161"));
		assertTrue(profile, profile.contains("ana.garcia@northgate.example"));
	}

	@Test
	public void aSearchThatFindsNobodySaysSoAndKeepsTheContacts() {
		Activity directory = openDirectory();
		AppHost.type(directory, "Search the directory", "nobody here");
		directory = host.tap(directory, "Search");
		// The not-found message comes in a dialog while the contacts list keeps its rows.
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains("No contacts found."));
		assertTrue(AppHost.texts(directory).toString(), AppHost.texts(directory).contains("James Chen"));
	}

	@Test
	public void aPersonAddedFromTheirProfileJoinsTheContactsAndCanBeRemoved() {
		Activity directory = openDirectory();
		AppHost.type(directory, "Search the directory", "okafor");
		directory = host.tapListItem(host.tap(directory, "Search"), "Tomi Okafor");
		// Both prompts are dialogs: the add confirmation and then "View my contacts", which
		// returns to the list with the new row and its title.
		directory = host.answerDialog(directory, "Add to my contacts");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().toString().contains("Tomi Okafor was added to your contacts."));
		directory = host.answerDialog(directory, "View my contacts");
		List<String> shown = AppHost.texts(directory);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Tomi Okafor", "Chair, Business", "James Chen")));

		// The long press opens a menu whose "Remove" item the next tap hits; afterwards the
		// removed row is gone and the other contacts remain.
		rowOf(directory, "Tomi Okafor").performLongClick();
		AppHost.settle();
		directory = host.tap(directory, "Remove");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().toString().contains("Tomi Okafor was removed from your contacts."));
		assertFalse(AppHost.texts(directory).toString(), AppHost.texts(directory).contains("Tomi Okafor"));
		assertTrue(AppHost.texts(directory).contains("James Chen"));
	}

	@Test
	public void anAddedContactWithoutACategoryShowsItsDetailWhenTapped() {
		Activity directory = openDirectory();
		AppHost.type(directory, "Search the directory", "brooks");
		directory = host.tapListItem(host.tap(directory, "Search"), "Riley Brooks");
		directory = host.answerDialog(directory, "Add to my contacts");
		directory = host.answerDialog(directory, "View my contacts");
		assertTrue(AppHost.texts(directory).toString(), AppHost.texts(directory).contains("Riley Brooks"));

		// A contact added without a category still opens its detail dialog on a plain tap.
		directory = host.tap(directory, "Riley Brooks");
		String detail = AppHost.dialogTexts().toString();
		assertTrue(detail, detail.contains("555-0164"));
		assertTrue(detail, detail.contains("riley.brooks@northgate.example"));
	}

	/**
	 * Returns the latest request whose path matches exactly, or null when there is none.
	 */
	private CampusServer.Request last(String path) {
		CampusServer.Request found = null;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				found = request;
			}
		}
		return found;
	}

	/**
	 * Searches only inside directory_container_id and climbs to the list_item_id row. Returns null
	 * when the text sits outside any row.
	 */
	private static View rowOf(Activity directory, String name) {
		for (View v = find(directory.findViewById(R.id.directory_container_id), name); v != null; v = (View) v.getParent()) {
			if (v.getId() == R.id.list_item_id) {
				return v;
			}
		}
		return null;
	}

	private Activity openDirectory() {
		// Directory goes through the login screen first. After Login, returnFrom yields the screen
		// that login hands back to.
		Activity login = host.tap(host.launchHome(), "Directory");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}

	private static View find(View view, String text) {
		// Texts are compared after trim, and the first match in child order wins.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
