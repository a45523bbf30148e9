package ca.torvotix.common.events;

import com.c.a.model.CourseList;

/**
 * Posted when a course header in the notification feed is tapped.
 */
public class CoursesClickEvent {
	public final CourseList.CourseItem course;

	public CoursesClickEvent(CourseList.CourseItem course) {
		this.course = course;
	}
}
