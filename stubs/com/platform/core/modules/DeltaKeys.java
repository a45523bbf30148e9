// Stand-in for the vendor SDK's module attribute pair for the maps module (outside code, not served by
// any registry): the config key and root-view type that find its record in the config's module list.
// ModuleChecker lists these entries in HomeTask's module order (courses and enrollment first, then
// dining, admissions, events, maps, important numbers, news, directory, sports, videos, images,
// feedback, wallet), which places this one.
package com.platform.core.modules;

import com.core.app.modules.MapsKeys;

public class DeltaKeys {

	public static final String ATTRIBUTE_NAME = MapsKeys.moduleKey;
	public static final String ATTRIBUTE_VALUE = MapsKeys.type;
}
