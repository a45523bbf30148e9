// Stand-in for the vendor SDK's directory search result (outside code, not served by any registry): the
// people a campus directory search finds. Only the members the app calls.
// JSON shape read by parse(Body):
//   {"totalResults": 42, "contacts": [{"id", "displayName", "preferredName", "firstName", "lastName",
//     "userName", "email", "phone", "category", "organizations": [{"title"}], "photos": [{"value"}]}]}
//   (a bare array counts as the contacts)
package com.c.a.model;

import com.mobile.core.model.Body;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class Campus extends JsonDocument {

	private Campus(Hashtable root) {
		super(root);
	}

	/** The result in a body; an unreadable body gives an empty result. */
	public static Campus parse(Body body) {
		return new Campus(parseObject(body, "contacts"));
	}

	public Contact[] getContacts() {
		List<Hashtable> tables = tables(get("contacts"));
		Contact[] out = new Contact[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new Contact(tables.get(i));
		}
		return out;
	}

	/** A whole-number value, 0 when missing or not a number. */
	public int getInt(String key) {
		String value = getString(key);
		if (value == null) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * One person of the directory. The app also builds contacts from its own tables, with the keys
	 * preferredName/PreferredName, FirstName, LastName, UserName, category, id, email, phone.
	 */
	public static class Contact extends com.mobile.core.model.Roster.Contact {

		public Contact(Hashtable properties) {
			super(properties);
		}

		public String getId() {
			return getString("id");
		}

		/** The preferred name, or null. */
		public String getName() {
			return first("preferredName", "PreferredName");
		}

		public String getFirstName() {
			return first("firstName", "FirstName");
		}

		public String getLastName() {
			return first("lastName", "LastName");
		}

		/** The objects of a list member (e.g. "organizations", "photos"), or null when there is none. */
		public Object[] getArray(String key) {
			Object value = get(key);
			if (value instanceof Collection) {
				return ((Collection) value).toArray();
			}
			return value instanceof Hashtable ? new Object[] {value} : null;
		}

		private String first(String a, String b) {
			String value = getString(a);
			return value != null && value.length() > 0 ? value : getString(b);
		}
	}
}
