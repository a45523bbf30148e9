// Stand-in for the vendor SDK's logging and time helpers (outside code, not served by any registry): only
// the members the app calls.
package com.c.a.util;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	private static final String TAG = "AppLog";

	private static final Pattern MS_JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	/** Date forms tried in order: RSS (RFC 822), ISO 8601 / Atom, and plain dates. */
	private static final String[] FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"EEE, dd MMM yyyy HH:mm:ss",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
		"yyyy-MM-dd'T'HH:mm:ss'Z'",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyyMMdd'T'HHmmss'Z'",
		"yyyyMMdd'T'HHmmss",
		"yyyy-MM-dd HH:mm:ss",
		"MM/dd/yyyy HH:mm:ss",
		"MM/dd/yyyy",
		"yyyy-MM-dd",
		"yyyyMMdd",
		"MM/dd/yyyy h:mm a",
		"yyyy-MM-dd h:mm a"
	};

	public static void log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void logError(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	/**
	 * Milliseconds since the epoch for a date text: "/Date(ms)/", a plain number of ms, or one of
	 * FORMATS (a trailing "Z" means UTC). 0 for null, empty or unreadable text.
	 */
	public static long parseTimestamp(String text) {
		if (text == null) {
			return 0L;
		}
		String s = text.trim();
		if (s.length() == 0) {
			return 0L;
		}
		Matcher m = MS_JSON_DATE.matcher(s);
		if (m.matches()) {
			return Long.parseLong(m.group(1));
		}
		if (s.matches("-?\\d{10,}")) {
			return Long.parseLong(s);
		}
		for (String format : FORMATS) {
			SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
			if (format.endsWith("'Z'")) {
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d.getTime();
			}
		}
		return 0L;
	}
}
