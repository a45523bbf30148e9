// Stand-in for the vendor SDK's feedback module holder (outside code, not served by any registry): its
// node of the campus config under the key set in the static field, null while no key is set or the
// config has no such node.
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class FeedbackModule {

	public static String key;

	private final ConfigNode config;

	public FeedbackModule(ParseResult result) {
		config = result == null || key == null ? null : ((ConfigNode) result).getNode(key);
	}

	public ConfigNode getConfig() {
		return config;
	}
}
