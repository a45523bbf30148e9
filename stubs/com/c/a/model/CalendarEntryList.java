// Stand-in for the vendor SDK's calendar entry list (outside code, not served by any registry): the events of
// a calendar feed. Only the members the app calls.
// JSON shape read by parse(Body):
//   {"entries": [{"title", "description", "startTime", "endTime" (ms, "/Date(ms)/", ISO 8601 or RFC 822),
//                 "event": {"dtstart": ...}  (optional: an iCal event, shown by its start)}]}
//   (a bare array counts as the entries)
package com.c.a.model;

import com.c.a.util.AppUtils;
import com.mobile.core.model.Body;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class CalendarEntryList extends JsonDocument {

	private CalendarEntryList(Hashtable root) {
		super(root);
	}

	/** The list in a body; an unreadable body gives an empty list. */
	public static CalendarEntryList parse(Body body) {
		return new CalendarEntryList(parseObject(body, "entries"));
	}

	public CalendarEntry[] getEntries() {
		List<Hashtable> tables = tables(get("entries"));
		CalendarEntry[] out = new CalendarEntry[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new CalendarEntry(tables.get(i));
		}
		return out;
	}

	public static class CalendarEntry extends JsonDocument {

		CalendarEntry(Hashtable root) {
			super(root);
		}

		public String getTitle() {
			return getString("title");
		}

		public String getDescription() {
			return getString("description");
		}

		public long getStartTime() {
			return AppUtils.parseTimestamp(getString("startTime"));
		}

		public long getEndTime() {
			return AppUtils.parseTimestamp(getString("endTime"));
		}

		/** The entry's iCal event, or null when it has none. */
		public CalendarEvent getCalendarEvent() {
			Object event = get("event");
			return event instanceof Hashtable ? new CalendarEvent((Hashtable) event) : null;
		}
	}

	/** An iCal event of a calendar entry. */
	public static class CalendarEvent extends JsonDocument {

		CalendarEvent(Hashtable root) {
			super(root);
		}

		/** DTSTART, or null when it is missing or unreadable. */
		public Date getDateStart() {
			long start = AppUtils.parseTimestamp(getString("dtstart"));
			return start == 0 ? null : new Date(start);
		}
	}
}
