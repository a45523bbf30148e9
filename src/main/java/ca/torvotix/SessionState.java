package ca.torvotix;

import com.platform.core.data.cache.AppCache;

/** Whether the logged-in session has run past its automatic logout time. */
public class SessionState {

	/** Logged in, and the stored auto-logout time (epoch milliseconds) is set and past. */
	public static boolean isSessionExpired() {
		if (!CommonUtil.isLoggedIn()) {
			return false;
		}
		String value = AppCache.getInstance().get("com.dub.app.auto_logout_time");
		try {
			long logoutTime = value == null ? 0 : Long.parseLong(value.trim());
			return logoutTime > 0 && System.currentTimeMillis() > logoutTime;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
