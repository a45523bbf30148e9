package ca.torvotix.tasks;

import android.text.TextUtils;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.events.AlertsUpdatedEvent;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.comparators.EventOrder;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.naitmobileprod.data.NotificationStore;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.ConfigNode;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppContext;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Background task that fetches alerts, rebuilds NotificationQueue from the response and returns or
 * publishes a snapshot of the queue.
 */
public class AlertsTask extends BaseTask {

    /**
     * Static so it outlives a single task; comparing it with AppState.currentStamp tells the first
     * load under a stamp apart from later ones.
     */
    private static long lastLoadStamp = 0;

    // Collects the ids of the enabled notification channels only.
    private List<String> getEnabledChannels() {
        List<String> channels = new ArrayList<>();
        for (CategorySource action : NotificationActionCache.getAll()) {
            if (action.isEnabled()) {
                channels.add(action.getId());
            }
        }
        return channels;
    }

    // Returns true if an event with the given unique ID already exists in the
    // local cache, meaning it has been seen before and should not be
    // re-queued as a new notification.
    private static boolean hasCachedEntry(String uniqueId) {
        return AppState.getCache(AppContext.appContext).get(uniqueId) != null;
    }

    // Collects the ids of ALL notification channels from the action cache,
    // regardless of enabled state. This list is sent to the server; filtering
    // by enabled channels happens when the queue is filled.
    private List<String> getAllChannels() {
        List<String> channels = new ArrayList<>();
        for (CategorySource action : NotificationActionCache.getAll()) {
            channels.add(action.getId());
        }
        return channels;
    }

    // Depending on configuration, we may force enable the emergency channel if
    // it is absent from the action list.
    private void addEmergencyChannel(List<String> actions) {
        // "em" is added at most once, so a list that already has it gains no duplicate.
        if (!actions.contains("em")) {
            // Boolean.parseBoolean accepts only "true", ignoring case; any other resource value
            // leaves the list unchanged.
            boolean enforce = Boolean.parseBoolean(Main.getInstance().getString(R.string.ENFORCE_EMERGENCY_NOTIFICATIONS));

            if (enforce) {
                // If this value is true, force enable the emergency notification
                actions.add("em");
            }
        }
    }

    // Joins a list of channel IDs into a single comma-separated string for use
    // as the "action" query parameter sent to the push server.
    private String joinChannels(List<String> channels) {
        StringBuilder sb = new StringBuilder();
        // An empty list yields an empty string; for example, ["a","b","c"] yields "a,b,c".
        if (!channels.isEmpty()) {
            sb.append(channels.get(0));
            for (int i = 1; i < channels.size(); i++) {
                sb.append(",").append(channels.get(i));
            }
        }
        return sb.toString();
    }

    // Public entry point — loads alerts from the network and posts the update
    // events on the current thread.
    public List<NotificationStore.CalendarEvent> fetchAlerts(boolean useCache) {
        List<NotificationStore.CalendarEvent> result = loadAlerts(useCache);
        EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.notificationsEvent));
        EventBus.getDefault().post(new AlertsUpdatedEvent(result));
        return result;
    }

    @SuppressWarnings("unchecked")
    protected List<NotificationStore.CalendarEvent> loadAlerts(Object... params) {
        ConfigNode app = AppState2.notifications.getConfig();
        // Without a notifications config, or for a private app without private access, an empty
        // list is returned and the queue is not touched.
        if (app == null) return new ArrayList<>();
        if ("true".equals(app.getString("private")) && !CommonUtil.canAccessPrivate()) {
            return new ArrayList<>();
        }

        // Derive the push server base URL from the push registration URL by stripping
        // the "push/register" path segment, so we can append the alerts endpoint.
        String registerUrl = app.getString("pushregisterurl");
        if (TextUtils.isEmpty(registerUrl)) return new ArrayList<>();

        String urlActions = joinChannels(getAllChannels());
        String urlTrackingId = CommonUtil.getTrackingId();

        StringBuilder builder = new StringBuilder();
        // registerUrl must contain "push/register", or indexOf gives -1 and substring throws. For
        // example, "base/push/register" becomes "base/alerts".
        String baseUrl = registerUrl.substring(0, registerUrl.indexOf("push/register")) + "alerts";

        builder.append(baseUrl);
        builder.append("?token=").append(StringUtils.urlEncode("YOUR_ALERTS_API_TOKEN"));
        builder.append("&action=").append(StringUtils.urlEncode(urlActions));
        builder.append("&trackingId=").append(StringUtils.urlEncode(urlTrackingId));
        builder.append("&count=").append(300);

        HttpRequest request = new HttpRequest(builder.toString());
        // The first load after the stamp changes uses mode 2. Later loads under the same stamp ask
        // for keep-alive only while the queue has entries.
        if (lastLoadStamp != AppState.currentStamp) {
            lastLoadStamp = AppState.currentStamp;
            request.setMode(2);
        } else {
            request.setKeepAlive(!NotificationQueue.isEmpty());
        }
        request.setTimeout(2009);
        HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
        // A null or error response leaves the queue as it was, so its previous contents are
        // returned.
        boolean success = response != null && !response.hasError();

        if (success) {
            // Runs on every successful response, even when the body then fails to parse.
            NotificationQueue.markReady();

            NotificationStore store = NotificationStore.parse(response.getBody());
            if (store != null) {
                boolean canAccessPrivate = CommonUtil.canAccessPrivate();
                List<String> categories = getEnabledChannels();
                NotificationStore.CalendarEvent[] events = store.getEvents();
                // Events are sorted first so they reach the queue in EventOrder order.
                Arrays.sort(events, new EventOrder());

                // clear the queue before refilling it from this response.
                NotificationQueue.clear();

                // Added after the enabled list is built, so when enforcement is on, "em" events
                // pass the filter even if that channel is disabled or absent.
                addEmergencyChannel(categories);

                // add all non-cached items to the queue
                for (NotificationStore.CalendarEvent ev : events) {
                    // An event is queued only if its channel is not private or private access is
                    // allowed, its channel is in the list, and it is not already cached.
                    if ((canAccessPrivate || !NotificationActionCache.isPrivate(ev.getChannel())) &&
                            categories.contains(ev.getChannel()) && !hasCachedEntry(ev.getUniqueId())) {
                        NotificationQueue.enqueue(ev);
                    }
                }
            }
        }

        // Every path past the early returns ends here, so a failed request still yields the
        // current queue.
        return NotificationQueue.snapshot();
    }

    // invoked on the UI thread
    @SuppressWarnings("unchecked")
    protected void publishAlerts(List<NotificationStore.CalendarEvent> progress) {
        // A null result posts nothing.
        if (progress == null) return;
        EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.notificationsEvent));
        EventBus.getDefault().post(new AlertsUpdatedEvent(progress));
    }

    @Override
    protected Object doInBackground(Object[] os) {
        return loadAlerts(os);
    }

    @Override
    protected void onPostExecute(Object o) {
        // doInBackground always returns the List from loadAlerts, so this raw cast holds.
        publishAlerts((List) o);
    }

}
