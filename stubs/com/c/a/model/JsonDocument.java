// Stand-in for the vendor SDK's JSON document (outside code, not served by any registry): a JSON object held
// as a Hashtable (objects are Hashtables, arrays HashtableLists, see JsonReader). The SDK's parsed records
// extend it, and so do app classes (Module, CategorySource, ItemResult.Item). Only the members the app calls,
// plus the small helpers the records share.
package com.c.a.model;

import com.app.parsers.JsonWriter;
import com.campus.app.util.HashtableList;
import com.platform.core.json.JsonReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class JsonDocument {

	protected final Hashtable root;

	public JsonDocument(Hashtable root) {
		this.root = root == null ? new Hashtable() : root;
	}

	/** Parses a JSON object text; anything else throws IllegalArgumentException. */
	public JsonDocument(String json) {
		Object parsed = new JsonReader().parse(json);
		if (!(parsed instanceof Hashtable)) {
			throw new IllegalArgumentException("not a JSON object");
		}
		this.root = (Hashtable) parsed;
	}

	public Hashtable getRoot() {
		return root;
	}

	/** The raw value: a String, Number, Boolean, Hashtable or HashtableList, or null. */
	public Object get(Object key) {
		return key == null ? null : root.get(key);
	}

	/** The value as text (numbers and booleans as written), or null for a missing value, list or object. */
	public String getString(Object key) {
		Object value = get(key);
		if (value == null || value instanceof Hashtable || value instanceof Collection
				|| value instanceof Object[] || value instanceof JsonDocument) {
			return null;
		}
		return String.valueOf(value);
	}

	/** Sets a value; null removes it. */
	@SuppressWarnings("unchecked")
	public void put(String key, Object value) {
		if (value == null) {
			root.remove(key);
		} else {
			root.put(key, value);
		}
	}

	/** The JSON text of the document. */
	@Override
	public String toString() {
		String json = new JsonWriter().toJson(root);
		return json == null ? "{}" : json;
	}

	/** The objects of an array member (a single object counts as an array of one). */
	protected static List<Hashtable> tables(Object value) {
		List<Hashtable> out = new ArrayList<Hashtable>();
		if (value instanceof Hashtable) {
			out.add((Hashtable) value);
		} else if (value instanceof HashtableList) {
			HashtableList list = (HashtableList) value;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof Hashtable) {
					out.add((Hashtable) list.get(i));
				}
			}
		}
		return out;
	}

	/** Parses a response body that holds a JSON object; an empty table when it holds none. */
	protected static Hashtable parseObject(Object body) {
		Object parsed = body == null ? null : new JsonReader().parse(body.toString());
		return parsed instanceof Hashtable ? (Hashtable) parsed : new Hashtable();
	}

	/** Parses a response body; an array body is wrapped as {key: [...]}. */
	protected static Hashtable parseObject(Object body, String arrayKey) {
		Object parsed = body == null ? null : new JsonReader().parse(body.toString());
		if (parsed instanceof HashtableList) {
			Hashtable table = new Hashtable();
			table.put(arrayKey, parsed);
			return table;
		}
		return parsed instanceof Hashtable ? (Hashtable) parsed : new Hashtable();
	}
}
