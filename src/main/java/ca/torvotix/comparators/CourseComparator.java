package ca.torvotix.comparators;

import ca.torvotix.common.model.CourseListItem;

import com.c.a.model.CourseList;

import java.util.Comparator;

/**
 * Courses: course sections (CourseList.CourseItem) in their own order, module entries (CourseListItem) by position. Typed Object because both are sorted with it.
 */
public class CourseComparator implements Comparator<Object> {

	private final PositionComparator byPosition = new PositionComparator();

	@Override
	public int compare(Object a, Object b) {
		if (a instanceof CourseListItem) {
			return byPosition.compare((CourseListItem) a, (CourseListItem) b);
		}
		return ((CourseList.CourseItem) a).compareTo((CourseList.CourseItem) b);
	}
}
