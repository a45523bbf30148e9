// Stand-in for the vendor SDK's string helpers (outside code, not served by any registry): only the
// members the app calls.
package com.platform.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/** True for null, "" or only white space. */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean hasText(String value) {
		return !isBlank(value);
	}

	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	/** A new list holding the items of a, then those of b; a null list counts as empty. */
	public static <T> List<T> concat(List<? extends T> a, List<? extends T> b) {
		List<T> result = new ArrayList<T>();
		if (a != null) {
			result.addAll(a);
		}
		if (b != null) {
			result.addAll(b);
		}
		return result;
	}

	/** Form-encodes a query value as UTF-8 ("a b&c" gives "a+b%26c"); null gives "". */
	public static String urlEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encodes a path segment or query value, spaces as %20 ("a b/c" gives "a%20b%2Fc"); null gives "". */
	public static String encode(String value) {
		return urlEncode(value).replace("+", "%20");
	}

	/** The integer in the trimmed text, or 0 when there is none. */
	public static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int toInt(String value) {
		return parseInt(value);
	}

	/** The current time in milliseconds since the epoch. */
	public static long now() {
		return System.currentTimeMillis();
	}

	public static long nowMillis() {
		return now();
	}

	public static long currentTime() {
		return now();
	}

	public static long currentTimeMillis() {
		return now();
	}
}
