/*
 * Fetches a user timeline with twitter4j, using OAuth keys and tokens stored in AppState, and
 * turns each status into a feed entry with its text, formatted creation time and first link. The
 * entries are wrapped in a JsonDocument, parsed as a FeedResult and optionally sorted by the
 * configured order. The screen name comes from the URL's screen_name query parameter or, failing
 * that, from the stored logged-in user name. Each failure path publishes an "error" progress
 * value.
 */
package ca.torvotix.tasks;

import android.net.Uri;
import android.text.format.DateFormat;

import ca.torvotix.AppState;
import ca.torvotix.comparators.Ascending;
import ca.torvotix.comparators.Descending;

import com.campus.app.util.HashtableList;
import com.platform.core.util.StringUtils;
import com.c.a.model.FeedResult;
import com.c.a.model.JsonDocument;
import com.platform.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFeedTask extends BaseTask {

    protected String url;
    private boolean useCache = false;
    private String sortOrder;
    private int page = 0;

    public TwitterFeedTask(String url, boolean refreshOnly, boolean useCache, String sortOrder) {
        this.url = url;
        this.useCache = useCache;
        this.sortOrder = sortOrder;
    }

    /**
     * A document is returned even when the request fails; only a null Twitter instance gives null.
     */
    public JsonDocument fetchTimeline(boolean useCache, String url, int page) {
        new ArrayList<>();
        Twitter twitter = null;
        HashtableList entries = new HashtableList();
        String loggedInUsername = AppState.getValue("isTwitterLogedIn");
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(AppState.getValue("oauth_consumer_key"));
        cb.setOAuthConsumerSecret(AppState.getValue("oauth_consumer_secret"));
        String accessToken = AppState.getValue("oauth_token");
        String accessTokenSecret = AppState.getValue("oauth_token_secret");
        cb.setOAuthAccessToken(accessToken);
        cb.setOAuthAccessTokenSecret(accessTokenSecret);
        Configuration configuration = cb.build();
        TwitterFactory factory = new TwitterFactory(configuration);
        twitter = factory.getInstance();
        if (twitter != null) {
            try {
                Paging paging = new Paging();
                // At most 100 statuses are asked for in this one request.
                paging.setCount(100);
                Uri uri = Uri.parse(url);
                String screenName = uri.getQueryParameter("screen_name");
                twitter4j.Status status;
                ResponseList<twitter4j.Status> list;
                // A screen name in the URL wins, so "...?screen_name=abc" loads abc's timeline
                // instead of the logged-in user's.
                if (!StringUtils.isEmpty(screenName)) {
                    list = twitter.getUserTimeline(screenName, paging);
                } else {
                    list = twitter.getUserTimeline(loggedInUsername, paging);
                }
                for(int i=0;i<list.size();i++){
                    status = list.get(i);
                    Hashtable entry = new Hashtable();
                    entry.put("title", status.getText());
                    // "HH" is a 24-hour clock, so no AM/PM marker is needed.
                    entry.put("pubDate", (String) DateFormat.format("EEE, dd MMM yyyy HH:mm:ss", status.getCreatedAt()));
                    URLEntity[] urlEntities = status.getURLEntities();
                    // Only the first URL entity is used, and an entry gets no link key when there
                    // is none or its URL is empty.
                    if(urlEntities != null && urlEntities.length>0){
                        URLEntity urlEntity = urlEntities[0];
                        if(urlEntity != null){
                            String link = urlEntity.getURL();
                            if(!StringUtils.isEmpty(link)) {
                                entry.put("link", link);
                            }
                        }
                    }
                    entries.add(entry);
                }
            } catch (TwitterException e) {
                // An exception from getUserTimeline happens before the loop, so the document below
                // then holds an empty entries list.
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                publishProgressSafely(new Object[]{"error"});
            }
            // The result always has an "entries" key, even when it is empty.
            Hashtable result = new Hashtable();
            result.put("entries", entries);
            JsonDocument document = new JsonDocument(result);
            return document;
        }
        return null;
    }

    /**
     * An empty URL returns null with no error; a null document is logged and published as an
     * error, as is a failed parse.
     */
    protected FeedResult.Item[] loadTimeline(Object... params) {
        FeedResult result = null;
        if (!StringUtils.isEmpty(url)) {
            JsonDocument doc = fetchTimeline(useCache, url.trim(), page);
            if (doc != null) {
                result = FeedResult.parse(doc);
                if (result != null) {
                    FeedResult.Item[] entries = result.getEntries();
                    sortEntries(entries);
                    return entries;
                } else {
                    publishProgressSafely(new Object[]{"error"});
                }
            } else {
                Logger.logError("Timed out waiting for a response from the network.\nFrom: " + url);
                publishProgressSafely(new Object[]{"error"});
            }
        }
        return null;
    }

    /**
     * Spaces are removed and matching ignores case, so "Newest to Oldest" becomes "newesttooldest"
     * and picks Descending; "descending" is tested first because it contains "ascending".
     */
    protected void sortEntries(FeedResult.Item[] entries){
        if(StringUtils.isEmpty(sortOrder)) return;
        Comparator comparator = null;
        String order = sortOrder.replace(" ", "");
        if (order.toLowerCase().contains("descending") || order.toLowerCase().contains("newesttooldest")) {
            comparator = new Descending();
        } else if (order.toLowerCase().contains("ascending") || order.toLowerCase().contains("oldesttonewest")) {
            comparator = new Ascending();
        }else{
            // An unrecognised order leaves the entries in the order the timeline returned them.
            return;
        }
        Arrays.sort(entries, comparator);
    }

    @Override
    protected Object doInBackground(Object[] os) {
        // The task's result is the sorted item array, or null on any failure.
        return loadTimeline(os);
    }

}
