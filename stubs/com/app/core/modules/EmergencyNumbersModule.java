// Stand-in for the vendor SDK's important-numbers module names (outside code, not served by any
// registry): records keyed "EmergencyNumbersModule" are filed as the important-numbers module.
package com.app.core.modules;

public class EmergencyNumbersModule {

	public static final String moduleName = "ImportantNumbersModule";
	public static final String rootViewControllerName = "ImportantNumbersRootVC";
}
