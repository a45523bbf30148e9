// Stand-in for the vendor SDK's events module (outside code, not served by any registry): its names, and
// its node of the campus config (null when the config has none).
package com.app.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class EventsModule {

	public static final String moduleName = "EventsModule";
	public static final String rootViewControllerName = "EventsRootVC";

	private final ConfigNode config;

	public EventsModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(moduleName);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
