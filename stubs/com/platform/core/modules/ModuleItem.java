// Stand-in for the vendor SDK's app module entry (outside code, not served by any registry): the module
// key ("AppModule" plus a number) that, with the app type, finds the module's record in the config's
// module list. (ModuleChecker's lists follow HomeTask's order of numbered modules: web, RSS,
// orientation, app; this is the fourth.)
package com.platform.core.modules;

public class ModuleItem {

	public static final String ATTRIBUTE_VALUE = "AppRootVC";

	private final String attributeName;

	public ModuleItem(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
