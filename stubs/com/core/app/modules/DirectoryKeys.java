// Stand-in for the vendor SDK's directory module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

import com.app.core.modules.DatatelDirectoryModule;

public class DirectoryKeys {

	public static final String moduleKey = DatatelDirectoryModule.moduleName;
	public static final String type = DatatelDirectoryModule.rootViewControllerName;
	public static final String defaultTitle = "Directory";

	public static final String ATTRIBUTE_NAME = moduleKey;
}
