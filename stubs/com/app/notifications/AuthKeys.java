// Stand-in for the vendor SDK's courses module (outside code, not served by any registry): only the
// members the app calls. The statics name the module: its config key and root-view type, under the
// several names the app reads them by (pairs handed to the module-list checks are type first, key
// second where the names say so), plus the cache keys of the stored credentials. An instance holds the
// module's node of the campus config (null when the config has none).
package com.app.notifications;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

public class AuthKeys {

	public static final String moduleKey = "CoursesModule";
	public static final String type = "CoursesRootVC";
	public static final String defaultTitle = "Courses";

	public static final String moduleName = moduleKey;
	public static final String rootViewControllerName = type;
	public static final String id = moduleKey;
	public static final String title = moduleKey;
	public static final String tagKey = moduleKey;
	public static final String sectionKey = type;
	public static final String MODULE_ID = moduleKey;
	public static final String MODULE_TYPE = type;
	public static final String ATTRIBUTE_NAME = moduleKey;
	public static final String ATTRIBUTE_VALUE = type;

	/** Cache keys of the stored user name and password (the password serves as the session token). */
	public static final String USER_KEY = "com.dub.app.auth_name";
	public static final String TOKEN_KEY = "com.dub.app.auth_password";
	public static final String user = USER_KEY;
	public static final String token = TOKEN_KEY;
	public static final String USERNAME_KEY = USER_KEY;
	public static final String PASSWORD_KEY = TOKEN_KEY;

	private final ConfigNode config;

	public AuthKeys(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode(moduleKey);
	}

	public ConfigNode getConfig() {
		return config;
	}

	public ConfigNode getProfile() {
		return config;
	}

	public ConfigNode getInstance() {
		return config;
	}
}
