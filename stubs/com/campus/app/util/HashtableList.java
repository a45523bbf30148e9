// Stand-in for the vendor SDK's list type inside Hashtable documents (outside code, not served by any
// registry): a JSON array read into a document comes back as this list.
package com.campus.app.util;

import java.util.Vector;

public class HashtableList extends Vector<Object> {

	public Object getItem(int index) {
		return get(index);
	}
}
