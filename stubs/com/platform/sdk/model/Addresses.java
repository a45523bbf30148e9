// Stand-in for the vendor SDK's postal addresses of a campus record (outside code, not served by any registry): only
// the members the app calls. Built by the record (com.c.a.model.Section.CampusRole) from its member value:
//   [{"text": "..."}...]        (a single object counts as a list of one)
package com.platform.sdk.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;
import java.util.List;

public class Addresses extends JsonDocument {

	/** value: the record's member, a HashtableList of tables or one table. */
	public Addresses(Object value) {
		super(new Hashtable());
		put("entries", value);
	}

	public Entry[] getEntries() {
		List<Hashtable> tables = tables(get("entries"));
		Entry[] entries = new Entry[tables.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new Entry(tables.get(i));
		}
		return entries;
	}

	public static class Entry extends JsonDocument {

		public Entry(Hashtable root) {
			super(root);
		}

		public String getText() {
			return getString("text");
		}
	}
}
