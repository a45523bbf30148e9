// Stand-in for the vendor SDK's instructors of a class (outside code, not served by any registry): only the
// members the app calls. Read from the class record's "instructors" member:
//   "instructors": [{"instructorName": "..."}...]        (a single object counts as a list of one)
package com.mobile.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;
import java.util.List;

public class InstructorInfo extends JsonDocument {

	private InstructorInfo(Hashtable root) {
		super(root);
	}

	/** The instructors of a class record; null when the record has no "instructors" member. */
	public static InstructorInfo forClass(JsonDocument classItem) {
		if (classItem == null || classItem.get("instructors") == null) {
			return null;
		}
		Hashtable root = new Hashtable();
		root.put("instructors", classItem.get("instructors"));
		return new InstructorInfo(root);
	}

	public InstructorList.Instructor[] getInstructors() {
		List<Hashtable> tables = tables(get("instructors"));
		InstructorList.Instructor[] instructors = new InstructorList.Instructor[tables.size()];
		for (int i = 0; i < instructors.length; i++) {
			instructors[i] = new InstructorList.Instructor(tables.get(i));
		}
		return instructors;
	}
}
