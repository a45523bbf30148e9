package ca.torvotix.settings;

import ca.torvotix.AppState2;

import com.c.a.model.ConfigNode;

import java.util.Hashtable;

/** The login service's config, as the badge loader reads it; see {@link AppState2#sessionManager}. */
public class SessionManager {

	/** The config node; an empty node when the config has none. */
	public static ConfigNode getSession() {
		ConfigNode node = AppState2.sessionManager.get();
		return node != null ? node : new ConfigNode(new Hashtable());
	}
}
