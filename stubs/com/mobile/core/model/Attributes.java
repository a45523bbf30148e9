// Stand-in for the vendor SDK's class attributes under a second name (outside code, not served by any
// registry): Attributes.Attribute is the class attribute record (com.mobile.sdk.model.attribute.Attribute).
package com.mobile.core.model;

import java.util.Hashtable;

public class Attributes {

	public static class Attribute extends com.mobile.sdk.model.attribute.Attribute {

		public Attribute(Hashtable row) {
			super(row);
		}
	}
}
