package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Web modules: a module opens its page in the app's web screen (the learning system's module in its own);
 * web links stay in the screen, mail and phone links go to the apps that handle them. On a campus with a
 * web (SSO) login, a private web module asks for that login first and opens once it is done. In the
 * sidebar layout the bursar module opens the student account page in its own web screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
		// the home's items last as long as the process: the next test's campus starts without them
		ca.torvotix.common.helpers.ItemCache.clear();
	}

	@Test
	public void aWebModuleOpensItsPageUnderItsTitle() {
		Activity home = host.launchHome();
		Activity library = host.tap(home, "Library Hours");
		assertEquals("WebScreen", library.getClass().getSimpleName());
		assertTrue(AppHost.describe(library), AppHost.texts(library).contains("Library Hours"));
		assertEquals(host.server.baseUrl() + "/web/library-hours.html", shadowOf(web(library)).getLastLoadedUrl());

		Activity hub = host.tap(home, "Learning Hub");
		assertEquals("D2LWebScreen", hub.getClass().getSimpleName());
		assertEquals(host.server.baseUrl() + "/web/learning-hub.html", shadowOf(web(hub)).getLastLoadedUrl());
	}

	@Test
	public void webLinksStayInTheScreenAndMailLinksOpenTheMailApp() {
		Activity library = host.tap(host.launchHome(), "Library Hours");
		WebView web = web(library);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, host.server.baseUrl() + "/web/learning-hub.html"));
		int opened = host.outside.size();

		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:library@northgate.example"));
		host.follow(library);
		assertEquals(opened + 1, host.outside.size());
		Intent mail = host.outside.get(opened);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:library@northgate.example", mail.getDataString());
	}

	@Test
	public void aPrivateWebModuleAsksForTheWebLoginAndOpensAfterIt() throws Exception {
		// another campus in a new process: the home's items of an earlier test's campus are gone
		ca.torvotix.common.helpers.ItemCache.clear();
		Activity login = host.tap(host.launchCampusHome("/web/sso-campus.xml"), "Student Account");
		assertEquals(AppHost.describe(login), "WebLoginScreen", login.getClass().getSimpleName());
		WebView web = web(login);
		assertEquals(host.server.baseUrl() + "/sso/login", shadowOf(web).getLastLoadedUrl());

		// the browser signs in on the page's form; the SSO service sends it on to the end of the login
		String answer = signIn(host.server.baseUrl() + "/sso/login", "student=wrong");
		assertEquals(null, answer);
		answer = signIn(host.server.baseUrl() + "/sso/login", "username=student&password=campus123");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer));

		Activity account = host.returnFrom(login);
		assertEquals(AppHost.describe(account), "WebScreen", account.getClass().getSimpleName());
		assertEquals(host.server.baseUrl() + "/web/student-account.html", shadowOf(web(account)).getLastLoadedUrl());
	}

	@Test
	public void theSidebarOpensTheBursarModulesAccountPageAfterTheLogin() {
		ca.torvotix.common.helpers.ItemCache.clear();
		Activity sidebar = host.launchCampusHome("/web/bursar-campus.xml");
		assertEquals(AppHost.describe(sidebar), "SideBarActivity", sidebar.getClass().getSimpleName());
		// the home module opened over the sidebar: Back shows the sidebar
		sidebar.onBackPressed();
		AppHost.settle();
		Activity login = host.tap(sidebar, "Student Account");
		AppHost.type(login, "Username", standin.campus.CampusServer.USERNAME);
		AppHost.type(login, "Password", standin.campus.CampusServer.PASSWORD);
		host.tap(login, "Login");
		host.returnFrom(login);
		Activity account = ((android.app.ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
		assertEquals("BursalScreen", account.getClass().getSimpleName());
		String base = host.server.baseUrl();
		assertEquals(base + "/web/student-account.html?pay=" + android.net.Uri.encode(base + "/web/payment.html")
				+ "&email=bursar%40eastbrook.example&subject=Student+account", shadowOf(web(account)).getLastLoadedUrl());
	}

	/** Posts the sign-in form as a browser does; the address the service sends it on to, or null. */
	private static String signIn(String page, String form) throws java.io.IOException {
		java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(form.getBytes("UTF-8"));
		String next = post.getResponseCode() == 302 ? post.getHeaderField("Location") : null;
		post.disconnect();
		return next;
	}

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.web_id);
	}
}
