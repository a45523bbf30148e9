// Stand-in for the vendor SDK's videos module names (outside code, not served by any registry): records
// keyed "VideosNewsModule" are filed under the videos module's config key.
package com.app.core.modules;

public class VideosNewsModule {

	public static final String moduleName = "VideosModule";
	public static final String rootViewControllerName = "VideosRootVC";
}
