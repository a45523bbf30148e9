package ca.torvotix;

import com.app.core.modules.MapsModule;

/** Module identities the screens test for. */
public class ModuleIds {

	/** The campus maps module in the home module list: its root-view type and config key. */
	public static final String PRIMARY = MapsModule.rootViewControllerName;
	public static final String SECONDARY = MapsModule.moduleName;

	/**
	 * Web modules whose page depends on the logged-in user and is loaded anew each time it opens:
	 * bill pay, financial aid, holds and banner enrollment (WebModule105 to WebModule108).
	 */
	public static final String[] needsRefresh = {"105", "106", "107", "108"};
}
