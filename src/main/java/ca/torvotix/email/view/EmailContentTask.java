/*
 * Loads one email's content off the main thread. It waits on an already-started HTTP request, and
 * on status 200 it parses the JSON body into an EmailContent. Any other status shows and logs the
 * server's error message and yields null. onPostExecute then hands the result to the optional
 * listener on the main thread, so the listener must accept null for every failure case.
 */
package ca.torvotix.email.view;

import android.os.AsyncTask;
import android.util.Log;

import ca.torvotix.common.interfaces.Updatable;
import ca.torvotix.email.model.EmailContent;
import ca.torvotix.email.cache.ResponseUtils;

import com.c.a.model.HttpResponse;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class EmailContentTask extends AsyncTask<Void, Void, EmailContent> {
    private Updatable<EmailContent> listener;
    private Future<HttpResponse> future;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================
    public EmailContentTask(Future<HttpResponse> future, Updatable<EmailContent> listener) {
        this.future = future;
        this.listener = listener;
    }

    @Override
    protected EmailContent doInBackground(Void... params) {
        // Delegates to loadContent so that subclasses can override the loading step separately
        // from AsyncTask plumbing.
        return loadContent(params);
    }

    //==============================================================================================
    // PROTECTED METHODS
    //==============================================================================================
    @Override
    protected void onPostExecute(EmailContent message) {
        deliverContent(message);
    }

    /**
     * wait for the response and parse the email content
     */
    protected EmailContent loadContent(Void... params) {
        // Without a request there is nothing to wait on, and the listener still receives null.
        if (this.future == null) {
            return null;
        }

        try {
            // Blocks this background thread until the request finishes.
            HttpResponse response = future.get();
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // A body that is not valid JSON throws, and the catch below turns that into a null
                // result.
                JSONObject jsonObject = new JSONObject(response.getBody().toString());
                EmailContent message = new EmailContent(jsonObject);
                return message;

            } else {
                String msg = ResponseUtils.getErrorMessage(response);

                ResponseUtils.showToast(msg);

                Log.w("AppLog", "EmailMessageContentTask, web service error, code:" + response.getStatusCode() + ", msg:" + msg);
                return null;
            }

        } catch (Exception e) {
            // Interruption, request failure and parse errors all end up here and yield null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * pass loaded content to listener
     */
    protected void deliverContent(EmailContent model) {
        // The listener is optional; without it the loaded content is dropped.
        if (this.listener != null) {
            this.listener.update(model);
        }
    }
}
