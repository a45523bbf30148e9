// Stand-in for the vendor SDK's list of course items (outside code, not served by any registry): only the
// members the app calls. A course's due-dated items (assignments, discussions).
// JSON shape read by parse:
//   {"Items": [<item>...]}        (a bare array body counts as "Items")
//   <item> = {"uniqueId", "title", "DueDate" (or "dueDate"; "/Date(ms)/", ms, RFC 822 or ISO 8601), ...}
package com.mobile.framework.model;

import com.c.a.model.JsonDocument;
import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class ItemResult extends JsonDocument {

	protected ItemResult(Hashtable root) {
		super(root);
	}

	/** The list in a response body; never null (an unreadable body gives an empty list). */
	public static ItemResult parse(Body body) {
		return new ItemResult(parseObject(body, "Items"));
	}

	public Item[] getItems() {
		List<Hashtable> tables = tables(get("Items"));
		Item[] items = new Item[tables.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(tables.get(i));
		}
		return items;
	}

	/** One item; an assignment is one of these (an item with a due date). */
	public static class Item extends com.appkit.core.model.AssignmentItem.Entry {

		public Item(Hashtable root) {
			super(root);
		}

		public void setField(String key, String value) {
			put(key, value);
		}
	}
}
