/*
 * Reports whether the device has an active network that is both available and connected, using the
 * context passed to the constructor. A missing ConnectivityManager, or any exception during the
 * check, counts as no network.
 */
package ca.torvotix.common.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChecker {
	private Context context;

	public NetworkChecker(Context context) {
		this.context = context;
	}

	public boolean isNetworkAvailable() {
		boolean networkAvailable = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// Both flags must hold, so a network that is available but still connecting gives
				// false.
				networkAvailable =
					networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
			}
		} catch (Exception ex) {
			Log.d("connectivity", ex.toString());
		}

		return networkAvailable;
	}
}
