// Stand-in for the vendor SDK's session settings holder (outside code, not served by any registry): the
// login module's node of the campus config ("url" of the login service, "ssoUrl",
// "enableBiometricLogin"), null when the config has none. get/getNode/getConfig are one accessor under
// the names the app calls.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class SessionModule {

	private final ConfigNode config;

	public SessionModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(LoginModule.key);
	}

	public ConfigNode getConfig() {
		return config;
	}

	public ConfigNode get() {
		return config;
	}

	public ConfigNode getNode() {
		return config;
	}
}
