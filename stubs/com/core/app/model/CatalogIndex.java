// Stand-in for the vendor SDK's class attribute index (outside code, not served by any registry): the app uses only
// its nested Entry, a code/label pair whose members and JSON shape are AttributeGroup.ClassAttribute's.
package com.core.app.model;

import com.campus.sdk.model.AttributeGroup;

import java.util.Hashtable;

public class CatalogIndex {

	public static class Entry extends AttributeGroup.ClassAttribute {

		public Entry(Hashtable row) {
			super(row);
		}
	}
}
