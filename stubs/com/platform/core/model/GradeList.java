// Stand-in for the vendor SDK's grade list of a course section (outside code, not served by any registry):
// only the members the app calls.
// JSON shape read by parse:
//   {"Grades": [<grade>...]}        (a bare array body counts as "Grades")
//   <grade> = {"title", "grade", "points", ...}
package com.platform.core.model;

import com.c.a.model.JsonDocument;
import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class GradeList extends JsonDocument {

	private GradeList(Hashtable root) {
		super(root);
	}

	/** The grades in a response body; never null (an unreadable body gives an empty list). */
	public static GradeList parse(Body body) {
		return new GradeList(parseObject(body, "Grades"));
	}

	public Grade[] getGrades() {
		List<Hashtable> tables = tables(get("Grades"));
		Grade[] grades = new Grade[tables.size()];
		for (int i = 0; i < grades.length; i++) {
			grades[i] = new Grade(tables.get(i));
		}
		return grades;
	}

	/** One grade; its fields are read with getString. */
	public static class Grade extends JsonDocument {

		public Grade(Hashtable root) {
			super(root);
		}
	}
}
