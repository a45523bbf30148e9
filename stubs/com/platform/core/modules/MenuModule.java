// Stand-in for the vendor SDK's menu module holder (outside code, not served by any registry): the dining menus
// ("url", "menudays") belong to the dining module, so it holds the dining module's node of the campus config,
// null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.core.app.modules.DiningKeys;

public class MenuModule {

	private final ConfigNode config;

	public MenuModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(DiningKeys.moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
