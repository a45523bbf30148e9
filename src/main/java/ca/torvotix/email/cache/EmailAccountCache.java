/*
 * Holds the signed-in email account in three layers: a pending HTTP request, an in-memory copy,
 * and a serialized copy in preferences. loadAccount first drains the pending request, which on
 * success is parsed and persisted. Otherwise it returns the memory copy, then falls back to
 * deserializing the stored bytes. The raw response of the last resolved request stays readable
 * through getAccount.
 */
package ca.torvotix.email.cache;

import android.util.Log;

import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;

import ca.torvotix.email.model.EmailAccount;

import com.c.a.model.HttpResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.Future;

import org.json.JSONObject;

public class EmailAccountCache
{
  private static Future<HttpResponse> accountFuture;
  private static HttpResponse account;
  private static EmailAccount cachedAccount;

  public static HttpResponse getAccount()
  {
    return account;
  }

  public static void saveAccount(final EmailAccount inAccount)
  {
    cachedAccount = null;
    EmailPrefs.writeBytes(CommonUtil.prefKey("com.dublabs.email.acccount"),
      AppUtils.serialize(inAccount));
  }

  /**
   * A new request is ignored while an earlier one is still running; it is taken only when none is
   * pending or the old one is done.
   */
  public static void setFuture(Future<HttpResponse> f)
  {
    if (accountFuture == null || accountFuture.isDone())
      accountFuture = f;
  }

  public static void clear()
  {
    saveAccount(null);
  }

  public static EmailAccount loadAccount()
  {
    EmailAccount a = resolveFuture();
    if (a != null)
    {
      // saveAccount resets the memory copy, so the next call re-reads the bytes just written.
      saveAccount(a);
      return a;
    }

    if (cachedAccount != null)
    {
      return cachedAccount;
    }

    byte[] data = EmailPrefs.readBytes(CommonUtil.prefKey("com.dublabs.email.acccount"));
    if (data != null)
    {
      a = (EmailAccount) AppUtils.deserialize(data);
      cachedAccount = a;
    }
    return a;
  }

  private static synchronized EmailAccount resolveFuture()
  {
    Future<HttpResponse> pending = accountFuture;
    if (pending == null)
      return null;

    EmailAccount account;

    try
    {
      EmailAccountCache.account = pending.get();
      int code = EmailAccountCache.account.getStatusCode();
      if (code == 200 || code == 201)
      {
        account = new EmailAccount(new JSONObject(EmailAccountCache.account.getBody().toString()));
      }
      else
      {
        // Any status other than 200 or 201 also wipes the stored API key.
        ApiKeyCache.clear();
        String msg = ResponseUtils.getErrorMessage(EmailAccountCache.account);
        ResponseUtils.showToast(msg);
        Log.w("CampusMobile", "EmailAccountUtils handleFutureResponse, web service error, code:" + EmailAccountCache.account.getStatusCode() + ", msg:" + msg);
        account = null;
      }
    }
    catch(Exception e)
    {
      ThrowableExtension.printStackTrace(e);
      return null;
    }
    finally
    {
      if (accountFuture == pending)
        accountFuture = null;
    }
    return account;
  }
}
