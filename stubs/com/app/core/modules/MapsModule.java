// Stand-in for the vendor SDK's campus maps module names (outside code, not served by any registry): the
// config key and root-view type ModuleManager files the module under.
package com.app.core.modules;

public class MapsModule {

	public static final String moduleName = "MapsModule";
	public static final String rootViewControllerName = "MapsRootVC";
}
