// Stand-in for the vendor SDK's videos module holder (outside code, not served by any registry): its node of the
// campus config, null when the config has none.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.app.core.modules.VideosNewsModule;

public class VideosModule {

	private final ConfigNode config;

	public VideosModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(VideosNewsModule.moduleName);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
