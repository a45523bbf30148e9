package ca.torvotix.naitmobileprod.data;

import ca.torvotix.naitmobileprod.model.OrientationKeys;

import com.c.a.model.ConfigNode;
import com.c.a.model.ParseResult;

/**
 * Orientation module number id of the campus config, keyed "OrientationModule" plus the number, with its config
 * node.
 */
public class OrientationModule {

	private final int id;
	private final ConfigNode config;

	public OrientationModule(ParseResult result, int id) {
		this.id = id;
		config = result == null ? null : ((ConfigNode) result).getNode(moduleKey());
	}

	public int id() {
		return id;
	}

	public String moduleKey() {
		return OrientationKeys.moduleKey + id;
	}

	public ConfigNode config() {
		return config;
	}
}
