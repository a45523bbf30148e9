// Stand-in for the vendor SDK's info (About) module (outside code, not served by any registry): its names, and
// its node of the campus config (null when the config has none).
package com.app.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class InfoModule {

	public static final String moduleName = "InfoModule";
	public static final String rootViewControllerName = "InfoRootVC";

	private final ConfigNode config;

	public InfoModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(moduleName);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
