/*
 * Drives the course registration module under Robolectric in a tablet landscape configuration.
 * Each test reaches the registration screen from the home screen by way of the login, acts on it
 * through AppHost, and checks the texts shown as well as what the CampusServer answers or has
 * recorded. A screen opened for a result has its result code and intent handed back by hand with
 * Robolectric shadows (answer, find) before the opener is followed. get reads the server's current
 * state over HTTP, while lastBody and count inspect the requests the server recorded. AppState's
 * term fields are cleared before each test and the host is closed after it.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.campus.CampusServer;

/** Course registration on a tablet in landscape: the registration screen's columns, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class TabletEnrollmentTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own AppHost, which stop
	 * closes. Its server field gives the base URL and the recorded requests that get, lastBody,
	 * count and the planner test read.
	 */
	private final AppHost host = new AppHost();

	/** The chosen term is kept for the life of the app's process: each test is a new start. */
	@Before
	public void freshTerms() {
		// All three fields are set to null, so the first screen picks its term again instead of
		// keeping one a previous test chose.
		ca.torvotix.AppState.selectedTerm = null;
		ca.torvotix.AppState.defaultTerm = null;
		ca.torvotix.AppState.currentTerm = null;
	}

	/**
	 * Runs after each test, even a failed one, so a test's host never carries over into the next.
	 */
	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theColumnsShowTheTermsClassesPlannerAndCartAndAnotherTermItsOwn() {
		// openRegistration returns the home host, not the embedded screen; AppHost.texts on it
		// also collects the embedded registration screen's columns, so one list covers every
		// column.
		Activity sidebar = openRegistration();
		java.util.List<String> shown = AppHost.texts(sidebar);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Fall 2026",
				"CMPE 1200 - Introduction to Programming", "CMPE - Data Structures", "MATH 1200 - Linear Algebra")));
		// The next-term control sits in the embedded screen, so it is tapped there; the texts are
		// then read again from the same host.
		host.tapId(screen(sidebar), R.id.sidebar_header_next_view_id);
		shown = AppHost.texts(sidebar);
		assertTrue(shown.toString(), shown.contains("Winter 2027"));
		// The first term's enrolled class must be gone, which shows the columns were reloaded for
		// the new term rather than added to.
		assertFalse(shown.toString(), shown.contains("CMPE 1200 - Introduction to Programming"));
	}

	@Test
	public void aClassIsDroppedAfterTheConfirmationAndACartClassEnrolledIn() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		// My Classes offers its menu; the term's first class is chosen
		assertTrue(screen.findViewById(R.id.header_overflow_view_id).isShown());
		// No class is tapped first; the drop acts on the term's first class, as the comment above
		// says.
		host.chooseFromOverflow(screen, "Drop Classes");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("Do you want to drop CMPE 1200 - Introduction to Programming?"));
		// The first dialog asks the question; answering Yes brings the second dialog with the
		// outcome, which Ok closes.
		host.answerDialog(screen, "Yes");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().get(0).startsWith("You have dropped"));
		host.answerDialog(screen, "Ok");
		// The enrollment list is read from the server itself, so this check does not rest on what
		// the screen shows.
		assertFalse(get("/registration/enrollments?termNo=2267").contains("\"10100\""));
		assertFalse(AppHost.texts(sidebar).toString(), AppHost.texts(sidebar).contains("CMPE 1200 - Introduction to Programming"));

		// The switch to the cart column happens on the same embedded screen; no new activity is
		// opened.
		host.tap(screen, "Shopping Cart");
		// the cart's first class is chosen
		host.chooseFromOverflow(screen, "Enroll");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().get(0).startsWith("You are enrolled in"));
		String enrolled = get("/registration/enrollments?termNo=2267");
		assertTrue(enrolled, enrolled.contains("\"10150\"") && enrolled.contains("\"enrollmentStatus\":\"Enrolled\""));
	}

	@Test
	public void aCartClassEnrolledInLeavesTheCart() {
		Activity screen = screen(openRegistration());
		host.tap(screen, "Shopping Cart");
		// the cart's first class is chosen
		host.chooseFromOverflow(screen, "Enroll");
		host.answerDialog(screen, "Ok");
		// After the only cart class is enrolled, the server's cart for term 2267 must be exactly
		// this empty JSON, with no other fields.
		assertEquals("{\"classes\":[]}", get("/registration/cart?termNo=2267"));
		// Only the cart list's visible texts are read, so a hidden list counts as empty.
		java.util.List<String> cart = listTexts(screen.findViewById(R.id.enrollment_shoppingcart_classes_list_id));
		assertFalse(cart.toString(), cart.contains("MATH 1200 - Linear Algebra"));
	}

	@Test
	public void myClassesShowsTheEnrolledClassesAgainAfterTheCart() {
		Activity screen = screen(openRegistration());
		host.tap(screen, "Shopping Cart");
		// Going from the cart back to My Classes must reload or reshow the enrolled list; the
		// check reads only that list's visible texts.
		host.tap(screen, "My Classes");
		java.util.List<String> column = listTexts(screen.findViewById(R.id.enrollment_courses_list_id));
		assertTrue(column.toString(), column.contains("CMPE 1200 - Introduction to Programming"));
	}

	@Test
	public void aSearchShowsItsResultsInPagesAndAFoundClassGoesIntoTheCart() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		search(screen, "CMPE - Computer Engineering");
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.enrollment_search_classes_list_id);
		// The first page of search results fills the adapter with 30 rows.
		assertEquals(30, list.getAdapter().getCount());
		assertTrue(AppHost.describe(sidebar), AppHost.texts(sidebar).contains("CMPE 2100 - Data Structures"));
		// The list's scroll listener is read from ListView's private field through
		// ReflectionHelpers, so the test can call onScroll directly instead of scrolling the view.
		android.widget.AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 10 plus 20 visible equals the total of 30, so the list is at its end,
		// which should make the screen ask for the next page.
		scroll.onScroll(list, 10, 20, 30);
		AppHost.settle();
		// The second page adds 5 rows, 30 + 5 = 35, which the comment below takes as every result.
		assertEquals(35, list.getAdapter().getCount());
		String body = lastBody("/registration/classes/search");
		// lastBody returns the latest search request, so this checks the follow-up request asked
		// for page 2.
		assertTrue(body, body.contains("\"page\":\"2\""));
		// every result is loaded: the end asks for no further page
		scroll.onScroll(list, 15, 20, 35);
		AppHost.settle();
		assertEquals(2, count("/registration/classes/search"));

		// Scrolling back to the top so the found class's row is laid out and can be tapped by its
		// text.
		list.setSelection(0);
		AppHost.settle();
		host.tap(screen, "CMPE 2100 - Data Structures");
		host.chooseFromOverflow(screen, "Add To Shopping Cart");
		// The cart is read from the server right after the action, before the confirmation dialog
		// is answered.
		assertTrue(get("/registration/cart?termNo=2267").contains("\"10140\""));
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().get(0).startsWith("Added to your shopping cart:"));
		host.answerDialog(screen, "Ok");
		assertTrue(AppHost.texts(sidebar).toString(), AppHost.texts(sidebar).contains("CMPE 2100 - Data Structures"));
	}

	/**
	 * Walks every recorded request and keeps overwriting, so the body of the last request to this
	 * exact path wins; with no match it returns null, and a caller's contains would then throw.
	 */
	private String lastBody(String path) {
		String body = null;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				body = request.body;
			}
		}
		return body;
	}

	/**
	 * Counts the recorded requests whose path equals this one exactly, so a path with a query
	 * string is a different path.
	 */
	private int count(String path) {
		int n = 0;
		for (CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				n++;
			}
		}
		return n;
	}

	/** Searches by subject from the registration screen, which shows the results. */
	private void search(Activity screen, String subjectName) {
		// The Search tap returns the search screen it opened, which find then works in.
		find(screen, host.tap(screen, "Search"), subjectName);
	}

	/** Searches by subject in the search screen this one opened, which shows the results. */
	private void find(Activity screen, Activity search, String subjectName) {
		// The expected class name comes first in the message slot, with AppHost.describe as the
		// message when the wrong screen opened.
		assertEquals(AppHost.describe(search), "EnrollmentSearchScreen", search.getClass().getSimpleName());
		// The subject field is found by its view tag rather than by an id or text.
		android.view.View subject = search.getWindow().getDecorView().findViewWithTag("subject");
		subject.performClick();
		// The subject picker is the activity the search screen started after the click.
		Activity picker = host.follow(search);
		host.tapListItem(picker, subjectName);
		// Robolectric does not hand a finished activity's result back on its own, so the picker's
		// result code and intent are given to the search screen here.
		org.robolectric.Shadows.shadowOf(search).receiveResult(picker.getIntent(),
				org.robolectric.Shadows.shadowOf(picker).getResultCode(), org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		// Following the search screen after the result lets it apply the chosen subject before
		// Search is tapped.
		host.follow(search);
		host.tap(search, "Search");
		// The search screen must finish with a result; its result is then handed to the
		// registration screen, which follows on and shows the results.
		assertTrue(search.isFinishing());
		org.robolectric.Shadows.shadowOf(screen).receiveResult(search.getIntent(),
				org.robolectric.Shadows.shadowOf(search).getResultCode(), org.robolectric.Shadows.shadowOf(search).getResultIntent());
		host.follow(screen);
	}

	@Test
	public void aClassWithARelatedClassIsEnrolledWithItInTheCoRequisiteScreenAndDroppedWithIt() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		search(screen, "ACCT - Accounting");
		host.tap(screen, "ACCT 1010 - Intro to Accounting");
		// chooseFromOverflow returns the activity the action opened, here the co-requisite screen.
		Activity coreq = host.chooseFromOverflow(screen, "Enroll");
		assertEquals(AppHost.describe(coreq), "TabletCoReqClassesScreen", coreq.getClass().getSimpleName());
		assertTrue(AppHost.describe(coreq), AppHost.texts(coreq).contains("ACCT 1010 - Intro to Accounting"));
		// its related class, loaded by number
		assertEquals(java.util.Arrays.asList("10131"), classesListed(coreq));
		host.tap(coreq, "Enroll");
		host.answerDialog(coreq, "Yes");
		// answer below requires the co-requisite screen to be finishing with result code 1000, so
		// this call must come before it.
		host.later(coreq, 4500);
		answer(screen, coreq, 1000);
		// dropping the class drops its co-requisite with it, after the question naming both
		host.tap(screen, "ACCT 1010 - Intro to Accounting");
		host.chooseFromOverflow(screen, "Drop Classes");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().get(0).startsWith("Dropping this class also drops its co-requisite:"));
		host.answerDialog(screen, "Yes");
		String enrolled = get("/registration/enrollments?termNo=2267");
		// Neither the class nor its co-requisite may remain among the server's enrollments after
		// the single Yes.
		assertFalse(enrolled, enrolled.contains("\"10130\"") || enrolled.contains("\"10131\""));
	}

	@Test
	public void aClassIsEnrolledWithAnOpenClassOfItsCoRequisiteCourseAndTheColumnsShowBoth() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		search(screen, "ACCT - Accounting");
		host.tap(screen, "ACCT 2010 - Managerial Accounting");
		Activity coreq = host.chooseFromOverflow(screen, "Enroll");
		assertEquals(AppHost.describe(coreq), "TabletCoReqClassesScreen", coreq.getClass().getSimpleName());
		// The co-requisite screen looked its classes up with a search for subject ACCT, catalog
		// number 2011, on the MAIN campus.
		String body = lastBody("/registration/search");
		assertTrue(body, body.contains("\"subject\":\"ACCT\"") && body.contains("\"catalogNo\":\"2011\"")
				&& body.contains("\"campus\":\"MAIN\""));
		// the course's lab at the class's campus with seats; the full one is left out
		assertEquals(java.util.Arrays.asList("10310"), classesListed(coreq));
		host.tap(coreq, "Enroll");
		host.answerDialog(coreq, "Yes");
		String enrolled = get("/registration/enrollments?termNo=2267");
		// Both classes are enrolled by the one Yes, before the co-requisite screen is answered.
		assertTrue(enrolled, enrolled.contains("\"10300\"") && enrolled.contains("\"10310\""));
		host.later(coreq, 4500);
		answer(screen, coreq, 1000);
		java.util.List<String> column = listTexts(screen.findViewById(R.id.enrollment_courses_list_id));
		assertTrue(column.toString(), column.contains("ACCT 2010 - Managerial Accounting")
				&& column.contains("ACCT 2011 - Managerial Accounting Lab"));
	}

	@Test
	public void anEnrolledClassIsSwappedForACartClassAndTheColumnsShowTheChange() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		host.tap(screen, "ENGL 2000 - Technical Communication");
		host.chooseFromOverflow(screen, "Swap a Class");
		host.answerDialog(screen, "Swap with a class in my cart");
		// ticking a cart class in the swap loads it and opens the summary
		check(screen, R.id.enrollment_shoppingcart_classes_list_id, 0);
		// follow returns the activity the screen opened, here the swap summary.
		Activity summary = host.follow(screen);
		assertEquals(AppHost.describe(summary), "SwapScreen", summary.getClass().getSimpleName());
		assertTrue(AppHost.describe(summary), AppHost.texts(summary).containsAll(java.util.Arrays.asList(
				"ENGL 2000 - Technical Communication", "MATH 1200 - Linear Algebra")));
		host.tap(summary, "Yes");
		host.answerDialog(summary, "Swap");
		String enrolled = get("/registration/enrollments?termNo=2267");
		// 10150 is now enrolled and 10160 is not, which the test takes as the swap.
		assertTrue(enrolled, enrolled.contains("\"10150\"") && !enrolled.contains("\"10160\""));
		answer(screen, summary, 1000);
		java.util.List<String> column = listTexts(screen.findViewById(R.id.enrollment_courses_list_id));
		assertTrue(column.toString(), column.contains("MATH 1200 - Linear Algebra"));
		assertFalse(column.toString(), column.contains("ENGL 2000 - Technical Communication"));
	}

	@Test
	public void aSwapToAClassWithACoRequisiteTakesTheChosenOneAlong() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		// Adds class 10300 to the cart, then starts the swap of ENGL 2000 and ticks that cart row,
		// which opens the co-requisite screen.
		swapEnglishForCartClass(screen, "ACCT - Accounting", "ACCT 2010 - Managerial Accounting", "10300");
		Activity coreq = host.follow(screen);
		assertEquals(AppHost.describe(coreq), "TabletCoReqClassesScreen", coreq.getClass().getSimpleName());
		assertTrue(AppHost.describe(coreq), AppHost.texts(coreq).contains("ACCT 2010 - Managerial Accounting"));
		host.tap(coreq, "Enroll");
		// The co-requisite screen finishes with result 1100, and following the registration screen
		// after that result opens the swap summary.
		Activity summary = answer(screen, coreq, 1100);
		assertEquals(AppHost.describe(summary), "SwapScreen", summary.getClass().getSimpleName());
		assertTrue(AppHost.describe(summary), AppHost.texts(summary).containsAll(java.util.Arrays.asList(
				"ENGL 2000 - Technical Communication", "ACCT 2010 - Managerial Accounting", "ACCT 2011 - Managerial Accounting Lab")));
		host.tap(summary, "Yes");
		host.answerDialog(summary, "Swap");
		String body = lastBody("/registration/swap");
		// The swap request names both the added class and the co-requisite chosen in the
		// co-requisite screen.
		assertTrue(body, body.contains("\"addClassNo\":\"10300\"") && body.contains("\"relatedClassNo\":\"10310\""));
		answer(screen, summary, 1000);
		java.util.List<String> column = listTexts(screen.findViewById(R.id.enrollment_courses_list_id));
		assertTrue(column.toString(), column.contains("ACCT 2011 - Managerial Accounting Lab"));
		assertFalse(column.toString(), column.contains("ENGL 2000 - Technical Communication"));
	}

	@Test
	public void aSwapToAFullClassAsksAboutItsWaitListFirst() {
		Activity screen = screen(openRegistration());
		swapEnglishForCartClass(screen, "MATH - Mathematics", "MATH 1100 - Calculus I", "10110");
		Activity asked = host.follow(screen);
		// follow returning the same screen means no new activity opened; the wait list question is
		// a dialog on the registration screen.
		assertEquals(screen, asked);
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("MATH 1100 - Calculus I is full. Do you want to join the wait list?"));
		// answerDialog returns the activity the answer led to, here the swap summary.
		Activity summary = host.answerDialog(screen, "Yes");
		assertEquals(AppHost.describe(summary), "SwapScreen", summary.getClass().getSimpleName());
		assertTrue(AppHost.describe(summary), AppHost.texts(summary).contains("MATH 1100 - Calculus I"));
	}

	@Test
	public void anEnrolledClassIsSwappedForASearchedClass() {
		Activity screen = screen(openRegistration());
		swapFromSearch(screen, "CMPE - Computer Engineering", "10140");
		Activity summary = host.follow(screen);
		assertEquals(AppHost.describe(summary), "SwapScreen", summary.getClass().getSimpleName());
		assertTrue(AppHost.describe(summary), AppHost.texts(summary).containsAll(java.util.Arrays.asList(
				"ENGL 2000 - Technical Communication", "CMPE 2100 - Data Structures")));
		host.tap(summary, "Yes");
		host.answerDialog(summary, "Swap");
		String enrolled = get("/registration/enrollments?termNo=2267");
		assertTrue(enrolled, enrolled.contains("\"10140\"") && !enrolled.contains("\"10160\""));
	}

	@Test
	public void aSearchedClassNeedingMoreThanOneCoRequisiteIsNotSwappedTo() {
		Activity screen = screen(openRegistration());
		swapFromSearch(screen, "CMPE - Computer Engineering", "10170");
		// Again no screen opens; the refusal is a dialog on the registration screen, with the text
		// from R.string.two_coreq_restriction_msg.
		assertEquals(screen, host.follow(screen));
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(screen.getString(R.string.two_coreq_restriction_msg)));
		// No swap request reaches the server.
		assertEquals(0, count("/registration/swap"));
	}

	/** Starts swapping the enrolled ENGL 2000 for a class searched by subject and ticks the found class. */
	private void swapFromSearch(Activity screen, String subjectName, String classNo) {
		host.tap(screen, "ENGL 2000 - Technical Communication");
		host.chooseFromOverflow(screen, "Swap a Class");
		find(screen, host.answerDialog(screen, "Swap with a searched class"), subjectName);
		// rowOf finds the class by number in the search results, so the row order of the results
		// does not matter.
		check(screen, R.id.enrollment_search_classes_list_id, rowOf(screen, R.id.enrollment_search_classes_list_id, classNo));
	}

	@Test
	public void aTickedCartClassIsRemovedFromTheCart() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		host.tap(screen, "Shopping Cart");
		check(screen, R.id.enrollment_shoppingcart_classes_list_id, 0);
		host.chooseFromOverflow(screen, "Remove From Shopping Cart");
		// The ticked class was the only one in the cart, so the server's cart must be exactly this
		// empty JSON.
		assertEquals("{\"classes\":[]}", get("/registration/cart?termNo=2267"));
		assertFalse(AppHost.texts(sidebar).toString(), AppHost.texts(sidebar).contains("MATH 1200 - Linear Algebra"));
	}

	@Test
	public void aFullClassGoesOnItsWaitListWhenTheStudentSaysSo() {
		Activity screen = screen(openRegistration());
		search(screen, "MATH - Mathematics");
		host.tap(screen, "MATH 1100 - Calculus I");
		host.chooseFromOverflow(screen, "Enroll");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("MATH 1100 - Calculus I is full. Do you want to join the wait list?"));
		host.answerDialog(screen, "Yes");
		String enrolled = get("/registration/enrollments?termNo=2267");
		// The class is enrolled as waitlisted rather than refused, and the enroll request below
		// carries the wait list flag.
		assertTrue(enrolled, enrolled.contains("\"10110\"") && enrolled.contains("\"Waitlisted\""));
		assertTrue(lastBody("/registration/enroll"), lastBody("/registration/enroll").contains("\"waitlist\":\"Y\""));
	}

	@Test
	public void aClassNeedingMoreThanOneCoRequisiteIsNotEnrolled() {
		assertRefused("Enroll");
	}

	@Test
	public void aClassNeedingMoreThanOneCoRequisiteIsNotPutInTheCart() {
		assertRefused("Add To Shopping Cart");
	}

	/** The action on a found class that needs more than one co-requisite is refused, and nothing is sent. */
	private void assertRefused(String action) {
		Activity screen = screen(openRegistration());
		search(screen, "CMPE - Computer Engineering");
		host.tap(screen, "CMPE 4000 - Capstone Project");
		host.chooseFromOverflow(screen, action);
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(screen.getString(R.string.two_coreq_restriction_msg)));
		// Adding both counts checks with one assert that neither an enroll nor a cart-add request
		// was sent.
		assertEquals(0, count("/registration/enroll") + count("/registration/cart/add"));
	}

	@Test
	public void aClassWithCoRequisitesIsChosenOnlyOnItsOwn() {
		Activity screen = screen(openRegistration());
		search(screen, "ACCT - Accounting");
		host.tap(screen, "ACCT 2010 - Managerial Accounting");
		host.chooseFromOverflow(screen, "Add To Shopping Cart");
		host.answerDialog(screen, "Ok");
		host.tap(screen, "Shopping Cart");
		// 10150 is ticked first; ticking 10300, the class with co-requisites, as a second choice
		// brings the warning below.
		check(screen, R.id.enrollment_shoppingcart_classes_list_id, rowOf(screen, R.id.enrollment_shoppingcart_classes_list_id, "10150"));
		check(screen, R.id.enrollment_shoppingcart_classes_list_id, rowOf(screen, R.id.enrollment_shoppingcart_classes_list_id, "10300"));
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains(screen.getString(R.string.multi_enroll_warning_statement)));
		// only the first class is chosen: it alone leaves the cart
		host.chooseFromOverflow(screen, "Remove From Shopping Cart");
		String cart = get("/registration/cart?termNo=2267");
		// Only 10150 leaves the server's cart, while 10300 stays.
		assertTrue(cart, !cart.contains("\"10150\"") && cart.contains("\"10300\""));
	}

	@Test
	public void theCollegeSchedulerColumnOpensTheServiceInTheWebScreen() {
		Activity sidebar = openRegistration();
		Activity web = host.tapId(screen(sidebar), R.id.enrollment_cscheduler_button_id);
		assertEquals(AppHost.describe(web), "WebScreen", web.getClass().getSimpleName());
		// The web screen gets its address as the com.dub.app.web_url extra, built from the
		// server's base URL.
		assertEquals(host.server.baseUrl() + "/registration", web.getIntent().getStringExtra("com.dub.app.web_url"));
	}

	@Test
	public void aPlannedCourseShowsItsClassesAndAClassOpensInItsWebView() {
		Activity sidebar = openRegistration();
		Activity screen = screen(sidebar);
		host.tap(screen, "My Planner");
		host.tap(screen, "CMPE - Data Structures");
		assertTrue(AppHost.describe(sidebar), AppHost.texts(sidebar).contains("CMPE 2100 - Data Structures"));
		Activity web = host.tap(screen, "CMPE 2100 - Data Structures");
		assertEquals(AppHost.describe(web), "TabletClassesWebViewScreen", web.getClass().getSimpleName());
		assertEquals(host.server.baseUrl() + "/registration", web.getIntent().getStringExtra("com.dub.app.web_url"));

		// stepping to the next term asks for its plan in the term's career, as the first load did
		int before = host.server.requests().size();
		host.tapId(screen, R.id.sidebar_header_next_view_id);
		java.util.List<CampusServer.Request> asked = new java.util.ArrayList<>();
		for (CampusServer.Request request : host.server.requests().subList(before, host.server.requests().size())) {
			if (request.path.endsWith("/planner")) {
				asked.add(request);
				// Every planner request of the step must carry acadCareer UGRD; a request with
				// another value fails here.
				assertEquals(request.toString(), "UGRD", request.param("acadCareer"));
			}
		}
		// At least one planner request was made, so the loop above did check something.
		assertTrue(host.server.requests().toString(), !asked.isEmpty());
	}

	/** The screen this one opened for a result has finished with the code; the result comes back to it. */
	private Activity answer(Activity screen, Activity finished, int resultCode) {
		// The finished screen must be finishing and carry the expected result code before the
		// result is delivered; a wrong code fails here instead of further on.
		assertTrue(AppHost.describe(finished), finished.isFinishing());
		assertEquals(resultCode, org.robolectric.Shadows.shadowOf(finished).getResultCode());
		org.robolectric.Shadows.shadowOf(screen).receiveResult(finished.getIntent(), resultCode,
				org.robolectric.Shadows.shadowOf(finished).getResultIntent());
		// Returns the activity the screen opens after handling the result, or the screen itself
		// when it opens none, as the wait list test shows.
		return host.follow(screen);
	}

	/** Ticks the check box of the list's row at this position. */
	private void check(Activity screen, int listId, int position) {
		// setSelection scrolls the row into view, and the settle lets the list lay it out before
		// its view is looked up.
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(listId);
		list.setSelection(position);
		AppHost.settle();
		// A ListView keeps views only for the rows on screen, so the child index is the position
		// minus the first visible position; for example, position 12 with row 10 first on screen
		// is child 2.
		android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
		row.findViewById(R.id.selected_checkbox_id).performClick();
	}

	/** The class numbers a screen's list shows. */
	private static java.util.List<String> classesListed(Activity screen) {
		// The list is looked up by android.R.id.list, and each adapter item must be a ClassSection
		// or the cast throws.
		android.widget.ListAdapter adapter = ((android.widget.ListView) screen.findViewById(android.R.id.list)).getAdapter();
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(((com.sdk.core.model.course.ClassSection) adapter.getItem(i)).getClassNo());
		}
		return out;
	}

	/** The position of the row whose class has this number. */
	private static int rowOf(Activity screen, int listId, String classNo) {
		android.widget.ListAdapter adapter = ((android.widget.ListView) screen.findViewById(listId)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (classNo.equals(((com.sdk.core.model.course.ClassSection) adapter.getItem(i)).getClassNo())) {
				return i;
			}
		}
		throw new AssertionError("no class " + classNo);
	}

	/** The texts a list shows. */
	private static java.util.List<String> listTexts(android.view.View view) {
		java.util.List<String> out = new java.util.ArrayList<>();
		if (view.getVisibility() != android.view.View.VISIBLE) {
			return out;
		}
		if (view instanceof android.widget.TextView) {
			out.add(((android.widget.TextView) view).getText().toString().trim());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				out.addAll(listTexts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** What the registration service answers the student now. */
	private String get(String path) {
		try {
			// The request sends the CampusServer's username and password as HTTP Basic
			// authorization, Base64 of "user:password" in UTF-8.
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host.server.baseUrl() + path).openConnection();
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
					(CampusServer.USERNAME + ":" + CampusServer.PASSWORD).getBytes("UTF-8")));
			try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
				// The \A delimiter matches only at the start of input, so the single token is the
				// whole response body; an empty body makes next throw NoSuchElementException.
				return in.useDelimiter("\\A").next();
			}
		} catch (java.io.IOException e) {
			// An IOException, including an error status from the server, becomes an AssertionError
			// so the test fails with its cause.
			throw new AssertionError(e);
		}
	}

	/** Opens the module from the home screen, logging in on the way; the screen shows inside the home host. */
	private Activity openRegistration() {
		// a settle can end before the config load is handed to a worker: on to the home host
		Activity sidebar = host.followTo(host.launchHome(), "SideBarActivity");
		// the module is at the end of the sidebar's list
		android.widget.ListView list = sidebarList(sidebar.getWindow().getDecorView());
		// Without a visible list in the home host there is nothing to scroll, so the test stops
		// here with the host's description.
		org.junit.Assert.assertNotNull(AppHost.describe(sidebar), list);
		// Scrolling to the last row lays out the module's row so it can be tapped by its text.
		list.setSelection(list.getAdapter().getCount() - 1);
		AppHost.settle();
		// Tapping the module row opens the login screen first.
		Activity login = host.tap(sidebar, "Course Registration");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		// returnFrom hands back the activity shown after the login, which must be the home host
		// with the registration screen embedded.
		Activity shown = host.returnFrom(login);
		assertEquals("TabletEnrollmentScreen", embedded(shown));
		return shown;
	}

	/** The screen the home host shows in its content area. */
	private static Activity screen(Activity sidebar) {
		// The home host is an ActivityGroup, and the screen shown in its content area is its
		// LocalActivityManager's current activity; the cast throws if the host is not an
		// ActivityGroup.
		return ((android.app.ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Gives the embedded screen's simple class name, or null when the host shows no embedded
	 * screen, so the assert in openRegistration reports a name.
	 */
	private static String embedded(Activity sidebar) {
		return screen(sidebar) == null ? null : screen(sidebar).getClass().getSimpleName();
	}

	/**
	 * Returns the first ListView found depth first whose own visibility is VISIBLE; the visibility
	 * of its parents is not checked, so a list inside a hidden group can still be returned, and
	 * null means none was found.
	 */
	private static android.widget.ListView sidebarList(android.view.View view) {
		if (view instanceof android.widget.ListView && view.getVisibility() == android.view.View.VISIBLE) {
			return (android.widget.ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = sidebarList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Puts the searched course's class in the cart and asks to swap ENGL 2000 for it. */
	private void swapEnglishForCartClass(Activity screen, String subject, String course, String classNo) {
		// The class is put in the cart by search, so this needs a subject whose results show the
		// course.
		search(screen, subject);
		host.tap(screen, course);
		host.chooseFromOverflow(screen, "Add To Shopping Cart");
		host.answerDialog(screen, "Ok");
		// After the search the results are shown, so My Classes is opened again to reach ENGL
		// 2000.
		host.tap(screen, "My Classes");
		host.tap(screen, "ENGL 2000 - Technical Communication");
		host.chooseFromOverflow(screen, "Swap a Class");
		host.answerDialog(screen, "Swap with a class in my cart");
		// The cart row is found by class number and ticked, which goes on to the summary, to the
		// wait list question, or to the co-requisite screen, as the callers check.
		check(screen, R.id.enrollment_shoppingcart_classes_list_id,
				rowOf(screen, R.id.enrollment_shoppingcart_classes_list_id, classNo));
	}
}
