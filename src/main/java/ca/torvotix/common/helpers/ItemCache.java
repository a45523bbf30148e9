package ca.torvotix.common.helpers;

import ca.torvotix.AppState;
import ca.torvotix.Comparators;
import ca.torvotix.common.model.CourseListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A process-wide list holding at most one item per key. Adding an existing key replaces the old
 * entry and moves it to the end.
 */
public class ItemCache {
    private final static List<CourseListItem> items = new ArrayList<CourseListItem>();
    // The lock HomeTask holds while it rebuilds and walks the list, so every change waits for it.
    private final static Object lock = AppState.lock;

    public static void addItem(CourseListItem item) {
        // A null item is ignored, and a null key inside an item throws.
        if (item == null) return;
        String k = item.key;
        synchronized (lock) {
            for (CourseListItem e : items) {
                if (k.equals(e.key)) {
                    items.remove(e);
                    break;
                }
            }
            items.add(item);
        }
    }

    public static void addItems(List<CourseListItem> list) {
        if (list == null) return;
        for (CourseListItem e : list) addItem(e);
    }

    public static boolean isEmpty() {
        return items.isEmpty();
    }

    public static List<CourseListItem> getSortedItems() {
        // Sorts the shared list in place under the lock HomeTask holds while it rebuilds and
        // iterates the list, and returns that same list, not a copy.
        synchronized (AppState.lock) {
            if (items.size() > 1) {
                ListSorter.sortWith(items, new Comparators.ItemComparator());
            }
        }
        return items;
    }

    public static void clear() {
        synchronized (lock) {
            items.clear();
        }
    }
}
