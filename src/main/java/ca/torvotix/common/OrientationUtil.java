/*
 * Locks an activity to landscape on devices that DeviceUtil treats as tablets, and to portrait on
 * every other device.
 */
package ca.torvotix.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import ca.torvotix.DeviceUtil;

public class OrientationUtil {

  public static void setScreenOrientation(Activity activity) {
    if (DeviceUtil.isTablet(activity)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
}
