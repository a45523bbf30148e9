// Stand-in for the vendor SDK's enrollment record (outside code, not served by any registry): an enrolled or
// selected class, built by the app from a class record's table (the registration server's class JSON, see
// com.sdk.core.model.course.ClassSection: "institution", "termNo", "classNo", "courseId", "offerNumber",
// "section", "description", "acadCareer", "classAutoEnrollList", ...). Only the members the app calls.
package com.c.a.model;

import java.util.Collection;
import java.util.Hashtable;

public class EnrollmentList {

	public static class Enrollment extends JsonDocument {

		public Enrollment(Hashtable data) {
			super(data);
		}

		/** The class record's table (shared, not copied). */
		public Hashtable getData() {
			return root;
		}

		public Hashtable getRawData() {
			return root;
		}

		public String getAttribute(Object key) {
			return getString(key);
		}

		public String getAttributeString(Object key) {
			return getString(key);
		}

		public String getField(Object key) {
			return getString(key);
		}

		public String getValue(Object key) {
			return getString(key);
		}

		/** The items of a list member, or null when there is none. */
		public Object[] getAttributeArray(String key) {
			Object value = get(key);
			return value instanceof Collection ? ((Collection) value).toArray() : null;
		}

		public String getInstitution() {
			return getString("institution");
		}

		public String getTermNo() {
			return getString("termNo");
		}

		public String getClassNo() {
			return getString("classNo");
		}

		public String getClassNumber() {
			return getClassNo();
		}

		public String getId() {
			return getClassNo();
		}

		public String getCourseId() {
			return getString("courseId");
		}

		public String getOfferNumber() {
			return getString("offerNumber");
		}

		public String getClassTitle() {
			return getString("section");
		}

		public String getDescription() {
			return getString("description");
		}

		public String getDisplayName() {
			return getDescription();
		}

		public String getTitle() {
			return getDescription();
		}
	}
}
