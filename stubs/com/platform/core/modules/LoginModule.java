// Stand-in for the vendor SDK's login module holder (outside code, not served by any registry): only the
// members the app calls. A campus config is complete when it has this node.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class LoginModule {

	public static String key = "LoginModule";

	private final ConfigNode config;

	public LoginModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(key);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
