package ca.torvotix.common.events;

import ca.torvotix.common.model.ListSection;

/**
 * Posted when a course row in the notification feed is checked or unchecked in select mode.
 */
public class CourseSelectedEvent {
	public final ListSection section;
	public final boolean selected;

	public CourseSelectedEvent(ListSection section, boolean selected) {
		this.section = section;
		this.selected = selected;
	}
}
