// Stand-in for the vendor SDK's small JSON library (outside code, not served by any registry): a JSON array,
// handed on to org.json. Only the members the app calls.
package com.jsonlib.core;

import com.parser.json.core.JsonException;
import com.parser.json.core.JsonString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArray {

	private final JSONArray array;

	public JsonArray() {
		array = new JSONArray();
	}

	public JsonArray(String json) throws JsonException {
		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	public int length() {
		return array.length();
	}

	/** Appends a value; a JsonString or JsonArray is stored as nested JSON. */
	public JsonArray add(Object value) {
		try {
			if (value instanceof JsonString) {
				array.put(new JSONObject(value.toString()));
			} else if (value instanceof JsonArray) {
				array.put(new JSONArray(value.toString()));
			} else {
				array.put(value);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return this;
	}

	public boolean hasEntryAt(int index) {
		return index >= 0 && index < array.length();
	}

	/** The object at index, or null when there is none or it is not an object. */
	public JsonString getObject(int index) {
		JSONObject object = array.optJSONObject(index);
		if (object == null) {
			return null;
		}
		try {
			return new JsonString(object.toString());
		} catch (JsonException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
