/*
 * Opens a mailto link in an email app and checks whether a link is a mailto URI with a well-formed
 * address. sendEmail asks AppUtils whether any app can take the intent; if one can it starts it,
 * and if none can it shows a toast.
 */
package ca.torvotix.common.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.naitmobileprod.R;

public class EmailLinkHandler {
    private FragmentActivity activity;

    public EmailLinkHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Prefers the activity stored in AppState and falls back to the one given at construction.
     */
    private Activity getActivityContext() {
        return (AppState.currentActivity == null)
                ? activity
                : AppState.currentActivity;
    }

    public void sendEmail(String mailtoUrl) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The intent is started from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity context.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setData(Uri.parse(mailtoUrl));
        try {
            if( AppUtils.canResolveIntent(getActivityContext(), emailIntent)) {
                getActivityContext().getApplicationContext().startActivity(emailIntent);
            } else {
                String msg = activity.getString(R.string.no_app_found_msg);
                if( msg.length() > 0 ) {
                    // Drops the resource string's last character and appends ": ". An empty string
                    // shows no toast at all.
                    msg = msg.substring(0, msg.length()-1) + ": ";
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }
        } catch(ActivityNotFoundException ex){
            Toast.makeText(activity, "We are sorry, but we can't find any suitable app for send an email", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isMailtoLink(String link) {
        return isValidEmailUri(link);
    }

    public boolean isValidEmailUri(String emailAddress) {
        if( emailAddress.startsWith("mailto:") ) {
            String[] parts = emailAddress.split(":");
            if(parts.length > 1 && !TextUtils.isEmpty(parts[1]) && Patterns.EMAIL_ADDRESS.matcher(parts[1]).matches()){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
