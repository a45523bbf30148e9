/*
 * Base AsyncTask whose publishProgressSafely hands onProgressUpdate null instead of the given
 * values whenever HttpClient reports no network.
 */
package ca.torvotix.tasks;

import android.os.AsyncTask;

import com.c.a.util.HttpClient;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected void publishProgressSafely(Progress... progress) {
        publishProgress(
                !HttpClient.isNetworkAvailable() ? null : progress
        );
    }

}
