// Stand-in for the vendor SDK's news module keys (outside code, not served by any registry): the module's
// config key and root-view type, under the names the app reads them by, and its default title.
package com.campus.core.keys;

public class NewsKeys {

	public static final String moduleKey = "NewsModule";
	public static final String type = "NewsRootVC";
	public static final String defaultTitle = "News";

	public static final String title = moduleKey;
	public static final String tagKey = moduleKey;
	public static final String sectionKey = type;
}
