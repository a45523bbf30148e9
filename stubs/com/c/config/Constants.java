// Stand-in for the vendor SDK's constants (outside code, not served by any registry): only the members the app reads.
package com.c.config;

public class Constants {

	/** Base wait for one network call, in ms; callers wait two or three times this for a response. */
	public static long retryDelayMillis = 10000L;

	/** Same base wait, read by the image loader. */
	public static long requestTimeout = 10000L;

	/** Timestamps below this (ms since the epoch, i.e. before 1971) count as unset. */
	public static long maxAgeNanos = 31536000000L;

	/** Events window in days; the config's "eventsWindowDays" overrides it. */
	public static int cacheDays = 365;

	/** Events window size; the config's "eventsWindowSize" overrides it. */
	public static int timeoutSeconds = 100;

	public static boolean enableTracking = true;

	public static boolean initialized = false;

	/** Module key of the notifications module, opened for a pending push notification. */
	public static final String NOTIFICATIONS_KEY = "NotificationsModule";

	/** Key of the sidebar's logout entry. */
	public static final String KEY_LOGOUT = "logout";

	/** Class name of the settings screen, hosted inside the feed layout. */
	public static final String ACTION_SETTINGS = "ca.torvotix.naitmobileprod.ui.SettingsScreen";
}
