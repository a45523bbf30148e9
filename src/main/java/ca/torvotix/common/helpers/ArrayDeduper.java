/*
 * Removes items that share a key from an array of FeedResult.Item while keeping their order. Each
 * item is wrapped so that equality and hashing use only its key, the wrappers go into an
 * insertion-ordered set, and the surviving items are copied back out into a new array.
 */
package ca.torvotix.common.helpers;

import com.c.a.model.FeedResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ArrayDeduper {
    /**
     * Equality and hash depend only on the key read once in the constructor. Two items with equal
     * keys therefore count as duplicates, and any two items whose keys are both null are also
     * treated as equal.
     */
    private static class KeyedWrapper {
        String key;
        private final FeedResult.Item item;

        KeyedWrapper(FeedResult.Item item) {
            this.item = item;
            key = item.getKey();
        }

        @Override public boolean equals(Object o) {
            if (this == o ) return true;

            if (o == null || (getClass() != o.getClass())) return false;

            KeyedWrapper other = (KeyedWrapper) o;

            if (key != null) {
                return key.equals(other.key);
            }

            return other.key == null;
        }

        @Override public int hashCode() { return key != null ? key.hashCode() : 0; }
    }

    /**
     * The first item seen for each key wins, because LinkedHashSet.add leaves an existing equal
     * element in place. For keys [a, b, a, null, null], the result holds the first a, then b, then
     * the first null-keyed item.
     */
    public static FeedResult.Item[] dedupeByKey(FeedResult.Item[] originalArray) {
        List<FeedResult.Item> arrayList = Arrays.asList(originalArray);
        // Remove duplicates
        Set<KeyedWrapper> set = new LinkedHashSet<>();
        for (FeedResult.Item item : arrayList) {
            set.add(new KeyedWrapper(item));
        }

        List<FeedResult.Item> deDupedList = new ArrayList<>(set.size());
        for (KeyedWrapper wrapper : set) {
            deDupedList.add(wrapper.item);
        }

        return deDupedList.toArray(new FeedResult.Item[0]);
    }
}
