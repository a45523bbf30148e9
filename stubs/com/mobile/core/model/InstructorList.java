// Stand-in for the vendor SDK's instructor list (outside code, not served by any registry): only the
// members the app calls. An instructor: {"instructorName", ...}.
package com.mobile.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;

public class InstructorList {

	public static class Instructor extends JsonDocument {

		public Instructor(Hashtable root) {
			super(root);
		}

		public Object getValue(String key) {
			return get(key);
		}
	}
}
