package ca.torvotix.config;

import ca.torvotix.AppState2;

import com.c.a.model.ConfigNode;

import java.util.Hashtable;

/** The events module's config, as the events filters read it. */
public class Config {

	/** The events module's config; an empty node when the config has none. */
	public static ConfigNode getConfig() {
		ConfigNode node = AppState2.eventsConfig.get();
		return node != null ? node : new ConfigNode(new Hashtable());
	}
}
