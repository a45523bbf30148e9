/*
 * Finds the name of the campus the user has picked, and clears that choice. The choice is kept in
 * two places: AppState.selectedCampus in memory and a table in AppCache under the map-campus key.
 * getCachedCampus fills the memory copy from the cache on first use, and clearSelectedCampus
 * empties both. When no campus is stored, the name comes from the last path segment of the cached
 * config URL.
 */
package ca.torvotix.common.helpers;

import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import com.c.a.model.Section.CampusRole;
import com.platform.core.data.cache.AppCache;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

public class CampusRoleUtils {
    public static String getSelectedCampusName() {
        final CampusRole campusRole = getCachedCampus();
        if (campusRole != null) {
            return AppUtils.toCampusName(campusRole.getCode());
        }
        final String configUrl = AppCache.getInstance().getString("com.dub.app.config_url");
        if (configUrl != null) {
            try {
                URI uri = new URI(configUrl);
                // For example, the path "/configs/north" splits to ["", "configs", "north"], so
                // "north" goes to toCampusName. A path of "/" splits to no parts at all, which is
                // why the length is checked.
                String[] parts = uri.getPath().split("/");
                if (parts.length == 0) {
                    return null;
                }
                return AppUtils.toCampusName(parts[parts.length - 1]);
            } catch (URISyntaxException e) {
                Log.i("CampusApp", "CampusRoleUtils.getSelectedName, URISyntaxException parsing url:" + configUrl);
                return null;
            }
        }
        return null;
    }
    public static void clearSelectedCampus() {
        final String MAP_CAMPUS_KEY = "com.dub.app.map_campus_selected";
        AppCache.getInstance().remove(MAP_CAMPUS_KEY);
        // Both copies must be cleared. Otherwise getCachedCampus would keep returning the memory
        // copy, or rebuild it from the cache on the next call.
        AppState.selectedCampus = null;
    }

    private static CampusRole getCachedCampus() {
        if (AppState.selectedCampus == null) {
            String MAP_CAMPUS_KEY = "com.dub.app.map_campus_selected";
            Hashtable table = AppCache.getInstance().getTable(MAP_CAMPUS_KEY);
            if (table != null) {
                AppState.selectedCampus = new CampusRole(table);
            }
        }
        return AppState.selectedCampus;
    }
}
