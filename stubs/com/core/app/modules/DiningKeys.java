// Stand-in for the vendor SDK's dining module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

public class DiningKeys {

	public static final String moduleKey = "DiningHallModule";
	public static final String type = "DiningHallRootVC";
	public static final String defaultTitle = "Dining";
}
