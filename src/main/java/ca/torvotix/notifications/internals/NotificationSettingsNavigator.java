/*
 * Opens the system application-details settings screen for a fixed package, starting it from the
 * held activity in a new task that stays out of history and the recents list.
 */
package ca.torvotix.notifications.internals;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import ca.torvotix.AppUtils;
import ca.torvotix.ui.Activity;

public class NotificationSettingsNavigator {
    private Activity activity;
    public NotificationSettingsNavigator(Activity activity) {
        this.activity = activity;
    }
    /**
     * Returns true once the activity is started; any exception from startActivity is logged and
     * turned into false, which the push presenter answers by showing the enable-notifications
     * dialog.
     */
    public boolean openNotificationSettings() {
        Intent intent = new Intent();
        intent.setData(Uri.fromParts("package", "ca.torvotix.naitmobileprod", null));
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.i("Corvane", "Navigator.startAndroidNotificationsScreen exception:" + AppUtils.formatException(e));
            return false;
        }
    }
}
