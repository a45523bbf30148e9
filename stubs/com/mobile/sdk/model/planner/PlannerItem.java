// Stand-in for the vendor SDK's planner record under this name (outside code, not served by any
// registry): one course in the student's planner; members and JSON shape are PlanItem's.
package com.mobile.sdk.model.planner;

import com.core.app.model.planner.PlanItem;

import java.util.Hashtable;

public class PlannerItem extends PlanItem {

	public PlannerItem(Hashtable data) {
		super(data);
	}
}
