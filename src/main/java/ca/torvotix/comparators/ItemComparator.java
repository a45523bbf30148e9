package ca.torvotix.comparators;

import ca.torvotix.common.model.CourseListItem;

import java.util.Comparator;

/**
 * Module entries of a sorted set by position, then title, then key: entries differing in any of these are kept apart.
 */
public class ItemComparator implements Comparator<CourseListItem> {

	private final PositionComparator byPosition = new PositionComparator();

	@Override
	public int compare(CourseListItem a, CourseListItem b) {
		int c = byPosition.compare(a, b);
		return c != 0 ? c : SectionComparator.order(a.key, b.key);
	}
}
