/*
 * Orders feed items by timestamp, largest first, by swapping the arguments to Long.compare.
 */
package ca.torvotix.comparators;

import com.c.a.model.FeedResult;

import java.util.Comparator;

/**
 * Feed items newest first.
 */
public class Descending implements Comparator<FeedResult.Item> {

	@Override
	public int compare(FeedResult.Item a, FeedResult.Item b) {
		return Long.compare(b.getTimestamp(), a.getTimestamp());
	}
}
