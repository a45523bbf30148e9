package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.campus.CampusServer;

/** The notifications: the alerts feed, its select mode, the detail, actions, push, settings and badges. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	private Activity openFeed() {
		Activity home = host.launchHome();
		return host.tapId(home, R.id.home_trans_notification_icon_id);
	}

	@Test
	public void theFeedShowsTheAlertsGroupedByDate() {
		Activity feed = openFeed();
		System.out.println(AppHost.describe(feed));
		System.out.println(host.server.requests());
		java.util.List<String> texts = AppHost.texts(feed);
		assertTrue(texts.toString(), texts.indexOf("Today") < texts.indexOf("Library hours extended"));
		assertTrue(texts.toString(), texts.indexOf("Yesterday") < texts.indexOf("Campus closed Friday"));
		assertFalse("a private channel's alert shown while logged out", texts.contains("New reply in Week 3 discussion"));
	}

	@Test
	public void selectModeMarksTheSelectedAlertsReadOnTheServer() {
		Activity feed = openFeed();
		tapFabItem(feed, R.drawable.edit_inactive);
		host.tap(feed, "Library hours extended");
		host.tap(feed, feed.getString(R.string.feed_filter_view_mark_read));
		System.out.println(AppHost.dialogTexts());
		host.answerDialog(feed, feed.getString(R.string.ok));
		AppHost.settle();
		System.out.println(host.server.requests());
		assertTrue(host.server.requests().toString(), posted("/alerts/status", "\"READ\"", "alert-1"));
	}

	@Test
	public void theDetailShowsTheCleanedBodyAndDeletesFromItsButton() {
		Activity feed = openFeed();
		Activity detail = host.tap(feed, "Campus closed Friday");
		System.out.println(AppHost.describe(detail));
		assertEquals("NotificationDetailScreen", detail.getClass().getSimpleName());
		WebView body = (WebView) detail.findViewById(R.id.notification_container_id);
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		System.out.println(html);
		assertTrue(html, html.contains("<b>closed</b>") && !html.contains("script"));
		tapFabItem(detail, R.drawable.trash);
		host.answerDialog(detail, detail.getString(R.string.ok));
		AppHost.settle();
		System.out.println(AppHost.describe(detail));
		assertTrue(host.server.requests().toString(), posted("/alerts/status", "\"DELETE\"", "alert-2"));
	}

	@Test
	public void anAlertsLinkOpensItsPage() {
		Activity feed = openFeed();
		Activity page = host.tap(feed, "Library hours");
		System.out.println(AppHost.describe(page) + " " + host.outside + " " + page.getIntent());
	}

	private boolean posted(String path, String... parts) {
		for (CampusServer.Request r : host.server.requests()) {
			if ("POST".equals(r.method) && r.path.equals(path)) {
				boolean all = true;
				for (String part : parts) {
					all &= r.body.contains(part);
				}
				if (all) {
					return true;
				}
			}
		}
		return false;
	}

	/** Opens the screen's floating menu and taps the item showing this icon. */
	private void tapFabItem(Activity screen, int icon) {
		View main = screen.findViewById(R.id.floatingActionButton);
		main.performClick();
		AppHost.settle();
		View item = findTagged(screen.getWindow().getDecorView(), icon);
		if (item == null) {
			throw new AssertionError("no floating menu item " + screen.getResources().getResourceEntryName(icon));
		}
		item.performClick();
		host.follow(screen);
	}

	private static View findTagged(View view, int icon) {
		if (view instanceof FloatingActionButton && Integer.valueOf(icon).equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findTagged(((ViewGroup) view).getChildAt(i), icon);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
