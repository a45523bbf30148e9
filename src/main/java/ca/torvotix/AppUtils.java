package ca.torvotix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.c.a.model.ConfigNode;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's helpers: device abilities (permissions, intents, custom tabs, location), the user's
 * layout choice, the stored campus name, serialization and encryption of stored values.
 */
public class AppUtils {

	private static final String LAYOUT_PREFS = "com.dub.app.vanilla.push_service";
	private static final String LAYOUT_KEY = "com.dub.app.vanilla.app.design.layout";
	private static final String SAVED_CONTEXT = "com.dub.app.saved_context";
	private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

	// ---- permissions ----

	public static boolean hasCallPermission(Context context) {
		return granted(context, Manifest.permission.CALL_PHONE);
	}

	public static boolean hasStoragePermission(Context context) {
		return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean hasCalendarPermission(Context context) {
		return granted(context, Manifest.permission.WRITE_CALENDAR) && granted(context, Manifest.permission.READ_CALENDAR);
	}

	public static boolean hasLocationPermission(Context context) {
		return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
				|| granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Whether a location provider is switched on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	// ---- intents and browsers ----

	public static boolean canHandleIntent(Context context, Intent intent) {
		return context != null && intent != null && intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		return canHandleIntent(context, intent);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return canHandleIntent(context, intent);
	}

	/** Whether a browser that offers Custom Tabs is installed. */
	public static boolean supportsCustomTabs(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(browse, 0)) {
			Intent service = new Intent(CUSTOM_TABS_SERVICE);
			service.setPackage(info.activityInfo.packageName);
			if (pm.resolveService(service, 0) != null) {
				return true;
			}
		}
		return false;
	}

	public static boolean useCustomTabs(Context context) {
		return supportsCustomTabs(context);
	}

	public static boolean isCustomTabsSupported(Context context) {
		return supportsCustomTabs(context);
	}

	public static boolean isCustomTabsEnabled(Context context) {
		return supportsCustomTabs(context);
	}

	// ---- login and features ----

	public static boolean isWebLoginAvailable(Context context) {
		return CommonUtil.isWebLoginAllowed();
	}

	/** Login is optional when no module of the home module list is private. */
	public static boolean isLoginOptional(Context context) {
		ConfigNode home = AppState2.homeConfig.get();
		if (home == null) {
			return true;
		}
		for (ConfigNode record : home.getChildren("moduleList")) {
			if ("true".equalsIgnoreCase(record.getValue("private"))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the config has an email module. */
	public static boolean isEmailEnabled() {
		return AppState2.email != null && AppState2.email.getConfig() != null;
	}

	public static boolean isEmailOnboardingEnabled() {
		return isEmailEnabled();
	}

	// ---- the user's layout ----

	/** The layout the user chose, or "". */
	public static String getLayoutPref(Context context) {
		return layoutPrefs(context).getString(LAYOUT_KEY, "");
	}

	/** Keeps the home layout the user chose (LayoutConfigStore.saveLayout); getStoredLayout reads it back. */
	public static void storeConfigName(Context context, String name) {
		layoutPrefs(context).edit().putString(LAYOUT_KEY, name).apply();
	}

	public static String getStoredLayout(Context context) {
		return getLayoutPref(context);
	}

	/** The user's layout when the config lets it override the design layout ("UserLayoutOverride"), else "". */
	public static String getCustomDesignLayout(Context context) {
		ConfigNode home = AppState2.homeConfig.get();
		boolean allowed = home != null && "true".equalsIgnoreCase(home.getValue("UserLayoutOverride"));
		return allowed ? getLayoutPref(context) : "";
	}

	public static String getDesignOverride(Context context) {
		return getCustomDesignLayout(context);
	}

	// ---- the campus name ----

	/** The campus name as shown, "" when none. */
	public static String getDisplayName(String name) {
		return name == null ? "" : name.trim();
	}

	public static String getConfigLabel(String name) {
		return getDisplayName(name);
	}

	public static String toCampusName(String code) {
		return getDisplayName(code);
	}

	/** The suffix of the storage keys kept for one campus. */
	public static String resolveConfig(String name) {
		return "." + getDisplayName(name).replaceAll("[^A-Za-z0-9]", "_");
	}

	/** The module table saved for the campus, or null. */
	public static Hashtable parseHashtable(String name) {
		return StringUtils.isEmpty(name) ? null
				: (Hashtable) AppCache.getInstance().getTable("com.dub.app.vanilla.local_icon_modules" + resolveConfig(name));
	}

	/** The default module table of the campus, or null. */
	public static Hashtable loadModules(String name) {
		return StringUtils.isEmpty(name) ? null
				: (Hashtable) AppCache.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules" + resolveConfig(name));
	}

	/** Keeps (or, with null, forgets) the context the app was left in. */
	public static void saveContext(Context context, String value) {
		if (value == null) {
			AppCache.getInstance().remove(SAVED_CONTEXT);
		} else {
			AppCache.getInstance().put(SAVED_CONTEXT, value);
		}
	}

	// ---- numbers and errors ----

	public static int parseInt(String text, int fallback) {
		try {
			return text == null ? fallback : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public static int parseIntOr(String text, int fallback) {
		return parseInt(text, fallback);
	}

	public static int toInt(String text, int fallback) {
		return parseInt(text, fallback);
	}

	public static String describeError(Throwable error) {
		if (error == null) {
			return "";
		}
		String message = error.getMessage();
		return message == null ? error.getClass().getName() : error.getClass().getSimpleName() + ": " + message;
	}

	public static String exceptionMessage(Throwable error) {
		return describeError(error);
	}

	public static String formatException(Throwable error) {
		return describeError(error);
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	// ---- stored values ----

	public static byte[] serialize(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	/** The value serialized in the bytes, or null when they hold none. */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(data));
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** AES encryption with a key made from the given text; null on failure. */
	public static byte[] encrypt(byte[] data, String key) {
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, String key) {
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean granted(Context context, String permission) {
		return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static SharedPreferences layoutPrefs(Context context) {
		return context.getSharedPreferences(LAYOUT_PREFS, Context.MODE_PRIVATE);
	}
}
