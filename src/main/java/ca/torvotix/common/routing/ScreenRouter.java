package ca.torvotix.common.routing;

import android.app.Activity;
import android.content.Intent;

import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.naitmobileprod.ui.FeedActivity;
import ca.torvotix.naitmobileprod.ui.HomeScreen;
import ca.torvotix.naitmobileprod.ui.SideBarActivity;

/**
 * Tells a home host whether another host should show the home screen: the one of the design layout
 * in force (see CommonUtil.getDesignLayout), or, where the device start applies, the one of the
 * layout the caller names.
 */
public class ScreenRouter {

	private ScreenRouter() {
	}

	/**
	 * The intent that opens the right host, carrying the caller's intent data and extras (deep
	 * links, push extras), or null when the caller is the right host.
	 */
	public static Intent resolve(Activity activity, String deviceLayout) {
		String layout = DeviceUtil.shouldUseDeviceStart(activity)
				? deviceLayout : CommonUtil.getDesignLayout(activity);
		Class<?> host = HomeScreen.class;
		if ("SidebarLayout".equalsIgnoreCase(layout)) {
			host = SideBarActivity.class;
		} else if ("FeedLayout".equalsIgnoreCase(layout)) {
			host = FeedActivity.class;
		}
		if (host == activity.getClass()) {
			return null;
		}
		return new Intent(activity.getIntent()).setClass(activity, host);
	}
}
