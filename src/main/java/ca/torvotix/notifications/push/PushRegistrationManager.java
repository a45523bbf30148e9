/*
 * Keeps each cached category's local and push pause flags in step with a server registration
 * endpoint. syncPreferences applies a pending local change at once, but for a pending push change
 * it only clears the marker and sends the id; PushSyncTask sets the push flag when it gets a
 * response. toggleAllNotifications flips flags on the device without any request. Both public
 * methods read NotificationActionCache and post NotificationsChangedEvent only when some local
 * flag moved. The endpoint URL is derived once in the constructor, and without it syncPreferences
 * does only the local part.
 */
package ca.torvotix.notifications.push;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.events.NotificationsChangedEvent;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.tasks.BaseTask;

import com.c.config.Constants;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.JsonDocument;
import com.app.notifications.NotificationsModule;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushRegistrationManager {
	private static final String TAG = NotificationManager.class.getCanonicalName();
	private final Context context;
	private String registrationUrl;

	public PushRegistrationManager(final Context context) {
		this.context = context;
		loadRegistrationUrl();
	}

	/**
	 * Rewrites the first "push/register" in the module URL to "registrations/manage". With no
	 * module URL, registrationUrl stays unset.
	 */
	private void loadRegistrationUrl() {
		String url = NotificationsModule.getPushRegisterUrl();
		if (url != null) {
			registrationUrl = url.replaceFirst("push/register", "registrations/manage");
		}
	}

	/**
	 * Handles at most one pending change per category per call. Local is checked first, so a
	 * category with both changes keeps its push marker for the next call. Only local flips set
	 * updated and so trigger the event.
	 */
	public void toggleAllNotifications() {
		List<CategorySource> notifications = NotificationActionCache.getAll();
		boolean updated = false;
		for (CategorySource notification : notifications) {
			if (notification.hasLocalChange()) {
				notification.setLocalChange(false);
				notification.setLocalPaused(!notification.isLocalPaused());
				NotificationActionCache.store(notification);

				updated = true;
			} else if (notification.hasPushChange()) {
				notification.setPushChange(false);
				notification.setPushPaused(!notification.isPushPaused());
				NotificationActionCache.store(notification);
			}
		}

		if (updated) {
			EventBus.getDefault().post(new NotificationsChangedEvent());
		}
	}

	public void syncPreferences() {
		// Build requests for all settings that have changed
		try {
			// Ids are collected as comma-terminated lists, e.g. "12,34,", chosen by the current
			// flag: an unpaused category goes to the pause list and a paused one to the activate
			// list.
			String activateLocalIds = "";
			String pauseLocalIds = "";
			String activatePushIds = "";
			String pausePushIds = "";

			List<CategorySource> notifications = NotificationActionCache.getAll();

			boolean updated = false;
			for (CategorySource notification : notifications) {
				boolean local = notification.hasLocalChange();
				boolean push = notification.hasPushChange();

				if (local) {
					if (!notification.isLocalPaused()) {
						pauseLocalIds += notification.getId() + ",";
					} else {
						activateLocalIds += notification.getId() + ",";
					}
					// Local switches need no server, so they take effect here.
					notification.setLocalPaused(!notification.isLocalPaused());
					notification.setLocalChange(false);
					updated = true;
				}

				// The push flag stays as it is here; only the marker is cleared and the id queued
				// for the server.
				if (push) {
					if (!notification.isPushPaused()) {
						pausePushIds += notification.getId() + ",";
					} else {
						activatePushIds += notification.getId() + ",";
					}
					notification.setPushChange(false);
				}
				// Every category is stored, changed or not, and the cache is saved once after the
				// loop.
				NotificationActionCache.store(notification);
			}
			NotificationActionCache.save();

			if (updated) {
				EventBus.getDefault().post(new NotificationsChangedEvent());
			}

			// Without an endpoint the method stops here, after the markers have been cleared and
			// the cache saved.
			if (StringUtils.isEmpty(registrationUrl)) {
				return;
			}

			// Sync on push preferences with backend, update local cache when the requests is successful
			String url = registrationUrl + "&trackingId=" + CommonUtil.getTrackingId() + "&token=YOUR_API_TOKEN";

			// The URL appends the tracking id and token with "&". A request goes out only when a
			// push list is non-empty. The substring drops the trailing comma, e.g. "12,34,"
			// becomes "12,34".
			if (!StringUtils.isEmpty(activatePushIds) || !StringUtils.isEmpty(pausePushIds)) {
				Hashtable<String, String> params = new Hashtable<>();
				if (!StringUtils.isEmpty(activatePushIds)) {
					params.put("enablePushActions", activatePushIds.substring(0, activatePushIds.length() - 1));
				}
				if (!StringUtils.isEmpty(pausePushIds)) {
					params.put("disablePushActions", pausePushIds.substring(0, pausePushIds.length() - 1));
				}
				JsonDocument json = new JsonDocument(params);

				// The task gets the comma-terminated lists, the local ones included, so it can
				// reapply them from the response.
				new PushSyncTask(url, context.getApplicationContext(), json,
					activateLocalIds, pauseLocalIds, activatePushIds, pausePushIds).execute();
			}
		} catch (final Exception e) {
			// Any exception while building or starting the request is logged at debug level and
			// swallowed.
			Log.d(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Background request that applies its outcome to the cache. actionNames indexes 0 to 3 mean
	 * local activate, local pause, push activate and push pause, and applyAction and
	 * executeRequest share that order.
	 */
	private static class PushSyncTask extends BaseTask {
		private static final String TAG = PushSyncTask.class.getCanonicalName();
		protected String url;
		private JsonDocument request;
		private Context context;
		private String activateLocalIds;
		private String pauseLocalIds;
		private String activatePushIds;
		private String pausePushIds;

		private String[] actionNames = new String[] {
			"activateLocal", "pauseLocal", "activatePush", "pausePush"
		};

		private PushSyncTask(final String url, final Context context, final JsonDocument request,
							 final String activateLocalIds, final String pauseLocalIds,
							 final String activatePushIds, final String pausePushIds) {
			this.url = url;
			this.context = context;
			this.request = request;
			this.activateLocalIds = activateLocalIds;
			this.pauseLocalIds = pauseLocalIds;
			this.activatePushIds = activatePushIds;
			this.pausePushIds = pausePushIds;
		}

		private void applyAction(final String action, final String actionList) {
			// Java's split drops trailing empty strings, so "12,34," yields "12" and "34". Ids
			// that are not in the cache are skipped.
			String[] ids = actionList.split(",");
			try {
				for (int i = 0; i < ids.length; i++) {
					CategorySource category = NotificationActionCache.get(ids[i]);
					if (category != null) {
						if (action.equalsIgnoreCase(actionNames[0])) {
							category.setLocalPaused(false);
						} else if (action.equalsIgnoreCase(actionNames[1])) {
							category.setLocalPaused(true);
						} else if (action.equalsIgnoreCase(actionNames[2])) {
							category.setPushPaused(false);
						} else if (action.equalsIgnoreCase(actionNames[3])) {
							category.setPushPaused(true);
						}
						NotificationActionCache.store(category);
					}
				}
			} catch (final Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}

		protected String executeRequest(final Object... objs) {
			// The request is given one retry, and send receives a delay of three times
			// Constants.retryDelayMillis.
			HttpRequest r = new HttpRequest(url);
			r.setRetryCount(1);
			r.setTimeout(2006);
			r.setPayload(request);
			HttpResponse response = NetworkClient.send(r, Constants.retryDelayMillis * 3L);
			if (response != null) {
				try {
					// On success all four lists are applied. The local ones set again the flags
					// that syncPreferences already flipped, e.g. an id in pauseLocal is set paused
					// again.
					if (response.isSuccess()) {
						applyAction(actionNames[0], activateLocalIds);
						applyAction(actionNames[1], pauseLocalIds);
						applyAction(actionNames[2], activatePushIds);
						applyAction(actionNames[3], pausePushIds);
						Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						// Otherwise the body is read as a JSON array of objects holding
						// status.responseCode and status.responseMessage. For each entry whose
						// code is not "200", only the first list in actionNames order that appears
						// verbatim in the message is applied, trailing comma included, e.g. the
						// message must contain "12,34," to match that list.
						JSONArray jsonArray = new JSONArray(response.getBody().toString());
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject r1 = jsonArray.getJSONObject(i);
							if (r1 != null) {
								JSONObject status = r1.getJSONObject("status");
								if (status != null) {
									String responseMessage = (String) status.get("responseMessage");
									String responseCode = (String) status.get("responseCode");
									if (!StringUtils.isEmpty(responseCode) && !responseCode.equalsIgnoreCase("200")) {
										if (responseMessage.contains(activateLocalIds)) {
											applyAction(actionNames[0], activateLocalIds);
										} else if (responseMessage.contains(pauseLocalIds)) {
											applyAction(actionNames[1], pauseLocalIds);
										} else if (responseMessage.contains(activatePushIds)) {
											applyAction(actionNames[2], activatePushIds);
										} else if (responseMessage.contains(pausePushIds)) {
											applyAction(actionNames[3], pausePushIds);
										}
									}
								}
							}
						}
					}
				} catch (final Exception e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
			// Always returns null, so doInBackground's result carries nothing.
			return null;
		}

		@Override
		protected Object doInBackground(Object[] objs) {
			return executeRequest(objs);
		}
	}
}
