/*
 * Loads feed data off the main thread and publishes it on the main thread. loadFeed takes alerts
 * either from the network or from the local notification queue and precomputes each alert's
 * actions, while loadCachedFeed returns only the stored course map. Both replace the shared state
 * field, which addListener replays to late listeners, and only loadFeed also notifies registered
 * listeners.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;

import ca.torvotix.AppExecutors;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.interfaces.ValueCallback;
import ca.torvotix.feedview.model.FeedData;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import ca.torvotix.tasks.AlertsTask;

import com.c.a.model.CourseList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The `FeedLoader` FeedView controller offers FeedData from several sources: alerts, cache and others
 * It asynchronously updates current FeedData state
 */
public class FeedLoader
{

    public static final String LOG_TAG = FeedLoader.class.getCanonicalName();

    private Context context;
    private Handler mainHandler;

    private ActionItemBuilder builder;
    private FeedData state;

    /**
     * Copy-on-write lets listeners be added or removed while a delivery loop is iterating on the
     * main thread.
     */
    private List<ValueCallback<FeedData>> listeners = new CopyOnWriteArrayList<>();

    public FeedLoader(Context context, ActionItemBuilder builder)
    {
        this.state = FeedData.EMPTY;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.builder = builder;
    }

    public void addListener(ValueCallback<FeedData> listener)
    {
        listeners.add(listener);

        // A listener added before any load completes waits for the next loadFeed; otherwise it
        // gets the current state on a later main-thread turn.
        if (state != FeedData.EMPTY) {
            mainHandler.post(() -> {
                listener.deliver(state);
            });
        }
    }

    void loadFeed(ValueCallback<FeedData> callback, boolean loadOnline)
    {
        new AppExecutors<FeedData>().execute(() -> {
            Map<String, TreeSet<CourseList.CourseItem>> courses = new TreeMap<>();
            Map<String, List<Pair<Integer, String>>> actionLabels = new ArrayMap<>();

            // A null result from either source becomes an empty list below, so the loop and
            // FeedData never see null.
            List<CalendarEvent> fetched = loadOnline ? new AlertsTask().fetchAlerts(false) : NotificationQueue.snapshot();

            final List<CalendarEvent> alerts = fetched == null ? new ArrayList<>() : fetched;

            for (CalendarEvent items: alerts) {
                List<Pair<Integer, String>> actionList = builder.buildActionList(items, courses);
                // Only alerts with at least one action get an entry, keyed by unique id, so a
                // missing key means the alert has no actions.
                if (!actionList.isEmpty()) actionLabels.put(items.getUniqueId(), actionList);
            }

            // State is written and delivered on the main thread, so readers there see a fully
            // built FeedData. The caller's callback runs before the listeners.
            mainHandler.post(() -> {
                state = new FeedData(alerts, courses, actionLabels);
                callback.deliver(state);
                for(ValueCallback<FeedData> listener: listeners) {
                    listener.deliver(state);
                }
            });
        });
    }

    public void removeListener(ValueCallback<FeedData> listener)
    {
        listeners.remove(listener);
    }

    void loadCachedFeed(ValueCallback<FeedData> callback)
    {
        new AppExecutors<FeedData>().execute(() -> {
            List<CalendarEvent> alerts = new ArrayList<>();
            Map<String, List<Pair<Integer, String>>> actionLabels = new ArrayMap<>();
            Map<String, TreeSet<CourseList.CourseItem>> courses = CourseTitleFormatter.loadCourseMap(context);

            mainHandler.post(() -> {
                state = new FeedData(alerts, courses, actionLabels);
                callback.deliver(state);
            });
        });
    }
}
