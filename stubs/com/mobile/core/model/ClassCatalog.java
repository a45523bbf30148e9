// Stand-in for the vendor SDK's class catalog (outside code, not served by any registry): the app
// uses only its nested ClassInfo, the class record (fields and JSON shape in ClassSection).
package com.mobile.core.model;

import java.util.Hashtable;

public class ClassCatalog {

	public static class ClassInfo extends com.core.config.model.ClassInfo {

		public ClassInfo(Hashtable data) {
			super(data);
		}
	}
}
