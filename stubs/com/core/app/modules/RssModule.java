// Stand-in for the vendor SDK's RSS feed module (outside code, not served by any registry): feed number
// id of the campus config, keyed "RSSFeedModule" plus the number, with its config node. It is the
// feed's source entry under the names HomeTask calls.
package com.core.app.modules;

import com.app.core.modules.RssFeedModule;
import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;
import com.platform.core.modules.SourceEntry;

public class RssModule extends SourceEntry {

	public static final String type = "RSSFeedRootVC";
	public static final String defaultTitle = "RSS Feed";

	public RssModule(ParseResult result, int id) {
		super(result, id);
	}

	public int id() {
		return getId();
	}

	public String moduleKey() {
		return RssFeedModule.prefix + getId();
	}

	public ConfigNode config() {
		return getConfig();
	}
}
