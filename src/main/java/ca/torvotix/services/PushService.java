/*
 * Schedules two repeating wake-up alarms: one starts PushService every ten minutes and one starts
 * TrackService once a day. The nested SetupAlarm receiver schedules both when it receives a boot,
 * package-replaced or setup action. Its enable and disable actions write a pull_status flag into
 * the same preferences file that saveSetting uses, then reschedule or cancel the ten-minute alarm.
 * The daily alarm's first firing is timed from the last tracking timestamp, which TrackService
 * refreshes after each run.
 */
package ca.torvotix.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;

import com.platform.core.util.StringUtils;

public class PushService extends Service {

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void saveSetting(Context context, String name, String value) {
        SharedPreferences pref = context.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        SharedPreferences.Editor outState = pref.edit();
        outState.putString(name, value);
        outState.apply();
    }

    /**
     * Receiver that turns broadcast actions into alarm setup or teardown; all work runs
     * synchronously inside onReceive.
     */
    public static class SetupAlarm extends BroadcastReceiver {
        public static String setupAlarmAction = "ca.torvotix.naitmobileprod.services.SetupAlarm";
        public static String disableAlarmAction = "ca.torvotix.naitmobileprod.services.DisableAlarm";
        public static String enableAlarmAction = "ca.torvotix.naitmobileprod.services.EnableAlarm";
        public static String cancelAlarmAction = "ca.torvotix.naitmobileprod.services.CancelAlarm";

        /**
         * 600,000 ms, used as both the push alarm's first delay and its repeat interval.
         */
        private static int pollIntervalMillis = 10 * 60 * 1000;
        /**
         * 86,400,000 ms, the tracking alarm's repeat interval and the base for its first delay; it
         * still fits in an int.
         */
        private static int dayIntervalMillis = 60 * 60 * 24 * 1000;

        /**
         * First delay for the tracking alarm. With no stored timestamp, it stores now and waits a
         * full day. A timestamp over a day old gives 3 minutes (180,000 ms). Otherwise it returns
         * the time remaining until a day has passed since that timestamp.
         */
        private long getTrackDelay() {
            // To track minimum once a day.
            long val = dayIntervalMillis;
            try {
                String ts = AppState.getPreference("com.dub.app.flush_track_timestamp");
                if (StringUtils.isEmpty(ts)) {
                    AppState.setPreference("com.dub.app.flush_track_timestamp", Long.toString(System.currentTimeMillis()));
                } else {
                    long lTs = Long.parseLong(ts);
                    if (lTs < (System.currentTimeMillis() - dayIntervalMillis)) {
                        val = 3 * 60 * 1000; // 3 minutes
                    } else {
                        // For example, a track 2 hours ago gives 79,200,000 ms.
                        val = dayIntervalMillis - (System.currentTimeMillis() - lTs);
                    }
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            // A negative delay falls back to one day.
            if (val < 0) {
                val = dayIntervalMillis;
            }
            return val;
        }

        /**
         * Always true, so scheduleAlarms always sets the push alarm.
         */
        private static boolean isAlarmEnabled(Context context) {
            return true;
        }

        /**
         * Any exception is printed and swallowed, so a failure while setting the push alarm also
         * skips the tracking alarm. Setting an alarm with an equal PendingIntent replaces the
         * earlier alarm, so repeated setup broadcasts do not stack alarms.
         */
        private void scheduleAlarms(Context context) {
            try {
                if (isAlarmEnabled(context)) {
                    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                    PendingIntent intent = buildPushIntent(context);
                    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pollIntervalMillis, pollIntervalMillis, intent);
                }

                // Track Service Task
                AlarmManager amTask = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                PendingIntent intentTrack = PendingIntent.getService(context, 0, new Intent(context, TrackService.class),
                        0);
                long delay = getTrackDelay();
                // First fires after the delay from getTrackDelay, then every 24 hours.
                amTask.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, dayIntervalMillis, intentTrack);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * Builds an equal intent on each call, so the cancel in stopPulling matches the alarm that
         * scheduleAlarms set.
         */
        private PendingIntent buildPushIntent(Context context) {
            return PendingIntent.getService(context, 0, new Intent(context, PushService.class), 0);
        }

        /**
         * Writing null removes the pull_status key; both alarms are then set up again.
         */
        private void resumePulling(Context context) {
            SharedPreferences pref = context.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
            SharedPreferences.Editor outState = pref.edit();
            outState.putString("com.dub.app.vanilla.pull_status", null);
            outState.apply();
            scheduleAlarms(context);
        }

        /**
         * Sets pull_status to "false" and cancels only the ten-minute push alarm; the daily
         * tracking alarm keeps running.
         */
        private void stopPulling(Context context) {
            SharedPreferences pref = context.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
            SharedPreferences.Editor outState = pref.edit();
            outState.putString("com.dub.app.vanilla.pull_status", "false");
            outState.apply();
            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(buildPushIntent(context));
        }

        private void handleCancel(Context context) {

        }

        /**
         * Boot, setup and package-replaced actions are matched ignoring case, while enable,
         * disable and cancel are matched exactly. Unknown actions are ignored, and any exception
         * is printed rather than thrown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.e("SetupAlarm ", " BroadcastReceiver " + action);
                if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)
                        || setupAlarmAction.equalsIgnoreCase(action)
                        || Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)
                        || Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(action)) {
                    scheduleAlarms(context);

                    // After an update, the data version is set to "0.0" only when none is stored;
                    // an existing version is left unchanged.
                    if (Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)
                            || Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(action)) {

                        // Only set the data version when none is stored
                        if (!StringUtils.isEmpty(CommonUtil.getDataVersion())) {
                            return;
                        }
                        CommonUtil.setDataVersion("0.0");
                    }
                } else if (disableAlarmAction.equals(action)) {
                    stopPulling(context);
                } else if (enableAlarmAction.equals(action)) {
                    resumePulling(context);
                } else if (cancelAlarmAction.equals(action)) {
                    handleCancel(context);
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Returns null, so the service can only be started and not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
