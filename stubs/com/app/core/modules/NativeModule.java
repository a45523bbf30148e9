// Stand-in for the vendor SDK's native module (outside code, not served by any registry): a module that
// opens an activity of the app named in the campus config. Its node ("NativeModule") gives the module
// key it is filed under ("NativeModule" plus a number), the activity's package and class names, and
// the number of its icon.
package com.app.core.modules;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class NativeModule {

	public static final String prefix = "NativeModule";
	public static final String type = "NativeRootVC";
	public static final String defaultTitle = "App";

	private final ConfigNode config;

	public NativeModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(prefix);
	}

	public String getKey() {
		return value("moduleKey");
	}

	public String getModuleKey() {
		return getKey();
	}

	public String getPackageName() {
		return value("packageName");
	}

	public String getClassName() {
		return value("className");
	}

	/** 0 when the config gives no number, which selects the first native icon. */
	public int getIconIndex() {
		String index = value("iconIndex");
		if (index == null) {
			return 0;
		}
		try {
			return Integer.parseInt(index.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String value(String name) {
		return config == null ? null : config.getString(name);
	}
}
