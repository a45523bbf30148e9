// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): the class record itself (fields, accessors and JSON shape in ClassSection) and, as
// ClassInfo.Entry, the same record as the class list screens hold it.
package com.core.config.model;

import com.sdk.core.model.course.ClassSection;

import java.util.Hashtable;

public class ClassInfo extends ClassSection {

	public ClassInfo(Hashtable data) {
		super(data);
	}

	public static class Entry extends ClassInfo {

		public Entry(Hashtable data) {
			super(data);
		}
	}
}
