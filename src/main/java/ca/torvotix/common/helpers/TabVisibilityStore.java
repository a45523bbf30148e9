/*
 * Stores per-tab, per-item visibility flags as one serialized map, Base64-encoded, under a single
 * AppCache string. Each change loads the whole map, updates one entry and saves it back, and items
 * with no entry count as visible. A stored value that cannot be decoded is replaced by an empty
 * map. The same class lists the item titles of "fixed" tabs from the sports, events, video and
 * news module configs, or from a source entry chosen by the digits in an RSS feed tab id.
 */
package ca.torvotix.common.helpers;

import android.util.Base64;

import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.platform.core.data.cache.AppCache;
import com.platform.core.constants.ModuleKey;
import com.c.a.model.ConfigNode;
import com.platform.core.modules.SourceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabVisibilityStore {
    public static void clearTabVisibility() {
        saveVisibility(new HashMap<String, Boolean>());
    }

    /**
     * Null arguments are ignored.
     */
    public static void setTabVisible(String tabId, String tabItemTitle, boolean visible) {
        if (tabId == null) return;
        if (tabItemTitle == null) return;

        Map<String, Boolean> visibility = loadVisibility();

        visibility.put(visibilityKey(tabId, tabItemTitle), visible);
        saveVisibility(visibility);
    }

    private static void saveVisibility(Map<String, Boolean> visibility) {
        if (visibility == null) return;

        AppCache.getInstance().putString("com.dublabs.module.tab.visibility", Base64.encodeToString(AppUtils.serialize(visibility), Base64.DEFAULT));
    }

    /**
     * RSS feed tabs are matched by prefix, so any id starting with rssFeedListEvent counts as
     * fixed.
     */
    public static boolean isFixedTab(String eventId) {
        if (eventId == null) return false;

        return ModuleKey.sportsListEvent.equals(eventId) || ModuleKey.eventsListEvent.equals(eventId) || ModuleKey.videoListEvent.equals(eventId) || ModuleKey.newsListEvent.equals(eventId)
                || eventId.startsWith(ModuleKey.rssFeedListEvent);
    }

    /**
     * Returns false for null arguments and true when no flag was ever saved for the pair.
     */
    public static boolean isVisible(String tabId, String tabItemTitle) {
        if (tabId == null) return false;
        if (tabItemTitle == null) return false;

        Map<String, Boolean> visibility = loadVisibility();
        Boolean itemIsVisible = visibility.get(visibilityKey(tabId, tabItemTitle));

        if (itemIsVisible == null) {
            itemIsVisible = true;
        }

        return itemIsVisible;
    }

    /**
     * Tab id "x" with title "Scores" gives "x.Scores".
     */
    private static String visibilityKey(String eventId, String title) {
        return String.format("%s.%s", eventId, title);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> loadVisibility() {
        String encodedVisibility = AppCache.getInstance().getString("com.dublabs.module.tab.visibility");
        Map<String, Boolean> visibility = null;

        if (encodedVisibility != null) {
            try {
                visibility = (Map<String, Boolean>) AppUtils.deserialize(Base64.decode(encodedVisibility, Base64.DEFAULT));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            if (visibility == null) { // The stored data could not be read; start over
                clearTabVisibility();
            }
        }

        if (visibility == null) {
            visibility = new HashMap<>();
        }

        return visibility;
    }

    /**
     * All non-digit characters are stripped and the rest is parsed with a default of 0. For
     * example, "abc12" matches the source entry with id 12, and a key with no digits matches id 0.
     * It returns null when no entry matches or there are no source entries.
     */
    private static ConfigNode findTabByKey(String key) {
        if (key == null) return null;

        String tabKey = key.replaceAll("[^0-9]", "");
        ConfigNode sourceItems = null;

        int sourceId = AppUtils.parseInt(tabKey, 0);
        List<SourceEntry> sourceEntries = AppState2.sourceEntries;

        if (sourceEntries != null) {
            for (SourceEntry source : sourceEntries) {
                boolean equals = (sourceId == source.getId());

                if (equals) {
                    sourceItems = source.getConfig();
                    break;
                }
            }
        }

        return sourceItems;
    }

    /**
     * Returns null for tabs that are not fixed, and an empty list for a fixed tab whose config has
     * no "Items". Titles keep the order of the items and may include nulls.
     */
    public static List<String> getTabItemTitles(String tabId) {
        boolean isFixedTab = isFixedTab(tabId);
        List<String> itemTitles = null;
        ConfigNode config = null;
        ConfigNode[] sourceItems = null;

        if (isFixedTab) {
            itemTitles = new ArrayList<>();

            if (ModuleKey.sportsListEvent.equals(tabId)) {
                config = AppState2.sportsModule.getConfig();
                sourceItems = config.getArray("Items");
            } else if (ModuleKey.eventsListEvent.equals(tabId)) {
                config = AppState2.eventsModule.getConfig();
                sourceItems = config.getArray("Items");
            } else if (ModuleKey.videoListEvent.equals(tabId)) {
                config = AppState2.videosModule.getConfig();
                sourceItems = config.getArray("Items");
            } else if (ModuleKey.newsListEvent.equals(tabId)) {
                config = AppState2.newsModule.getConfig();
                sourceItems = config.getArray("Items");
            } else if (tabId.startsWith(ModuleKey.rssFeedListEvent)) {
                config = findTabByKey(tabId);

                if (config != null) {
                    sourceItems = config.getArray("Items");
                }
            }

            if (sourceItems != null) {
                for (ConfigNode item : sourceItems) {
                    String title = item.getString("title");
                    itemTitles.add(title);
                }
            }
        }

        return itemTitles;
    }
}
