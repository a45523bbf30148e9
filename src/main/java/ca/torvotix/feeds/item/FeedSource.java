/*
 * Wraps one source object from the feed configuration and reads its flag and strings once, with
 * defaults. On request, it expands the urls array into FeedEntry values, one per element.
 * FeedEntry is a value type compared and hashed on all five of its fields. Any failure while
 * expanding, such as a missing urls array, an element that is not an object, or a missing name or
 * url key, is rethrown unchanged through sneakyThrow.
 */
package ca.torvotix.feeds.item;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedSource {
    private final JSONObject json;
    private final boolean enabled;
    private final String name;
    private final String type;
    private final String label;
    private final String udid;
    private final JSONArray urls;

    public FeedSource(final JSONObject json) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        this.json = json;
        // Absent keys fall back to false for enabled and to empty strings for the text fields.
        // urls stays null when the key is absent or is not an array.
        enabled = json.optBoolean("enabled", false);
        name = json.optString("name", "");
        type = json.optString("type", "");
        label = json.optString("label", "");
        udid = json.optString("udid", "");
        urls = json.optJSONArray("urls");
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public static final class FeedEntry {
        private final String name;
        private final String category;
        private final String url;
        private final String eventType;
        private final boolean enabled;

        /**
         * Every argument except enabled must be non-null; a null throws before any field is set.
         */
        public FeedEntry(final String eventType, final String name, final String category,
                         final String url, final boolean enabled) {
            Intrinsics.checkParameterIsNotNull(eventType, "eventType");
            Intrinsics.checkParameterIsNotNull(name, "name");
            Intrinsics.checkParameterIsNotNull(category, "eventCategory");
            Intrinsics.checkParameterIsNotNull(url, "url");
            this.eventType = eventType;
            this.name = name;
            this.category = category;
            this.url = url;
            this.enabled = enabled;
        }

        public final String getName() {
            return name;
        }

        public final String getCategory() {
            return category;
        }

        public final String getUrl() {
            return url;
        }

        @Override
        public boolean equals(final Object object) {
            // Identity matches at once. Otherwise the other object must be a FeedEntry with equal
            // eventType, name, category and url strings and the same enabled flag.
            if (this != object) {
                if (object instanceof FeedEntry) {
                    FeedEntry singleFeedEntry = (FeedEntry) object;
                    if (Intrinsics.areEqual((Object)eventType, (Object)singleFeedEntry.eventType)) {
                        if (Intrinsics.areEqual((Object)name, (Object)singleFeedEntry.name)) {
                            if (Intrinsics.areEqual((Object)category, (Object)singleFeedEntry.category)) {
                                if (Intrinsics.areEqual((Object)url, (Object)singleFeedEntry.url)) {
                                    if (enabled == singleFeedEntry.enabled) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String eventType = this.eventType;
            // The result is (((e*31 + n)*31 + c)*31 + u)*31 + b, where e, n, c and u are the
            // string hashes (0 for null) and b is 1 when enabled.
            int result = (eventType != null ? eventType.hashCode() : 0)* 31;
            String name = this.name;
            result = ( result + (name != null ? name.hashCode() : 0))* 31;
            String category = this.category;
            result = ( result + (category != null ? category.hashCode() : 0))* 31;
            String url = this.url;
            result = ( result + (url != null ? url.hashCode() : 0))* 31;
            return result + (this.enabled ? 1 : 0);
        }

        public String toString() {
            return "SingleFeed(eventType=" + this.eventType + ", name=" + this.name + ", eventCategory=" + this.category + ", url=" + this.url + ", enabled=" + this.enabled + ")";
        }
    }

    /**
     * Builds a fresh list on each call, with one disabled entry per urls element, filled from this
     * source's type and label and from the element's name and url strings.
     */
    public final List<FeedEntry> getEntries() {
        try {
            List<FeedEntry> entries = new ArrayList();
            // A null urls array throws here, and a non-object element leaves object null below;
            // the catch passes either failure on.
            int size = urls.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = urls.optJSONObject(i);
                String eventType = type;
                Intrinsics.checkExpressionValueIsNotNull(eventType, "type");
                // getString throws when the key is missing, unlike the opt calls used in the
                // constructor.
                String name = object.getString("name");
                Intrinsics.checkExpressionValueIsNotNull(name, "obj.getString(FeedConstants.KEY_NAME)");
                String url = object.getString("url");
                Intrinsics.checkExpressionValueIsNotNull(  url, "obj.getString(FeedConstants.KEY_URL)");
                String label = this.label;
                Intrinsics.checkExpressionValueIsNotNull(label, "label");
                entries.add(new FeedEntry(eventType, name, url, label, false));
            }
            return entries;
        } catch (Throwable thrown) {
            // The RuntimeException type argument lets a checked exception pass without a throws
            // clause. This outer throw is never reached, because sneakyThrow always throws.
            throw FeedSource.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it cannot fail at run time, and the original
        // throwable leaves as is, checked or not.
        throw (T) thrown;
    }
}
