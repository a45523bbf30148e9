/*
 * Holds an in-memory map of channel records built from the most recent subscription list, with
 * nothing persisted. replaceSubscriptions copies a caller's list in, and getChannels rebuilds the
 * map from that copy and returns a new list of its values; both run under the shared lock. A null
 * argument to replaceSubscriptions is ignored, and a null or empty subscription list leaves the
 * previously built records in place.
 */
package ca.torvotix.chat.storage;

import com.messaging.client.Subscription;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ca.torvotix.naitmobileprod.model.CategorySource;

public class ChannelSnapshotCache {

    private static Map<String, CategorySource> cache;
    private static List<Subscription> subscriptions;

    private static final Object lock = new Object();

    /**
     * Create an in-memory stand-in category (channel) record for a
     * subscription.
     */
    public static CategorySource toRecord(Subscription sub) {
        CategorySource cat = new CategorySource(null);
        String key = sub.getId();
        cat.setString("title", sub.getTitle());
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
            // refreshCache takes no lock itself and is only reached from here, inside the
            // synchronized block.
            Map<String, CategorySource> cache = refreshCache();
            channels.addAll(cache.values());
        }
        return channels;
    }

    public static void replaceSubscriptions(List<? extends Subscription> subs) {
        if (subs == null) {
            return;
        }
        synchronized (lock) {
            if (subscriptions == null) {
                subscriptions = new ArrayList<Subscription>();
            }
            // The list is copied rather than kept by reference, so later changes to the caller's
            // list do not show until the next replace.
            subscriptions.clear();
            subscriptions.addAll(subs);
        }
    }

    private static Map<String, CategorySource> refreshCache() {
        if (cache == null) {
            cache = new Hashtable<String, CategorySource>();
        }
        if (subscriptions == null || subscriptions.isEmpty()) { // nothing subscribed
            // keep the current cache
        } else {
            // Rebuild the cache from the current subscriptions
            cache.clear();
            for (Subscription sub: subscriptions) {
                // Subscriptions that share an id collapse to one record, and the last one in list
                // order wins.
                cache.put(sub.getId(), toRecord(sub));
            }
        }
        return cache;
    }
}
