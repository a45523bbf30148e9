/*
 * Keeps a process-wide map from key to CategorySource that records which notification categories
 * exist and whether they are active, push-enabled or private. On first access the map is filled
 * from AppCache. If nothing is stored there, it is built from the "sources" array of the
 * notifications module config instead, fetching that config first when no module is held. Reads
 * and writes of the map go through a single lock. save() writes the map back to AppCache under the
 * same key that getCache reads and clearAll removes. resetCache only drops the in-memory map, so
 * the next access reloads it.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.tasks.ConfigLoadTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.platform.core.data.cache.AppCache;
import com.platform.core.constants.ModuleKey;
import com.c.a.model.ConfigNode;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationActionCache {
    /**
     * Null means the map is not built yet. getCache builds it lazily, and resetCache or clearAll
     * set it back to null.
     */
    private static Map<String, CategorySource> cache;
    private static final Object lock = new Object();
    /**
     * Keys listed here are marked private by applyPrivateFlag.
     */
    private static final List<String> privateTabIds = Arrays.asList(
            "g",
            "an",
            "as",
            "bu",
            "di",
            "dr",
            "en",
            "fi",
            "h",
            "api",
            "gp"
    );

    /**
     * Ignores a null source or a source without a key. Otherwise it replaces any entry under the
     * same key.
     */
    public static void store(CategorySource source) {
        if (source == null) return;
        String key = source.getKey();

        if (key == null) return;

        synchronized (lock) {
            getCache().put(key, source);
        }
    }

    /**
     * Checks isPushActive rather than isActive. It returns false when there are no sources and
     * stops at the first push-active one.
     */
    public static boolean isAnyActive() {
        List<CategorySource> sources = getAll();
        boolean anyActive = false;

        for (CategorySource source : sources) {
            if ((anyActive = source.isPushActive())) {
                break;
            }
        }

        return anyActive;
    }

    public static boolean isActive(String key) {
        if (key == null) return false;

        CategorySource source = get(key);

        return (source != null && source.isActive());
    }

    /**
     * Reads the "isPrivate" value that applyPrivateFlag stored. It returns false for a null key or
     * an unknown key.
     */
    public static boolean isPrivate(String key) {
        if (key == null) return false;

        CategorySource source = get(key);

        return (source != null && source.getBoolean("isPrivate"));
    }

    public static boolean isCacheEmpty() {
        return StringUtils.isEmptyList(getAll());
    }

    /**
     * Clears both the in-memory map and the stored copy, so the next access rebuilds from the
     * module config.
     */
    public static void clearAll() {
        synchronized (lock) {
            resetCache();
            AppCache.getInstance().remove(CommonUtil.cacheKey("com.dublabs.notification.actions"));
        }
    }

    public static void save() {
        AppCache.getInstance().putTable(CommonUtil.cacheKey("com.dublabs.notification.actions"), (Hashtable) cache);
    }

    @SuppressWarnings("unchecked") // Ignore casting type warnings
    private static Map<String, CategorySource> getCache() {
        if (cache == null) {
            cache = new Hashtable<>();

            // Build CategorySources from cached hashTables
            Map<String, CategorySource> stored = AppCache.getInstance().getTable(CommonUtil.cacheKey("com.dublabs.notification.actions"));

            if (stored != null) {
                Set<String> storedKeys = stored.keySet();

                for (String key : storedKeys) {
                    Object source = stored.get(key);
                    boolean isHashTable = source instanceof Hashtable;

                    if (isHashTable) {
                        stored.put(key, new CategorySource(new JsonDocument((Hashtable) source)));
                    }
                }

                cache.putAll(stored);
            } else {
                loadFromSources();
            }
        }

        return cache;
    }

    /**
     * Any failure while fetching or reading the config is printed and swallowed, leaving the map
     * with whatever records were stored before the failure.
     */
    private static void loadFromSources() {
        try {
            boolean moduleIsCached = (AppState2.notificationsModule != null);

            if (!moduleIsCached) {
                ConfigLoadTask.fetchConfig();
            }

            ConfigNode moduleConfig = AppState2.notificationsModule == null ? null : AppState2.notificationsModule.getConfig();
            ConfigNode[] sources = moduleConfig == null ? null : moduleConfig.getArray("sources");

            addRecords(sources);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Records that ItemFilters reports as missing fields are skipped.
     */
    private static void addRecords(ConfigNode[] records) {
        if (records == null || !(records.length > 0)) return;

        for (ConfigNode record : records) {
            boolean isValid = !ItemFilters.isMissingFields(record);

            if (isValid) {
                store(buildFromRecord(record));
            }
        }
    }

    /**
     * The record's "id" becomes both the id and the key. Every new source starts as active and
     * push-active, stored as the string "true", and is marked unmodified.
     */
    private static CategorySource buildFromRecord(ConfigNode record) {
        CategorySource source = new CategorySource(null);
        String key = record.getString("id");

        source.put("title", record.getString("title"));
        source.put("id", key);
        source.put("key", key);
        source.put("isPushActive", "true");
        source.put("isActive", "true");
        source.setModified(false);

        return applyPrivateFlag(source);
    }

    /**
     * A key in privateTabIds gets "true", the key "n" takes the flag from the notifications module
     * (or "false" if there is none), and every other key gets "false". A null source returns null
     * untouched.
     */
    private static CategorySource applyPrivateFlag(CategorySource source) {
        String isPrivate = "false";
        if (source == null) return null;

        String key = source.getKey();

        if (getPrivateTabIds().contains(key)) {
            isPrivate = "true";
        }
        else if ("n".equals(key)) { // Source "n" takes its privacy setting from the notifications module
            Module module = ModuleManager.findModuleByKey(ModuleKey.notificationsEvent);

            if (module == null) {
                isPrivate = "false";
            }
            else {
                isPrivate = module.getIsPrivate();
            }

            source.put("isPrivate", isPrivate);
            return source;
        }

        source.put("isPrivate", isPrivate);
        return source;
    }

    /**
     * Copies the values while holding the lock, so callers can iterate the result while other
     * threads change the map.
     */
    public static List<CategorySource> getAll() {
        List<CategorySource> sources = new ArrayList<>();

        synchronized (lock) {
            sources.addAll(getCache().values());
        }

        return sources;
    }

    public static CategorySource get(String key) {
        synchronized (lock) {
            return getCache().get(key);
        }
    }

    public static void resetCache() {
        cache = null;
    }

    private static List<String> getPrivateTabIds() {
        return privateTabIds;
    }
}
