// Stand-in for the vendor SDK's class attribute (outside code, not served by any registry): one code/label
// pair of a term's class attributes, the same record as AttributeGroup.ClassAttribute (row
// {"code": "...", "description": "..."}); getKey() gives the code, getValue() the label.
package com.mobile.sdk.model.attribute;

import com.campus.sdk.model.AttributeGroup;

import java.util.Hashtable;

public class Attribute extends AttributeGroup.ClassAttribute {

	public Attribute(Hashtable row) {
		super(row);
	}
}
