// Stand-in for the vendor SDK's bursar module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

public class BursarKeys {

	public static final String moduleKey = "BursarModule";
	public static final String type = "BursarRootVC";
	public static final String defaultTitle = "Bursar";
}
