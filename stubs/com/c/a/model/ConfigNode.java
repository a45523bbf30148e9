// Stand-in for the vendor SDK's config tree node (outside code, not served by any registry): one element of the
// campus config XML as DomParser reads it (see the format there). Only the members the app calls; the
// accessors the app calls under several names share one body.
package com.c.a.model;

import com.campus.app.util.HashtableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ConfigNode extends ParseResult {

	/** Values by name: String (attribute or text element), Hashtable (child node) or HashtableList (list). */
	public final Hashtable data;

	public ConfigNode(Hashtable data) {
		this.data = data == null ? new Hashtable() : data;
	}

	/** The same, for a key given as an Object (the user record is read so). */
	public String getString(Object key) {
		return getString(String.valueOf(key));
	}

	/** A text value (attribute or text-only child element), or null. */
	public String getString(String path) {
		Object value = data.get(path);
		return value instanceof String ? (String) value : null;
	}

	public String get(String key) {
		return getString(key);
	}

	public String getValue(String key) {
		return getString(key);
	}

	public String getProperty(String key) {
		return getValue(key);
	}

	public String getAttribute(String key) {
		return getString(key);
	}

	/** The named child node, or null. */
	public ConfigNode getNode(String key) {
		Object value = data.get(key);
		return value instanceof Hashtable ? new ConfigNode((Hashtable) value) : null;
	}

	public ConfigNode getChild(String key) {
		return getNode(key);
	}

	/**
	 * The nodes of the named list (a single child node counts as a list of one); empty, never null,
	 * when there is no such list.
	 */
	public ConfigNode[] getChildren(String key) {
		Object value = data.get(key);
		List<ConfigNode> out = new ArrayList<ConfigNode>();
		if (value instanceof Hashtable) {
			out.add(new ConfigNode((Hashtable) value));
		} else if (value instanceof HashtableList) {
			for (Object item : (HashtableList) value) {
				if (item instanceof Hashtable) {
					out.add(new ConfigNode((Hashtable) item));
				}
			}
		}
		return out.toArray(new ConfigNode[0]);
	}

	public ConfigNode[] getArray(String key) {
		return getChildren(key);
	}

	public ConfigNode[] getNodes(String key) {
		return getChildren(key);
	}

	public ConfigNode[] getList(String key) {
		return getChildren(key);
	}

	/** The names of all values and children, sorted. */
	public String[] getKeys() {
		List<String> keys = new ArrayList<String>();
		for (Object key : data.keySet()) {
			keys.add(String.valueOf(key));
		}
		String[] out = keys.toArray(new String[0]);
		Arrays.sort(out);
		return out;
	}

	/** The same names as getKeys() (a style node lists its switched-on features, e.g. use_images). */
	public String[] getFeatures() {
		return getKeys();
	}

	/**
	 * This node as an events filter: its "id", its "title", and as values the texts of its "values"
	 * list, or else its "url".
	 */
	public Filter toFilter() {
		Filter filter = new Filter(getString("id"), getString("title"));
		Object values = data.get("values");
		if (values instanceof HashtableList) {
			for (Object item : (HashtableList) values) {
				if (item instanceof String && ((String) item).length() > 0) {
					filter.addValue((String) item);
				}
			}
		}
		String url = getString("url");
		if (filter.values.isEmpty() && url != null && url.length() > 0) {
			filter.addValue(url);
		}
		return filter;
	}

	/** An events filter (a tab of the events screen): a title and the calendar sources it shows. */
	public static class Filter {

		private final String key;
		private String title;
		private final List<String> values = new ArrayList<String>();

		public Filter(String key, String title) {
			this.key = key;
			this.title = title;
		}

		public String getKey() {
			return key;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String[] getValues() {
			return values.toArray(new String[0]);
		}

		public void addValue(String value) {
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}

		/** The values joined by ",". */
		public String getSource() {
			StringBuilder b = new StringBuilder();
			for (String value : values) {
				if (b.length() > 0) {
					b.append(',');
				}
				b.append(value);
			}
			return b.toString();
		}
	}
}
