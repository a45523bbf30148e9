package ca.torvotix.settings;

import ca.torvotix.AppState2;

import com.c.a.model.ConfigNode;

import java.util.Hashtable;

/** The campus map module's config (buildings URL), as the buildings loader reads it. */
public class BuildingsConfigHolder {

	/** The config node; an empty node when the config has none. */
	public static ConfigNode getConfig() {
		ConfigNode node = AppState2.buildingsConfigHolder.get();
		return node != null ? node : new ConfigNode(new Hashtable());
	}
}
