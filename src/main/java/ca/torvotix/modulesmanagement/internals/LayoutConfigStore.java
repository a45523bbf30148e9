/*
 * Prepares cached module tables and flags for a chosen home layout. applyLayout picks the path:
 * the feed layout resets the generic local-icon table and records in SharedPreferences that the
 * feed was configured. Any other layout seeds config-specific tables keyed by a resolved
 * configuration name and raises AppState.configChanged. All tables go into the shared AppCache
 * singleton through storeTable, so this class keeps no table state of its own.
 */
package ca.torvotix.modulesmanagement.internals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.naitmobileprod.model.Module;

import com.platform.core.data.cache.AppCache;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;
import java.util.Iterator;

public class LayoutConfigStore {
    private Context context;
    private SharedPreferences preferences;

    public LayoutConfigStore(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE; the preferences are opened once here and reused by
        // markFeedConfigured.
        preferences = context.getSharedPreferences("com.dub.app.vanilla.push_service", 0);
    }

    private void storeTable(String key, Hashtable value) {
        AppCache.getInstance().put(key, value);
    }

    private void loadConfig() {
        String configName = AppCache.getInstance().get("com.dub.app.config_name");

        // A blank name only resets the generic local-icon table, with no suffix; configChanged is
        // raised on both paths.
        if (hasConfigName(configName)) {
            // The resolved string is used as the key suffix for both tables, e.g. a result "X"
            // gives "...local_icon_modules" + "X".
            String str = AppUtils.resolveConfig(configName);
            storeLocalIcons(str);
            storeDefaults(str);
        } else {
            storeTable("com.dub.app.vanilla.local_icon_modules", AppState.emptyHashtable);
        }
        AppState.configChanged = true;
    }

    private void applyFeedDefaults() {
        storeTable("com.dub.app.vanilla.local_icon_modules", AppState.emptyHashtable);
        markFeedConfigured();
        AppState.modulesDirty = true;
    }

    private boolean hasConfigName(String name) {
        return !StringUtils.isBlank(name);
    }

    private void markFeedConfigured() {
        preferences.edit().putBoolean("key_feed_configured", true).apply();
    }

    private void storeLocalIcons(String str) {
        storeTable("com.dub.app.vanilla.local_icon_modules"+ str, AppState.emptyHashtable);
    }

    // copies the generic default module table under the config-specific key, once
    private void storeDefaults(String val) {
        // Runs only when the suffixed key holds nothing, so later calls with the same suffix keep
        // the first copy even if the generic table has changed since.
        if (AppCache.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules"+ val) == null) {
            Hashtable hashtable = new Hashtable();

            Hashtable table = AppCache.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules");

            // A missing generic table still stores an empty result, which blocks any later copy
            // for this suffix.
            if (table != null) {
                Iterator objectIterator = table.values().iterator();
                while (objectIterator.hasNext()) {
                    // Each cached value must be a Hashtable of JSON fields; rekeying by getKey()
                    // keeps only the last of any entries that share a key.
                    Module module = Module.fromJson(new JsonDocument((Hashtable) objectIterator.next()));
                    hashtable.put(module.getKey(), module);
                }
            }
            storeTable("com.dub.app.vanilla.default_local_icon_modules" + val, hashtable);
        }
    }

    public String getConfigName() {
        String name = ModuleManager.getDefaultHomeModule();
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return ModuleManager.getPlistDefaultHome();
        }
    }

    public void setConfigName(String name) {
        String configName = getConfigName();
        // A null current name, or the same name in another case such as "Home" to "home", leaves
        // both the setting and configChanged untouched.
        if (configName != null && !configName.equalsIgnoreCase(name)) {
            ModuleManager.setDefaultHomeModule(name);
            AppState.configChanged = true;
        }
    }

    public void reloadConfig() {
        loadConfig();
    }

    public void applyLayout(String name) {
        // Matched case-insensitively; any other name, including null, reloads the configuration
        // instead.
        if ("FeedLayout".equalsIgnoreCase(name)) {
            applyFeedDefaults();
        } else {
           loadConfig();
        }
    }

    public void saveLayout(String name) {
        AppUtils.storeConfigName(context, name);
    }
}
