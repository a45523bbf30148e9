// Stand-in for the vendor SDK's feed source entry (outside code, not served by any registry): RSS feed
// number id of the campus config with its node, whose "Items" are the feed's tabs. The RSS modules
// built from the config (com.core.app.modules.RssModule) are such entries.
package com.platform.core.modules;

import com.app.core.modules.RssFeedModule;
import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class SourceEntry {

	private final int id;
	private final ConfigNode config;

	public SourceEntry(ParseResult result, int id) {
		this.id = id;
		config = result == null ? null : ((ConfigNode) result).getNode(RssFeedModule.prefix + id);
	}

	public int getId() {
		return id;
	}

	public ConfigNode getConfig() {
		return config;
	}
}
