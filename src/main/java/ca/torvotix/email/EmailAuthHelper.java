package ca.torvotix.email;

import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.email.cache.MuteCache;
import ca.torvotix.email.cache.PushCache;
import ca.torvotix.email.model.Attachment;
import ca.torvotix.email.model.EmailAccount;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailProvider;
import ca.torvotix.email.model.HtmlBody;
import ca.torvotix.email.model.ProviderSettings;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.HttpResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mobile.core.model.Body;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the email service, an outside server that holds the linked mail account and talks to
 * the mail provider. Its base URL is the "url" of the campus config's EmailModule, else the string
 * resource email_service_url. Every call but
 * requestApiKey and the OAuth pages sends the API key in the header "X-Api-Key". Bodies are JSON
 * (UTF-8); errors answer {"errors":[{"code","message"}]}.
 *
 * <pre>
 * POST {base}/apikeys                         {}  -> 200 {"ApiKey":"..."}
 * GET  {base}/oauth/authorize?response_type=code&client_id&redirect_uri&scope
 *                                             -> the provider's sign-in page; ends with a redirect
 *                                                to redirect_uri?code=...
 * POST {base}/accounts                        {"code","provider":"MICROSOFT","redirectUri"}
 *                                             -> 201 account
 * GET  {base}/accounts/{token}                -> 200 account
 *      account = {"token","state":"READY|INITIALIZING|INVALID","displayName","email",
 *                 "needsAuthorization":false}
 * POST {base}/logout                          {}  -> 200 (unlinks the account, drops the key)
 * GET  {base}/messages?account={token}&since={ms}
 *                                             -> 200 (or 206 when more remain) {"items":[message]}
 *      message = {"id","subject","preview","body" (plain text),"timestamp" (ms),
 *                 "from":{"name","address"},"to":[..],"cc":[..],"isRead","isSeen","isHidden",
 *                 "isStarred","hasAttachments"}
 * GET  {base}/messages/{id}                   -> 200 message + "body":{"content","contentType"}
 *                                                + "attachments":[attachment]
 * GET  {base}/messages/{id}/attachments       -> 200 {"items":[attachment]}
 *      attachment = {"id","messageId","name","contentType","isInline"}
 * GET  {base}/messages/{id}/attachments/{aid} -> 200 attachment + "data" (Base64)
 * POST {base}/messages/read                   {"items":[{"id","isRead"}]} -> 200
 * POST {base}/messages/{id}/delete            {}  -> 200
 * POST {base}/messages/{id}/reply             {"subject","body":{"content","contentType"}}
 *                                             -> 202 when accepted for sending
 * </pre>
 */
public class EmailAuthHelper
{
  private static final int TIMEOUT_MS = 30000;
  // Daemon threads, so a pending request never keeps the process alive.
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "email-service");
      t.setDaemon(true);
      return t;
    }
  });

  public static String getServiceUrl()
  {
    String url = AppUtils.isEmailEnabled() ? AppState2.email.getConfig().getValue("url") : null;
    if (url == null || url.isEmpty())
      url = Main.getAppContext().getString(R.string.email_service_url);
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  public static String getClientId(ProviderSettings settings)
  {
    return Main.getAppContext().getString(R.string.email_oauth_client_id);
  }

  public static Future<HttpResponse> requestApiKey()
  {
    return send("POST", "/apikeys", null, new JSONObject());
  }

  /** Links the account the user signed in to; blocks until the service answers. */
  public static EmailAccount createAccount(String apiKey, String code, EmailProvider.ProviderType type)
  {
    JSONObject body = new JSONObject();
    try
    {
      body.put("code", code);
      body.put("provider", type == null ? null : type.name());
      body.put("redirectUri", new ProviderSettings(type).getRedirectUri().toString());
    }
    catch (JSONException e)
    {
      ThrowableExtension.printStackTrace(e);
    }
    return toAccount(send("POST", "/accounts", apiKey, body));
  }

  /** The account as the service holds it now; blocks until the service answers. */
  public static EmailAccount fetchAccount(String apiKey, String token)
  {
    return toAccount(send("GET", "/accounts/" + encode(token), apiKey, null));
  }

  public static Future<HttpResponse> fetchMessages(String apiKey, EmailAccount account)
  {
    String token = account == null ? "" : account.getToken();
    return send("GET", "/messages?account=" + encode(token) + "&since=" + MessageCache.getSinceTime(), apiKey, null);
  }

  public static Future<HttpResponse> fetchContent(String apiKey, EmailMessage message)
  {
    return send("GET", "/messages/" + encode(message.getId()), apiKey, null);
  }

  public static Future<HttpResponse> fetchMessage(String apiKey, EmailMessage message)
  {
    return fetchContent(apiKey, message);
  }

  public static Future<HttpResponse> fetchAttachments(String apiKey, EmailMessage message)
  {
    return send("GET", "/messages/" + encode(message.getId()) + "/attachments", apiKey, null);
  }

  public static Future<HttpResponse> fetchAttachment(String apiKey, Attachment attachment)
  {
    return send("GET", "/messages/" + encode(attachment.getMessageId()) + "/attachments/"
      + encode(attachment.getId()), apiKey, null);
  }

  public static Future<HttpResponse> downloadAttachment(String apiKey, Attachment attachment)
  {
    return fetchAttachment(apiKey, attachment);
  }

  /** Sends the read state of each message. */
  public static Future<HttpResponse> setReadState(String apiKey, List<EmailMessage> messages)
  {
    if (messages == null)
      return null;
    JSONArray items = new JSONArray();
    try
    {
      for (EmailMessage m : messages)
      {
        items.put(new JSONObject().put("id", m.getId()).put("isRead", m.isRead()));
      }
      return send("POST", "/messages/read", apiKey, new JSONObject().put("items", items));
    }
    catch (JSONException e)
    {
      ThrowableExtension.printStackTrace(e);
      return null;
    }
  }

  public static Future<HttpResponse> syncMessages(String apiKey, List<EmailMessage> messages)
  {
    return setReadState(apiKey, messages);
  }

  /** One request a message, in the order given. */
  public static List<Future<HttpResponse>> deleteMessages(String apiKey, List<EmailMessage> messages)
  {
    List<Future<HttpResponse>> out = new ArrayList<>();
    if (messages == null)
      return out;
    for (EmailMessage m : messages)
    {
      out.add(send("POST", "/messages/" + encode(m.getId()) + "/delete", apiKey, new JSONObject()));
    }
    return out;
  }

  public static Future<HttpResponse> sendReply(String apiKey, EmailMessage message, CharSequence subject, HtmlBody body)
  {
    if (message == null)
      return null;
    JSONObject json = new JSONObject();
    try
    {
      json.put("subject", subject == null ? "" : subject.toString());
      json.put("body", body == null ? new JSONObject() : body.toJson());
    }
    catch (JSONException e)
    {
      ThrowableExtension.printStackTrace(e);
    }
    return send("POST", "/messages/" + encode(message.getId()) + "/reply", apiKey, json);
  }

  /** Unlinks the account on the service and forgets it here, with its messages and push choice. */
  public static void logout()
  {
    String apiKey = ApiKeyCache.getApiKey();
    if (apiKey != null)
      send("POST", "/logout", apiKey, new JSONObject());
    ApiKeyCache.clear();
    EmailAccountCache.clear();
    MessageCache.reset();
    PushCache.clear();
  }

  /** The app user logged out: the linked account, its messages and muted senders are forgotten here. */
  public static void clearSession()
  {
    ApiKeyCache.clear();
    EmailAccountCache.clear();
    MessageCache.reset();
    PushCache.clear();
    MuteCache.clear();
  }

  private static EmailAccount toAccount(Future<HttpResponse> future)
  {
    try
    {
      HttpResponse response = future.get(TIMEOUT_MS * 2L, TimeUnit.MILLISECONDS);
      int code = response.getStatusCode();
      if ((code == 200 || code == 201) && response.getBody() != null)
        return new EmailAccount(new JSONObject(response.getBody().toString()));
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
    return null;
  }

  private static String encode(String s)
  {
    try
    {
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
    catch (IOException e)
    {
      return "";
    }
  }

  /** Runs the request on a worker thread; a connection failure gives status 0 and no body. */
  private static Future<HttpResponse> send(final String method, final String path, final String apiKey, final JSONObject body)
  {
    final String url = getServiceUrl() + path;
    return EXECUTOR.submit(new Callable<HttpResponse>()
    {
      @Override
      public HttpResponse call()
      {
        HttpURLConnection c = null;
        try
        {
          c = (HttpURLConnection) new URL(url).openConnection();
          c.setConnectTimeout(TIMEOUT_MS);
          c.setReadTimeout(TIMEOUT_MS);
          c.setRequestMethod(method);
          c.setRequestProperty("Accept", "application/json");
          if (apiKey != null)
            c.setRequestProperty("X-Api-Key", apiKey);
          if (body != null)
          {
            byte[] out = body.toString().getBytes("UTF-8");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setFixedLengthStreamingMode(out.length);
            OutputStream os = c.getOutputStream();
            try
            {
              os.write(out);
            }
            finally
            {
              os.close();
            }
          }
          int status = c.getResponseCode();
          InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
          return new HttpResponse(status, c.getResponseMessage(), new Body(readAll(in)));
        }
        catch (IOException e)
        {
          return new HttpResponse(0, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
        }
        finally
        {
          if (c != null)
            c.disconnect();
        }
      }
    });
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    if (in == null)
      return new byte[0];
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1)
        out.write(buffer, 0, n);
      return out.toByteArray();
    }
    finally
    {
      in.close();
    }
  }
}
