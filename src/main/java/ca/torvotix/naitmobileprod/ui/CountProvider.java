package ca.torvotix.naitmobileprod.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ca.torvotix.common.BadgeCountManager;

/**
 * Hands the unread count (course activity and notifications, as on the dashboard) to the launcher
 * when a home host leaves the screen, through the launcher badge broadcast, so the app icon shows
 * it.
 */
public class CountProvider {

	public static void sync(Context context) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", BadgeCountManager.getBadgeCount("Dashboard"));
		intent.putExtra("badge_count_package_name", context.getPackageName());
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launch == null ? null : launch.getComponent();
		if (component != null) {
			intent.putExtra("badge_count_class_name", component.getClassName());
		}
		context.sendBroadcast(intent);
	}

	public static void release(Context context) {
		sync(context);
	}

	public static void notifyCountChanged(Context context) {
		sync(context);
	}
}
