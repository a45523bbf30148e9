/*
 * Orders entries by the position field ascending, then by title ignoring case with nulls last, so
 * "alpha" and "Beta" at position 3 sort alpha first.
 */
package ca.torvotix.comparators;

import ca.torvotix.common.model.CourseListItem;

import java.util.Comparator;

/**
 * Module entries by position, then title.
 */
public class PositionComparator implements Comparator<CourseListItem> {

	@Override
	public int compare(CourseListItem a, CourseListItem b) {
		int c = Integer.compare(a.position, b.position);
		return c != 0 ? c : SectionComparator.order(a.title, b.title);
	}
}
