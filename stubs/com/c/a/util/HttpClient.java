// Stand-in for the vendor SDK's HTTP client helper (outside code, not served by any registry): only the
// network check the app calls.
package com.c.a.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpClient {

	/** True when the device has a connected network. Without a context the check is skipped (true). */
	public static boolean isNetworkAvailable() {
		Context context = AppContext.appContext;
		if (context == null) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
