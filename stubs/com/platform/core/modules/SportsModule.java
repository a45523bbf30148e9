// Stand-in for the vendor SDK's sports module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.app.core.modules.SportsNewsModule;

public class SportsModule {

	private final ConfigNode config;

	public SportsModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(SportsNewsModule.moduleName);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
