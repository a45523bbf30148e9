/*
 * Orders entries by the order field ascending, ties by title with case ignored and null last; for
 * example order 2 sorts before order 10.
 */
package ca.torvotix.comparators;

import ca.torvotix.common.model.CourseListItem;

import java.util.Comparator;

/**
 * Sidebar entries by order, then title.
 */
public class ModuleOrderComparator implements Comparator<CourseListItem> {

	@Override
	public int compare(CourseListItem a, CourseListItem b) {
		int c = Integer.compare(a.order, b.order);
		return c != 0 ? c : SectionComparator.order(a.title, b.title);
	}
}
