package ca.torvotix.comparators;

import com.c.a.model.ApiResponse;

import java.util.Comparator;

/**
 * Discussion entries (ApiResponse.Entry) in date order. Typed Object because callers sort lists of Object holding entries.
 */
public class DateComparator implements Comparator<Object> {

	@Override
	public int compare(Object a, Object b) {
		return Long.compare(dateOf((ApiResponse.Entry) a), dateOf((ApiResponse.Entry) b));
	}

	private static long dateOf(ApiResponse.Entry entry) {
		long date = entry.getPrimaryDate();
		return date != 0 ? date : entry.getFallbackDate();
	}
}
