/*
 * Runs the email tab, detail, compose, settings and onboarding screens end to end through AppHost
 * against the server in host.server. The constructor resets the static email caches by reflection,
 * so each test starts as if the process were new. Most tests first link the mailbox with
 * linkAccount: it posts the server's authorize form, fetches an API key and creates the account.
 * Assertions read screen texts, the server's request log, or a message fetched straight from the
 * service. EmailRulesTest reuses these helpers through an instance of this class.
 */
package ca.torvotix.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.cache.PushCache;
import ca.torvotix.email.model.EmailProvider;
import ca.torvotix.email.model.ProviderSettings;
import ca.torvotix.naitmobileprod.AppHost;
import ca.torvotix.naitmobileprod.R;
import standin.campus.CampusServer;

/** The email tab of the notifications screen against the stand-in email service. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

	/**
	 * The mailbox credentials that signIn posts to the server's authorize form in every sign-in
	 * here.
	 */
	static final String MAIL_ADDRESS = "sam.student@northgate.example";
	static final String MAIL_PASSWORD = "campus123";

	/**
	 * One host per test instance. stop closes it after each test.
	 */
	private final AppHost host = new AppHost();

	public EmailTest() {
		freshProcess();
	}

	/**
	 * Each test is a new start of the app: the email caches it keeps in static fields for the life of its
	 * process (Robolectric keeps the classes from test to test) go back to their start values.
	 */
	static void freshProcess() {
		try {
			// Each row names a class, one of its static fields and the value to restore. A name
			// that getDeclaredField cannot find throws and ends the reset.
			for (Object[] field : new Object[][] {
					{ca.torvotix.email.cache.MessageCache.class, "messages", null},
					{ca.torvotix.email.cache.MessageCache.class, "messagesFuture", null},
					{ca.torvotix.email.cache.MessageCache.class, "lastFetchTime", 0L},
					{ca.torvotix.email.cache.MessageCache.class, "sinceTime", new java.util.concurrent.atomic.AtomicLong()},
					{EmailAccountCache.class, "accountFuture", null},
					{EmailAccountCache.class, "account", null},
					{EmailAccountCache.class, "cachedAccount", null},
					{ca.torvotix.email.cache.EmailEnabledCache.class, "enabledValue", null},
					{ca.torvotix.email.cache.MuteCache.class, "mutedList", null},
					{ca.torvotix.email.cache.AttachmentCache.class, "attachmentFuture", null},
					{ca.torvotix.email.view.EmailListAdapter.class, "searchQuery", null},
					{ca.torvotix.email.view.EmailListAdapter.class, "sortMode", 1},
					{ca.torvotix.email.ui.EmailListFragment.class, "detailOpen", false},
					{ca.torvotix.email.ui.EmailListFragment.class, "reloadPending", false}}) {
				java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
				f.setAccessible(true);
				// A final static field cannot be reassigned. This branch therefore treats it as an
				// AtomicLong and zeroes it in place, and the row's value goes unused.
				if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
					((java.util.concurrent.atomic.AtomicLong) f.get(null)).set(0);
				} else {
					f.set(null, field[2]);
				}
			}
		} catch (ReflectiveOperationException e) {
			// A wrong class or field name fails the test at construction, instead of letting it
			// run with state left over from an earlier test.
			throw new IllegalStateException(e);
		}
	}

	/** The host, for the rule tests that follow these flows. */
	AppHost host() {
		return host;
	}

	@After
	public void stop() {
		// EmailRulesTest closes the same host through its own @After, by calling this method.
		host.close();
	}

	@Test
	public void theEmailTabListsTheInboxWithTheUnreadBadge() throws Exception {
		Activity home = host.launchHome();
		linkAccount();
		Activity notifications = host.tapId(home, R.id.home_trans_notification_icon_id);
		host.tap(notifications, "Email");
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains("Lab schedule for next week"));
		assertTrue(AppHost.texts(notifications).contains("Library book due"));
		android.widget.TextView tab = notifications.findViewById(R.id.notifications_tab_email);
		// Index 2 of getCompoundDrawables is the right-hand drawable, which holds the unread
		// badge.
		assertTrue("no unread badge on the email tab", tab.getCompoundDrawables()[2] != null);
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /email/messages"));
	}

	@Test
	public void theInboxSortsByReadStateAndSearches() throws Exception {
		Activity notifications = openInbox();
		tap(notifications, "All");
		// The sort control opens a PopupWindow. Each child of its content view is one mode,
		// labelled with its count.
		android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AppHost.settle();
		List<String> modes = new java.util.ArrayList<>();
		android.view.ViewGroup items = (android.view.ViewGroup) menu.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			modes.add(((android.widget.TextView) items.getChildAt(i)).getText().toString());
		}
		// Three messages in all: one read and two unread.
		assertEquals("[All (3), Read (1), Unread (2)]", modes.toString());
		// Child 1 is "Read", which leaves only the read welcome email. Later the "Read" label
		// reopens the menu, and child 0 brings back "All" before the search narrows the list to
		// "library".
		items.getChildAt(1).performClick();
		host.follow(notifications);
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains("Welcome to the term"));
		assertFalse(AppHost.texts(notifications).contains("Lab schedule for next week"));
		tap(notifications, "Read");
		((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		AppHost.type(notifications, "Search", "library");
		host.follow(notifications);
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains("Library book due"));
		assertFalse(AppHost.texts(notifications).contains("Lab schedule for next week"));
	}

	@Test
	public void pullingToRefreshReloadsTheInboxAndTheDetailStepsToTheNextEmail() throws Exception {
		Activity notifications = openInbox();
		// m1 is deleted on the server directly, so the list can lose it only by reloading.
		// onRefresh is called on the child fragment in place of a swipe gesture.
		HttpURLConnection delete = (HttpURLConnection) new URL(host.server.baseUrl() + "/email/messages/m1/delete").openConnection();
		delete.setRequestMethod("POST");
		delete.setRequestProperty("X-Api-Key", ApiKeyCache.getApiKey());
		assertEquals(200, delete.getResponseCode());
		android.support.v4.app.Fragment tab = ((android.support.v4.app.FragmentActivity) notifications)
				.getSupportFragmentManager().findFragmentById(R.id.notifications_email_container);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) tab.getChildFragmentManager()
				.findFragmentById(R.id.email_child_container)).onRefresh();
		host.follow(notifications);
		assertFalse(AppHost.describe(notifications), AppHost.texts(notifications).contains("Lab schedule for next week"));
		tap(notifications, "Library book due");
		// host.tapId does not wait the way the local tap helper does, so the second is idled here
		// by hand before the detail's next control is tapped.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		host.tapId(notifications, R.id.header_next_view_id);
		// With m1 gone, the email after m2 is the welcome email.
		assertEquals("Welcome to the term", ((android.widget.TextView) notifications.findViewById(R.id.email_detail_subject)).getText().toString());
	}

	@Test
	public void anEmailShowsItsBodyAndOpensItsAttachmentInTheTextViewer() throws Exception {
		Activity notifications = openInbox();
		tap(notifications, "Lab schedule for next week");
		android.webkit.WebView body = notifications.findViewById(R.id.email_detail_webview);
		assertTrue(shadowOf(body).getLastLoadData().data.contains("Thursday at 10"));
		// the inline images, asked for again as the page reloads, each come from their own attachment
		for (String cid : new String[] {"cid:floorplan", "cid:signature", "cid:floorplan"}) {
			assertTrue(cid, shadowOf(body).getWebViewClient().shouldInterceptRequest(body, cid) != null);
		}
		// Splitting the request log on the a1 path and subtracting one counts how many requests
		// for a1 the server logged.
		assertEquals(2, host.server.requests().toString().split("GET /email/messages/m1/attachments/a1").length - 1);
		// Tapping the .txt attachment opens the in-app text viewer, which fetches attachment a3.
		Activity viewer = tap(notifications, "safety-rules.txt");
		assertEquals("EmailTextViewerActivity", viewer.getClass().getSimpleName());
		assertTrue(AppHost.describe(viewer), AppHost.texts(viewer).toString().contains("1. Wear goggles."));
		assertTrue(host.server.requests().toString().contains("GET /email/messages/m1/attachments/a3"));
	}

	@Test
	public void deletingFromTheDetailDeletesTheEmailOnTheServiceAndTheListDropsIt() throws Exception {
		Activity notifications = openInbox();
		tap(notifications, "Library book due");
		// The trash item of the detail's floating menu asks for confirmation. Only after OK is the
		// delete sent for m2.
		tapFabItem(notifications, R.id.email_detail_fab_coordinator, R.drawable.trash);
		host.answerDialog(notifications, notifications.getString(R.string.ok));
		assertTrue(host.server.requests().toString().contains("POST /email/messages/m2/delete"));
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains("Lab schedule for next week"));
		assertFalse(AppHost.texts(notifications).contains("Library book due"));
	}

	@Test
	public void selectedEmailsAreMarkedReadOnTheService() throws Exception {
		Activity notifications = openInbox();
		// The edit item of the list's floating menu lets rows be selected. Tapping "Mark as read"
		// then acts on the selection only.
		tapFabItem(notifications, R.id.email_list_fab_coordinator, R.drawable.edit_inactive);
		tap(notifications, "Library book due");
		tap(notifications, "Mark as read");
		assertTrue(host.server.requests().toString().contains("POST /email/messages/read"));
		// Only the selected m2 changes on the service; m1 stays unread.
		assertTrue(serviceMessage("m2").getBoolean("isRead"));
		assertFalse(serviceMessage("m1").getBoolean("isRead"));
	}

	@Test
	public void muteOnASwipedRowHidesTheSendersEmail() throws Exception {
		Activity notifications = openInbox();
		tap(notifications, "Mute");
		host.answerDialog(notifications, notifications.getString(R.string.ok));
		assertFalse(AppHost.describe(notifications), AppHost.texts(notifications).contains("Lab schedule for next week"));
		assertTrue(AppHost.texts(notifications).contains("Library book due"));
	}

	@Test
	public void aReplyQuotesTheOriginalAndIsSentThroughTheService() throws Exception {
		Activity notifications = openInbox();
		tap(notifications, "Lab schedule for next week");
		Activity compose = tap(notifications, "Reply");
		assertEquals("EmailComposeActivity", compose.getClass().getSimpleName());
		List<String> shown = AppHost.texts(compose);
		// The recipient shown is the original sender's address, and the subject gets the "RE: "
		// prefix.
		assertTrue(AppHost.describe(compose), shown.contains("dana.reyes@northgate.example"));
		assertTrue(shown.contains("RE: Lab schedule for next week"));
		android.widget.EditText body = compose.findViewById(R.id.email_compose_edit);
		assertTrue(body.getText().toString(), body.getText().toString().contains("Dana Reyes <dana.reyes@northgate.example> wrote:"));
		// the quoted body's two cid: images come from the message's inline image attachments
		assertTrue(host.server.requests().toString(), host.server.requests().toString().contains("GET /email/messages/m1/attachments/a2"));
		// Inserting at index 0 puts the new text above the quote, so the sent body holds both the
		// new line and the quoted original.
		body.getText().insert(0, "See you there.");
		tap(compose, "Send");
		// The compose screen finishes only after the service accepts the reply. Appending the
		// dialog texts shows any refusal in the failure message.
		assertTrue(AppHost.describe(compose) + AppHost.dialogTexts(), compose.isFinishing());
		CampusServer.Request reply = lastRequest("/email/messages/m1/reply");
		assertTrue(reply.body, reply.body.contains("See you there.") && reply.body.contains("Thursday at 10"));
	}

	@Test
	public void addingAnAccountSignsInAtTheProviderAsksForPushAndOpensTheInbox() throws Exception {
		Activity home = host.launchHome();
		Activity notifications = host.tapId(home, R.id.home_trans_notification_icon_id);
		tap(notifications, "Email");
		tap(notifications, "Add account");
		tap(notifications, "Outlook / Office 365");
		android.webkit.WebView page = notifications.findViewById(R.id.oauth_webview_id);
		// signIn returns the server's redirect, which carries the authorization code. It is then
		// handed to the page's client as if the WebView had navigated there.
		String redirect = signIn(shadowOf(page).getLastLoadedUrl(), MAIL_ADDRESS, MAIL_PASSWORD);
		// on API 24 and later the WebView hands the redirect to the overload taking a WebResourceRequest
		android.webkit.WebResourceRequest request = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
				android.webkit.WebResourceRequest.class.getClassLoader(), new Class<?>[] {android.webkit.WebResourceRequest.class},
				(proxy, method, args) -> "getUrl".equals(method.getName()) ? android.net.Uri.parse(redirect) : null);
		// The proxy answers getUrl with the redirect and null for every other method. true means
		// the client handled the redirect itself instead of loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request));
		host.follow(notifications);
		assertTrue(host.server.requests().toString().contains("POST /email/accounts"));
		// Once the account is created, the push prompt shows before the inbox. Enable turns push
		// on and the list of emails follows.
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains(notifications.getString(R.string.email_push_prompt)));
		tap(notifications, "Enable");
		assertTrue(PushCache.isEnabled());
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains("Lab schedule for next week"));
	}

	/** After the login step of the first run, the email step links an account and the first run goes on. */
	@Test
	public void theOnboardingEmailStepAddsAnAccountAndGoesOn() throws Exception {
		Activity screen = host.launch();
		// The campus login comes first. Logging in leads straight to the email onboarding step.
		AppHost.type(screen, "Username", CampusServer.USERNAME);
		AppHost.type(screen, "Password", CampusServer.PASSWORD);
		Activity email = host.tap(screen, "Login");
		assertEquals(AppHost.describe(email), "EmailOnboardingActivity", email.getClass().getSimpleName());
		tap(email, email.getString(R.string.email_configure));
		tap(email, "Outlook / Office 365");
		android.webkit.WebView page = email.findViewById(R.id.oauth_webview_id);
		String redirect = signIn(shadowOf(page).getLastLoadedUrl(), MAIL_ADDRESS, MAIL_PASSWORD);
		// This test uses the String overload, where the add-account test goes through the
		// WebResourceRequest one.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		host.follow(email);
		assertTrue(host.server.requests().toString().contains("POST /email/accounts"));
		// Enable answers the push question and also moves the first run on to the chat step,
		// finishing the email screen.
		Activity next = tap(email, "Enable");
		assertTrue(email.isFinishing());
		assertEquals(AppHost.describe(next), "ChatOnBoardingActivity", next.getClass().getSimpleName());
		assertTrue(ApiKeyCache.hasApiKey());
		assertTrue(PushCache.isEnabled());
		assertTrue("the email step runs once", ca.torvotix.email.cache.OnboardingCache.isOnboardingDone());
	}

	@Test
	public void emailSettingsDisableEmailAndRemoveTheAccount() throws Exception {
		Activity email = openEmailSettings();
		assertEquals(AppHost.describe(email), "EmailSettingsActivity", email.getClass().getSimpleName());
		assertTrue(AppHost.describe(email), AppHost.texts(email).contains("Sam Student"));
		// Clicking the switch turns email off. The row then shows the disabled label and the
		// enabled cache reads false.
		email.findViewById(R.id.email_settings_enable_switch).performClick();
		assertTrue(AppHost.describe(email), AppHost.texts(email).contains(email.getString(R.string.disabled)));
		assertFalse(ca.torvotix.email.cache.EmailEnabledCache.isEnabled());
		// Removing the account after OK sends a logout, drops the key and hides the remove row.
		tap(email, email.getString(R.string.email_remove_account));
		host.answerDialog(email, email.getString(R.string.ok));
		assertTrue(host.server.requests().toString().contains("POST /email/logout"));
		assertFalse(ApiKeyCache.hasApiKey());
		assertFalse(AppHost.texts(email).contains(email.getString(R.string.email_remove_account)));
	}

	/** The settings' Email row says what email needs: an account until one is linked, then nothing. */
	@Test
	public void theSettingsEmailRowAsksForAnAccountUntilOneIsLinked() throws Exception {
		Activity home = host.launchHome();
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		List<String> shown = AppHost.texts(settings);
		// In the screen's text list, the entry right after "Email" is that row's subtitle.
		assertEquals(shown.toString(), "Requires authorization", shown.get(shown.indexOf("Email") + 1));
		// Finishing the screen makes the second visit build a new settings screen, which reads the
		// now-linked account.
		settings.finish();
		linkAccount();
		settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		shown = AppHost.texts(settings);
		assertTrue(shown.toString(), shown.contains("Email") && !shown.contains("Requires authorization") && !shown.contains("Disabled"));
	}

	@Test
	public void aMutedSenderIsUnmutedFromTheNotificationManagementList() throws Exception {
		Activity notifications = openInbox();
		tap(notifications, "Mute");
		host.answerDialog(notifications, notifications.getString(R.string.ok));
		// The filter item opens the notification management screen as a new activity, taken here
		// as the last entry in host.screens().
		tapFabItem(notifications, R.id.email_list_fab_coordinator, R.drawable.filter_inactive);
		Activity manage = host.screens().get(host.screens().size() - 1);
		assertEquals(AppHost.describe(manage), "NotificationManagementScreen", manage.getClass().getSimpleName());
		tap(manage, "dana.reyes@northgate.example");
		tap(manage, "Apply");
		assertTrue(manage.isFinishing());
		host.follow(notifications);
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains("Lab schedule for next week"));
	}

	@Test
	public void reauthorizingInEmailSettingsUnlinksTheAccountAndLinksItAgain() throws Exception {
		Activity email = openEmailSettings();
		// Reauthorizing logs out first. The sign-in after it links the account again, and "Skip"
		// declines push.
		tap(email, email.getString(R.string.email_reauthorize_account));
		assertTrue(host.server.requests().toString().contains("POST /email/logout"));
		tap(email, "Outlook / Office 365");
		android.webkit.WebView page = email.findViewById(R.id.oauth_webview_id);
		String redirect = signIn(shadowOf(page).getLastLoadedUrl(), MAIL_ADDRESS, MAIL_PASSWORD);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		host.follow(email);
		tap(email, "Skip");
		assertTrue(ApiKeyCache.hasApiKey());
		assertTrue(AppHost.describe(email), AppHost.texts(email).contains(email.getString(R.string.email_remove_account)));
	}

	/** Logs in to the campus, links the mailbox and opens Email in the settings screen. */
	Activity openEmailSettings() throws Exception {
		Activity home = host.launchHome();
		// Tapping Courses on home leads to the campus login. returnFrom brings home back before
		// the mailbox is linked.
		Activity login = host.tap(home, "Courses");
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		host.returnFrom(login);
		linkAccount();
		Activity settings = host.chooseFromOverflow(home, home.getString(R.string.settings));
		return tap(settings, "Email");
	}

	/** The last request the server received for the path. */
	CampusServer.Request lastRequest(String path) {
		// Keeps overwriting on each match, so the last matching request wins. The path must match
		// exactly.
		CampusServer.Request found = null;
		for (CampusServer.Request r : host.server.requests()) {
			if (r.path.equals(path)) {
				found = r;
			}
		}
		// Fails the test with the path named, rather than returning null to the caller.
		assertTrue("no request for " + path, found != null);
		return found;
	}

	/** Taps after a second has passed, as a user does (the email screens drop taps in quick succession). */
	Activity tap(Activity activity, String text) {
		// Moves the main looper's clock on by one second before each tap.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		return host.tap(activity, text);
	}

	/** Opens the menu of the floating button and taps the item shown with this drawable. */
	void tapFabItem(Activity activity, int coordinator, int drawable) {
		android.view.ViewGroup fab = activity.findViewById(coordinator);
		// The main button opens the menu. Items carry their drawable id as their tag, so
		// findViewWithTag picks the item by its icon.
		fab.findViewById(R.id.floatingActionButton).performClick();
		fab.findViewWithTag(drawable).performClick();
		host.follow(activity);
	}

	/** The message as the email service now holds it. */
	JSONObject serviceMessage(String id) throws Exception {
		// Reads the message straight from the service with the app's key. It shows the server's
		// state, not what the app has cached.
		HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + "/email/messages/" + id).openConnection();
		c.setRequestProperty("X-Api-Key", ApiKeyCache.getApiKey());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		}
	}

	@Test
	public void anAttachmentWithoutAViewerInTheAppGoesToTheSystemViewerThroughTheFileProvider() throws Exception {
		Activity notifications = openInbox();
		// Child 1 of the sort menu is "Read", which shows the welcome email that carries the PDF.
		tap(notifications, "All");
		((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
		tap(notifications, "Welcome to the term");
		tap(notifications, "timetable.pdf");
		android.content.Intent view = null;
		// host.outside collects intents that left the app. The loop keeps the last ACTION_VIEW
		// among them.
		for (android.content.Intent opened : host.outside) {
			view = android.content.Intent.ACTION_VIEW.equals(opened.getAction()) ? opened : view;
		}
		assertTrue(host.outside.toString(), view != null);
		assertEquals("application/pdf", view.getType());
		// The file is shared under the app's file provider authority, so the system viewer gets a
		// content URI rather than a file path.
		assertEquals("ca.torvotix.naitmobileprod.fileprovider", view.getData().getAuthority());
	}

	/** Launches the app, links the mailbox and opens the email tab of the notifications screen. */
	Activity openInbox() throws Exception {
		Activity home = host.launchHome();
		linkAccount();
		Activity notifications = host.tapId(home, R.id.home_trans_notification_icon_id);
		return tap(notifications, "Email");
	}

	/** Signs in on the provider's page the way its form posts, and returns where it redirects. */
	String signIn(String authorizeUrl, String address, String password) throws Exception {
		// Loads the authorize page and expects 200. The form fields are then posted straight to
		// /email/oauth/authorize with the redirect_uri read from that page's URL.
		HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		assertEquals(200, page.getResponseCode());
		String redirect = android.net.Uri.parse(authorizeUrl).getQueryParameter("redirect_uri");
		HttpURLConnection post = (HttpURLConnection) new URL(host.server.baseUrl() + "/email/oauth/authorize").openConnection();
		// The redirect must not be followed, because its Location is the app's redirect URI with
		// the code, not a page to fetch.
		post.setInstanceFollowRedirects(false);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("address=" + URLEncoder.encode(address, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).getBytes("UTF-8"));
		}
		// Any status other than 302 gives null. A caller that parses the result then fails there.
		return post.getResponseCode() == 302 ? post.getHeaderField("Location") : null;
	}

	/** Links the mailbox's account the way the sign-in flow does, with push answered "no". */
	void linkAccount() throws Exception {
		// Builds the authorize URL from the provider settings with the same redirect URI the app
		// uses. The code then comes back in the form the app's sign-in page receives it.
		ProviderSettings settings = new ProviderSettings(EmailProvider.ProviderType.MICROSOFT);
		String redirect = signIn(settings.getAuthEndpoint() + "?response_type=code&redirect_uri="
				+ URLEncoder.encode(settings.getRedirectUri().toString(), "UTF-8"), MAIL_ADDRESS, MAIL_PASSWORD);
		// The key response is JSON with an ApiKey field. Storing it in ApiKeyCache lets later
		// requests and the tests' X-Api-Key headers find it.
		String key = new JSONObject(EmailAuthHelper.requestApiKey().get().getBody().toString()).getString("ApiKey");
		ApiKeyCache.saveApiKey(key);
		// The account is created from the key and the code query parameter of the redirect.
		EmailAccountCache.saveAccount(EmailAuthHelper.createAccount(key,
				android.net.Uri.parse(redirect).getQueryParameter("code"), EmailProvider.ProviderType.MICROSOFT));
		// Push is switched off in place of answering the push prompt "no".
		PushCache.setEnabled(false);
	}
}
