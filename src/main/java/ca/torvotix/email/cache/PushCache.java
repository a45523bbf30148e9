/*
 * Stores the push-notification choice as a string preference, and an absent value stays absent.
 * hasPushSetting tells whether a value was ever stored, and isEnabled is true only for the exact
 * string 'true', so null or any other string reads as false.
 */
package ca.torvotix.email.cache;

import ca.torvotix.CommonUtil;

public class PushCache
{
  private static void savePushSetting(final String s)
  {
    EmailPrefs.writeString(CommonUtil.prefKey("com.dublabs.email.push.enabled"), s);
  }

  public static void setEnabled(final boolean inFlag)
  {
    savePushSetting(Boolean.toString(inFlag));
  }

  public static boolean hasPushSetting()
  {
    return loadPushSetting() != null;
  }

  public static void clear()
  {
    savePushSetting(null);
  }

  public static boolean isEnabled()
  {
    String trueVal = Boolean.toString(true);
    return trueVal.equals(loadPushSetting());
  }

  private static String loadPushSetting()
  {
    String s = EmailPrefs.readString(CommonUtil.prefKey("com.dublabs.email.push.enabled"));
    return s;
  }
}
