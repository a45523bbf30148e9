// Stand-in for the vendor SDK's courses module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.app.notifications.AuthKeys;

public class CoursesModule {

	private final ConfigNode config;

	public CoursesModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(AuthKeys.moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
