// Stand-in for the vendor SDK's dashboard module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

public class DashboardKeys {

	public static final String moduleKey = "DashboardModule";
	public static final String type = "DashboardRootVC";
	public static final String defaultTitle = "Dashboard";

	public static final String id = moduleKey;
}
