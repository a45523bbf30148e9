/*
 * Holds a process-wide list of pending calendar-event notifications, keyed by unique id, plus a
 * one-way ready flag. enqueue replaces any entry with the same unique id, and snapshot sorts the
 * shared list in place with NotificationComparator before returning a copy. indexOfUniqueId
 * searches that sorted copy, so the index it returns is a position in sorted order, not in
 * insertion order. buildActionJson produces a JSON text fragment describing one notification's
 * action.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.AppState;
import ca.torvotix.comparators.NotificationComparator;
import ca.torvotix.naitmobileprod.data.NotificationStore;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationQueue {

    /**
     * Only markReady sets this flag, and nothing in this class resets it.
     */
    private static boolean ready;
    private static final List<NotificationStore.CalendarEvent> queue = new ArrayList<>();
    private static final Object lock = new Object();

    /**
     * Returns -1 for a null notification, a null unique id, or no match.
     */
    public static int indexOfUniqueId(NotificationStore.CalendarEvent notification) {
        if (notification == null) return -1;

        String uid = notification.getUniqueId();
        if (uid == null) return -1;

        int index = -1;
        List<NotificationStore.CalendarEvent> queueSnapshot = snapshot();

        synchronized (lock) {
            for (int i = 0; i < queueSnapshot.size(); i++) {
                String uniqueId = queueSnapshot.get(i).getUniqueId();

                if (uid.equals(uniqueId)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * The fragment starts by closing a quote and ends without closing the last one. When an action
     * time exists, for example "123", ReadTime becomes /Date(123)/; otherwise it is empty. Any
     * exception, such as one from a null notification, is printed and null is returned.
     */
    public static String buildActionJson(NotificationStore.CalendarEvent notification, boolean directOpen) {
        try {
            String actionTime = AppState.getActionTime(notification.getUniqueId());
            String readTime = StringUtils.isEmpty(actionTime) ? "" : "/Date(" + actionTime + ")/";

            // Fragment that is embedded inside an enclosing quoted JSON value
            StringBuilder result = new StringBuilder();

            result.append("\",\"UniqueId\":\"").append(notification.getUniqueId()).append("\",\"Action\":\"").append(notification.getAction()).append("\",\"DirectOpen\":\"").append(directOpen).append("\",\"ReadTime\":\"").append(readTime);

            return result.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    public static void markReady() {
        ready = true;
    }

    /**
     * A notification whose unique id is already queued replaces the old entry and moves to the
     * end. A null notification or one with a null unique id is ignored.
     */
    public static void enqueue(NotificationStore.CalendarEvent notification) {
        if (notification == null) return;
        String uid = notification.getUniqueId();
        if (uid == null) return;

        synchronized (lock) {
            for (NotificationStore.CalendarEvent notificationInQueue : queue) {
                if (uid.equals(notificationInQueue.getUniqueId())) {
                    queue.remove(notificationInQueue);
                    break;
                }
            }

            queue.add(notification);
        }
    }

    public static boolean isReady() { return ready; }

    public static int size() { return queue.size(); }

    public static boolean isEmpty() { return queue.isEmpty(); }

    /**
     * Lists of size 0 or 1 are copied without sorting.
     */
    public static List<NotificationStore.CalendarEvent> snapshot() {
        if (queue.size() > 1) {
            synchronized (lock) {
                ListSorter.sortWith(queue, new NotificationComparator());
            }
        }

        return new ArrayList<>(queue);
    }

    public static void clear() {
        synchronized (lock) {
            queue.clear();
        }
    }
}
