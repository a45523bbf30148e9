/*
 * Downloads, in the background, the feed at one entry's URL and turns it into feed items.
 * fetchItems sends a keep-alive request, adding stored credentials when the task is authenticated,
 * and waits up to three times the retry delay for the reply. It parses the body and keeps only
 * entries inside the age window, unless the caller asks for all of them. Dropped entries are
 * recorded as read notifications. On a network or HTTP error it logs, reports "error" as progress
 * and returns an empty item list; a blank URL or an unparseable body returns null.
 */
package ca.torvotix.feeds.fetch;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.AppState.NotificationAction;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.feeds.item.FeedItem;
import ca.torvotix.feeds.item.FeedSource.FeedEntry;
import ca.torvotix.tasks.BaseTask;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.Credentials;
import com.c.a.model.FeedResult;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FeedFetchTask extends BaseTask {

    private Context context;
    private FeedEntry entry;
    private boolean forceRefresh;
    private boolean authenticated;
    private String label;
    /**
     * The 365 default is always replaced by the constructor argument.
     */
    private int maxAgeDays = 365;

    public FeedFetchTask(final Context context, final FeedEntry entry, final boolean forceRefresh, final boolean authenticated,
                         final String label, final int maxAgeDays) {
        this.context = context;
        this.entry = entry;
        this.forceRefresh = forceRefresh;
        this.authenticated = authenticated;
        this.label = label;
        this.maxAgeDays = maxAgeDays;
    }

    /**
     * The cutoff is the current time moved back maxAgeDays calendar days; with 365 it is 365 days
     * before now.
     */
    private long getCutoffMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1 * maxAgeDays);

        return toMillis(cal);
    }

    private long toMillis(final Calendar cal) {
        return cal.getTimeInMillis();
    }

    private void configureRequest(final HttpRequest request) {
        request.setKeepAlive(true);
    }

    private boolean isAtOrBefore(long maxDate, long dateToCheck) {
        return dateToCheck <= maxDate;
    }

    protected ArrayList<FeedItem> fetchItems(Object... params) {
        if (!StringUtils.isBlank(entry.getUrl())) {
            String urlStr = entry.getUrl().trim();
            HttpRequest request = new HttpRequest(urlStr);
            if (authenticated) {
                Credentials cred = Credentials.getInstance();
                request.setAuth(cred);
            }
            request.setTimeout(2004);
            configureRequest(request);
            // A null response is handled further down as a timeout.
            long waitTimeout = Constants.retryDelayMillis * 3L;
            HttpResponse response = NetworkClient.execute(request, waitTimeout);
            if (response != null) {
                if (!response.isError()) {
                    FeedResult feedResults = FeedResult.parse(response.getBody());
                    if (feedResults != null) {
                        List<FeedResult.Item> validEntries = new ArrayList<>();
                        FeedResult.Item[] entries = feedResults.getEntries();
                        if (entries != null && entries.length > 0) {
                            long cutoff = getCutoffMillis();
                            Calendar now = Calendar.getInstance();
                            long maxDatetime = toMillis(now);
                            for (FeedResult.Item rawEntry : entries) {
                                long datetime = rawEntry.getTimestamp();
                                // When present, params[0] must be a Boolean; true keeps every
                                // entry regardless of its timestamp.
                                boolean all = params != null && params.length > 0 ? (Boolean) params[0] : false;
                                // Reads as (in window) || all. An entry is in the window when its
                                // timestamp is 0 or not older than the cutoff, and it is not later
                                // than the time read before the loop. Timestamps are compared
                                // directly with millisecond values. With a 365-day age, an entry
                                // from 400 days ago or one dated tomorrow is dropped unless all is
                                // true.
                                if ((datetime == 0 || datetime >= cutoff) && isAtOrBefore(maxDatetime, datetime) || all) {
                                    validEntries.add(rawEntry);
                                } else {
                                    // Each dropped entry is recorded as a READ notification under
                                    // its uniqueKey field.
                                    String uid = rawEntry.getField("uniqueKey");
                                    AppState.recordNotification(context, EventTracker.coursesAnnouncementEvent,
                                            NotificationAction.READ, uid);
                                }
                            }
                        }
                        return (ArrayList<FeedItem>) FeedItem.Companion.fromList(entry, validEntries);
                    }
                    return null;
                } else {
                    // A 401 also triggers the unauthorized handling before the error is logged and
                    // reported.
                    if(response.isError() && response.getStatusCode() == 401){
                        CommonUtil.handleUnauthorized(context);
                    }
                    AppUtils.logError("Error: " + response.getErrorMessage() + "\nFrom: " + entry);
                    publishProgressSafely("error");
                }
            } else {
                AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + entry);
                publishProgressSafely("error");
            }
            // The error and timeout paths both fall through to an empty list for this entry rather
            // than null.
            return (ArrayList<FeedItem>) FeedItem.Companion.fromList(entry, Collections.<FeedResult.Item>emptyList());
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchItems(params);
    }
}
