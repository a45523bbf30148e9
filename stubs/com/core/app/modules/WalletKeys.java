// Stand-in for the vendor SDK's wallet module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

public class WalletKeys {

	public static final String moduleKey = "WalletModule";
	public static final String type = "WalletRootVC";
	public static final String defaultTitle = "Wallet";
}
