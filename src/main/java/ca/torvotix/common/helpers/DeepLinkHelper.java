/*
 * Holds the deep link that opened the app and turns it into a module key. captureDeepLink stores
 * the URI of a VIEW intent in static state. Later calls read that URI only while isDeepLinkValid
 * finds the host keyword in its host. getModuleFromDeepLink maps the "module" query parameter
 * through resolveModule to a Module from ModuleManager; for chat links it also saves the "channel"
 * parameter in extraParams, where getExtraParam reads it. clearDeepLink and clearExtraParams reset
 * this state once it has been used.
 */
package ca.torvotix.common.helpers;

import android.content.Intent;
import android.net.Uri;

import ca.torvotix.naitmobileprod.model.Module;
import com.platform.core.util.StringUtils;
import com.app.config.tracking.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkHelper {

	private static Uri deepLinkUri;
	/**
	 * Extra values gathered while a link is resolved. They are emptied each time a new intent is
	 * captured.
	 */
	private static Map<String, String> extraParams = new HashMap<String, String>();

	private static String hostKeyword = "api.example";

	public static void captureDeepLink(Intent intent) {
		// Extras are cleared for every intent. The stored URI, however, is kept when the intent is
		// not a VIEW with data, so an earlier link survives a plain launch.
		extraParams.clear();
		if (intent != null) {
			Uri uri = intent.getData();
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
				deepLinkUri = uri;
			}
		}
	}

	public static String getModuleFromDeepLink() {
		if (isDeepLinkValid()) {
			String moduleKey = deepLinkUri.getQueryParameter("module");
			if (moduleKey != null) {
				Module module = resolveModule(moduleKey);
				if (module != null) {
					return module.getKey();
				}
			}
		}
		return null;
	}

	public static String getDeepLinkParam(String param) {
		if (isDeepLinkValid()) {
			String moduleKey = deepLinkUri.getQueryParameter(param);
			return moduleKey;
		} else {
			return null;
		}
	}

	public static String getExtraParam(String name) {
		if (extraParams == null) {
			return null;
		}
		String value = extraParams.get(name);
		return value;
	}

	public static boolean isDeepLinkValid() {
		if (deepLinkUri != null && deepLinkUri.getHost() != null
				&& deepLinkUri.getHost().contains(hostKeyword)) {
			return true;
		}
		return false;
	}

	// Maps the module name of a deep link to the app's module; unknown names give null.
	private static Module resolveModule(String moduleKey) {
		String key = null;
		// Most names map to a module key through an EventTracker constant, and two map to fixed
		// labels. The lookup itself happens once, after the chain.
		if (moduleKey.equals("BursarModule")) {
			key = EventTracker.bursarEvent;
		} else if (moduleKey.equals("CoursesModule")) {
			key = EventTracker.courseListEvent;
		} else if (moduleKey.equals("EnrollmentModule")) {
			key = "Course Registration";
		} else if (moduleKey.equals("DashboardModule")) {
			key = "Dashboard";
		} else if (moduleKey.equals("DiningHallModule")) {
			key = EventTracker.diningListEvent;
		} else if (moduleKey.equals("NotificationsModule")) {
			key = EventTracker.notificationsEvent;
		} else if (moduleKey.equals("AdmissionsModule")) {
			key = EventTracker.admissionsEvent;
		} else if (moduleKey.equals("EventsModule")) {
			key = EventTracker.eventsListEvent;
		} else if (moduleKey.equals("MapsModule")) {
			key = EventTracker.mapsListEvent;
		} else if (moduleKey.equals("ImportantNumbersModule")) {
			key = EventTracker.importantNumbersListEvent;
		} else if (moduleKey.equals("NewsModule")) {
			key = EventTracker.newsListEvent;
		} else if (moduleKey.equals("VideosModule")) {
			key = EventTracker.videoListEvent;
		} else if (moduleKey.equals("SportsModule")) {
			key = EventTracker.sportsListEvent;
		} else if (moduleKey.equals("DirectoryModule")) {
			key = EventTracker.directoryListEvent;
		} else if (moduleKey.equals("WebModule105")) {
			key = EventTracker.billPayEvent;
		} else if (moduleKey.equals("WebModule106")) {
			key = EventTracker.financialAidEvent;
		} else if (moduleKey.equals("WebModule107")) {
			key = EventTracker.holdsEvent;
		} else if (moduleKey.equals("WebModule108")) {
			key = EventTracker.bannerEnrollmentEvent;
		} else if (moduleKey.equals("ChatModule")) {
			// Chat is handled on its own because it also records the "channel" query value. An
			// empty channel is not stored, so getExtraParam("channel") then returns null.
			Module module = ModuleManager.findModuleByKey("ChatModule");
			String channel = getDeepLinkParam("channel");
			if (!StringUtils.isEmpty(channel)) {
				extraParams.put("channel", channel);
			}
			return module;
		} else {
			return null;
		}
		// A null module is passed on unchanged; getModuleFromDeepLink checks for it and returns
		// null.
		Module module = ModuleManager.findModuleByKey(key);
		return module;
	}

	public static void clearDeepLink() {
		// Only the URI is cleared. The extra parameters stay until clearExtraParams runs or the
		// next intent is captured.
		deepLinkUri = null;
	}

	public static void clearExtraParams() {
		if (extraParams == null) {
			return;
		}
		extraParams.clear();
	}
}
