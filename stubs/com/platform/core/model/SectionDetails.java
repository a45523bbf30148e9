// Stand-in for the vendor SDK's numbers (details) of a campus record (outside code, not served by any registry): only
// the members the app calls. Built by the record (com.c.a.model.Section.CampusRole) from its member value:
//   [{"number": "..."}...]        (a single object counts as a list of one)
package com.platform.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;
import java.util.List;

public class SectionDetails extends JsonDocument {

	/** value: the record's member, a HashtableList of tables or one table. */
	public SectionDetails(Object value) {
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

		public String getNumber() {
			return getString("number");
		}
	}
}
