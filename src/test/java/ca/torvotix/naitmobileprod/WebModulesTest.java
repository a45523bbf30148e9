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
 * web links stay in the screen, mail and phone links go to the apps that handle them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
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

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.web_id);
	}
}
