// Stand-in for the vendor SDK's access flags (outside code, not served by any registry): only the
// constants the app reads. The pair names the campus maps module in the config "moduleList"
// (type, then module key), which campus selection needs.
package com.platform.sdk.access;

public class AccessFlags {

	public static final String PRIMARY = "MapsRootVC";
	public static final String SECONDARY = "MapsModule";
}
