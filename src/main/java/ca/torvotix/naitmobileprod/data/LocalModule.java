package ca.torvotix.naitmobileprod.data;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

/**
 * The campus config's local module node, null when the config has none.
 */
public class LocalModule {

	private final ConfigNode config;

	public LocalModule(ParseResult result) {
		config = result == null ? null : ((ConfigNode) result).getNode("LocalModule");
	}

	public ConfigNode getConfig() {
		return config;
	}
}
