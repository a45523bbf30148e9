// Stand-in for the vendor SDK's term descriptions, the labels of a term's class attributes (outside
// code, not served by any registry): the app uses only its nested Description, a code/label pair
// whose members and JSON shape are AttributeGroup.ClassAttribute's.
package com.mobile.core.model;

import com.campus.sdk.model.AttributeGroup;

import java.util.Hashtable;

public class TermDescriptions {

	public static class Description extends AttributeGroup.ClassAttribute {

		public Description(Hashtable row) {
			super(row);
		}
	}
}
