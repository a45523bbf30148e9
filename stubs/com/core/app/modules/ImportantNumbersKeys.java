// Stand-in for the vendor SDK's important-numbers module keys (outside code, not served by any
// registry): the module's config key and root-view type.
package com.core.app.modules;

import com.app.core.modules.EmergencyNumbersModule;

public class ImportantNumbersKeys {

	public static final String moduleKey = EmergencyNumbersModule.moduleName;
	public static final String type = EmergencyNumbersModule.rootViewControllerName;
}
