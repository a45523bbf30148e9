/*
 * Helpers for reporting web service failures: one builds readable text from an HTTP error
 * response, the other shows that text as a long toast from any thread.
 */
package ca.torvotix.email.cache;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ca.torvotix.naitmobileprod.Main;

import com.c.a.model.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUtils
{
  /**
   * With an 'errors' array, each object entry becomes a 'code: message' line, with 'n/a' for a
   * missing field; e.g. [{code:401,message:'Bad key'}] gives '401: Bad key\n'. Without that array,
   * the status and raw body are shown. A body that isn't a JSON object yields the parser's message
   * instead.
   */
  public static String getErrorMessage(HttpResponse response)
  {
    String txt;
    if (response.getBody() != null)
    {
      try
      {
        JSONObject obj = new JSONObject(response.getBody().toString());
        JSONArray errors = obj.optJSONArray("errors");
        if (errors != null)
        {
          StringBuilder b = new StringBuilder();
          JSONObject o;
          for (int i=0; i<errors.length(); i++)
          {
            o = errors.optJSONObject(i);
            if (o != null)
            {
              b.append(o.optString("code", "n/a"));
              b.append(": ");
              b.append(o.optString("message", "n/a"));
              b.append("\n");
            }
          }
          txt = b.toString();
        }
        else
        {
          txt = "Error: " + response.getStatusCode() + ": " + response.getBody().toString();
        }
      }
      catch(JSONException e)
      {
        String s = e.getMessage();
        if (s == null)
          txt = e.getClass().getSimpleName();
        else
          txt = s;
      }
    }
    else
    {
      txt = "Error: " + response.getStatusCode() + ": " + response.getReason();
    }
    return txt;
  }

  public static void showToast(final String msg)
  {
    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(Main.getInstance(), msg, Toast.LENGTH_LONG).show();
      }
    };
    // Toasts must be made on the main thread, so calls from other threads are posted to the main
    // looper.
    if (Looper.myLooper() != Looper.getMainLooper())
      (new Handler(Looper.getMainLooper())).post(r);
    else
      r.run();
  }
}
