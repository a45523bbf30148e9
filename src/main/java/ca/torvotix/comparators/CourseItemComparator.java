package ca.torvotix.comparators;

/**
 * Module entries (sections) by position.
 */
public class CourseItemComparator extends PositionComparator {
}
