// Stand-in for the vendor SDK's notifications module (outside code, not served by any registry): only
// the members the app calls. An instance holds the module's node of the campus config (null when the
// config has none); the newest one built answers for the push registration URL.
package com.app.notifications;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class NotificationsModule {

	public static final String moduleName = "NotificationsModule";
	public static final String rootViewControllerName = "NotificationsRootVC";

	private static volatile NotificationsModule current;

	private final ConfigNode config;

	public NotificationsModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(moduleName);
		current = this;
	}

	public ConfigNode getConfig() {
		return config;
	}

	/** The push server's registration URL ("pushregisterurl"), or null without a notifications config. */
	public static String getPushRegisterUrl() {
		NotificationsModule module = current;
		if (module == null || module.config == null) {
			return null;
		}
		return module.config.getString("pushregisterurl");
	}
}
