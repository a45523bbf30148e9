/*
 * Runs course registration end to end against host.server. openRegistration logs in. openSearch
 * and search drive the search screen and its subject picker, and select ticks a class row's radio
 * button. get and post talk to the server directly as the student, so a test can seed the cart and
 * then check the cart and enrollments after each UI action. One test calls EnrollmentTasks'
 * wait-list rules on ClassSection records built from string tables. Another edits config flags and
 * relaunches the screen. Before each test the AppState term fields are cleared and the spinner
 * property set; after each test the property is cleared and the host closed.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.naitmobileprod.ui.ClassesScreen;
import ca.torvotix.tasks.EnrollmentTasks;
import standin.campus.CampusServer;

/** Course registration on the phone, from the home screen's Course Registration module. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

	/**
	 * JUnit builds one instance per test method, so every test gets its own host, server and
	 * screen history.
	 */
	private final AppHost host = new AppHost();

	/**
	 * The chosen term is kept for the life of the app's process: each test is a new start. A spinner
	 * tells of its selection as on a device, with the row it laid out (Robolectric's own stand-in
	 * tells at once, without a row, which the search screen can't take).
	 */
	@org.junit.Before
	public void freshTerms() {
		ca.torvotix.AppState.selectedTerm = null;
		ca.torvotix.AppState.defaultTerm = null;
		ca.torvotix.AppState.currentTerm = null;
		// Set before any screen is launched, so every spinner the test creates sees it.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void stop() {
		// Cleared so the property does not carry over to other test classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		host.close();
	}

	@Test
	public void theEnrolledClassesOfTheTermShow() {
		Activity screen = openRegistration();
		assertEquals(AppHost.describe(screen), "EnrollmentScreen", screen.getClass().getSimpleName());
		assertTrue(AppHost.describe(screen), AppHost.texts(screen).contains("CMPE 1200 - Introduction to Programming"));
		// An enrolled class row opens the class detail screen.
		Activity detail = host.tap(screen, "CMPE 1200 - Introduction to Programming");
		assertEquals(AppHost.describe(detail), "EnrollmentDetailScreen", detail.getClass().getSimpleName());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h1200dp") // the feed's course header and every alert in view
	public void anEnrollmentAlertsActionOpensTheEnrolledClasses() {
		Activity home = host.launchHome();
		// The dashboard button leads to login. Once logged in, the notification icon opens the
		// feed, and the alert's detail offers the Enrollment action.
		Activity login = host.tapId(home, R.id.home_dashboard_button_id);
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		host.returnFrom(login);
		Activity feed = host.tapId(home, R.id.home_trans_notification_icon_id);
		Activity detail = host.tap(feed, "Registration for Winter 2027 is open");
		Activity registration = host.tap(detail, "Enrollment");
		assertEquals(AppHost.describe(registration), "EnrollmentScreen", registration.getClass().getSimpleName());
		assertTrue(AppHost.describe(registration), AppHost.texts(registration).contains("CMPE 1200 - Introduction to Programming"));
	}

	@Test
	public void anotherTermShowsItsClassesOrSaysItHasNone() {
		Activity registration = openRegistration();
		android.widget.Spinner terms = (android.widget.Spinner) registration.findViewById(R.id.enrollment_spinner_id);
		// Two terms are offered. Choosing the second makes the screen reload, and follow waits for
		// that before the texts are read.
		assertEquals(2, terms.getAdapter().getCount());
		terms.setSelection(1);
		host.follow(registration);
		assertTrue(AppHost.describe(registration), AppHost.texts(registration).contains("You have no classes in Winter 2027"));
		assertFalse(AppHost.describe(registration), AppHost.texts(registration).contains("CMPE 1200 - Introduction to Programming"));
	}

	@Test
	public void aSearchBySubjectListsItsClasses() {
		Activity search = openSearch();
		assertEquals(AppHost.describe(search), "EnrollmentSearchScreen", search.getClass().getSimpleName());
		// tapTagged clicks the subject picker button, and follow returns the picker screen it
		// opened.
		Activity picker = host.follow(tapTagged(search, "subject"));
		assertEquals(AppHost.describe(picker), "SearchSelectorScreen", picker.getClass().getSimpleName());
		host.tapListItem(picker, "CMPE - Computer Engineering");
		// returnFrom hands the chosen subject back to the search screen.
		search = host.returnFrom(picker);
		// The course number field is found by its hint text.
		AppHost.type(search, "e.g. 1200", "2100");
		Activity results = host.tap(search, "Search");
		assertEquals(AppHost.describe(results), "ClassesScreen", results.getClass().getSimpleName());
		assertTrue(AppHost.describe(results), AppHost.texts(results).contains("CMPE 2100 - Data Structures"));
		Activity detail = host.tap(results, "CMPE 2100 - Data Structures");
		assertEquals(AppHost.describe(detail), "EnrollmentDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("Seats taken: 12 of 30"));
	}

	@Test
	public void aFoundClassGoesIntoTheCartAndIsEnrolledIn() {
		Activity results = searchClasses("CMPE - Computer Engineering", "2100");
		select(results, "CMPE 2100 - Data Structures");
		Activity detail = host.tap(results, "Add to Cart");
		assertEquals(AppHost.describe(detail), "EnrollmentDetailScreen", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("This class was added to your shopping cart."));
		// A quoted class number is looked for in the JSON text, so it matches a string value and
		// not a longer number that contains it.
		assertTrue(get("/registration/cart?termNo=2267").contains("\"10140\""));

		// Enroll is tapped on the same results screen with the class still selected.
		host.tap(results, "Enroll");
		assertTrue(get("/registration/enrollments?termNo=2267").contains("\"10140\""));
		// the app takes the enrolled class out of the cart
		assertFalse(get("/registration/cart?termNo=2267").contains("\"10140\""));
	}

	@Test
	public void aFullClassOffersItsWaitListAndAClassWithoutOneIsRefused() {
		Activity results = searchClasses("MATH - Mathematics", "1100");
		select(results, "MATH 1100 - Calculus I");
		host.tap(results, "Enroll");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("MATH 1100 - Calculus I is full. Do you want to join the wait list?"));
		// Answering Yes puts the student on the wait list, and the server records the enrollment
		// as Waitlisted.
		Activity detail = host.answerDialog(results, "Yes");
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("Your request was received and is waiting for approval."));
		assertTrue(get("/registration/enrollments?termNo=2267").contains("\"enrollmentStatus\":\"Waitlisted\""));

		// The earlier search screen is still in host.screens, so a second search starts from it;
		// the English class has no wait list and is refused with the server's reason.
		Activity english = search(last("EnrollmentSearchScreen"), "ENGL - English", "1010");
		select(english, "ENGL 1010 - Academic Writing");
		host.tap(english, "Enroll");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("Unable to add ENGL 1010 - Academic Writing : Class 10120 is full."));
	}

	@Test
	public void aClassWithACoRequisiteIsEnrolledWithTheChosenOne() {
		Activity results = searchClasses("ACCT - Accounting", null);
		select(results, "ACCT 1010 - Intro to Accounting");
		Activity coreq = host.tap(results, "Enroll");
		assertEquals(AppHost.describe(coreq), "CoReqClassesScreen", coreq.getClass().getSimpleName());
		// The co-requisite is picked by position, the second-to-last text on the screen. Both
		// class numbers are then expected among the enrollments.
		host.tapListItem(coreq, AppHost.texts(coreq).get(AppHost.texts(coreq).size() - 2));
		Activity detail = host.tap(coreq, "Continue");
		assertEquals(AppHost.describe(detail), "EnrollmentDetailScreen", detail.getClass().getSimpleName());
		String enrolled = get("/registration/enrollments?termNo=2267");
		assertTrue(enrolled, enrolled.contains("\"10130\"") && enrolled.contains("\"10131\""));
	}

	@Test
	public void aFoundClassIsDroppedAndACartClassRemoved() {
		Activity results = searchClasses("CMPE - Computer Engineering", "1200");
		select(results, "CMPE 1200 - Introduction to Programming");
		host.tap(results, "Drop");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("Do you want to drop CMPE 1200 - Introduction to Programming?"));
		// After the drop, the detail shows the class open again and the server no longer lists it.
		Activity detail = host.answerDialog(results, "Yes");
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("Status: Open"));
		assertFalse(get("/registration/enrollments?termNo=2267").contains("\"10100\""));

		Activity math = search(last("EnrollmentSearchScreen"), "MATH - Mathematics", "1200");
		select(math, "MATH 1200 - Linear Algebra");
		// Remove on a cart class reports the removal and takes it out of the server's cart.
		detail = host.tap(math, "Remove");
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("This class was removed from your shopping cart."));
		assertFalse(get("/registration/cart?termNo=2267").contains("\"10150\""));
	}

	@Test
	public void theCartEnrollsInTheSelectedClass() {
		// The cart opens from its footer container. Enrolling in its only class empties the cart
		// to exactly {"classes":[]}.
		Activity cart = host.tapId(openRegistration(), R.id.enrollment_shoppingcart_container_id);
		assertEquals(AppHost.describe(cart), "EnrollmentClassesScreen", cart.getClass().getSimpleName());
		select(cart, "MATH 1200 - Linear Algebra");
		Activity detail = host.tap(cart, "Enroll");
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("You are enrolled in this class."));
		assertTrue(get("/registration/enrollments?termNo=2267").contains("\"10150\""));
		assertEquals("{\"classes\":[]}", get("/registration/cart?termNo=2267"));
	}

	@Test
	public void theCartEnrollsInASecondClassAfterTheFirst() {
		// Seeds the server's cart before the UI opens, so the cart holds two classes. The second
		// enroll hits a full class and takes the wait list.
		post("/registration/cart/add", "{\"termNo\":\"2267\",\"classNo\":\"10110\"}");
		Activity cart = host.tapId(openRegistration(), R.id.enrollment_shoppingcart_container_id);
		select(cart, "MATH 1200 - Linear Algebra");
		host.tap(cart, "Enroll");
		select(cart, "MATH 1100 - Calculus I");
		host.tap(cart, "Enroll");
		host.answerDialog(cart, "Yes");
		String enrolled = get("/registration/enrollments?termNo=2267");
		assertTrue(enrolled, enrolled.contains("\"10150\"") && enrolled.contains("\"10110\"") && enrolled.contains("\"Waitlisted\""));
	}

	@Test
	public void theDropListDropsTheSelectedClass() {
		Activity registration = openRegistration();
		host.tap(registration, "Actions");
		// Drop Classes is reached through the Actions menu.
		Activity drop = host.tap(registration, "Drop Classes");
		assertEquals(AppHost.describe(drop), "EnrollmentClassesScreen", drop.getClass().getSimpleName());
		select(drop, "ENGL 2000 - Technical Communication");
		host.tap(drop, "Drop");
		host.answerDialog(drop, "Yes");
		assertFalse(get("/registration/enrollments?termNo=2267").contains("\"10160\""));
		// the dropped class is no longer selected: the next drop asks about the newly ticked class alone
		select(drop, "CMPE 1200 - Introduction to Programming");
		host.tap(drop, "Drop");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("Do you want to drop CMPE 1200 - Introduction to Programming?"));
	}

	@Test
	public void aClassIsSwappedForACartClass() {
		Activity registration = openRegistration();
		host.tap(registration, "Actions");
		Activity swap = host.tap(registration, "Swap a Class");
		assertEquals(AppHost.describe(swap), "SwapClassesScreen", swap.getClass().getSimpleName());
		// The class to drop is chosen first, then the replacement from the cart. follow brings up
		// the summary with the new class's meeting days.
		host.tapListItem(swap, "ENGL 2000 - Technical Communication (LEC 001)");
		Activity cart = host.chooseInDialog(swap, "Choose from my shopping cart");
		select(cart, "MATH 1200 - Linear Algebra");
		Activity summary = host.follow(cart);
		assertEquals(AppHost.describe(summary), "SwapScreen", summary.getClass().getSimpleName());
		assertTrue(AppHost.describe(summary), AppHost.texts(summary).contains("Mon, Wed, Fri"));
		host.tap(summary, "Yes");
		// the swap request and the reload of the classes run one after the other in the background
		Activity back = host.followTo(host.answerDialog(summary, "Swap"), "EnrollmentScreen");
		assertEquals(AppHost.describe(back), "EnrollmentScreen", back.getClass().getSimpleName());
		assertTrue(AppHost.describe(back), AppHost.texts(back).contains("MATH 1200 - Linear Algebra"));
		assertFalse(AppHost.describe(back), AppHost.texts(back).contains("ENGL 2000 - Technical Communication"));
	}

	@Test
	public void thePlannerListsPlannedCoursesAndSearchesTheirClasses() {
		// Only planned courses are listed, each with its term. Tapping one searches that course's
		// classes.
		Activity planner = host.tapId(openRegistration(), R.id.enrollment_planner_container_id);
		assertEquals(AppHost.describe(planner), "EnrollmentPlannerScreen", planner.getClass().getSimpleName());
		assertTrue(AppHost.describe(planner), AppHost.texts(planner).contains("CMPE - Data Structures"));
		assertTrue(AppHost.describe(planner), AppHost.texts(planner).contains("Fall 2026"));
		assertFalse(AppHost.describe(planner), AppHost.texts(planner).contains("CMPE - Object-Oriented Programming"));
		Activity results = host.tap(planner, "CMPE - Data Structures");
		assertEquals(AppHost.describe(results), "ClassesScreen", results.getClass().getSimpleName());
		assertTrue(AppHost.describe(results), AppHost.texts(results).contains("CMPE 2100 - Data Structures"));
	}

	@Test
	public void theCollegeSchedulerOpensTheServiceInTheWebScreen() {
		Activity web = host.tapId(openRegistration(), R.id.enrollment_cscheduler_container_id);
		assertEquals(AppHost.describe(web), "WebScreen", web.getClass().getSimpleName());
		// The web screen receives the service URL and the custom-URL flag as intent extras.
		assertEquals(host.server.baseUrl() + "/registration", web.getIntent().getStringExtra("com.dub.app.web_url"));
		assertTrue(web.getIntent().getBooleanExtra("com.dub.app.web_load_custom_url", false));
	}

	@Test
	public void aSearchWithoutASubjectOrNumberIsRefused() {
		Activity search = openSearch();
		Activity same = host.tap(search, "Search");
		// With no subject and no number, Search stays on the same activity, shows the message and
		// sends no search request.
		assertEquals(search, same);
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(
				"Choose a subject, or enter a course number, class number, course title or instructor."));
		assertEquals(0, count("/registration/classes/search"));
	}

	@Test
	public void searchResultsComeInPagesOfThirtyAndTheNextLoadsAtTheEnd() {
		Activity results = searchClasses("CMPE - Computer Engineering", null);
		android.widget.ListView list = ((ClassesScreen) results).getListView();
		assertEquals(30, list.getAdapter().getCount());
		// AbsListView has no public getter for its scroll listener, so the field is read by
		// reflection.
		android.widget.AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 10 plus 20 visible reaches the 30 loaded, which asks for page 2. That page
		// brings 5 more results, 35 in all.
		scroll.onScroll(list, 10, 20, 30);
		AppHost.settle();
		assertEquals(35, list.getAdapter().getCount());
		// The last request body carries page and pageSize as JSON strings.
		String body = host.server.requests().get(host.server.requests().size() - 1).body;
		assertTrue(body, body.contains("\"page\":\"2\"") && body.contains("\"pageSize\":\"30\""));
		// every result is loaded: scrolling to the end asks for no further page
		scroll.onScroll(list, 15, 20, 35);
		AppHost.settle();
		assertEquals(2, count("/registration/classes/search"));
	}

	@Test
	public void aClassAlreadyInTheCartIsRefusedWithTheServersReason() {
		Activity results = searchClasses("MATH - Mathematics", "1200");
		select(results, "MATH 1200 - Linear Algebra");
		// The server refuses the duplicate, and its reason follows the class title in the message.
		host.tap(results, "Add to Cart");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(
				"Unable to add MATH 1200 - Linear Algebra : Class 10150 is already in your shopping cart."));
	}

	@Test
	public void aClassWithTwoCoRequisitesCannotBeSwappedIn() {
		Activity registration = openRegistration();
		host.tap(registration, "Actions");
		Activity swap = host.tap(registration, "Swap a Class");
		host.tapListItem(swap, "ENGL 2000 - Technical Communication (LEC 001)");
		Activity search = host.chooseInDialog(swap, "Search for a class");
		Activity results = search(search, "CMPE - Computer Engineering", "4000");
		// Just selecting the class shows the message, and no swap request is ever sent.
		select(results, "CMPE 4000 - Capstone Project");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(
				"This class needs more than one co-requisite; enroll in it on the registration website."));
		assertEquals(0, count("/registration/swap"));
	}

	@Test
	public void aSwapIntoAFullClassIsRefusedAndKeepsTheClass() {
		Activity registration = openRegistration();
		host.tap(registration, "Actions");
		Activity swap = host.tap(registration, "Swap a Class");
		host.tapListItem(swap, "ENGL 2000 - Technical Communication (LEC 001)");
		Activity results = search(host.chooseInDialog(swap, "Search for a class"), "ENGL - English", "1010");
		select(results, "ENGL 1010 - Academic Writing");
		Activity summary = host.follow(results);
		assertEquals(AppHost.describe(summary), "SwapScreen", summary.getClass().getSimpleName());
		host.tap(summary, "Yes");
		host.answerDialog(summary, "Swap");
		// the message names the class being dropped
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(
				"Unable to add ENGL 2000 - Technical Communication : Class 10120 is full."));
		// The refused swap leaves the class that was to be dropped still enrolled.
		assertTrue(get("/registration/enrollments?termNo=2267").contains("\"10160\""));
	}

	@Test
	public void theWaitListDecisions() {
		// A Waitlisted status counts whatever the numbers. A Closed class at 30 of 30 counts only
		// when its wait capacity is above zero, and an Open class at 29 of 30 does not.
		assertTrue(EnrollmentTasks.isWaitlisted(record("Waitlisted", 10, 30, 1, 5)));
		assertTrue(EnrollmentTasks.isWaitlisted(record("Closed", 30, 30, 0, 5)));
		assertFalse("a full class without a wait list", EnrollmentTasks.isWaitlisted(record("Closed", 30, 30, 0, 0)));
		assertFalse(EnrollmentTasks.isWaitlisted(record("Open", 29, 30, 0, 5)));
		// Joining is allowed while fewer are waiting than the wait capacity: 4 of 5 yes, 5 of 5
		// no.
		assertTrue(EnrollmentTasks.canWaitlist(record("Closed", 30, 30, 4, 5)));
		assertFalse("a full wait list", EnrollmentTasks.canWaitlist(record("Closed", 30, 30, 5, 5)));
	}

	/**
	 * Arguments in order: status, enrolled, capacity, waiting, wait capacity. Every value is
	 * stored as a string because the record reads a Hashtable<String, String>.
	 */
	private static com.sdk.core.model.course.ClassSection record(String status, int total, int capacity, int waiting, int waitCapacity) {
		java.util.Hashtable<String, String> data = new java.util.Hashtable<>();
		data.put("enrollmentStatus", status);
		data.put("enrollTotal", String.valueOf(total));
		data.put("enrollCapacity", String.valueOf(capacity));
		data.put("waitTotal", String.valueOf(waiting));
		data.put("waitCapacity", String.valueOf(waitCapacity));
		return new com.sdk.core.model.course.ClassSection(data);
	}

	/**
	 * Counts the logged requests whose path equals the given one exactly.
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

	@Test
	public void theFooterButtonsFollowTheConfigFlags() {
		Activity registration = openRegistration();
		// With every flag on, four footers share the width at 0.25 each and the drop footer takes
		// none.
		assertEquals(0.25f, weight(registration, R.id.enrollment_search_container_id), 0.001f);
		assertEquals(0.25f, weight(registration, R.id.enrollment_shoppingcart_container_id), 0.001f);
		assertEquals(0.25f, weight(registration, R.id.enrollment_planner_container_id), 0.001f);
		assertEquals(0.25f, weight(registration, R.id.enrollment_cscheduler_container_id), 0.001f);
		assertEquals(0f, weight(registration, R.id.enrollment_drop_container_id), 0.001f);

		// "false" and "no" both switch a flag off here. The screen is launched again so a fresh
		// screen reads the changed flags, and search and planner then split the width at 0.5 each.
		ca.torvotix.config.ConfigManager.getConfig().data.put("shoppingCart", "false");
		ca.torvotix.config.ConfigManager.getConfig().data.put("enableCollegeScheduler", "no");
		Activity again = host.launch(ca.torvotix.naitmobileprod.ui.EnrollmentScreen.class, new android.content.Intent());
		assertEquals(0.5f, weight(again, R.id.enrollment_search_container_id), 0.001f);
		assertEquals(0f, weight(again, R.id.enrollment_shoppingcart_container_id), 0.001f);
		assertEquals(0.5f, weight(again, R.id.enrollment_planner_container_id), 0.001f);
		assertEquals(0f, weight(again, R.id.enrollment_cscheduler_container_id), 0.001f);
	}

	private static float weight(Activity screen, int id) {
		// Each footer container must sit in a LinearLayout, otherwise the cast throws
		// ClassCastException.
		return ((android.widget.LinearLayout.LayoutParams) screen.findViewById(id).getLayoutParams()).weight;
	}

	@Test
	public void aSearchByDaySendsTheDayAndListsTheClassesMeetingThen() {
		Activity search = openSearch();
		Activity picker = host.follow(tapTagged(search, "subject"));
		host.tapListItem(picker, "CMPE - Computer Engineering");
		// Hands the picker's result code and intent straight to the search screen's result
		// callback; follow then lets the screen act on it.
		org.robolectric.Shadows.shadowOf(search).receiveResult(picker.getIntent(),
				org.robolectric.Shadows.shadowOf(picker).getResultCode(), org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		host.follow(search);
		// Mon switches on the Monday filter. The body then carries "monday":"Y" and no key for an
		// unchosen day.
		host.tap(search, "Mon");
		Activity results = host.tap(search, "Search");
		String body = host.server.requests().get(host.server.requests().size() - 1).body;
		assertTrue(body, body.contains("\"monday\":\"Y\"") && !body.contains("\"friday\""));
		// CMPE 1200 and 2100, and the seven Monday labs of CMPE 1300
		assertEquals(9, ((ClassesScreen) results).getListView().getAdapter().getCount());
	}

	@Test
	public void aSearchByTermCareerAndInstructionModeSendsTheirCodesAndListsTheirClasses() {
		Activity search = openSearch();
		// The term is picked before the subject. The body must carry the code of each option
		// chosen, and only one class matches all of them.
		pick(search, "termNo", "Winter 2027");
		Activity picker = host.follow(tapTagged(search, "subject"));
		host.tapListItem(picker, "CMPE - Computer Engineering");
		org.robolectric.Shadows.shadowOf(search).receiveResult(picker.getIntent(),
				org.robolectric.Shadows.shadowOf(picker).getResultCode(), org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		host.follow(search);
		pick(search, "acadCareer", "Undergraduate");
		pick(search, "instructionMode", "In Person");
		Activity results = host.tap(search, "Search");
		String body = host.server.requests().get(host.server.requests().size() - 1).body;
		assertTrue(body, body.contains("\"termNo\":\"2271\"") && body.contains("\"acadCareer\":\"UGRD\"")
				&& body.contains("\"instructionMode\":\"P\""));
		assertEquals(1, ((ClassesScreen) results).getListView().getAdapter().getCount());
		assertTrue(AppHost.describe(results), AppHost.texts(results).contains("CMPE 1210 - Object-Oriented Programming"));
	}

	/** Chooses this option in the picker (a spinner) of the field with this key, as its drop-down does. */
	private static void pick(Activity screen, String key, String option) {
		// Pickers are found by a tag equal to the field's key.
		android.widget.Spinner picker = (android.widget.Spinner) screen.getWindow().getDecorView().findViewWithTag(key);
		assertNotNull("no picker " + key + " on " + AppHost.describe(screen), picker);
		for (int i = 0; i < picker.getCount(); i++) {
			if (option.equals(String.valueOf(picker.getItemAtPosition(i)))) {
				// settle runs the selection callback, which fires as it does on a device because
				// of the spinner property set before each test.
				picker.setSelection(i);
				AppHost.settle();
				return;
			}
		}
		// Reached only when no item's string value equals the option.
		throw new AssertionError("no " + option + " in the " + key + " picker");
	}

	@Test
	public void theCartTakesAClassWithACoRequisiteOnlyAloneAndRemovesTheSelectedClass() {
		// Seeds the cart with the class that has a co-requisite.
		post("/registration/cart/add", "{\"termNo\":\"2267\",\"classNo\":\"10130\"}");
		Activity cart = host.tapId(openRegistration(), R.id.enrollment_shoppingcart_container_id);
		select(cart, "MATH 1200 - Linear Algebra");
		// Selecting it while another class is ticked is refused with the message, and the earlier
		// selection stays.
		select(cart, "ACCT 1010 - Intro to Accounting");
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(
				"A class with co-requisites is enrolled in on its own: clear the other selections first."));
		// The dialog is dismissed so the Remove tap reaches the screen. Remove then takes out only
		// the class still selected.
		AppHost.dialog().dismiss();
		host.tap(cart, "Remove");
		String inCart = get("/registration/cart?termNo=2267");
		assertTrue(inCart, inCart.contains("\"10130\"") && !inCart.contains("\"10150\""));
	}

	@Test
	public void theCartEnrollsInSeveralSelectedClassesWithOneRequest() {
		post("/registration/cart/add", "{\"termNo\":\"2267\",\"classNo\":\"10140\"}");
		Activity cart = host.tapId(openRegistration(), R.id.enrollment_shoppingcart_container_id);
		select(cart, "MATH 1200 - Linear Algebra");
		select(cart, "CMPE 2100 - Data Structures");
		host.tap(cart, "Enroll");
		String shown = AppHost.dialogTexts().toString();
		assertTrue(shown, shown.contains("You are enrolled in these classes:") && shown.contains("MATH 1200") && shown.contains("CMPE 2100"));
		// Both selected classes go in one enroll request.
		assertEquals(1, count("/registration/enroll"));
		String enrolled = get("/registration/enrollments?termNo=2267");
		assertTrue(enrolled, enrolled.contains("\"10150\"") && enrolled.contains("\"10140\""));
	}

	/** Sends this to the registration service as the student. */
	private void post(String path, String body) {
		// Sends JSON with a Basic header, base64 of username:password, and fails on any status but
		// 200. IOException, including an unknown charset, becomes an AssertionError so tests need
		// not declare it.
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host.server.baseUrl() + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
					(CampusServer.USERNAME + ":" + CampusServer.PASSWORD).getBytes("UTF-8")));
			c.getOutputStream().write(body.getBytes("UTF-8"));
			assertEquals(200, c.getResponseCode());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** What the registration service answers the student now. */
	private String get(String path) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host.server.baseUrl() + path).openConnection();
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
					(CampusServer.USERNAME + ":" + CampusServer.PASSWORD).getBytes("UTF-8")));
			try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
				// "\\A" makes the whole body a single token; an empty body would make next throw
				// NoSuchElementException.
				return in.useDelimiter("\\A").next();
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** From the home screen to the results of a search by subject and course number. */
	private Activity searchClasses(String subject, String courseNumber) {
		return search(openSearch(), subject, courseNumber);
	}

	/** From the home screen to the class search, once its fields show (after the terms, subjects, careers and modes load). */
	private Activity openSearch() {
		// "Instruction mode" shows once the lookups have loaded, so waiting for it means every
		// field is ready.
		return host.followUntilShown(host.tapId(openRegistration(), R.id.enrollment_search_container_id), "Instruction mode");
	}

	/** Searches on the search screen by subject and course number, and returns the results. */
	private Activity search(Activity search, String subject, String courseNumber) {
		// Waits again because a screen passed in from swap or from last may still be loading.
		search = host.followUntilShown(search, "Instruction mode");
		Activity picker = host.follow(tapTagged(search, "subject"));
		host.tapListItem(picker, subject);
		org.robolectric.Shadows.shadowOf(search).receiveResult(picker.getIntent(),
				org.robolectric.Shadows.shadowOf(picker).getResultCode(), org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		host.follow(search);
		// A null course number searches by subject alone.
		if (courseNumber != null) {
			AppHost.type(search, "e.g. 1200", courseNumber);
		}
		return host.tap(search, "Search");
	}

	/** The last screen of this class that the app opened. */
	private Activity last(String screen) {
		Activity found = null;
		// Keeps the last match in host.screens() order and fails when there is none.
		for (Activity a : host.screens()) {
			if (a.getClass().getSimpleName().equals(screen)) {
				found = a;
			}
		}
		assertNotNull("no " + screen, found);
		return found;
	}

	/** Ticks the radio button of the class row showing this title. */
	private static void select(Activity screen, String title) {
		android.view.View row = find(screen.getWindow().getDecorView(), title);
		assertNotNull("no row " + title + " on " + AppHost.describe(screen), row);
		// Climbs from the title's text toward the root, searching each ancestor's subtree for a
		// radio button, and clicks the first one found. The climb stops where the parent is no
		// longer a View.
		for (android.view.View v = row; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) {
			android.view.View radio = v.findViewById(R.id.radio_selected_id);
			if (radio != null) {
				radio.performClick();
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no radio button for " + title);
	}

	private static android.view.View find(android.view.View view, String text) {
		// Texts must match exactly, without trimming, unlike the directory tests' search.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the view tagged with this (a search field's picker button), and returns the screen. */
	private static Activity tapTagged(Activity screen, String tag) {
		// The first view whose tag equals the given one is clicked. The same screen is returned so
		// a call can be wrapped in follow.
		android.view.View view = screen.getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull("no view tagged " + tag, view);
		view.performClick();
		return screen;
	}

	/** Opens the module from the home screen, logging in on the way. */
	private Activity openRegistration() {
		// Course Registration goes through login first. After Login, returnFrom yields the screen
		// that login hands back to.
		Activity login = host.tap(host.launchHome(), "Course Registration");
		assertEquals(AppHost.describe(login), "LoginScreen", login.getClass().getSimpleName());
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}
}
