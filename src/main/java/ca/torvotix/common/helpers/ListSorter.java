/*
 * Wraps Collections.sort so that a ConcurrentModificationException raised while sorting is printed
 * and swallowed instead of thrown. Callers get no signal that the sort did not finish.
 */
package ca.torvotix.common.helpers;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ListSorter {
    public static <T extends Comparable<? super T>> void sortNatural(List<T> list) {
        try {
            Collections.sort(list);
        } catch (ConcurrentModificationException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static <T> void sortWith(List<T> list, Comparator<? super T> comparator) {
        try {
            Collections.sort(list, comparator);
        } catch (ConcurrentModificationException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
