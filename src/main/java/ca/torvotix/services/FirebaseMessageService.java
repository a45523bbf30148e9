package ca.torvotix.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.NotificationsScreen;

import java.util.Map;

/**
 * Shows the pushes the push server sends as system notifications, tagged with the notification's id,
 * so reading a notification in the app can take its system notification away. Opening one starts the
 * notification feed afresh with the push extras PushNotificationHelper reads, which opens that alert.
 * A push's data: "uniqueId", "action", "courseId" (optional), "title", "body".
 */
public class FirebaseMessageService {
	private static final int PUSH_NOTIFICATION_ID = 0;
	private static final String CHANNEL_ID = "campus_alerts";

	/** A push arrived: shows it. No push without a unique id is shown. */
	public static void onMessageReceived(Context context, Map<String, String> data) {
		String uniqueId = data.get("uniqueId");
		if (uniqueId == null) {
			return;
		}
		Intent open = new Intent(context, NotificationsScreen.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		open.putExtra("com.dub.app.vanilla.push_notification_unique_key", uniqueId);
		open.putExtra("com.dub.app.vanilla.push_service_action_id", data.get("action") == null ? "" : data.get("action"));
		if (data.get("courseId") != null) {
			open.putExtra("com.dub.app.vanilla.push_service_course_id", data.get("courseId"));
		}
		PendingIntent content = PendingIntent.getActivity(context, uniqueId.hashCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_notifications)
				.setContentTitle(data.get("title"))
				.setContentText(data.get("body"))
				.setAutoCancel(true)
				.setContentIntent(content);
		NotificationManagerCompat.from(context).notify(uniqueId, PUSH_NOTIFICATION_ID, builder.build());
	}

	public static void clearNotification(String id) {
		Context context = Main.getAppContext();
		if (context != null && id != null) {
			NotificationManagerCompat.from(context).cancel(id, PUSH_NOTIFICATION_ID);
		}
	}
}
