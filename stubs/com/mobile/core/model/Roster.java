// Stand-in for the vendor SDK's course roster (outside code, not served by any registry): only the members
// the app calls. A roster contact holds the fields "FirstName", "LastName", "PreferredName", "UserName" and
// "isFaculty", read with getString.
package com.mobile.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;

public class Roster {

	public static class Contact extends JsonDocument {

		public Contact(Hashtable root) {
			super(root);
		}
	}
}
