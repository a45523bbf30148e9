// Stand-in for the vendor SDK's admissions module names (outside code, not served by any registry): the
// config key and root-view type ModuleManager files the module under.
package com.app.core.modules;

public class AdmissionsModule {

	public static final String moduleName = "AdmissionsModule";
	public static final String rootViewControllerName = "AdmissionsRootVC";
}
