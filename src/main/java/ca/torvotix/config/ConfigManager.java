package ca.torvotix.config;

import ca.torvotix.AppState2;
import ca.torvotix.tasks.ConfigLoadTask;

import com.c.a.model.ConfigNode;

/** The enrollment module's config (the registration service), as the enrollment screens read it. */
public class ConfigManager {

	public static ConfigNode getConfig() {
		return AppState2.configManager.get();
	}

	public static ConfigNode getInstance() {
		return getConfig();
	}

	/** Rebuilds the config holders from the stored config, so a changed enrollment setup is read. */
	public static void refresh() {
		ConfigLoadTask.initModules(AppState2.root());
	}
}
