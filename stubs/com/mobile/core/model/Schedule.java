// Stand-in for the vendor SDK's class meeting schedule (outside code, not served by any registry):
// only the members the app calls. It is read from a class record's "meetings" list; JSON shape of
// one meeting, every value a string:
//   {"monday":"Y","tuesday":"N","wednesday":"Y","thursday":"N","friday":"N","saturday":"N","sunday":"N",
//    "Pattern":"Weekly","startTime":"9:00 AM","endTime":"10:50 AM","buildingName":"Main Building","room":"E-101"}
package com.mobile.core.model;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Schedule {

	private final Meeting[] meetings;

	/** meetings: the entries of a class record's "meetings" list; entries that are not objects are skipped. */
	public Schedule(Object[] meetings) {
		List<Meeting> list = new ArrayList<Meeting>();
		if (meetings != null) {
			for (Object meeting : meetings) {
				if (meeting instanceof Hashtable) {
					list.add(new Meeting((Hashtable<?, ?>) meeting));
				}
			}
		}
		this.meetings = list.toArray(new Meeting[0]);
	}

	public Meeting[] getMeetings() {
		return meetings;
	}

	public static class Meeting {

		private final Hashtable<?, ?> fields;

		public Meeting(Hashtable<?, ?> fields) {
			this.fields = fields;
		}

		/** A field as text; null when missing. */
		public String get(String key) {
			Object value = (key == null) ? null : fields.get(key);
			return (value == null) ? null : String.valueOf(value);
		}
	}
}
