// Stand-in for the vendor SDK's chat module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

import com.app.core.modules.ChatModule;

public class ChatKeys {

	public static final String moduleKey = ChatModule.moduleName;
	public static final String type = ChatModule.rootViewControllerName;
	public static final String defaultTitle = "Chat";
}
