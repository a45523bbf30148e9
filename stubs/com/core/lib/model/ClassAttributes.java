// Stand-in for the vendor SDK's class attribute list (outside code, not served by any registry): the app uses only
// its nested Attribute, a code/label pair whose members and JSON shape are AttributeGroup.ClassAttribute's.
package com.core.lib.model;

import com.campus.sdk.model.AttributeGroup;

import java.util.Hashtable;

public class ClassAttributes {

	public static class Attribute extends AttributeGroup.ClassAttribute {

		public Attribute(Hashtable row) {
			super(row);
		}
	}
}
