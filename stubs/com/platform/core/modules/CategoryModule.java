// Stand-in for the vendor SDK's module category holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class CategoryModule {

	private final ConfigNode config;

	public CategoryModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode("CategoryModule");
	}

	public ConfigNode getConfig() {
		return config;
	}
}
