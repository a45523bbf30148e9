// Stand-in for the vendor SDK's planner record under this name (outside code, not served by any
// registry): a planner course whose classes are to be searched (term, course, subject, catalog number); members and JSON shape are PlanItem's.
package com.campus.app.model.search;

import com.core.app.model.planner.PlanItem;

import java.util.Hashtable;

public class ClassSearchCriteria extends PlanItem {

	public ClassSearchCriteria(Hashtable data) {
		super(data);
	}
}
