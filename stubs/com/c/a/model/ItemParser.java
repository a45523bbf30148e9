// Stand-in for the vendor SDK's item parser (outside code, not served by any registry): a profile answer.
// Only the members the app calls.
// JSON shape read by parse(Body): {"items": [{...profile fields...}]} (a bare array counts as the items).
package com.c.a.model;

import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class ItemParser extends JsonDocument {

	private ItemParser(Hashtable root) {
		super(root);
	}

	/** The items in a body; an unreadable body gives none. */
	public static ItemParser parse(Body body) {
		return new ItemParser(parseObject(body, "items"));
	}

	public boolean isEmpty() {
		return tables(get("items")).isEmpty();
	}

	/** The first item, or null when there is none. */
	public Item getItem() {
		List<Hashtable> tables = tables(get("items"));
		return tables.isEmpty() ? null : new Item(tables.get(0));
	}

	public static class Item extends JsonDocument {

		Item(Hashtable root) {
			super(root);
		}
	}
}
