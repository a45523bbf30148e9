/*
 * Checks the email rules by two routes. Some tests run full screen flows borrowed from an
 * EmailTest instance, which also supplies the AppHost and its server. Others call the static
 * caches directly, handing them already-completed responses built by done() from message() items.
 * The caches are static, so the EmailTest constructor's reset and the @After stop are what keep
 * one test from seeing another's state.
 */
package ca.torvotix.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.email.cache.MuteCache;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailSource;
import ca.torvotix.naitmobileprod.AppHost;
import ca.torvotix.naitmobileprod.R;
import standin.campus.CampusServer;

import com.c.a.model.HttpResponse;
import com.mobile.core.model.Body;

/**
 * The rules the email jobs rest on: account states, read-state sync, the order in which cid: images are
 * served, the status codes the app accepts, and muting.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRulesTest {

	/**
	 * Building an EmailTest resets the static email caches. Taking the host from it makes the
	 * flows and this class's assertions talk to one server.
	 */
	private final EmailTest flows = new EmailTest();
	private final AppHost host = flows.host();

	@After
	public void stop() {
		flows.stop();
	}

	@Test
	public void aRevokedAccountAsksToAuthorizeAgainAndGoesBackToAddingAnAccount() throws Exception {
		Activity home = host.launchHome();
		flows.linkAccount();
		// The revoke goes straight to the server, outside the app, so the app learns of it only on
		// its next request for the email tab.
		HttpURLConnection revoke = (HttpURLConnection) new URL(host.server.baseUrl() + "/email/accounts/"
				+ EmailAccountCache.loadAccount().getToken() + "/revoke").openConnection();
		revoke.setRequestMethod("POST");
		revoke.setRequestProperty("X-Api-Key", ApiKeyCache.getApiKey());
		assertEquals(200, revoke.getResponseCode());
		Activity notifications = host.tapId(home, R.id.home_trans_notification_icon_id);
		flows.tap(notifications, "Email");
		// The failure message lists the dialog texts, so a failing run shows which dialog appeared
		// instead.
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(home.getString(R.string.email_reauthorize_account)));
		host.answerDialog(notifications, home.getString(R.string.ok));
		assertFalse(ApiKeyCache.hasApiKey());
		// Answering OK must both drop the stored key and send a logout to the server before the
		// add-account prompt shows.
		assertTrue(host.server.requests().toString().contains("POST /email/logout"));
		assertTrue(AppHost.describe(notifications), AppHost.texts(notifications).contains(home.getString(R.string.email_add_prompt)));
	}

	@Test
	public void openingAnUnreadEmailMarksItReadAndTheDetailMarksItUnreadAgain() throws Exception {
		Activity notifications = flows.openInbox();
		// The inbox starts with two unread messages. Opening m1 marks it read on the service, and
		// the detail's mark-unread item undoes that, so the count goes 2, 1, 2.
		assertEquals(2, MessageCache.getUnreadCount());
		flows.tap(notifications, "Lab schedule for next week");
		assertTrue(flows.serviceMessage("m1").getBoolean("isRead"));
		assertEquals(1, MessageCache.getUnreadCount());
		flows.tapFabItem(notifications, R.id.email_detail_fab_coordinator, R.drawable.icon_markunread);
		assertFalse(flows.serviceMessage("m1").getBoolean("isRead"));
		assertEquals(2, MessageCache.getUnreadCount());
	}

	@Test
	public void theNthCidRequestIsServedByTheNthInlineImageWhateverItNames() throws Exception {
		Activity notifications = flows.openInbox();
		flows.tap(notifications, "Lab schedule for next week");
		WebView body = notifications.findViewById(R.id.email_detail_webview);
		WebViewClient client = shadowOf(body).getWebViewClient();
		// The cid names asked for do not match the attachments' names. The first two requests are
		// served by the message's inline attachments in order. A third finds none left and gets
		// null.
		WebResourceResponse first = client.shouldInterceptRequest(body, "cid:signature");
		WebResourceResponse second = client.shouldInterceptRequest(body, "cid:floorplan");
		assertEquals("image/png", first.getMimeType());
		assertNotNull(second);
		assertNull(client.shouldInterceptRequest(body, "cid:safety-rules"));
		List<String> fetched = new ArrayList<>();
		// Collects the attachment ids from the server's request log in the order they were asked
		// for. The assertion then checks both which attachments were fetched and their order: a1
		// first, then a2.
		for (CampusServer.Request r : host.server.requests()) {
			if (r.path.startsWith("/email/messages/m1/attachments/")) {
				fetched.add(r.path.substring(r.path.lastIndexOf('/') + 1));
			}
		}
		assertEquals("[a1, a2]", fetched.toString());
	}

	@Test
	public void aReplyTheServiceDoesNotAcceptKeepsTheComposeScreenOpenWithTheServicesMessage() throws Exception {
		Activity notifications = flows.openInbox();
		flows.tap(notifications, "Library book due");
		Activity compose = flows.tap(notifications, "Reply");
		((android.widget.EditText) compose.findViewById(R.id.email_compose_edit)).setText("");
		flows.tap(compose, "Send");
		assertFalse(compose.isFinishing());
		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().toString().contains("400: The reply has no content"));
		assertTrue(compose.findViewById(R.id.email_header_text_right).isEnabled());
	}

	@Test
	public void thePartialListIsAcceptedAndAFailedFetchKeepsTheStoredList() throws Exception {
		// A 206 answer is taken like a 200, so both items are stored.
		MessageCache.setFuture(done(206, new JSONObject().put("items", new JSONArray()
				.put(message("x1", "Dana Reyes", "dana.reyes@northgate.example", false))
				.put(message("x2", "Campus Library", "library@northgate.example", false)))));
		assertEquals(2, MessageCache.getMessages().size());
		// A 500 leaves the two stored items from the 206 in place. Its error reaches the user as a
		// toast of "code: message" plus a newline.
		MessageCache.setFuture(done(500, new JSONObject().put("errors", new JSONArray()
				.put(new JSONObject().put("code", "500").put("message", "Mailbox unavailable")))));
		assertEquals(2, MessageCache.getMessages().size());
		// The toast is posted to the main looper, so the looper is idled before the latest toast
		// is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("500: Mailbox unavailable\n", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMutedSenderIsMatchedByAddressInAnyCaseAndLeavesTheUnreadCount() throws Exception {
		// x1 and x3 have the same address apart from letter case.
		MessageCache.setFuture(done(200, new JSONObject().put("items", new JSONArray()
				.put(message("x1", "Dana Reyes", "dana.reyes@northgate.example", false))
				.put(message("x2", "Campus Library", "library@northgate.example", false))
				.put(message("x3", "Dana", "Dana.Reyes@Northgate.example", false)))));
		assertEquals(3, MessageCache.getUnreadCount());
		// Muting by an upper-case address hides both x1 and x3. The unread count drops from 3 to
		// 1, leaving only x2.
		MuteCache.mute(new EmailSource(new JSONObject().put("address", "DANA.REYES@northgate.example")));
		assertEquals(1, MessageCache.getUnreadCount());
		// The test hands filterMuted a copy, so the cache's own list is left untouched whatever
		// the filter does to its argument.
		List<EmailMessage> shown = MuteCache.filterMuted(new ArrayList<>(MessageCache.getMessages()));
		assertEquals(1, shown.size());
		assertEquals("x2", shown.get(0).getId());
	}

	@Test
	public void anAccountAnswerOtherThan200Or201DropsTheApiKey() throws Exception {
		// A key is stored first so the test can see it removed. The 401 answer makes loadAccount
		// return null and clears the key.
		ApiKeyCache.saveApiKey("key-1");
		EmailAccountCache.setFuture(done(401, new JSONObject().put("errors", new JSONArray()
				.put(new JSONObject().put("code", "401").put("message", "Invalid API key")))));
		assertNull(EmailAccountCache.loadAccount());
		assertFalse(ApiKeyCache.hasApiKey());
	}

	/**
	 * Builds one message item in the shape the cache parses. The subject is "Subject " plus the
	 * id, the timestamp is fixed at 1000, and "from" holds the name and address.
	 */
	private static JSONObject message(String id, String name, String address, boolean read) throws Exception {
		return new JSONObject().put("id", id).put("subject", "Subject " + id).put("timestamp", 1000)
				.put("from", new JSONObject().put("name", name).put("address", address)).put("isRead", read);
	}

	/**
	 * Wraps a status and a UTF-8 JSON body in an already-completed future with an empty second
	 * field. Cache calls that wait on it return at once without the network.
	 */
	private static CompletableFuture<HttpResponse> done(int status, JSONObject body) throws Exception {
		return CompletableFuture.completedFuture(new HttpResponse(status, "", new Body(body.toString().getBytes("UTF-8"))));
	}
}
