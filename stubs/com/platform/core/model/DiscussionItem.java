// Stand-in for the vendor SDK's discussion items of a course (outside code, not served by any registry):
// the course-items list (ItemResult) as the discussion-items request returns it; same JSON shape:
//   {"Items": [<item>...]}        (a bare array body counts as "Items")
package com.platform.core.model;

import com.mobile.core.model.Body;
import com.mobile.framework.model.ItemResult;

import java.util.Hashtable;

public class DiscussionItem extends ItemResult {

	private DiscussionItem(Hashtable root) {
		super(root);
	}

	/** The items in a response body; never null (an unreadable body gives an empty list). */
	public static DiscussionItem parse(Body body) {
		return new DiscussionItem(parseObject(body, "Items"));
	}
}
