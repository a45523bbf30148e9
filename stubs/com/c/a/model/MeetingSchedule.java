// Stand-in for the vendor SDK's meeting schedule (outside code, not served by any registry): the meeting times
// of a course section (its "Schedule" member). Only the members the app calls.
// JSON shape: {"meetings": [{"StartDate", "EndDate" (e.g. 2026-01-05), "StartTime", "EndTime" (e.g. 9:00 AM),
//              "Days" (e.g. MWF), "location": {"name", "buildingName", "buildingId", "room"}}]}
package com.c.a.model;

import com.mobile.core.model.MeetingLocation;

import java.util.Hashtable;
import java.util.List;

public class MeetingSchedule extends JsonDocument {

	public MeetingSchedule(Hashtable root) {
		super(root);
	}

	public MeetingTime[] getMeetings() {
		List<Hashtable> tables = tables(get("meetings"));
		MeetingTime[] out = new MeetingTime[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new MeetingTime(tables.get(i));
		}
		return out;
	}

	/** One meeting time of a section. */
	public static class MeetingTime extends JsonDocument {

		public MeetingTime(Hashtable root) {
			super(root);
		}

		public String getValue(String key) {
			return getString(key);
		}

		public String getStartDate() {
			return getString("StartDate");
		}

		public String getEndDate() {
			return getString("EndDate");
		}

		public String getStartTime() {
			return getString("StartTime");
		}

		public String getEndTime() {
			return getString("EndTime");
		}

		/** Where it meets, or null. */
		public MeetingLocation getLocation() {
			Object location = get("location");
			return location instanceof Hashtable ? new MeetingLocation((Hashtable) location) : null;
		}
	}
}
