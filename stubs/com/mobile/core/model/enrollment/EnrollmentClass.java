// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): a class as held in the shopping cart, the drop and the swap selections; fields, accessors and JSON shape are ClassSection's.
// It is a ClassInfo.Entry, so the class list screens take it as they take the others.
package com.mobile.core.model.enrollment;

import com.core.config.model.ClassInfo;

import java.util.Hashtable;

public class EnrollmentClass extends ClassInfo.Entry {

	public EnrollmentClass(Hashtable data) {
		super(data);
	}
}
