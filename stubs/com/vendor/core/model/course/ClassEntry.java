// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): one class (section) of a course; fields, accessors and JSON shape are ClassSection's.
package com.vendor.core.model.course;

import com.sdk.core.model.course.ClassSection;

import java.util.Hashtable;

public class ClassEntry extends ClassSection {

	public ClassEntry(Hashtable data) {
		super(data);
	}
}
