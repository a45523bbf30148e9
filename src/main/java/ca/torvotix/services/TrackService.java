/*
 * Service started by the daily alarm. When the network is up, it fills in a missing username from
 * encrypted storage, sends a tracking event, and stores the current time as the last tracking
 * timestamp. PushService.SetupAlarm reads that timestamp to compute its next first delay. The
 * service stops itself after every run, whether or not tracking happened.
 */
package ca.torvotix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.common.helpers.EncryptedPrefs;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.Credentials;
import com.c.a.util.HttpClient;

/**
 * Daily tracking task.
 */
public class TrackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int startId, int startid) {
        try {
            Log.e(" TrackService ", " running daily Task  ");

            if (HttpClient.isNetworkAvailable()) {
                Credentials credentials = Credentials.getInstance();
                // Only a missing username is restored; one that is already set is kept.
                if (StringUtils.isEmpty(credentials.getUsername())) {
                    String savedUserName = EncryptedPrefs.getSecureString("com.dub.app.auth_name");
                    credentials.setUsername(savedUserName);
                }
                EventTracker.trackEvent(null, null, true);
                // The timestamp is written only after a tracked run, so a run without network
                // leaves the old timestamp in place.
                AppState.setPreference("com.dub.app.flush_track_timestamp", Long.toString(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        stopSelf();
        return super.onStartCommand(intent, startId, startid);

    }
}
