/*
 * Maintains the subscribed channels as records keyed by channel id, guarded by one lock and
 * persisted to AppCache under a scoped key. loadCache fills an empty map from storage and, if
 * storage gives nothing, seeds it from the subscribed entries of ChatManager.channels.
 * replaceChannels rebuilds the map from a fresh channel list, reuses existing record objects for
 * known ids, and then saves it. addChannel and getChannels only change or read memory.
 */
package ca.torvotix.chat.storage;

import ca.torvotix.CommonUtil;

import com.c.a.model.JsonDocument;
import com.platform.core.data.cache.AppCache;

import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.naitmobileprod.model.CategorySource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushChannelStore {

    private static Map<String, CategorySource> cache;

    private static final Object lock = new Object();

    /**
     * Create an in-memory stand-in category (channel) record for a channel.
     */
    private static CategorySource toRecord(ChannelInfo chan) {
        CategorySource cat = new CategorySource(null);
        String key = chan.getId();
        cat.setString("title", chan.getTitle());
        cat.setString("id", key);
        cat.setString("key", key);
        cat.setString("isPushActive", "true");
        cat.setString("isActive", "true");
        // Unlike the records built by HiddenChannelStore, this one also carries the channel's
        // lastUpdated time.
        cat.setLong("lastUpdated", chan.getLastUpdated());
        cat.setModified(false);
        return cat;
    }

    public static List<CategorySource> getChannels() {
        List<CategorySource> channels = new ArrayList<CategorySource>();
        synchronized (lock) {
            Map<String, CategorySource> cache = loadCache();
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
            cache.put(chan.getKey(), chan);
        }
    }

    public static void replaceChannels(List<ChannelInfo> chans) {
        if (chans == null) {
            return;
        }
        Map<String, CategorySource> newCache =
            null;
        synchronized (lock) {
            // This path does not call loadCache, so while the map is still empty no stored records
            // are consulted and every subscribed channel gets a newly built record.
            if (cache == null) {
                cache = new Hashtable<String, CategorySource>();
            }
            newCache =
                new Hashtable<String, CategorySource>();
            for (ChannelInfo chan: chans) {
                if (chan.isSubscribed()) {
                    String key = null;
                    CategorySource cat = null;
                    // Known ids keep the same record object and its current fields. For example,
                    // map {a, b} with list [a subscribed, b unsubscribed, c subscribed] gives {a
                    // with its old record, c newly built}.
                    if (cache.containsKey(chan.getId())) {
                        key = chan.getId();
                        cat = cache.get(chan.getId());
                    } else {
                        key = chan.getId();
                        cat = toRecord(chan);
                    }
                    newCache.put(key, cat);
                }
            }
            // The map is cleared and refilled in place instead of reassigned, so the field keeps
            // pointing at the same map object.
            cache.clear();
            cache.putAll(newCache);
        }
        // Runs outside the lock; each replace persists at once, unlike addChannel.
        saveChannels();
    }

    public static void saveChannels() {
        AppCache.getInstance().putMap(
            CommonUtil.getScopedKey("com.dublabs.chat.push.actions"),
                (Hashtable)cache);
    }

    private static Map<String, CategorySource> loadCache() {
        if (cache == null) {
            cache = new Hashtable<String, CategorySource>();
        }
        // The reload runs whenever the map is empty, not only on first use, so an emptied map is
        // refilled from storage on the next read.
        if (cache.isEmpty()) {
            Map stored = AppCache.getInstance()
                    .getMap(CommonUtil.getScopedKey("com.dublabs.chat.push.actions"));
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
        // Seeding happens only when storage gave nothing, and the seeded records are not saved
        // here.
        if (cache.isEmpty() && !ChatManager.channels.isEmpty()) {
            for (ChannelInfo chan: ChatManager.channels) {
                if (chan.isSubscribed()) {
                    cache.put(chan.getId(), toRecord(chan));
                }
            }
        }
        return cache;
    }
}
