// Stand-in for the chat service SDK's paged user-list query (outside code, not served by any registry;
// the SDK's obfuscated names are kept as this code sees them).
package com.e.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a list of users: a(int) sets the page size, a(b_2) delivers the next page (an empty
 * page once the list is exhausted).
 */
public class v {

	/** Receives one page, or a null list with the error. */
	public interface b_2 {
		void a(List<t> list, s e);
	}

	private final List<t> users;
	private int limit = 20;
	private int position;

	v(List<t> users) {
		this.users = users;
	}

	/** Sets the page size. */
	public void a(int limit) {
		this.limit = limit;
	}

	/** Delivers the next page to the handler. */
	public void a(b_2 handler) {
		if (!r.isConnected()) {
			handler.a(null, new s("Not connected"));
			return;
		}
		int end = Math.min(users.size(), position + limit);
		List<t> page = new ArrayList<t>(users.subList(Math.min(position, end), end));
		position = end;
		handler.a(page, null);
	}
}
