// Stand-in for the vendor SDK's setting keys (outside code, not served by any registry): only the
// constants the app reads. The pair names the campus maps module in the config "moduleList"
// (type, then module key); its presence turns on filtering dining halls by location.
package com.platform.core.settings;

public class SettingKeys {

	public static final String GROUP = "MapsRootVC";
	public static final String FILTER_BY_LOCATION = "MapsModule";
}
