package ca.torvotix.comparators;

import com.c.a.model.FeedResult;

import java.util.Comparator;

/**
 * Agenda items in time order: by start time, or the item time when there is none.
 */
public class LegacyItemComparator implements Comparator<FeedResult.Item> {

	@Override
	public int compare(FeedResult.Item a, FeedResult.Item b) {
		return Long.compare(timeOf(a), timeOf(b));
	}

	private static long timeOf(FeedResult.Item item) {
		long start = item.getStartTime();
		return start > 0 ? start : item.getTimestamp();
	}
}
