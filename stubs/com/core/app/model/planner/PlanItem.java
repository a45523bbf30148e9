// Stand-in for the vendor SDK's planner record (outside code, not served by any registry): one
// course in the student's planner for a term, only the members the app calls. The app's other
// names for it (CourseModel.CourseSection, PlannerCourse, PlannerItem, PlannedClass, Plan,
// ClassSearchCriteria) extend it and add nothing but their constructor.
// JSON shape of the planner reply: {"planner":[{"courseId":"000123","subject":"ACCT","catalogNo":"101",
//   "courseTitle":"Intro to Accounting","subjectDescr":"Accounting","termNo":"2231",
//   "termShortDesc":"Fall 2023","acadCareer":"UGRD"}, ...]}, every value a string
// (rows read with ServiceResponse.getRows("planner")).
package com.core.app.model.planner;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;

public class PlanItem extends JsonDocument {

	public PlanItem(Hashtable data) {
		super(data);
	}

	/** A field as text; null when missing or not a scalar. */
	public String getField(Object key) {
		return getString(key);
	}

	public String getValue(Object key) {
		return getField(key);
	}

	public String getCourseId() {
		return getField("courseId");
	}

	public String getId() {
		return getCourseId();
	}

	public String getSubject() {
		return getField("subject");
	}

	public String getCatalogNo() {
		return getField("catalogNo");
	}

	public String getCatalogNumber() {
		return getCatalogNo();
	}

	public String getCourseTitle() {
		return getField("courseTitle");
	}

	public String getDescription() {
		return getCourseTitle();
	}
}
