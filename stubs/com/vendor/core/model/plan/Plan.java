// Stand-in for the vendor SDK's planner record under this name (outside code, not served by any
// registry): one course in the student's planner; members and JSON shape are PlanItem's.
package com.vendor.core.model.plan;

import com.core.app.model.planner.PlanItem;

import java.util.Hashtable;

public class Plan extends PlanItem {

	public Plan(Hashtable data) {
		super(data);
	}
}
