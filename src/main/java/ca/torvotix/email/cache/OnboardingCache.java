/*
 * Records whether onboarding finished as a 'true' or 'false' string preference; reading an absent
 * value stores 'false' and returns false, so later reads find a value.
 */
package ca.torvotix.email.cache;

import ca.torvotix.CommonUtil;

public class OnboardingCache
{
  private static void saveOnboarding(final String s)
  {
    EmailPrefs.writeString(CommonUtil.prefKey("com.dublabs.email.onboarding"), s);
  }

  public static void setOnboardingDone(final boolean inFlag)
  {
    saveOnboarding(Boolean.toString(inFlag));
  }

  public static boolean isOnboardingDone()
  {
    String s = EmailPrefs.readString(CommonUtil.prefKey("com.dublabs.email.onboarding"));
    if (s == null)
    {
      setOnboardingDone(false);
      return false;
    }
    else
    {
      return Boolean.parseBoolean(s);
    }
  }
}
