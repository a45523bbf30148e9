/*
 * Stores the email API key as a string preference under one fixed key; clearing writes null, and a
 * key counts as present only when the read is non-null.
 */
package ca.torvotix.email.cache;

import ca.torvotix.CommonUtil;

public class ApiKeyCache
{
  public static void saveApiKey(final String inApiKey)
  {
    EmailPrefs.writeString(CommonUtil.prefKey("com.dublabs.email.apikey"), inApiKey);
  }

  public static boolean hasApiKey()
  {
    return getApiKey() != null;
  }

  public static void clear()
  {
    saveApiKey(null);
  }

  public static String getApiKey()
  {
    return EmailPrefs.readString(CommonUtil.prefKey("com.dublabs.email.apikey"));
  }
}
