package ca.torvotix.common.helpers;

import android.content.pm.PackageManager;

import ca.torvotix.naitmobileprod.Main;

/** Whether the app runs on a TV (leanback) device. */
public class LeanbackUtil {

	public static boolean isLeanback() {
		return Main.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}
}
