// Stand-in for the vendor SDK's campus list reply (outside code, not served by any registry): the
// app uses only its nested Campus (CampusList.Campus is the same class, inherited).
// JSON shape: {"campuses":[{"code":"MAIN","name":"Main Campus","collegeCode":"COL1"}, ...]}, every
// value a string (rows read with ServiceResponse.getRows("campuses")).
package com.campus.app.model;

import java.util.Hashtable;

public class CampusResponse {

	public static class Campus {

		private final Hashtable<?, ?> row;

		/** row: one object of the "campuses" list. */
		public Campus(Hashtable row) {
			this.row = (row == null) ? new Hashtable<String, Object>() : row;
		}

		private String text(String key) {
			Object value = row.get(key);
			return (value == null) ? null : String.valueOf(value);
		}

		public String getCode() {
			return text("code");
		}

		public String getName() {
			return text("name");
		}

		public String getCollegeCode() {
			return text("collegeCode");
		}
	}
}
