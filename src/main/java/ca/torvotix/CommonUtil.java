package ca.torvotix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ca.torvotix.common.CalendarEventHelper;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.LoginScreen;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;
import ca.torvotix.ui.FragmentActivity;

import com.c.a.model.ConfigNode;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's common helpers: the stored account state (logged in or not), the login screen, network
 * state, config-scoped storage keys and a few parsers and formatters.
 */
public class CommonUtil {

	private static final String AUTH_PASSWORD = "com.dub.app.auth_password";
	private static final String CONFIG_URL = "com.dub.app.config_url";
	private static final String TRACKING_ID = "com.dub.app.tracking_id";
	private static final String DATA_VERSION = "com.dub.app.data_version";

	/** Search results shown at most when the enrollment config sets no "maxResults". */
	private static final int DEFAULT_MAX_RESULTS = 300;

	private static final String[] DATE_PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
	};

	// ---- account state ----

	/** Whether a user is logged in: the stored password (session token) is set. */
	public static boolean isLoggedIn() {
		return !StringUtils.isEmpty(AppCache.getInstance().get(AUTH_PASSWORD));
	}

	public static boolean isSignedIn() {
		return isLoggedIn();
	}

	public static boolean isAuthenticated() {
		return isLoggedIn();
	}

	public static boolean isUserLoggedIn() {
		return isLoggedIn();
	}

	public static boolean isSessionActive() {
		return isLoggedIn();
	}

	/** Private modules and channels are open to logged-in users only. */
	public static boolean canAccessPrivate() {
		return isLoggedIn();
	}

	/** Logging out needs a login service in the config and a logged-in user. */
	public static boolean canLogout() {
		return AppState2.sessionManager.get() != null && isLoggedIn();
	}

	/** Whether the login service offers web (SSO) login. */
	public static boolean isWebLoginAllowed() {
		ConfigNode session = AppState2.sessionManager.get();
		return session != null && !StringUtils.isEmpty(session.getValue("ssoUrl"));
	}

	/** Clears the account state and tells the screens the user is logged out. */
	public static void logout(Context context) {
		SettingsScreen.clearAccountState();
		EventBus.getDefault().post(new LoggedOutEvent());
	}

	/** A service answered 401: the session is over (when there is one; screens reload on a logout). */
	public static void handleUnauthorized(Context context) {
		if (isLoggedIn()) {
			logout(context);
		}
	}

	/** Opens the login screen; its result comes back with the given request code (5 when null). */
	public static void launchLogin(Activity activity, Integer requestCode) {
		Intent intent = new Intent(activity, LoginScreen.class);
		intent.putExtra("com.dub.app.banner_button_label", activity.getString(R.string.back));
		activity.startActivityForResult(intent, requestCode == null ? 5 : requestCode);
	}

	public static void launchAuthFlow(Activity activity) {
		launchLogin(activity, null);
	}

	/** Opens the login screen whose header button shows the given label. */
	public static void showLogin(Activity activity, String buttonLabel) {
		Intent intent = new Intent(activity, LoginScreen.class);
		intent.putExtra("com.dub.app.banner_button_label", buttonLabel);
		activity.startActivityForResult(intent, 5);
	}

	public static void showMessage(Activity activity, String buttonLabel) {
		showLogin(activity, buttonLabel);
	}

	/** Leaves the screen so that the host can open what is pending. */
	public static void goBack(Activity activity, String label) {
		activity.finish();
	}

	/** Called when a config is about to be applied: drops what was built from the previous one. */
	public static void resetState() {
		ModuleManager.clearCache();
		ModuleManager.clearCachedModules();
		AppState.dashboardModules.clear();
		AppState.moduleRecords.clear();
		AppState.homeModuleCache = null;
		AppState.homeModuleNameCache = null;
		AppState2.configNode = null;
	}

	/** Starts the session view used by pushed course notifications: active while logged in. */
	public static void initialize() {
		AppState.session = CommonUtil::isLoggedIn;
	}

	/** Creates the calendar helper on the current screen, when that screen can host it. */
	public static void initCalendarHelper() {
		if (AppState.currentActivity instanceof FragmentActivity) {
			AppState.calendarHelper = new CalendarEventHelper((FragmentActivity) AppState.currentActivity);
		}
	}

	// ---- features ----

	/** Whether the config has a notifications module open to this user. */
	public static boolean hasNotifications() {
		return canReceiveNotifications();
	}

	public static boolean canReceiveNotifications() {
		ConfigNode node = AppState2.notificationConfig.get();
		return node != null && (!"true".equals(node.getValue("private")) || isLoggedIn());
	}

	/** Push needs a registration URL in the notifications module. */
	public static boolean isPushEnabled() {
		ConfigNode node = AppState2.notificationConfig.get();
		return node != null && !StringUtils.isEmpty(node.getValue("pushregisterurl"));
	}

	public static boolean isPushNotificationsSupported() {
		return isPushEnabled();
	}

	/** Chat is on when the build enables it and the config has a chat module. */
	public static boolean isChatEnabled() {
		return Boolean.parseBoolean(Main.getAppContext().getString(R.string.IS_CHAT_FEATURE_ENABLED))
				&& AppState2.chat != null && AppState2.chat.getConfig() != null;
	}

	/** Whether the courses module lists the courses of every active term, not just the first. */
	public static boolean isMultiTermMode() {
		ConfigNode node = AppState2.profileHolder.get();
		return node != null && "true".equals(node.getValue("multiTermMode"));
	}

	/** The most search results shown: the enrollment config's "maxResults", else 300. */
	public static int getMaxResults() {
		ConfigNode node = AppState2.configManager.get();
		int max = node == null ? 0 : parseInt(node.getValue("maxResults"));
		return max > 0 ? max : DEFAULT_MAX_RESULTS;
	}

	/** The home layout: the config's "designLayout", unless the user chose another one. */
	public static String getDesignLayout(Context context) {
		ConfigNode home = AppState2.homeConfig.get();
		String layout = home == null ? null : home.getValue("designLayout");
		String stored = AppUtils.getLayoutPref(context);
		if (!StringUtils.isEmpty(stored)) {
			layout = stored;
		}
		String custom = AppUtils.getCustomDesignLayout(context);
		if (!StringUtils.isEmpty(custom)) {
			layout = custom;
		}
		return layout == null ? "" : layout;
	}

	public static boolean isSideBarLayout(Context context) {
		return "SidebarLayout".equals(getDesignLayout(context));
	}

	/** Phones in the sidebar layout navigate through the drawer. */
	public static boolean hasNavigationDrawer(Context context) {
		return !isTablet(context) && isSideBarLayout(context);
	}

	public static boolean isTablet(Context context) {
		return DeviceUtil.isTablet(context);
	}

	/**
	 * A screen embedded in a host (a child of an activity group) starts others through the
	 * application context.
	 */
	public static boolean needsApplicationContext(Activity activity) {
		return activity != null && activity.getParent() != null;
	}

	public static boolean shouldUseApplicationContext(Activity activity) {
		return needsApplicationContext(activity);
	}

	// ---- device ----

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) Main.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnline() {
		return isNetworkAvailable();
	}

	public static int getDisplayWidth() {
		DisplayMetrics metrics = Main.getAppContext().getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null && imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** The installed version name, or "" when unknown. */
	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** This installation's tracking id, made once and kept. */
	public static synchronized String getTrackingId() {
		String id = AppCache.getInstance().get(TRACKING_ID);
		if (StringUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			AppCache.getInstance().put(TRACKING_ID, id);
		}
		return id;
	}

	public static String getDataVersion() {
		return AppCache.getInstance().get(DATA_VERSION);
	}

	public static void setDataVersion(String version) {
		AppCache.getInstance().put(DATA_VERSION, version);
	}

	// ---- storage keys ----

	/** The key scoped to the current campus config, so that two campuses keep apart. */
	public static String buildStorageKey(String key) {
		String url = AppCache.getInstance().get(CONFIG_URL);
		return StringUtils.isEmpty(url) ? key : key + "." + Integer.toHexString(url.trim().hashCode());
	}

	public static String cacheKey(String key) {
		return buildStorageKey(key);
	}

	public static String resolveKey(String key) {
		return buildStorageKey(key);
	}

	public static String prefKey(String key) {
		return buildStorageKey(key);
	}

	public static String getScopedKey(String key) {
		return buildStorageKey(key);
	}

	// ---- parsing and formatting ----

	public static boolean parseBoolean(String value) {
		return value != null && Boolean.parseBoolean(value.trim());
	}

	/** The number, or 0 when the text is empty or not a number. */
	public static int parseInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A date and time as epoch milliseconds (digits are taken as milliseconds); 0 when unreadable. */
	public static long parseDate(String text) {
		if (StringUtils.isEmpty(text)) {
			return 0;
		}
		String value = text.trim();
		if (value.matches("\\d+")) {
			return Long.parseLong(value);
		}
		for (String pattern : DATE_PATTERNS) {
			try {
				Date date = new SimpleDateFormat(pattern, Locale.US).parse(value);
				if (date != null) {
					return date.getTime();
				}
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return 0;
	}

	public static long parseTime(String text) {
		return parseDate(text);
	}

	public static String formatDate(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}
}
