/*
 * Checks the deep-link state that DeepLinkHelper keeps between calls. captureDeepLink takes an
 * intent, and later calls read validity, the module and query parameters from the link it stored.
 * That state outlives a test, so each test ends by clearing both the link and the extra
 * parameters.
 */
package ca.torvotix.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which links the app takes as its own, and what it reads from them. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHelperTest {

	/**
	 * Runs after each test so that a link or channel captured in one test cannot answer a lookup
	 * in the next.
	 */
	@After
	public void clear() {
		DeepLinkHelper.clearDeepLink();
		DeepLinkHelper.clearExtraParams();
	}

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Test
	public void takesViewLinksWhoseHostHasTheKeywordAndIgnoresOthers() {
		// This host passes the helper's keyword check. The www host further down does not.
		DeepLinkHelper.captureDeepLink(view("https://campus.api.example.org/open?module=NewsModule"));
		assertTrue(DeepLinkHelper.isDeepLinkValid());
		assertEquals("NewsModule", DeepLinkHelper.getDeepLinkParam("module"));

		// an intent that is no link keeps the link
		DeepLinkHelper.captureDeepLink(new Intent(Intent.ACTION_MAIN));
		assertEquals("NewsModule", DeepLinkHelper.getDeepLinkParam("module"));

		// A rejected link does not leave the earlier accepted one in place. Validity, the module
		// parameter and the module all read as absent afterwards.
		DeepLinkHelper.captureDeepLink(view("https://www.example.org/open?module=NewsModule"));
		assertFalse(DeepLinkHelper.isDeepLinkValid());
		assertNull(DeepLinkHelper.getDeepLinkParam("module"));
		assertNull(DeepLinkHelper.getModuleFromDeepLink());
	}

	@Test
	public void aChatLinkKeepsItsChannelUntilTheNextLink() {
		DeepLinkHelper.captureDeepLink(view("https://api.example/open?module=ChatModule&channel=general"));
		// The test calls getModuleFromDeepLink after each capture and before it reads the channel
		// back through getExtraParam.
		DeepLinkHelper.getModuleFromDeepLink();
		assertEquals("general", DeepLinkHelper.getExtraParam("channel"));

		// An empty channel value reads back as null rather than as an empty string, and it
		// replaces the earlier "general".
		DeepLinkHelper.captureDeepLink(view("https://api.example/open?module=ChatModule&channel="));
		DeepLinkHelper.getModuleFromDeepLink();
		assertNull(DeepLinkHelper.getExtraParam("channel"));
	}
}
