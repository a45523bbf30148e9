// Stand-in for the vendor SDK's web module (outside code, not served by any registry): web page number
// id of the campus config, keyed "WebModule" plus the number, with its config node (the page itself is
// in its "WebSpec" child).
package com.platform.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class WebModule {

	public static final String type = "WebRootVC";
	public static final String defaultTitle = "Web";

	private final int id;
	private final ConfigNode config;

	public WebModule(ParseResult result, int id) {
		this.id = id;
		config = result == null ? null : ((ConfigNode) result).getNode(moduleKey());
	}

	public int getId() {
		return id;
	}

	public int id() {
		return id;
	}

	public String moduleKey() {
		return "WebModule" + id;
	}

	public ConfigNode config() {
		return config;
	}
}
