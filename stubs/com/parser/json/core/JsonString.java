// Stand-in for the vendor SDK's small JSON library (outside code, not served by any registry): a JSON object,
// handed on to org.json. Only the members the app calls.
package com.parser.json.core;

import com.jsonlib.core.JsonArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Enumeration;
import java.util.Iterator;

public class JsonString {

	private final JSONObject object;

	public JsonString() {
		object = new JSONObject();
	}

	public JsonString(String json) throws JsonException {
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	/** The member names. */
	public Enumeration<String> keys() {
		final Iterator<String> it = object.keys();
		return new Enumeration<String>() {
			@Override
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			@Override
			public String nextElement() {
				return it.next();
			}
		};
	}

	/** The value as text, or null when the member is missing or null. */
	public String getString(String key) {
		if (object.isNull(key)) {
			return null;
		}
		return object.optString(key, null);
	}

	/** True only for true or "true". */
	public boolean getBoolean(String key) {
		return object.optBoolean(key, false);
	}

	/** The array member, or null when it is missing or not an array. */
	public JsonArray getJsonArray(String key) {
		JSONArray array = object.optJSONArray(key);
		if (array == null) {
			return null;
		}
		try {
			return new JsonArray(array.toString());
		} catch (JsonException e) {
			return null;
		}
	}

	/** Sets a member; a JsonString or JsonArray value is stored as nested JSON. */
	public JsonString put(String key, Object value) {
		try {
			object.put(key, toJsonValue(value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return this;
	}

	static Object toJsonValue(Object value) throws JSONException {
		if (value instanceof JsonString) {
			return ((JsonString) value).object;
		}
		if (value instanceof JsonArray) {
			return new JSONArray(value.toString());
		}
		return value;
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
