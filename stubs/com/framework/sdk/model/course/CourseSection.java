// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): one class (section) of a course; fields, accessors and JSON shape are ClassSection's.
package com.framework.sdk.model.course;

import com.sdk.core.model.course.ClassSection;

import java.util.Hashtable;

public class CourseSection extends ClassSection {

	public CourseSection(Hashtable data) {
		super(data);
	}
}
