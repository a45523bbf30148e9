/*
 * Loads feed sources from a plist resource that AppState reads and PlistParser turns into JSON,
 * taking them from the sources array of its PublicModule object. Loading happens once, in the
 * constructor. Each enabled source goes to the event list when its type is "events" in any letter
 * case, and to the feed list otherwise. Disabled sources and array elements that are not objects
 * are skipped. A missing module or an empty array leaves both lists empty.
 */
package ca.torvotix.feeds.item;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import ca.torvotix.AppState;
import ca.torvotix.common.helpers.PlistParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedConfig {

    public static final FeedConfigCompanion Companion = new FeedConfigCompanion(null);
    private final JSONObject publicModule;
    private final ArrayList<FeedSource> feedSources = new ArrayList<>();
    private final ArrayList<FeedSource> eventSources = new ArrayList<>();

    public FeedConfig() {
        String xml = AppState.readResource("com.dub.app.config");
        JSONObject nsObj = PlistParser.parse(xml);
        publicModule = nsObj.optJSONObject("PublicModule");
        loadSources();
    }

    private List<FeedSource> loadSources() {
        JSONArray jsonSources = publicModule == null ? null : publicModule.optJSONArray("sources");
        if (jsonSources != null && jsonSources.length() > 0) {
            int size = jsonSources.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonSource = jsonSources.optJSONObject(i);
                if (jsonSource != null) {
                    FeedSource singleFeed = new FeedSource(jsonSource);
                    if (singleFeed.isEnabled()) {
                        (!StringsKt.equals(singleFeed.getType(), "events", true) ?
                                this.feedSources : this.eventSources).add(singleFeed);
                    }
                }
            }
        }
        return this.feedSources;
    }

    public final ArrayList<FeedSource> getFeedSources() {
        return this.feedSources;
    }

    public static final class FeedConfigCompanion {
        private FeedConfigCompanion() {
        }

        public FeedConfigCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
