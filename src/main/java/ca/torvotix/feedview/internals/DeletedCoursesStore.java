/*
 * Keeps course-section deletions as static, process-wide state in two forms. One is a persisted
 * list of deleted labels, loaded lazily from AppCache as Base64 of a serialized list. The other is
 * an in-memory list of pending items. Items are matched by label throughout, so two items with
 * equal labels count as the same one. markDeleted persists the label and drops the pending entry,
 * and clearStorage wipes both.
 */
package ca.torvotix.feedview.internals;

import android.util.Base64;

import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.feedview.model.CourseItem;

import com.platform.core.data.cache.AppCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The `DeletedCoursesStore` FeedView controller offers deleted state management for courses
 */
public class DeletedCoursesStore
{
    private static List<String> deletedIds;
    private final static Object lock = new Object();
    private static final List<CourseItem> cachedItems = new ArrayList<>();

    public static List<CourseItem> getCachedItems()
    {
        return cachedItems;
    }

    private static void saveBytes(String key, byte[] bytes) {
        AppCache.getInstance().put(key, Base64.encodeToString(bytes, 0));
    }

    public static boolean containsItem(CourseItem item) {
        if (item == null) return false;
        if (item.label == null) return false;
        final String label = item.label;
        for(CourseItem anotherItem: getCachedItems()) {
            if (label.equals(anotherItem.label)) return true;
        }
        return false;
    }

    private static byte[] loadBytes(String key) {
        String value = AppCache.getInstance().get(key);
        if (value == null) {
            return null;
        }

        return Base64.decode(value, 0);
    }

    /**
     * Loaded once and then kept in memory; a missing value or a null result from deserialize
     * yields an empty list. Later changes to the stored value are not seen until clearStorage
     * resets the field.
     */
    public static List<String> getDeletedIds()
    {
        if (deletedIds == null) {
            byte[] bytes = loadBytes(CommonUtil.buildStorageKey("com.dublabs.feed.courses.deleted"));
            deletedIds = (List<String>) AppUtils.deserialize(bytes);
            if (deletedIds == null) {
                deletedIds = new ArrayList<String>();
            }
        }
        return deletedIds;
    }

    /**
     * Removing first keeps at most one pending entry per label.
     */
    public static void cacheItem(CourseItem item) {
        if (item == null) return;
        uncacheItem(item);
        cachedItems.add(item);
    }

    public static void reset()
    {
        clearStorage();
    }

    public static void uncacheItem(CourseItem item) {
        if (item == null) return;
        final String label = item.label;
        if (label == null) return;
        // Stops at the first match, since it returns right after removing instead of carrying on
        // over the changed list.
        for(CourseItem anotherItem: cachedItems) {
            if (label.equals(anotherItem.label)) {
                cachedItems.remove(anotherItem);
                return;
            }
        }
    }

    public static void clearStorage()
    {
        String key = CommonUtil.buildStorageKey("com.dublabs.feed.courses.deleted");
        AppCache.getInstance().remove(key);
        deletedIds = null;
        cachedItems.clear();
    }

    public static void markDeleted(CourseItem item)
    {
        if(item == null || item.label == null) {
            return;
        }
        String key = CommonUtil.buildStorageKey("com.dublabs.feed.courses.deleted");
        List<String> deletedIds = getDeletedIds();
        // The whole list is rewritten on each call. Marking the same label twice stores it twice,
        // and isDeleted still treats that as a match.
        deletedIds.add(item.label);
        byte[] serializedItems = AppUtils.serialize(deletedIds);
        saveBytes(key, serializedItems);
        uncacheItem(item);
    }

    public static boolean isDeleted(CourseItem item)
    {
        if (item == null) {
            return false;
        }
        if(item.label != null) {
            return getDeletedIds().contains(item.label);
        }
        return false;
    }

}
