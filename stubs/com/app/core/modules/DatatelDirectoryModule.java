// Stand-in for the vendor SDK's directory module names (outside code, not served by any registry): the
// config key and root-view type ModuleManager files the module under. Records of the older
// "DatatelDirectoryRootVC" type are filed as the directory module.
package com.app.core.modules;

public class DatatelDirectoryModule {

	public static final String moduleName = "DirectoryModule";
	public static final String rootViewControllerName = "DirectoryRootVC";
}
