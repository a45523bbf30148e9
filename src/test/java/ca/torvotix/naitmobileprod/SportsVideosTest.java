/*
 * Opens the Sports and Videos modules from the home screen and follows a tapped story or video to
 * its web screen, checking the page address passed in the com.dub.app.web_url extra. For a video,
 * the test calls the WebView's chrome client directly with a frame holding a VideoView, as a
 * page's player would when it asks for full screen. It then checks that the video screen shows
 * that same frame.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sports: one tab per sports feed, a story opens its page. Videos: a video's page plays it full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsVideosTest {

	/**
	 * A new host per test instance, closed after each test.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void sportsShowsATabPerSportAndAStoryOpensItsPage() {
		Activity sports = host.tap(host.launchHome(), "Sports");
		assertEquals("SportsNewsScreen", sports.getClass().getSimpleName());
		// The tab titles are checked as the screen shows them, in upper case.
		assertTrue(AppHost.describe(sports), AppHost.texts(sports).containsAll(Arrays.asList("HOCKEY", "SOCCER",
				"Ooks win the home opener 4-2", "Women's soccer heads to nationals")));

		Activity story = host.tap(sports, "Ooks win the home opener 4-2");
		assertEquals("WebScreenNew", story.getClass().getSimpleName());
		assertEquals(host.server.baseUrl() + "/sports/hockey/opener.html", story.getIntent().getStringExtra("com.dub.app.web_url"));
	}

	@Test
	public void aVideoPagePlaysItsVideoFullScreen() {
		Activity videos = host.tap(host.launchHome(), "Videos");
		assertEquals("VideosNewsScreen", videos.getClass().getSimpleName());
		Activity page = host.tap(videos, "A tour of the trades wing");
		assertEquals("WebScreenNew", page.getClass().getSimpleName());
		assertEquals(host.server.baseUrl() + "/videos/trades-tour.html", page.getIntent().getStringExtra("com.dub.app.web_url"));

		// the page's player asks for full screen
		FrameLayout player = new FrameLayout(page);
		player.addView(new VideoView(page));
		WebView web = (WebView) page.findViewById(R.id.web_id);
		// shadowOf(web) exposes the chrome client the app set on the WebView; the callback does
		// nothing because the test never hides the view.
		shadowOf(web).getWebChromeClient().onShowCustomView(player, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
			}
		});
		Activity video = host.follow(page);
		assertEquals("VideoScreen", video.getClass().getSimpleName());
		// assertSame proves the frame passed in is itself the first child of the video screen's
		// content, not a copy of it.
		assertSame(player, ((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0));
	}
}
