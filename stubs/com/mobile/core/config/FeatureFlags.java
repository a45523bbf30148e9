// Stand-in for the vendor SDK's feature flags (outside code, not served by any registry): only the
// members the app calls. The campus map (with its buildings) is on when the config lists the maps
// module, so the flag pair is that module's root-view type and config key.
package com.mobile.core.config;

import com.app.core.modules.MapsModule;

public class FeatureFlags {

	public static final String MAP_CAMPUS = MapsModule.rootViewControllerName;
	public static final String MAP_BUILDINGS = MapsModule.moduleName;
}
