// Stand-in for the vendor SDK's course list (outside code, not served by any registry): the user's course
// sections from the courses module's "url". Only the members the app calls.
// JSON shape read by parse(Body):
//   {"discussionsVersion": "2",
//    "courses": [{"SectionId", "SectionTerm", "SectionTermDescription", "SectionTermStartDate",
//                 "SectionTermEndDate" (MM/dd/yyyy, ISO 8601 or ms; the feed's course headers read the start
//                 as yyyy-MM-dd, the form the stand-in server gives), "SectionTitle", "Name", "Description",
//                 "Path", "token", "uniqueKey", "image", "Schedule": <see MeetingSchedule>, ...}]}
//   (a bare array body counts as the courses)
package com.c.a.model;

import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class CourseList extends JsonDocument {

	private CourseList(Hashtable root) {
		super(root);
	}

	/** The list in a body; an unreadable body gives an empty list. */
	public static CourseList parse(Body body) {
		return new CourseList(parseObject(body, "courses"));
	}

	public CourseItem[] getCourses() {
		List<Hashtable> tables = tables(get("courses"));
		CourseItem[] out = new CourseItem[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new CourseItem(tables.get(i));
		}
		return out;
	}

	/** A top-level value as text (e.g. "discussionsVersion"). */
	public String getAttributeValue(Object key) {
		return getString(key);
	}

	/**
	 * One course section. Sections sort by title, then term, then id (so a TreeSet of them lists
	 * courses by title).
	 */
	public static class CourseItem extends JsonDocument implements Comparable<CourseItem> {

		public CourseItem(Hashtable root) {
			super(root);
		}

		/** The raw value (text, or a Date the app stored back). */
		public Object getAttribute(String key) {
			return get(key);
		}

		public String getValue(Object key) {
			return getString(key);
		}

		public Object getProperty(String key) {
			return get(key);
		}

		public String getAttributeValue(Object key) {
			return getString(key);
		}

		public void setAttribute(String key, Object value) {
			put(key, value);
		}

		public String getSectionId() {
			return getString("SectionId");
		}

		public String getId() {
			return getSectionId();
		}

		public String getSectionTerm() {
			return getString("SectionTerm");
		}

		public String getCourseId() {
			return getSectionId();
		}

		/** The course's key ("CourseKey"), for a course whose section has no id. */
		public String getCourseKey() {
			return getString("CourseKey");
		}

		public String getTerm() {
			return getSectionTerm();
		}

		public String getTermCode() {
			return getSectionTerm();
		}

		/** The section's own access token for its discussion service ("token"), or null. */
		public String getToken() {
			return getString("token");
		}

		public String getSectionTermStartDate() {
			return getString("SectionTermStartDate");
		}

		public String getSectionTermDescription() {
			return getString("SectionTermDescription");
		}

		public String getSectionTitle() {
			return getString("SectionTitle");
		}

		public String getName() {
			return getString("Name");
		}

		public String getDescription() {
			return getString("Description");
		}

		public String getPath() {
			return getString("Path");
		}

		/** The meeting times, or null when the section has none. */
		public MeetingSchedule getSchedule() {
			Object schedule = get("Schedule");
			return schedule instanceof Hashtable ? new MeetingSchedule((Hashtable) schedule) : null;
		}

		@Override
		public int compareTo(CourseItem other) {
			int c = compare(getSectionTitle(), other.getSectionTitle());
			if (c == 0) {
				c = compare(getSectionTerm(), other.getSectionTerm());
			}
			if (c == 0) {
				c = compare(getSectionId(), other.getSectionId());
			}
			return c;
		}

		private static int compare(String a, String b) {
			if (a == null) {
				return b == null ? 0 : -1;
			}
			return b == null ? 1 : a.compareToIgnoreCase(b);
		}
	}
}
