// Stand-in for the vendor SDK's academic career list reply (outside code, not served by any
// registry): the app uses only its nested Career.
// JSON shape: {"careers":[{"code":"UGRD","name":"Undergraduate"}, ...]}, every value a string
// (rows read with ServiceResponse.getRows("careers")).
package com.campus.app.model;

import java.util.Hashtable;

public class CareerResponse {

	public static class Career {

		private final String code;

		private final String name;

		/** row: one object of the "careers" list. */
		public Career(Hashtable row) {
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
