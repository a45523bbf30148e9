// Stand-in for the vendor SDK's access keys (outside code, not served by any registry): only the
// constants the app reads. The pair names the campus maps module in the config "moduleList"
// (type, then module key), which location features need.
package com.platform.core.access;

public class Permissions {

	public static final String FINE_LOCATION = "MapsRootVC";
	public static final String COARSE_LOCATION = "MapsModule";
}
