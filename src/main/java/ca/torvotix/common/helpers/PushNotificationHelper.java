/*
 * Keeps a copy of the extras from a push-notification intent and matches them to a queued
 * notification. storePushExtras clones the intent's extras into static state. hasPushExtras treats
 * them as present only when an action id is set, and each getter returns null otherwise.
 * getPendingPushNotification loads alerts when the queue is empty, then looks up the notification
 * whose unique key matches the push.
 */
package ca.torvotix.common.helpers;

import android.content.Intent;
import android.os.Bundle;

import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import ca.torvotix.tasks.AlertsTask;

public class PushNotificationHelper {
	private static Bundle pushExtras;

	// Loads the alerts first when none are queued yet.
	public static CalendarEvent getPendingPushNotification() {
		if (!hasPushExtras()) {
			return null;
		}
		if (NotificationQueue.isEmpty()) {
			new AlertsTask().fetchAlerts(false);
		}
		// This second check only sees notifications that were queued by the time fetchAlerts
		// returned.
		if (NotificationQueue.isEmpty()) {
			return null;
		}

		final String unique_key =
			pushExtras.getString("com.dub.app.vanilla.push_notification_unique_key");

		CalendarEvent queuedNotification = findNotificationByKey(unique_key);
		return queuedNotification;
	}

	public static CalendarEvent findNotificationByKey(String unique_key) {
		if (unique_key == null) {
			return null;
		}
		CalendarEvent queuedNotification = null;

		for (CalendarEvent notification : NotificationQueue.snapshot()) {
			if (unique_key.equals(notification.getUniqueKey())) {
				// A match is taken only if it has a course id and ModuleUtils allows it for the
				// user. Otherwise the loop goes on to later entries with the same key, and null is
				// returned if none qualifies.
				boolean hasTemplate = notification.getCourseId() != null;
				if (hasTemplate && ModuleUtils.isAllowedForUser(notification)) {
					queuedNotification = notification;
					break;
				}
			}
		}
		return queuedNotification;
	}

	public static void storePushExtras(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Cloned so the stored bundle is not affected if the intent's extras change later.
				pushExtras = (Bundle) extras.clone();
			}
		}
	}

	public static String getPushActionId() {
		if (!hasPushExtras()) {
			return null;
		}
		return pushExtras.getString("com.dub.app.vanilla.push_service_action_id");
	}

	public static String getPushCourseId() {
		if (!hasPushExtras()) {
			return null;
		}
		return pushExtras.getString("com.dub.app.vanilla.push_service_course_id");
	}

	public static String getPushUniqueKey() {
		if (!hasPushExtras()) {
			return null;
		}
		return pushExtras.getString("com.dub.app.vanilla.push_notification_unique_key");
	}

	public static boolean hasPushExtras() {
		return pushExtras != null && pushExtras.getString("com.dub.app.vanilla.push_service_action_id") != null;
	}

	/**
	 * After clearing, every getter returns null and getPendingPushNotification finds nothing.
	 */
	public static void clearPushExtras() {
		pushExtras = null;
	}
}
