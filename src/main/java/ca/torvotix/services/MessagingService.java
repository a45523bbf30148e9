package ca.torvotix.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ca.torvotix.AppExecutors;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.naitmobileprod.Main;

import com.app.notifications.NotificationsModule;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.JsonDocument;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Push registration with the campus push server (the notifications config "pushregisterurl").
 * No push provider is on this build's class path, so the device token is issued here once per
 * installation and kept until unregistering drops it. Both calls POST the JSON
 * {deviceToken, platform: "android", trackingId}: registering to the push URL itself, unregistering
 * to the same URL with "push/register" replaced by "push/unregister".
 */
public class MessagingService {
	private static final String TAG = MessagingService.class.getSimpleName();
	private static final String TOKEN_KEY = "com.dub.app.vanilla.push_token";
	private static final long WAIT_MILLIS = 30000;

	/** Registers this device's token for pushes; without a push URL nothing is sent. */
	public static void registerPushToken() {
		final String url = NotificationsModule.getPushRegisterUrl();
		if (StringUtils.isEmpty(url)) {
			return;
		}
		final String token = getToken(true);
		AppExecutors.getExecutor().execute(() -> post(url, token));
	}

	/**
	 * Asks the push server to stop pushing to this device. With forget the token is dropped too,
	 * so the next registration gets a new one.
	 */
	public static void unregisterPushToken(boolean forget) {
		final String url = NotificationsModule.getPushRegisterUrl();
		final String token = getToken(false);
		if (forget) {
			AppCache.getInstance().remove(TOKEN_KEY);
		}
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(token)) {
			return;
		}
		AppExecutors.getExecutor().execute(() -> post(url.replaceFirst("push/register", "push/unregister"), token));
	}

	/** Stops the push polling alarms. */
	public static void stopService() {
		Context context = Main.getAppContext();
		if (context != null) {
			Intent intent = new Intent(context, PushService.SetupAlarm.class);
			intent.setAction(PushService.SetupAlarm.cancelAlarmAction);
			context.sendBroadcast(intent);
		}
	}

	private static synchronized String getToken(boolean create) {
		String token = AppCache.getInstance().get(TOKEN_KEY);
		if (StringUtils.isEmpty(token) && create) {
			token = UUID.randomUUID().toString();
			AppCache.getInstance().put(TOKEN_KEY, token);
		}
		return token;
	}

	private static void post(String url, String token) {
		Hashtable<String, String> params = new Hashtable<>();
		params.put("deviceToken", token);
		params.put("platform", "android");
		params.put("trackingId", CommonUtil.getTrackingId());
		HttpRequest request = new HttpRequest(url);
		request.setMethod(HttpRequest.METHOD_POST);
		request.setBody(new JsonDocument(params));
		request.setMode(HttpRequest.MODE_RELOAD);
		HttpResponse response = NetworkClient.execute(request, WAIT_MILLIS);
		if (response == null || response.isError()) {
			Log.w(TAG, "push registration failed: " + url);
		}
	}
}
