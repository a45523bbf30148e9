// Stand-in for the vendor SDK's admissions module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

import com.app.core.modules.AdmissionsModule;

public class AdmissionsKeys {

	public static final String moduleKey = AdmissionsModule.moduleName;
	public static final String type = AdmissionsModule.rootViewControllerName;
	public static final String defaultTitle = "Admissions";
}
