package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ca.torvotix.naitmobileprod.ui.SplashScreen;

/**
 * The sidebar home (config designLayout "SidebarLayout"): the grouped module list, module screens embedded
 * in the host, the fixed Help group, and links that open a module. The screen is tall enough to show the
 * whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SideBarTest {

	private final AppHost host = new AppHost();

	@Before
	public void sidebarLayout() {
		host.server.setLayout("SidebarLayout");
	}

	@After
	public void stop() {
		host.close();
	}

	private static String embedded(Activity sidebar) {
		Activity screen = ((ActivityGroup) sidebar).getLocalActivityManager().getCurrentActivity();
		return screen == null ? null : screen.getClass().getSimpleName();
	}

	@Test
	public void listsTheModulesByGroupAndEmbedsTheTappedOne() {
		Activity sidebar = host.launchHome();
		assertEquals("SideBarActivity", sidebar.getClass().getSimpleName());
		List<String> shown = AppHost.texts(sidebar);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Campus", "Events", "News", "Maps", "Academics", "Courses", "Help")));
		// the config's home module opens at start
		assertEquals("EventsActivity", embedded(sidebar));

		sidebar = host.tap(sidebar, "News");
		assertEquals("NewsScreen", embedded(sidebar));
		assertFalse("the sidebar closes over the module: " + AppHost.texts(sidebar), AppHost.texts(sidebar).contains("Campus"));

		sidebar.onBackPressed();
		AppHost.settle();
		assertTrue("Back shows the sidebar again: " + AppHost.texts(sidebar), AppHost.texts(sidebar).contains("Campus"));
		assertFalse(sidebar.isFinishing());
	}

	@Test
	public void helpGroupShowsAboutAndSharesTheAppByEmail() {
		Activity sidebar = host.launchHome();
		sidebar = host.tap(sidebar, "About");
		assertEquals("InfoScreen", embedded(sidebar));
		assertTrue(AppHost.texts(sidebar).toString(),
				AppHost.texts(sidebar).contains("Northgate Polytechnic campus app.\n\nQuestions? Call the help desk at 555-0100."));

		sidebar.onBackPressed();
		AppHost.settle();
		Activity share = host.tap(sidebar, "Share");
		assertEquals("ShareAppScreen", share.getClass().getSimpleName());
		AppHost.type(share, "Email", "friend@mail.example");
		host.tap(share, "Send email");
		Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:friend@mail.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("Download the Northgate Polytechnic App today"));
	}

	/** Tablets offer the support choices in a dialog. */
	@Test
	@Config(qualifiers = "sw600dp-w800dp-h1280dp")
	public void supportOffersTheHelpdeskWebsiteAndEmail() {
		Activity sidebar = host.launchHome();
		sidebar = host.tap(sidebar, "Support");
		List<String> dialog = AppHost.dialogTexts();
		assertTrue(dialog.toString(), dialog.containsAll(Arrays.asList("Call the helpdesk", "Website", "Email")));

		host.chooseInDialog(sidebar, "Website");
		assertEquals(host.server.baseUrl() + "/support", host.outside.get(host.outside.size() - 1).getDataString());
		host.tap(sidebar, "Support");
		host.chooseInDialog(sidebar, "Email");
		Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:helpdesk@northgate.example", mail.getDataString());
	}

	@Test
	public void aLinkOpensItsModuleInTheHost() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/open?module=NewsModule"));
		ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(SplashScreen.class.getName(), receiver.activityInfo.name);

		Activity sidebar = host.pastOnboarding(host.launch(SplashScreen.class, link));
		assertEquals("SideBarActivity", sidebar.getClass().getSimpleName());
		assertEquals("NewsScreen", embedded(sidebar));
	}
}
