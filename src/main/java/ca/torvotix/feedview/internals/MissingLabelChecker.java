/*
 * Reports a notification as missing its label when it has a unique id but the app's stored
 * action-label map gives no non-empty string for that id. Null or id-less notifications are never
 * reported.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;
import android.text.TextUtils;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.data.NotificationStore;

public class MissingLabelChecker
{
    private Context context;

    public MissingLabelChecker(Context context)
    {
        this.context = context;
    }

    private String lookupLabel(String key) {
        return !TextUtils.isEmpty(key) ? (String) AppState.getActionLabels(context).get(key) : "";
    }

    public boolean isLabelMissing(NotificationStore.CalendarEvent notification)
    {
        return notification != null && !TextUtils.isEmpty(notification.getUniqueId()) && TextUtils.isEmpty(lookupLabel(notification.getUniqueId()));
    }
}
