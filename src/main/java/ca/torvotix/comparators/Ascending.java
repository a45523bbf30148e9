/*
 * Orders feed items by timestamp, smallest first; Long.compare avoids the overflow of subtracting
 * two longs.
 */
package ca.torvotix.comparators;

import com.c.a.model.FeedResult;

import java.util.Comparator;

/**
 * Feed items oldest first.
 */
public class Ascending implements Comparator<FeedResult.Item> {

	@Override
	public int compare(FeedResult.Item a, FeedResult.Item b) {
		return Long.compare(a.getTimestamp(), b.getTimestamp());
	}
}
