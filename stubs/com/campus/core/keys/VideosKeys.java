// Stand-in for the vendor SDK's videos module keys (outside code, not served by any registry): the module's
// config key and root-view type, under the names the app reads them by, and its default title.
package com.campus.core.keys;

import com.app.core.modules.VideosNewsModule;

public class VideosKeys {

	public static final String moduleKey = VideosNewsModule.moduleName;
	public static final String type = VideosNewsModule.rootViewControllerName;
	public static final String defaultTitle = "Videos";

	public static final String title = moduleKey;
	public static final String tagKey = moduleKey;
	public static final String sectionKey = type;
}
