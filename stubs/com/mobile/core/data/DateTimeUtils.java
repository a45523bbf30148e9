// Stand-in for the vendor SDK's date helpers (outside code, not served by any registry): only the member
// the app calls, handed on to com.c.a.util.AppUtils.parseTimestamp, the SDK's one date parser.
package com.mobile.core.data;

import com.c.a.util.AppUtils;

public class DateTimeUtils {

	/** Milliseconds since the epoch; 0 for null, empty or unreadable text. */
	public static long parseTimestamp(String text) {
		return AppUtils.parseTimestamp(text);
	}
}
