package ca.torvotix.naitmobileprod.modules;

import com.core.app.modules.RssModule;

/**
 * Module key and root-view type of the RSS feed modules in the config's module list.
 */
public final class SidebarKeys {

	public static final String ATTRIBUTE_NAME = "RSSFeedModule";
	public static final String ATTRIBUTE_VALUE = RssModule.type;

	private SidebarKeys() {
	}
}
