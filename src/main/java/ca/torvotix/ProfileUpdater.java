package ca.torvotix;

import android.content.Context;

import com.app.config.tracking.EventTracker;

/**
 * The usage profile of the home screens: a host reports when it comes to the front and when it
 * leaves, and the tracker records the session (sending what it has gathered when the host leaves).
 */
public class ProfileUpdater {

	public static void start(Context context) {
		EventTracker.trackEvent("Session Start", null, false);
	}

	public static void update(Context context) {
		start(context);
	}

	public static void stop(Context context) {
		EventTracker.trackEvent("Session End", null, true);
	}

	public static void updateProfile(Context context) {
		stop(context);
	}
}
