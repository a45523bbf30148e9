/*
 * Persists an on/off flag as the string 'true' or 'false' and memoizes it in a Boolean that every
 * write resets. An absent value reads as enabled and is written back as 'true'.
 */
package ca.torvotix.email.cache;

import ca.torvotix.CommonUtil;

public class EmailEnabledCache
{
  private static Boolean enabledValue;

  public static void clear()
  {
    saveEnabled(null);
  }

  private static void saveEnabled(final String s)
  {
    enabledValue = null;
    EmailPrefs.writeString(CommonUtil.prefKey("com.dublabs.email.enabled"), s);
  }

  public static void setEnabled(final boolean inFlag)
  {
    saveEnabled(Boolean.toString(inFlag));
  }

  public static boolean isEnabled()
  {
    if (enabledValue != null)
      return enabledValue;

    boolean out;
    String s = EmailPrefs.readString(CommonUtil.prefKey("com.dublabs.email.enabled"));
    if (s == null)
    {
      out = true;
      setEnabled(out);
    }
    else
    {
      out = Boolean.parseBoolean(s);
    }
    enabledValue = out;
    return out;
  }
}
