/*
 * Makes sure the module holders in AppState2 exist, then picks which module the home screen opens.
 * When no login module exists yet, refreshHomeConfig rebuilds all modules from the stored XML
 * through ConfigLoadTask and then calls itself once to refresh the module manager. The home choice
 * reads a one-shot flag in AppCache.
 */
package ca.torvotix.tasks;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.common.helpers.ModuleManager;
import com.c.a.model.ParseResult;
import com.platform.core.modules.WebModule;
import com.platform.core.data.cache.AppCache;

public class HomeModuleTask extends BaseTask {

    static int defaultModuleId = 103;

    /**
     * Ids 101 to 109 and 111 have fixed names; any other id, for example 112, gives "Web Module
     * 112".
     */
    static String getModuleName(WebModule module) {
        switch (module.getId()) {
            case 109:
                return "Admittedly";
            case 111:
                return "Campus Job";
            case 107:
                return "Holds";
            case 106:
                return "Financial Aid";
            case 103:
                return "Library";
            case 105:
                return "Bill Pay";
            case 102:
                return "Twitter";
            case 101:
                return "Facebook";
            case 108:
                return "Banner Enrollment";
            case 104:
                return "Bus Schedule";
        }
        return "Web Module " + module.getId();
    }

    public static void refreshHomeConfig() {
        // Both home caches are cleared on every call, before either branch runs.
        AppState.homeModuleCache = null;
        AppState.homeModuleNameCache = null;
        if (AppState2.login != null) {
            // modules are already built - refresh them through the module manager
            ModuleManager.saveLocalIcons(ModuleManager.getCachedModules());
            ModuleManager.rebuildIndex(ModuleManager.getCustomModules());
        } else {
            // no modules yet - build them from the stored config
            ParseResult result = ConfigLoadTask.parseConfig(AppState.getValue("com.dub.app.config"));
            // initModules always assigns a new LoginModule, so the recursive call below runs once
            // and then takes the first branch.
            ConfigLoadTask.initModules(result);
            if (AppState2.login != null) {
                // modules were built; run again to refresh from them
                refreshHomeConfig();
            }
        }
    }

    protected String loadHomeModule(Void... params) {
        refreshHomeConfig();

        // The flag works once: it is reset to "false" before the plist default is returned, so
        // later calls fall back to the module manager's default.
        if ("true".equalsIgnoreCase(AppCache.getInstance().get("com.dub.app.vanilla.default_home_module_changed"))) {
            AppCache.getInstance().put("com.dub.app.vanilla.default_home_module_changed", "false");
            return ModuleManager.getPlistDefaultHome();
        } else {
            return ModuleManager.getDefaultHomeModule();
        }
    }

    @Override
    protected Object doInBackground(Object[] os) {
        return loadHomeModule();
    }

}
