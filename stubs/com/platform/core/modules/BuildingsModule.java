// Stand-in for the vendor SDK's campus buildings holder (outside code, not served by any registry): the
// buildings ("buildingsUrl") belong to the campus map, so it holds the maps module's node of the campus
// config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.app.core.modules.MapsModule;

public class BuildingsModule {

	private final ConfigNode config;

	public BuildingsModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(MapsModule.moduleName);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
