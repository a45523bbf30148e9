// Stand-in for the vendor SDK's subject list reply (outside code, not served by any registry): the
// app uses only its nested Subject.
// JSON shape: {"subjects":[{"code":"ACCT","name":"Accounting"}, ...]}, every value a string
// (rows read with ServiceResponse.getRows("subjects")).
package com.campus.app.model;

import java.util.Hashtable;

public class SubjectResponse {

	public static class Subject {

		private final String code;

		private final String name;

		/** row: one object of the "subjects" list. */
		public Subject(Hashtable row) {
			Object code = (row == null) ? null : row.get("code");
			Object name = (row == null) ? null : row.get("name");
			this.code = (code == null) ? null : String.valueOf(code);
			this.name = (name == null) ? null : String.valueOf(name);
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}
	}
}
