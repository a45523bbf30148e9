/*
 * Formats email timestamps, picks the status text shown when email is unavailable from the API key
 * and enabled caches, and stores strings and byte arrays in the shared AppCache. Bytes are stored
 * as Base64 text, and writing null removes the key.
 */
package ca.torvotix.email.cache;

import android.content.Context;
import android.util.Base64;

import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.feedview.internals.TimestampFormatter;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import com.platform.core.data.cache.AppCache;

/**
 * Helpers for the Email module: timestamp formatting, status text and cached values.
 */
public class EmailPrefs {
    public static String formatTimestamp(long timestamp){
        TimestampFormatter formatter = new TimestampFormatter(Main.getAppContext());
        // The relative form is tried first, with a cutoff at the start of the day five days back;
        // when it yields null, the plain timestamp format is used.
        String x =  formatter.formatSince(timestamp, TimeUtils.startOfDaysFromNow(-5));
        return x != null ? x : formatter.formatTimestamp(timestamp);
    }
    public static String getDisabledReason(Context context) {
        int msg = R.string.disabled;
        // A missing API key takes precedence over the enabled flag; null is returned only when a
        // key exists and email is enabled.
        if(!ApiKeyCache.hasApiKey()) msg = R.string.email_requires_reauthorization;
        else if(EmailEnabledCache.isEnabled()) return null;
        return context.getString(msg);
    }
    static String readString(String key) {
        return AppCache.getInstance().get(key);
    }
    static void writeString(String key, String value) {
        if(value == null){
            AppCache.getInstance().remove(key);
        }else{
            AppCache.getInstance().put(key, value);
        }
    }
    static void writeBytes(String key, byte[] value) {
        if(value == null){
            AppCache.getInstance().remove(key);
        }else{
            AppCache.getInstance().put(key, Base64.encodeToString(value, Base64.DEFAULT));
        }
    }
    static byte[] readBytes(String key) {
        String base64 = AppCache.getInstance().get(key);
        if(base64 == null) return null;
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
