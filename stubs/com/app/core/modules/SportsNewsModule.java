// Stand-in for the vendor SDK's sports module names (outside code, not served by any registry): records
// keyed "SportsNewsModule" are filed under the sports module's config key.
package com.app.core.modules;

public class SportsNewsModule {

	public static final String moduleName = "SportsModule";
	public static final String rootViewControllerName = "SportsRootVC";
}
