// Stand-in for the vendor SDK's assignment list of a course (outside code, not served by any registry):
// only the members the app calls.
// JSON shape read by parse: the body of a section's "/assignments", which the course-items list (ItemResult)
// reads too:
//   {"Items": [<assignment>...]}        (a bare array body counts as "Items")
//   <assignment> = {"AssignmentKey", "title", "DueDate" ("/Date(ms)/", ms, RFC 822 or ISO 8601), ...}
package com.mobile.core.model;

import com.appkit.core.model.AssignmentItem;
import com.c.a.model.JsonDocument;

import java.util.Hashtable;
import java.util.List;

public class AssignmentList extends JsonDocument {

	private AssignmentList(Hashtable root) {
		super(root);
	}

	/** The list in a response body; never null (an unreadable body gives an empty list). */
	public static AssignmentList parse(Body body) {
		return new AssignmentList(parseObject(body, "Items"));
	}

	public AssignmentItem.Entry[] getItems() {
		List<Hashtable> tables = tables(get("Items"));
		AssignmentItem.Entry[] items = new AssignmentItem.Entry[tables.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new AssignmentItem.Entry(tables.get(i));
		}
		return items;
	}
}
