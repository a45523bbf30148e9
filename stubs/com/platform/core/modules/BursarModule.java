// Stand-in for the vendor SDK's bursar module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.core.app.modules.BursarKeys;

public class BursarModule {

	private final ConfigNode config;

	public BursarModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(BursarKeys.moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
