// Stand-in for the vendor SDK's course model (outside code, not served by any registry): the app
// uses only its nested CourseSection, one course in the student's planner, whose members and JSON
// shape are PlanItem's.
package com.campus.core.model;

import com.core.app.model.planner.PlanItem;

import java.util.Hashtable;

public class CourseModel {

	public static class CourseSection extends PlanItem {

		public CourseSection(Hashtable data) {
			super(data);
		}
	}
}
