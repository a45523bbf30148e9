// Stand-in for the vendor SDK's home screen module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class HomeModule {

	private final ConfigNode config;

	public HomeModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode("HomeModule");
	}

	public ConfigNode getConfig() {
		return config;
	}
}
