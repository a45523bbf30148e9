// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): a class the student is enrolled in; fields, accessors and JSON shape are ClassSection's.
package com.campus.sdk.model.enrolled;

import com.sdk.core.model.course.ClassSection;

import java.util.Hashtable;

public class EnrolledClass extends ClassSection {

	public EnrolledClass(Hashtable data) {
		super(data);
	}
}
