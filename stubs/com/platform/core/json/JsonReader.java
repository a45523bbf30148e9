// Stand-in for the vendor SDK's JSON reader (outside code, not served by any registry). Turns JSON text into
// the SDK's document form, handing the parsing on to org.json: an object becomes a Hashtable, an array a
// HashtableList, numbers, booleans and strings stay as they are; null members are left out (a Hashtable
// holds no nulls).
package com.platform.core.json;

import com.campus.app.util.HashtableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Hashtable;
import java.util.Iterator;

public class JsonReader {

	/** The document for a JSON text, or null when the text is null or not JSON. */
	public Object parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			return convert(new JSONTokener(json).nextValue());
		} catch (JSONException e) {
			return null;
		}
	}

	/** Converts an org.json value (JSONObject, JSONArray or a plain value) into the document form. */
	private static Object convert(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object member = convert(object.opt(key));
				if (member != null) {
					table.put(key, member);
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			HashtableList list = new HashtableList();
			for (int i = 0; i < array.length(); i++) {
				Object item = convert(array.opt(i));
				list.add(item == null ? "" : item);
			}
			return list;
		}
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
