// Stand-in for the vendor SDK's news module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.campus.core.keys.NewsKeys;

public class NewsModule {

	private final ConfigNode config;

	public NewsModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(NewsKeys.moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
