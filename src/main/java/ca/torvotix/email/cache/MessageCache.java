package ca.torvotix.email.cache;

import android.util.Log;

import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;

import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailSource;

import com.c.a.model.HttpResponse;
import com.c.a.model.ParseResult;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message list held as a pending request, an in-memory copy and a serialized copy in prefs. A
 * finished request always wins. Every save posts a badge update.
 */
public class MessageCache
{
  private static List<EmailMessage> messages;
  private static Future<HttpResponse> messagesFuture;
  private static long lastFetchTime;
  private static AtomicLong sinceTime = new AtomicLong(0);

  public static long getSinceTime()
  {
    // 0 means unset. The default is 30 days before now, i.e. now minus 2,592,000,000 ms.
    if (sinceTime.get() == 0)
    {
      long val = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
      sinceTime.set(val);
    }
    return sinceTime.get();
  }

  public static EmailMessage findMessage(String msgId)
  {
    if (msgId == null)
      return null;

    EmailMessage out = null;

    // getMessages may block on, and consume, a pending request.
    List<EmailMessage> messages = getMessages();
    if (messages != null)
    {
      for (EmailMessage message : messages)
      {
        if (msgId.equals(message.getId()))
        {
          out = message;
          break;
        }
      }
    }
    return out;
  }

  public static List<EmailMessage> parseMessages(HttpResponse response)
  {
    if (response == null)
      return null;
    ParseResult body = response.getBody();
    if (body != null)
    {
      try
      {
        return parseMessagesJson(body.toString());
      }
      catch(JSONException e)
      {
        ThrowableExtension.printStackTrace(e);
      }
    }
    return null;
  }

  public static List<EmailMessage> filterMessages(List<EmailMessage> inMessages, String filter)
  {
    if (inMessages == null)
    {
      return new ArrayList<>();
    }
    else if (StringUtils.isEmpty(filter))
    {
      // An empty filter returns the same list instance, not a copy. A null list returns a new
      // empty list.
      return inMessages;
    }
    else
    {
      List<EmailMessage> out = new ArrayList<>();
      String allKeys;
      // The filter is quoted so regex characters match literally. (?i) plus lowercasing makes
      // matching case-insensitive. The surrounding .* turn matches() into a substring test, so
      // "a.b" only matches a literal "a.b".
      Pattern p = Pattern.compile("(?i).*" + Pattern.quote(filter.toLowerCase()) + ".*");
      for (EmailMessage m : inMessages)
      {
        allKeys = joinKeys(m.getSources());
        if (matchesPattern(p, m.getSubject())
          || matchesPattern(p, m.getFrom().toString())
          || matchesPattern(p, m.getBody())
          || matchesPattern(p, allKeys)
          )
          out.add(m);
      }
      return out;
    }
  }

  /**
   * Updates both the passed messages and their equal stored copies, then persists the whole list.
   * If nothing is stored, it returns null and changes nothing.
   */
  public static List<EmailMessage> setRead(List<EmailMessage> in, boolean state)
  {
    if (in == null)
      return null;

    List<EmailMessage> all = getMessages();

    if (all == null)
      return null;

    for (EmailMessage m : in)
    {
      m.setRead(state);

      for (EmailMessage msg : all)
      {
        if (m.equals(msg))
        {
          msg.setRead(state);
          break;
        }
      }
    }

    saveMessages(all);

    return in;
  }

  private static List<EmailMessage> parseList(JSONArray arr)
  {
    if (arr == null)
      return null;

    List<EmailMessage> out = null;

    int len = arr.length();
    // An empty array gives null, not an empty list.
    if (len > 0)
    {
      JSONObject obj;
      EmailMessage m;
      out = new ArrayList<>(len);
      for (int i=0; i<len; i++)
      {
        obj = arr.optJSONObject(i);
        if (obj != null)
        {
          m = new EmailMessage(obj);
          // Hidden messages are dropped at parse time and never stored.
          if (!m.isHidden())
          {
            out.add(m);
          }
        }
      }
    }
    return out;
  }

  public static List<EmailMessage> getMessagesByState(boolean read)
  {
    List<EmailMessage> out = new ArrayList<>();
    List<EmailMessage> all = getMessages();

    if (all != null)
    {
      for (EmailMessage m : all)
      {
        if (m.isRead() == read)
        {
          out.add(m);
        }
      }
    }
    return out;
  }

  private static void saveBytes(String key, byte[] data)
  {
    EmailPrefs.writeBytes(key, data);
    // Posted on every save so unread badges recompute.
    EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.emailListEvent));
  }

  public static void updateSinceTime(List<EmailMessage> inList)
  {
    if (inList == null || inList.isEmpty())
      return;

    EmailMessage m = latestMessage(inList);
    // Advances to the newest timestamp in the list, even if that is older than the current value.
    if (m != null)
      sinceTime.set(m.getTimestamp());
  }

  public synchronized static void setFuture(Future<HttpResponse> future)
  {
    // While email is disabled, new requests are ignored.
    if (!EmailEnabledCache.isEnabled())
      return;

    // a pending request is kept until it has completed
    if (messagesFuture == null || messagesFuture.isDone())
    {
      // Only accepted requests update lastFetchTime, which isRecentFetch reads.
      lastFetchTime = System.currentTimeMillis();
      messagesFuture = future;
    }
  }

  private static boolean matchesPattern(Pattern p, String txt)
  {
    if (StringUtils.isEmpty(txt))
      return false;
    else
      return p.matcher(Matcher.quoteReplacement(txt).toLowerCase()).matches();
  }

  private static List<EmailMessage> parseMessagesJson(String body) throws JSONException
  {
    JSONObject obj = new JSONObject(body);
    JSONArray arr = obj.optJSONArray("items");
    return parseList(arr);
  }

  public static JSONArray toJson(List<EmailMessage> inMessages)
  {
    if (inMessages == null || inMessages.isEmpty())
      return new JSONArray();

    JSONArray out = new JSONArray();
    for (EmailMessage m : inMessages)
    {
      out.put(m.toJson());
    }
    return out;
  }

  public static boolean isRecentFetch()
  {
    // True within 30 seconds of the last accepted request. It is false before any request, since
    // lastFetchTime starts at 0.
    return System.currentTimeMillis() - lastFetchTime < TimeUnit.SECONDS.toMillis(30);
  }

  public synchronized static int getUnreadCount()
  {
    List<EmailMessage> unread = getMessagesByState(false);
    // filterMuted removes entries in place. getMessagesByState returns a fresh list, so stored
    // messages are untouched.
    unread = MuteCache.filterMuted(unread);
    return unread.size();
  }

  public static EmailMessage latestMessage(List<EmailMessage> messages)
  {
    if (messages == null || messages.isEmpty())
      return null;

    EmailMessage selected = null;
    for (EmailMessage m : messages)
    {
      // Strict > keeps the first of several equal timestamps.
      if (selected == null || m.getTimestamp() > selected.getTimestamp())
        selected = m;
    }
    return selected;
  }

  public static void reset()
  {
    // 0 makes the next getSinceTime fall back to 30 days before now.
    sinceTime.set(0);
    saveMessages(null);
  }

  public static void markSeen(List<EmailMessage> in)
  {
    if (in == null)
      return;

    List<EmailMessage> all = getMessages();

    if (all == null)
      return;

    for (EmailMessage m : in)
    {
      // Passed messages are only marked seen. The stored copies are marked read as well.
      m.setSeen(true);

      for (EmailMessage msg : all)
      {
        if (m.equals(msg))
        {
          msg.setRead(true);
          msg.setSeen(true);
          break;
        }
      }
    }

    saveMessages(all);
  }

  private static String joinKeys(List<EmailSource> inSources)
  {
    if (inSources == null || inSources.isEmpty())
      return "";
    StringBuilder b = new StringBuilder();
    for (EmailSource s : inSources)
    {
      b.append(s.toString());
      b.append(";");
    }
    return b.toString();
  }

  /**
   * Order of sources: finished request, then memory, then prefs. A resolved list is saved, which
   * drops the memory copy, so the next call deserializes from prefs.
   */
  public synchronized static List<EmailMessage> getMessages()
  {
    List<EmailMessage> outMessages = resolveFuture();

    if (outMessages != null)
    {
      saveMessages(outMessages);
      return outMessages;
    }

    if (messages != null)
      return messages;

    byte[] data = EmailPrefs.readBytes(CommonUtil.prefKey("com.dublabs.email.messages"));
    if (data != null)
    {
      outMessages = (List<EmailMessage>) AppUtils.deserialize(data);
      messages = outMessages;
    }
    return outMessages;
  }

  private synchronized static List<EmailMessage> resolveFuture()
  {
    if (messagesFuture == null)
      return null;

    List<EmailMessage> outMessages = null;

    try
    {
      HttpResponse response = messagesFuture.get();

      int code = response.getStatusCode();
      // 200 and 206 are accepted. Any other status shows a toast and yields null, so the caller
      // serves cached data.
      if (code == 200 || code == 206)
        outMessages = parseMessages(response);
      else
      {
        String msg = ResponseUtils.getErrorMessage(response);
        ResponseUtils.showToast(msg);
        Log.w("CampusMobile", "EmailMessagesUtils handleResponseFuture, web service error, code:" + response.getStatusCode() + ", msg:" + msg);
      }
    }
    catch(Exception e)
    {
      ThrowableExtension.printStackTrace(e);
      return null;
    }
    finally
    {
      // Cleared in finally so each future is consumed once, even when it fails.
      messagesFuture = null;
    }

    return outMessages;
  }

  private static void saveMessages(final List<EmailMessage> list)
  {
    // Drops the memory copy so the next read reloads what was written.
    messages = null;
    saveBytes(CommonUtil.prefKey("com.dublabs.email.messages"), AppUtils.serialize(list));
  }
}
