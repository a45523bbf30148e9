// Stand-in for the vendor SDK's class attribute pair under this name (outside code, not served by
// any registry): one code/label pair of a term's class attributes; members and JSON shape are AttributeGroup.ClassAttribute's.
package com.vendor.core.model.catalog;

import com.campus.sdk.model.AttributeGroup;

import java.util.Hashtable;

public class CatalogItem extends AttributeGroup.ClassAttribute {

	public CatalogItem(Hashtable row) {
		super(row);
	}
}
