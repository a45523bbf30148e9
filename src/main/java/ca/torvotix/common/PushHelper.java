package ca.torvotix.common;

import android.content.Context;
import android.os.AsyncTask;

import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;

import com.c.a.model.ConfigNode;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.JsonDocument;
import com.c.config.Constants;
import com.platform.core.data.cache.AppCache;

import java.util.Hashtable;

/**
 * Registers this installation for push notifications with the notifications module's
 * "pushregisterurl", once per campus config: a POST of {"trackingId", "platform": "android"}.
 * The hosts run it at start while it is still pending.
 */
public class PushHelper {

	private static final String REGISTERED_KEY = "com.dub.app.vanilla.push_registered";

	/** Set while a registration runs, so that a second start does not send another. */
	private static boolean registering;

	/** Push works with this campus config: its notifications module has a "pushregisterurl". */
	public static boolean isPushAvailable() {
		return CommonUtil.isPushEnabled();
	}

	public static boolean isPushAvailable(Context context) {
		return isPushAvailable();
	}

	public static boolean isAvailable(Context context) {
		return isPushAvailable();
	}

	/** This installation has not registered with this campus yet. */
	public static boolean isPushPending() {
		return !registering && !"true".equals(AppCache.getInstance().get(CommonUtil.buildStorageKey(REGISTERED_KEY)));
	}

	public static boolean isPushRequired(Context context) {
		return isPushPending();
	}

	public static boolean isEnabled() {
		return isPushPending();
	}

	public static void registerPush(Context context) {
		ConfigNode node = AppState2.notificationConfig.get();
		final String url = node == null ? null : node.getValue("pushregisterurl");
		if (url == null || url.trim().length() == 0 || registering) {
			return;
		}
		registering = true;
		final String key = CommonUtil.buildStorageKey(REGISTERED_KEY);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				JsonDocument body = new JsonDocument(new Hashtable());
				body.put("trackingId", CommonUtil.getTrackingId());
				body.put("platform", "android");
				HttpRequest request = new HttpRequest(url.trim());
				request.setMethod(HttpRequest.METHOD_POST);
				request.setBody(body);
				HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
				if (response != null && !response.isError()) {
					AppCache.getInstance().put(key, "true");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				registering = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void start(Context context) {
		registerPush(context);
	}
}
