package ca.torvotix.services;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import ca.torvotix.naitmobileprod.Main;

/**
 * The system notifications shown for pushes are tagged with the notification's id, so reading a
 * notification in the app can take its system notification away.
 */
public class FirebaseMessageService {
	private static final int PUSH_NOTIFICATION_ID = 0;

	public static void clearNotification(String id) {
		Context context = Main.getAppContext();
		if (context != null && id != null) {
			NotificationManagerCompat.from(context).cancel(id, PUSH_NOTIFICATION_ID);
		}
	}
}
