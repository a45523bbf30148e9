// Stand-in for the vendor SDK's API response (outside code, not served by any registry): the parsed JSON
// document of a discussions or enrollment answer. Only the members the app calls.
// JSON shape read by parse:
//   {"Discussions": [<record>...], "status": {"responseCode": "0", "responseMessage": "..."},
//    "Meta": {...}, ...any other members}             (a bare array body counts as "Discussions")
//   <record> = {"id", "messageId", "uniqueId", "trackingId", "title", "body", "content", "contentType",
//               "image", "locked": true|false, "startTime", "endTime", "date", "created" (dates as
//               "/Date(ms)/", ms, RFC 822 or ISO 8601), "posts": [<record>...]  (replies, or a term's sections)}
package com.c.a.model;

import com.sdk.core.model.course.ClassSection;

import com.c.a.util.AppUtils;
import com.mobile.core.model.Body;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class ApiResponse extends JsonDocument {

	private ApiResponse(Hashtable root) {
		super(root);
	}

	/** The document of a JSON body; never null (an unreadable body gives an empty document). */
	public static ApiResponse parse(Body body) {
		return new ApiResponse(parseObject(body, "Discussions"));
	}

	/** The raw value of a member. */
	public Object getValue(String key) {
		return get(key);
	}

	public void setProperty(String key, Object value) {
		put(key, value);
	}

	/** The records under "Discussions". */
	public Entry[] getEntries() {
		return Entry.list(get("Discussions"));
	}

	public Entry[] getPosts() {
		return getEntries();
	}

	public Entry[] getItems() {
		return getEntries();
	}

	/** One record of the answer: a thread, post, reply, calendar entry, term or section. */
	public static class Entry extends ClassSection {

		public Entry(Hashtable root) {
			super(root);
		}

		static Entry[] list(Object value) {
			List<Entry> out = new ArrayList<Entry>();
			if (value instanceof Object[]) {
				for (Object o : (Object[]) value) {
					add(out, o);
				}
			} else if (value instanceof Collection) {
				for (Object o : (Collection) value) {
					add(out, o);
				}
			} else {
				add(out, value);
			}
			return out.toArray(new Entry[0]);
		}

		private static void add(List<Entry> out, Object o) {
			if (o instanceof Entry) {
				out.add((Entry) o);
			} else if (o instanceof JsonDocument) {
				out.add(new Entry(((JsonDocument) o).getRoot()));
			} else if (o instanceof Hashtable) {
				out.add(new Entry((Hashtable) o));
			}
		}

		/** The table behind the record (shared, not copied). */
		public Hashtable getDocument() {
			return root;
		}

		public Hashtable getData() {
			return root;
		}

		public String getField(String key) {
			return getString(key);
		}

		public String getProperty(Object key) {
			return getString(key);
		}

		public void setProperty(String key, Object value) {
			put(key, value);
		}

		public String getId() {
			return getString("id");
		}

		public String getMessageId() {
			return getString("messageId");
		}

		public String getTrackingId() {
			return getString("trackingId");
		}

		public String getTitle() {
			return getString("title");
		}

		public String getBody() {
			return getString("body");
		}

		public String getContent() {
			return getString("content");
		}

		public String getContentType() {
			return getString("contentType");
		}

		public boolean isLocked() {
			return Boolean.parseBoolean(getString("locked"));
		}

		public long getStartTime() {
			return AppUtils.parseTimestamp(getString("startTime"));
		}

		public long getEndTime() {
			return AppUtils.parseTimestamp(getString("endTime"));
		}

		/** The record's date ("date"), 0 when it has none. */
		public long getPrimaryDate() {
			return AppUtils.parseTimestamp(getString("date"));
		}

		/** The creation date ("created"), shown when there is no "date". */
		public long getFallbackDate() {
			return AppUtils.parseTimestamp(getString("created"));
		}

		/** The nested records under "posts" (replies, or a term's sections). */
		public Entry[] getPosts() {
			return list(getAttribute("posts"));
		}

		public Entry[] getItems() {
			return getPosts();
		}

		public Entry[] getReplies() {
			return getPosts();
		}
	}
}
