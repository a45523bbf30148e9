// Stand-in for the vendor SDK's JSON writer (outside code, not served by any registry): writes the SDK's
// document form (Hashtable objects, HashtableList or other lists and arrays, plain values) as JSON text,
// handing the encoding on to org.json.
package com.app.parsers;

import com.c.a.model.JsonDocument;
import com.campus.app.util.HashtableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class JsonWriter {

	/** The JSON text of a table, or null when the table is null or holds a value JSON can't take. */
	public String toJson(Map table) {
		if (table == null) {
			return null;
		}
		try {
			return ((JSONObject) toJsonValue(table)).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** The org.json form of a document value. */
	public static Object toJsonValue(Object value) throws JSONException {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Object o : ((Map) value).entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
			}
			return object;
		}
		if (value instanceof HashtableList) {
			HashtableList list = (HashtableList) value;
			JSONArray array = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				array.put(toJsonValue(list.get(i)));
			}
			return array;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection) value) {
				array.put(toJsonValue(item));
			}
			return array;
		}
		if (value != null && value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJsonValue(Array.get(value, i)));
			}
			return array;
		}
		if (value instanceof JsonDocument) {
			return toJsonValue(((JsonDocument) value).getRoot());
		}
		if (value instanceof Date) {
			return "/Date(" + ((Date) value).getTime() + ")/";
		}
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof String) {
			return value;
		}
		return String.valueOf(value);
	}
}
