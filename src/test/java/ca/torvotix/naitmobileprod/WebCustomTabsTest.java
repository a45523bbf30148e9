package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A web module on a device whose browser offers Custom Tabs opens in a Custom Tab (a class of its own: the
 * home keeps the screens it chose for the life of the process).
 */
@RunWith(RobolectricTestRunner.class)
public class WebCustomTabsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void withACustomTabsBrowserAWebModuleOpensInACustomTab() {
		Intent browse = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://"));
		AppHost.installAppFor(browse);
		Intent tabs = new Intent("android.support.customtabs.action.CustomTabsService");
		tabs.setPackage("com.example.handler");
		android.content.pm.ResolveInfo service = new android.content.pm.ResolveInfo();
		service.serviceInfo = new android.content.pm.ServiceInfo();
		service.serviceInfo.packageName = "com.example.handler";
		service.serviceInfo.name = "CustomTabsService";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(tabs, service);

		Activity tab = host.tap(host.launchHome(), "Library Hours");
		assertEquals("WebCustomTabsActivity", tab.getClass().getSimpleName());
		Intent view = host.lastOutside(Intent.ACTION_VIEW);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(host.server.baseUrl() + "/web/library-hours.html", view.getDataString());
		assertTrue(view.hasExtra("android.support.customtabs.extra.SESSION"));
	}
}
