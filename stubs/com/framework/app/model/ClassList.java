// Stand-in for the vendor SDK's class search result (outside code, not served by any registry):
// only the members the app calls. JSON shape: {"classes":[ class records, see ClassSection ]}.
package com.framework.app.model;

import com.core.config.model.ClassInfo;
import com.core.config.model.ServiceResponse;
import com.mobile.core.model.Body;

import java.util.Hashtable;

public class ClassList {

	private final ClassItem[] classes;

	private ClassList(ClassItem[] classes) {
		this.classes = classes;
	}

	/** Reads a search reply; a body that is not JSON, or has no "classes" list, gives no classes. */
	public static ClassList parse(Body body) {
		ServiceResponse response = ServiceResponse.parse(body);
		Hashtable[] rows = (response == null) ? new Hashtable[0] : response.getRows("classes");
		ClassItem[] classes = new ClassItem[rows.length];
		for (int i = 0; i < rows.length; i++) {
			classes[i] = new ClassItem(rows[i]);
		}
		return new ClassList(classes);
	}

	public ClassItem[] getClasses() {
		return classes;
	}

	/**
	 * The class record (fields, accessors and JSON shape in ClassSection); also a ClassInfo.Entry, so a list
	 * of the given classes (EnrollmentTasks.LoadClassesTask) serves the screens holding either name.
	 */
	public static class ClassItem extends ClassInfo.Entry {

		public ClassItem(Hashtable data) {
			super(data);
		}
	}
}
