// Stand-in for the vendor SDK's dashboard module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.core.app.modules.DashboardKeys;

public class DashboardModule {

	private final ConfigNode config;

	public DashboardModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(DashboardKeys.moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
