// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): the class record itself and, as ClassRecord.Item, the same record as the swap screen
// holds it; fields, accessors and JSON shape are ClassSection's.
package com.campus.app.model.classes;

import com.sdk.core.model.course.ClassSection;

import java.util.Hashtable;

public class ClassRecord extends ClassSection {

	public ClassRecord(Hashtable data) {
		super(data);
	}

	public static class Item extends ClassRecord {

		public Item(Hashtable data) {
			super(data);
		}
	}
}
