// Stand-in for the vendor SDK's assignment record (outside code, not served by any registry): only the
// members the app calls. An assignment's fields ("AssignmentKey", "title", "DueDate", ...) are read with
// getString.
package com.appkit.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;

public class AssignmentItem {

	public static class Entry extends JsonDocument {

		public Entry(Hashtable root) {
			super(root);
		}
	}
}
