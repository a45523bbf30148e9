/*
 * Keeps a list of muted email senders, serialized into preferences and loaded lazily into a static
 * list. filterMuted drops messages from a muted sender, and isMutedMessage detects them through
 * MessageCache; matching relies on the senders' equals. Each write of the list posts a badge
 * update event so counts refresh.
 */
package ca.torvotix.email.cache;

import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;

import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailSource;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;

public class MuteCache
{
  private static List<EmailSource> mutedList;

  /**
   * Removes matches in place through the iterator, so the caller's list is changed and must
   * support remove; null or empty input is returned as is.
   */
  public static List<EmailMessage> filterMuted(List<EmailMessage> in)
  {
    if (in == null || in.isEmpty())
      return in;
    List<EmailSource> muted = getMuted();
    ListIterator<EmailMessage> iter = in.listIterator();
    while (iter.hasNext())
    {
      EmailMessage m = iter.next();
      if (containsMuted(muted, m.getFrom()))
      {
        iter.remove();
      }
    }
    return in;
  }

  public static void clear()
  {
    mutedList = null;
    saveBytes(CommonUtil.prefKey("com.dublabs.email.mute"), null);
  }

  private static void saveBytes(String key, byte[] data)
  {
    EmailPrefs.writeBytes(key, data);
    EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.emailListEvent));
  }

  public static boolean isMuted(EmailSource source)
  {
    List<EmailSource> muted = getMuted();
    return containsMuted(muted, source);
  }

  public static boolean isMutedMessage(String msgId)
  {
    if (StringUtils.isEmpty(msgId))
      return false;
    boolean out = false;
    EmailMessage m = MessageCache.findMessage(msgId);
    if (m != null)
    {
      out = isMuted(m.getFrom());
    }
    return out;
  }

  private static boolean containsMuted(List<EmailSource> muted, EmailSource source)
  {
    if (muted == null || source == null)
      return false;

    return muted.contains(source);
  }

  /**
   * Returns null when nothing is stored. The returned list is the live cached one, so changing it
   * alters state without saving.
   */
  public static List<EmailSource> getMuted()
  {
    if (mutedList != null)
      return mutedList;

    byte[] data = EmailPrefs.readBytes(CommonUtil.prefKey("com.dublabs.email.mute"));
    if (data != null)
      mutedList = (List<EmailSource>) AppUtils.deserialize(data);
    return mutedList;
  }

  /**
   * Acts only on the list already in memory; if getMuted hasn't loaded it yet, nothing changes or
   * is saved.
   */
  public static void unmute(EmailSource source)
  {
    if (mutedList == null)
      return;

    if (mutedList.contains(source))
    {
      mutedList.remove(source);
      saveBytes(CommonUtil.prefKey("com.dublabs.email.mute"), AppUtils.serialize(mutedList));
    }
  }

  /**
   * getMuted loads the stored list first so existing entries survive; a duplicate is not added and
   * triggers no save.
   */
  public static void mute(EmailSource source)
  {
    if (getMuted() == null)
      mutedList = new ArrayList<>();

    if (!mutedList.contains(source))
    {
      mutedList.add(source);
      saveBytes(CommonUtil.prefKey("com.dublabs.email.mute"), AppUtils.serialize(mutedList));
    }
  }
}
