// Stand-in for the vendor SDK's date helpers (outside code, not served by any registry): only the member
// the app calls. Dates are read by com.c.a.util.AppUtils.parseTimestamp, the SDK's one date parser.
package com.platform.core.data;

import com.c.a.util.AppUtils;

public class DateUtils {

	/** Milliseconds since the epoch for a number or a date text; 0 for null or unreadable values. */
	public static long toMillis(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return AppUtils.parseTimestamp(String.valueOf(value));
	}
}
