// Stand-in for the vendor SDK's campus maps module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

import com.app.core.modules.MapsModule;

public class MapsKeys {

	public static final String moduleKey = MapsModule.moduleName;
	public static final String type = MapsModule.rootViewControllerName;
	public static final String defaultTitle = "Maps";
}
