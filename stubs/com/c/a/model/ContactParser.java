// Stand-in for the vendor SDK's contacts parser (outside code, not served by any registry): the user's own
// directory contacts (advisors etc.). Only the members the app calls.
// JSON shape read by parse(Body):
//   {"contacts": [{"id", "prefix", "firstName", "lastName", "userName", "description", "email", "phone",
//     "isPrimary": "true"|"false"}]}   (a bare array counts as the contacts)
package com.c.a.model;

import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class ContactParser extends JsonDocument {

	private ContactParser(Hashtable root) {
		super(root);
	}

	/** The contacts in a body; an unreadable body gives none. */
	public static ContactParser parse(Body body) {
		return new ContactParser(parseObject(body, "contacts"));
	}

	public Contact[] getContacts() {
		List<Hashtable> tables = tables(get("contacts"));
		Contact[] out = new Contact[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new Contact(tables.get(i));
		}
		return out;
	}

	public static class Contact extends JsonDocument {

		Contact(Hashtable root) {
			super(root);
		}

		public String getId() {
			return getString("id");
		}

		public String getPrefix() {
			return getString("prefix");
		}

		public String getFirstName() {
			return getString("firstName");
		}

		public String getLastName() {
			return getString("lastName");
		}

		public String getUserName() {
			return getString("userName");
		}

		public String getDescription() {
			return getString("description");
		}

		public String getEmail() {
			return getString("email");
		}

		public String getPhone() {
			return getString("phone");
		}

		public String getIsPrimary() {
			return getString("isPrimary");
		}
	}
}
