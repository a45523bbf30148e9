// Stand-in for the vendor SDK's orientation module entry (outside code, not served by any registry): the
// module key ("OrientationModule" plus a number) that, with the orientation type, finds the module's
// record in the config's module list. (ModuleChecker's lists follow HomeTask's order of numbered
// modules: web, RSS, orientation, app; this is the third.)
package com.platform.core.modules;

public class AccountItem {

	public static final String ATTRIBUTE_VALUE = "OrientationRootVC";

	private final String attributeName;

	public AccountItem(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
