// Stand-in for the vendor SDK's course registration (enrollment) module (outside code, not served by any
// registry): only the members the app calls. The statics name the module: its config key and root-view
// type, under the several names the app reads them by, and the node that marks a complete config. An
// instance holds the module's node of the campus config (null when the config has none).
package com.app.notifications;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class ConfigKeys {

	public static final String moduleKey = "EnrollmentModule";
	public static final String type = "EnrollmentRootVC";
	public static final String defaultTitle = "Course Registration";

	public static final String id = moduleKey;
	public static final String MODULE_ID = moduleKey;
	public static final String MODULE_TYPE = type;
	public static final String BANNER_KEY = moduleKey;
	public static final String BANNER_GROUP = type;
	public static final String ENROLLMENT_MODULE_KEY = moduleKey;
	public static final String ENROLLMENT_FLAG_KEY = type;
	public static final String ATTRIBUTE_NAME = moduleKey;
	public static final String ATTRIBUTE_VALUE = type;

	/**
	 * The node that marks a complete campus config (the login module's, as ConfigLoadTask tests); a
	 * config without it has no modules to build.
	 */
	public static final String MODULES = "LoginModule";

	private final ConfigNode config;

	public ConfigKeys(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}

	public ConfigNode getEnrollmentNode() {
		return config;
	}
}
