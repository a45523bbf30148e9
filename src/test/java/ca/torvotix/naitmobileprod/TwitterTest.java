/*
 * Robolectric test of the Twitter feed module's sign-in and its feed. The constructor points
 * twitter4j's REST and OAuth addresses at the host's local server through system properties, so
 * they are set before any test code builds a twitter4j client. The test taps Twitter on home and
 * fetches the sign-in page that the web screen loaded. It takes the first link from that page and
 * hands it to the web view's client as if the user had followed it. The screen then finishes, and
 * a second tap on Twitter opens the feed.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A Twitter feed module: while not signed in to Twitter it opens the sign-in page; once signed in there,
 * the feed shows the account's tweets (through twitter4j, pointed at the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private final AppHost host = new AppHost();

	public TwitterTest() {
		String base = host.server.baseUrl() + "/twitter/";
		// twitter4j appends endpoint paths to the REST base, so the base ends with a slash.
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theFeedAsksForTheTwitterSignInThenShowsTheTweets() throws Exception {
		Activity home = host.launchHome();
		Activity signIn = host.tap(home, "Twitter");
		assertEquals("AuthenticationWebScreen", signIn.getClass().getSimpleName());
		assertEquals("the header's Back", android.view.View.VISIBLE, signIn.findViewById(R.id.action_header_navigation_id).getVisibility());
		WebView web = (WebView) signIn.findViewById(R.id.web_id);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(host.server.baseUrl() + "/twitter/oauth/authenticate?oauth_token="));

		// the user signs in on the page, which leads to the app's callback
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(get(page));
		assertTrue(link.find());
		// The page writes & in the link as &amp;, so it is unescaped before the client sees it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
		AppHost.settle();
		// Finishing shows that the callback was taken as the end of sign-in.
		assertTrue(signIn.isFinishing());

		Activity feed = host.tap(home, "Twitter");
		assertEquals("RssFeedScreen", feed.getClass().getSimpleName());
		assertTrue(AppHost.describe(feed), AppHost.texts(feed).containsAll(java.util.Arrays.asList(
				"Exam schedules are posted: check your room before Friday.",
				"Welcome back, students! Parking passes are on sale at the bookstore.")));
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// The \A delimiter matches only at the start of the input, so next returns the whole
			// body as one token.
			return s.useDelimiter("\\A").next();
		}
	}
}
