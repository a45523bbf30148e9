// Stand-in for the vendor SDK's module keys (outside code, not served by any registry): only the
// constants the app reads. They name the courses module in the config "moduleList".
package com.campus.app.keys;

public class ModuleKeys {

	public static final String MODULE_TYPE = "CoursesRootVC";
	public static final String MODULE_ID = "CoursesModule";
}
