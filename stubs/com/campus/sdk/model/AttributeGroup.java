// Stand-in for the vendor SDK's class attribute list (outside code, not served by any registry):
// the app uses only its nested ClassAttribute, one code/label pair of a term's class attributes
// (and, under the names CatalogItem, CatalogIndex.Entry, ClassAttributes.Attribute and
// TermDescriptions.Description, the same pair). JSON shape of the list the registration server
// sends for a term: {"attributes":[{"code":"ONLN","description":"Online delivery"}, ...]}
// (rows read with ServiceResponse.getRows("attributes")).
package com.campus.sdk.model;

import java.util.Hashtable;

public class AttributeGroup {

	public static class ClassAttribute {

		private final String code;

		private final String description;

		/** row: one object of the "attributes" list. */
		public ClassAttribute(Hashtable row) {
			Object code = (row == null) ? null : row.get("code");
			Object description = (row == null) ? null : row.get("description");
			this.code = (code == null) ? null : String.valueOf(code);
			this.description = (description == null) ? null : String.valueOf(description);
		}

		public String getCode() {
			return code;
		}

		public String getKey() {
			return code;
		}

		public String getDescription() {
			return description;
		}

		public String getValue() {
			return description;
		}
	}
}
