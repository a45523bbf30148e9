/*
 * Static helpers that send permission requests and event-bus registration through the current
 * foreground activity, and that launch dial, email and SMS intents. Permission requests use
 * AppState.currentActivity when it is set and fall back to the activity passed in. Only in that
 * case do they register the listener on the event bus, so it can receive the permission result
 * when it is relayed. Dialing and SMS check first and quietly do nothing when they cannot go
 * ahead, while email always starts a chooser.
 */
package ca.torvotix.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.naitmobileprod.R;

public class IntentLauncher {

    public static void bindActivity(Activity activity) {
        bindActivityTo(activity, activity);
    }

    public static void bindActivityTo(Activity activity, Object listener) {
        // Unregisters the listener only while AppState.currentActivity is set; otherwise the call
        // does nothing.
        if (AppState.currentActivity != null)
            EventBusHelper.unregisterSafely(listener);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        requestPermissionFor(activity, permission, requestCode, activity);
    }

    public static void requestPermissionFor(Activity activity, String permission, int requestCode, Object listener) {
        if (AppState.currentActivity != null)
            EventBusHelper.registerSafely(listener);
        // The listener is registered before the request, so it is already on the bus when the
        // result arrives. The dialog is shown from the current activity when there is one.
        ActivityCompat.requestPermissions(AppState.currentActivity != null ? AppState.currentActivity : activity,
                new String[]{permission}, requestCode);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (AppState.currentActivity != null)
            EventBusHelper.registerSafely(activity);
        ActivityCompat.requestPermissions(AppState.currentActivity != null ? AppState.currentActivity : activity,
                permissions, requestCode);
    }

    public static void dialPhone(Context context, String phoneNumber) {
        // Without the CALL_PHONE permission the method returns without dialing or telling the
        // user.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            // NEW_TASK lets a context that is not an activity, such as the application context,
            // start the call screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (AppUtils.canHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                String msgNoApp = context.getString(R.string.no_app_found_msg);
                if (msgNoApp.length() > 0) {
                    // Replaces the message's last character with ": ", so a 13-character message
                    // keeps its first 12 characters. An empty message shows no toast.
                    msgNoApp = msgNoApp.substring(0, msgNoApp.length() - 1) + ": ";
                    Toast.makeText(context, msgNoApp, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void composeEmail(Context context, String to, String subject) {
        composeEmailWithBody(context, to, subject, null);
    }

    public static void composeEmailWithBody(Context context, String to, String subject, CharSequence body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Null arguments become empty strings, so the mailto URI and the extras are never null.
        intent.setData(Uri.parse("mailto:" + (to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
    }

    public static void composeSms(Context context, final String phoneNumber, final String body, String stream) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        // This ensures only SMS apps would respond
        smsIntent.setData(Uri.parse("smsto:" + (phoneNumber == null ? "" : phoneNumber)));

        smsIntent.putExtra("sms_body", body == null ? "" : body);

        // The stream is added as a String extra, and only when one is supplied.
        if (stream != null) {
            smsIntent.putExtra(Intent.EXTRA_STREAM, stream);
        }
        // When no app can handle smsto, nothing starts and no message is shown.
        if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(smsIntent);
        }
    }
}
