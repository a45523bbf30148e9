/*
 * Drives NetworkChecker through Robolectric's shadow of ConnectivityManager. The default active
 * network counts as available. A disconnected Wi-Fi network, and then no active network at all,
 * must both read as unavailable. The checker is built once and asked again after each change, so
 * the answer follows the manager's current state.
 */
package ca.torvotix.common.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckerTest {

	@Test
	public void connectedOnlyWhileTheActiveNetworkIsConnected() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkChecker checker = new NetworkChecker(context);

		assertTrue(checker.isNetworkAvailable());

		// The arguments are detailed state, type Wi-Fi, subtype 0, isAvailable true and state
		// DISCONNECTED. The network is marked available but not connected, so only the connection
		// state can make the check fail.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(checker.isNetworkAvailable());

		// A null active network must read as unavailable rather than throw.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(checker.isNetworkAvailable());
	}
}
