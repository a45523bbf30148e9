// Stand-in for the vendor SDK's miscellaneous settings holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class MiscModule {

	private final ConfigNode config;

	public MiscModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode("MiscModule");
	}

	public ConfigNode getConfig() {
		return config;
	}
}
