// Stand-in for the vendor SDK's user directory of a course section (outside code, not served by any
// registry): only the members the app calls.
// JSON shape (the body of a section's user list, see ItemList.parse):
//   {"Users": [<user>...]}        (a bare array body counts as "Users")
//   <user> = {"FirstName", "LastName", "UserName", "isFaculty": true|"true"}
package com.app.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;
import java.util.List;

public class UserDirectory extends JsonDocument {

	protected UserDirectory(Hashtable root) {
		super(root);
	}

	public User[] getUsers() {
		List<Hashtable> tables = tables(get("Users"));
		User[] users = new User[tables.size()];
		for (int i = 0; i < users.length; i++) {
			users[i] = new User(tables.get(i));
		}
		return users;
	}

	public static class User extends JsonDocument {

		public User(Hashtable root) {
			super(root);
		}

		public String getFirstName() {
			return getString("FirstName");
		}

		public String getLastName() {
			return getString("LastName");
		}

		public String getUserName() {
			return getString("UserName");
		}

		public boolean isFaculty() {
			return Boolean.parseBoolean(getString("isFaculty"));
		}
	}
}
