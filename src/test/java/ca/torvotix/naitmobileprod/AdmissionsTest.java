/*
 * Drives the app through AppHost from launch, past onboarding, to the Admissions list, and opens a
 * team member by the full two-line text of their row. It then checks the member's detail screen:
 * which rows it shows, and which intents its phone and email rows send out of the app. A new host
 * is built for each test, which empties the process caches and starts a server, and stop closes
 * that server afterwards.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Admissions: the team list; a member's detail calls or emails them, and shows only the rows they have.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmissionsTest {

	/**
	 * JUnit makes one test-class instance per test method, so each test gets its own host, server
	 * and emptied caches.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void aTeamMemberIsCalledOrEmailedFromTheirDetail() {
		Activity team = host.tap(host.launchHome(), "Admissions");
		assertEquals("AdmissionsScreen", team.getClass().getSimpleName());
		// The row is matched by one TextView's whole trimmed text, so name and role must be given
		// together, joined by the newline the row shows.
		Activity member = host.tapListItem(team, "Dana Whitfield\nAdmissions advisor, trades programs");
		assertEquals("AdmissionsTeamDetailScreen", member.getClass().getSimpleName());
		assertTrue(AppHost.describe(member), AppHost.texts(member).containsAll(Arrays.asList("Dana Whitfield",
				"Phone", "555-0140", "Email", "dana.whitfield@northgate.example", "About Dana Whitfield",
				"Dana helps applicants choose a trades program.")));

		// The call handler is registered first so the package manager can resolve ACTION_CALL; the
		// started intent has no component, so follow puts it in host.outside.
		AppHost.installAppFor(new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:555-0140")));
		host.tap(member, "555-0140");
		assertEquals("tel:555-0140", host.lastOutside(Intent.ACTION_CALL).getDataString());

		host.tap(member, "dana.whitfield@northgate.example");
		// Email goes out through a chooser, so the mail intent is the chooser's EXTRA_INTENT, not
		// an entry of its own in the outside list.
		Intent mail = host.lastOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:dana.whitfield@northgate.example", mail.getDataString());
	}

	@Test
	public void aMemberWithoutAPhoneOrAboutTextShowsNeither() {
		Activity team = host.tap(host.launchHome(), "Admissions");
		Activity member = host.tapListItem(team, "Omar Haddad\nInternational admissions");
		List<String> shown = AppHost.texts(member);
		// texts skips views that are not VISIBLE, so a hidden row passes these assertFalse checks
		// just as a missing one does; the message prints everything that was shown.
		assertTrue(shown.toString(), shown.contains("omar.haddad@northgate.example"));
		assertFalse(shown.toString(), shown.contains("Phone"));
		assertFalse(shown.toString(), shown.contains("About Omar Haddad"));
	}
}
