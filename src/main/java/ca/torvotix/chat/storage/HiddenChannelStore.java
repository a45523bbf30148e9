/*
 * Keeps a map of channel records, keyed by record key and guarded by one lock, that is read once
 * from AppCache and written back only by saveChannels. getChannels, addChannel and removeChannel
 * all go through loadCache, which on first use builds the map from the stored copy. Later changes
 * stay in memory until saveChannels stores the whole map under the same scoped key.
 * getChannelValues builds a key-sorted view of key to value from the current records.
 */
package ca.torvotix.chat.storage;

import ca.torvotix.CommonUtil;

import com.c.a.model.JsonDocument;
import com.platform.core.data.cache.AppCache;

import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.naitmobileprod.model.CategorySource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the channels hidden by the user, persisted through the AppCache.
 */
public class HiddenChannelStore {

    private static Map<String, CategorySource> cache;

    private static final Object lock = new Object();

    /**
     * Create an in-memory stand-in category (channel) record for a channel.
     */
    public static CategorySource toRecord(ChannelInfo chan) {
        CategorySource cat = new CategorySource(null);
        String key = chan.getId();
        cat.setString("title", chan.getTitle());
        cat.setString("id", key);
        cat.setString("key", key);
        cat.setString("isPushActive", "true");
        cat.setString("isActive", "true");
        cat.setModified(false);
        return cat;
    }

    public static List<CategorySource> getChannels() {
        List<CategorySource> channels = new ArrayList<CategorySource>();
        synchronized (lock) {
            Map<String, CategorySource> cache = loadCache();
            // Values are copied into a new list under the lock, so callers can iterate it without
            // holding the lock; the record objects themselves are shared.
            channels.addAll(cache.values());
        }
        return channels;
    }

    public static void addChannel(CategorySource chan) {
        if (chan == null || chan.getKey() == null) {
            return;
        }
        Map<String, CategorySource> cache = null;
        synchronized (lock) {
            cache = loadCache();
            // A record with an existing key replaces the earlier one, and nothing is stored until
            // saveChannels runs.
            cache.put(chan.getKey(), chan);
        }
    }

    public static Map<String, String> getChannelValues() {
        // TreeMap orders the result by record key, unlike the unordered Hashtable behind
        // getChannels.
        Map<String, String> channels = new TreeMap<String, String>();
        List<CategorySource> cats = getChannels();
        for (CategorySource record : cats) {
            channels.put(record.getKey(), record.getValue());
        }
        return channels;
    }


    public static void removeChannel(CategorySource chan) {
        if (chan == null || chan.getKey() == null) {
            return;
        }
        Map<String, CategorySource> cache = null;
        synchronized (lock) {
            cache = loadCache();
            // Removing a key that is not present does nothing.
            cache.remove(chan.getKey());
        }
    }

    public static void saveChannels() {
        AppCache.getInstance().putMap(
            CommonUtil.getScopedKey("com.dublabs.chat.hidden.channel.actions"),
            (Hashtable)cache);
    }

    private static Map<String, CategorySource> loadCache() {
        if (cache == null) {
            cache = new Hashtable<String, CategorySource>();
            // The store is read only once, so a map emptied by removals stays empty until saved.
            Map stored = AppCache.getInstance()
                    .getMap(CommonUtil.getScopedKey("com.dublabs.chat.hidden.channel.actions"));
            if (stored != null) {
                // Stored entries come back as plain tables; wrap them as records
                for (String key: (Set<String>) stored.keySet()) {
                    Object value = stored.get(key);
                    if (value instanceof Hashtable) {
                        stored.put(key, new CategorySource(new JsonDocument((Hashtable) value)));
                    }
                }
                cache.putAll(stored);
            }
        }
        return cache;
    }
}
