// Stand-in for the vendor SDK's list of a course section's people (outside code, not served by any
// registry): the user directory (UserDirectory) as the list request returns it; same JSON shape:
//   {"Users": [<user>...]}        (a bare array body counts as "Users")
package com.platform.core.model;

import com.app.core.model.UserDirectory;
import com.mobile.core.model.Body;

import java.util.Hashtable;

public class ItemList extends UserDirectory {

	private ItemList(Hashtable root) {
		super(root);
	}

	/** The list in a response body; never null (an unreadable body gives an empty list). */
	public static ItemList parse(Body body) {
		return new ItemList(parseObject(body, "Users"));
	}
}
