// Stand-in for the vendor SDK's RSS feed module name (outside code, not served by any registry): feed
// modules are keyed by this prefix plus their number ("RSSFeedModule3").
package com.app.core.modules;

public class RssFeedModule {

	public static final String prefix = "RSSFeedModule";
}
