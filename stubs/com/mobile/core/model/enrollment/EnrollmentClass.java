// Stand-in for the vendor SDK's class record under this name (outside code, not served by any
// registry): a class as held in the shopping cart, the drop and the swap selections; fields, accessors and JSON shape are ClassSection's.
package com.mobile.core.model.enrollment;

import com.sdk.core.model.course.ClassSection;

import java.util.Hashtable;

public class EnrollmentClass extends ClassSection {

	public EnrollmentClass(Hashtable data) {
		super(data);
	}
}
