package ca.torvotix.naitmobileprod.data;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

/**
 * App module number id of the campus config, keyed "AppModule" plus the number, with its config
 * node.
 */
public class AppModule {

	public static final String type = "AppRootVC";
	public static final String defaultTitle = "App";

	private final int id;
	private final ConfigNode config;

	public AppModule(ParseResult result, int id) {
		this.id = id;
		config = result == null ? null : ((ConfigNode) result).getNode(moduleKey());
	}

	public int id() {
		return id;
	}

	public String moduleKey() {
		return "AppModule" + id;
	}

	public ConfigNode config() {
		return config;
	}
}
