/*
 * Bundles the result of one feed load in final fields: the notifications, course entries in sorted
 * sets under string keys, and section labels as pairs under string keys. EMPTY holds empty
 * collections, so its fields can be read before any load without null checks.
 */
package ca.torvotix.feedview.model;

import android.support.v4.util.Pair;

import com.c.a.model.CourseList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

public class FeedData {
    public static final FeedData EMPTY = new FeedData(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());
    public final List<CalendarEvent> notifications;
    public final Map<String, List<Pair<Integer, String>>> sectionLabels;
    public final Map<String, TreeSet<CourseList.CourseItem>> sortedNotifications;

    /**
     * The constructor takes sorted notifications before section labels, which is not the order of
     * the field declarations.
     */
    public FeedData(List<CalendarEvent> notifications, Map<String, TreeSet<CourseList.CourseItem>> sortedNotifications,
            Map<String, List<Pair<Integer, String>>> sectionLabels) {
        this.notifications = notifications;
        this.sortedNotifications = sortedNotifications;
        this.sectionLabels = sectionLabels;
    }
}
