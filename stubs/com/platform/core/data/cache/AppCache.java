// Stand-in for the vendor SDK's persistent key-value store (outside code, not served by any registry):
// only the members the app calls. Values live as strings in the SharedPreferences file "com.dub.app.cache"
// of com.c.a.util.AppContext.appContext (in memory only while no context is set). Tables, maps, lists and
// documents are stored as JSON text (com.app.parsers.JsonWriter) and read back as Hashtable / HashtableList
// (com.platform.core.json.JsonReader).
package com.platform.core.data.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.parsers.JsonWriter;
import com.c.a.util.AppContext;
import com.platform.core.json.JsonReader;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class AppCache {

	public static final String PREFS_NAME = "com.dub.app.cache";

	private static AppCache instance;

	private final Map<String, String> memory = new HashMap<String, String>();

	public static synchronized AppCache getInstance() {
		if (instance == null) {
			instance = new AppCache();
		}
		return instance;
	}

	/** The preferences file, or null while no context is set. Values kept in memory until then move into it. */
	private SharedPreferences prefs() {
		Context context = AppContext.appContext;
		if (context == null) {
			return null;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!memory.isEmpty()) {
			SharedPreferences.Editor editor = prefs.edit();
			for (Map.Entry<String, String> entry : memory.entrySet()) {
				editor.putString(entry.getKey(), entry.getValue());
			}
			editor.apply();
			memory.clear();
		}
		return prefs;
	}

	/** The stored text, or null when nothing is stored under key. */
	public synchronized String get(String key) {
		if (key == null) {
			return null;
		}
		SharedPreferences prefs = prefs();
		return prefs != null ? prefs.getString(key, null) : memory.get(key);
	}

	public String getString(String key) {
		return get(key);
	}

	public String load(String key) {
		return get(key);
	}

	public String getValue(String key) {
		return get(key);
	}

	public String getStoredValue(String key) {
		return get(key);
	}

	/** Stores value under key; a null value removes the key. */
	public synchronized void put(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			remove(key);
			return;
		}
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putString(key, value).apply();
		} else {
			memory.put(key, value);
		}
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public void putValue(String key, String value) {
		put(key, value);
	}

	/** A String is stored as it is; a table, map, list or document as its JSON text; null removes the key. */
	public void put(String key, Object value) {
		if (value == null || value instanceof String) {
			put(key, (String) value);
		} else {
			try {
				put(key, String.valueOf(JsonWriter.toJsonValue(value)));
			} catch (JSONException e) {
				throw new IllegalArgumentException("not storable as JSON: " + key, e);
			}
		}
	}

	public void putObject(String key, Object value) {
		put(key, value);
	}

	public void putTable(String key, Hashtable table) {
		put(key, (Object) table);
	}

	public void putHashtable(String key, Hashtable table) {
		put(key, (Object) table);
	}

	public void putMap(String key, Map map) {
		put(key, (Object) map);
	}

	/** The table stored under key, or null when nothing is stored or the stored text is no JSON object. */
	public Hashtable getTable(String key) {
		String text = get(key);
		if (text == null) {
			return null;
		}
		Object document = new JsonReader().parse(text);
		return document instanceof Hashtable ? (Hashtable) document : null;
	}

	public Hashtable getHashtable(String key) {
		return getTable(key);
	}

	public Map getMap(String key) {
		return getTable(key);
	}

	public synchronized void remove(String key) {
		if (key == null) {
			return;
		}
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().remove(key).apply();
		} else {
			memory.remove(key);
		}
	}
}
