// Stand-in for the vendor SDK's feed result (outside code, not served by any registry): the items of a news,
// RSS/Atom, announcements, discussions or calendar feed. Only the members the app calls.
// Bodies read by parse(Body):
//   - JSON: {"entries": [<item>...]} (a bare array counts as the entries), where
//     <item> = {"uniqueKey", "id", "title", "description", "author", "link", "uri", "image", "thumbnail",
//               "enclosureUrl", "enclosureType", "mediaUrl", "contentType", "subtitle", "url", "pubDate", "published",
//               "updated", "lastBuildDate", "startTime", "endTime", "formattedDateSince", ...}
//     with dates as "/Date(ms)/", ms, RFC 822 or ISO 8601;
//   - RSS 2.0 (<rss><channel><item>) or Atom (<feed><entry>) XML: each child element of an item becomes a
//     field by its name (without prefix); Atom <link href>, <enclosure url type>, <media:thumbnail url> and
//     <media:content url> give "link", "enclosureUrl"/"enclosureType", "thumbnail" and "image".
package com.c.a.model;

import com.c.a.util.AppUtils;
import com.campus.app.util.HashtableList;
import com.mobile.core.model.Body;
import com.platform.core.json.JsonReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class FeedResult {

	private final Item[] items;

	private FeedResult(List<Hashtable> tables) {
		items = new Item[tables.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(tables.get(i));
		}
	}

	/** The feed in a body (JSON, RSS or Atom); an unreadable body gives an empty feed. */
	public static FeedResult parse(Body body) {
		String text = body == null ? "" : body.toString().trim();
		if (text.startsWith("<")) {
			return new FeedResult(parseXml(text));
		}
		Object parsed = new JsonReader().parse(text);
		if (parsed instanceof HashtableList) {
			return new FeedResult(JsonDocument.tables(parsed));
		}
		return new FeedResult(parsed instanceof Hashtable
				? JsonDocument.tables(((Hashtable) parsed).get("entries")) : new ArrayList<Hashtable>());
	}

	/** The feed in a document of the JSON shape above. */
	public static FeedResult parse(JsonDocument document) {
		return new FeedResult(JsonDocument.tables(document == null ? null : document.get("entries")));
	}

	public Item[] getEntries() {
		return items;
	}

	public Item[] getItems() {
		return items;
	}

	private static List<Hashtable> parseXml(String xml) {
		List<Hashtable> out = new ArrayList<Hashtable>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			NodeList nodes = root.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++) {
				String name = localName(nodes.item(i));
				if ("item".equals(name) || "entry".equals(name)) {
					out.add(itemTable((Element) nodes.item(i)));
				}
			}
		} catch (Exception e) {
			AppUtils.logError("Unreadable feed: " + e.getMessage());
		}
		return out;
	}

	private static Hashtable<String, Object> itemTable(Element item) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		NodeList children = item.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) children.item(i);
			String name = localName(child);
			String text = child.getTextContent() == null ? "" : child.getTextContent().trim();
			if ("link".equals(name) && child.hasAttribute("href")) {
				if (!table.containsKey("link") || "alternate".equals(child.getAttribute("rel"))) {
					table.put("link", child.getAttribute("href"));
				}
			} else if ("enclosure".equals(name)) {
				table.put("enclosureUrl", child.getAttribute("url"));
				table.put("enclosureType", child.getAttribute("type"));
			} else if ("thumbnail".equals(name) && child.hasAttribute("url")) {
				table.put("thumbnail", child.getAttribute("url"));
			} else if ("content".equals(name) && child.hasAttribute("url")) {
				table.put("image", child.getAttribute("url"));
			} else if ("author".equals(name) && child.getElementsByTagName("*").getLength() > 0) {
				NodeList names = child.getElementsByTagName("*");
				for (int j = 0; j < names.getLength(); j++) {
					if ("name".equals(localName(names.item(j)))) {
						table.put("author", names.item(j).getTextContent().trim());
					}
				}
			} else if (!table.containsKey(name) && text.length() > 0) {
				table.put(name, text);
			}
		}
		return table;
	}

	private static String localName(Node node) {
		String name = node.getNodeName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	/** One feed item; its fields are the members of the JSON item or the child elements of the XML item. */
	public static class Item extends JsonDocument {

		public Item(Hashtable root) {
			super(root);
		}

		public String getField(String key) {
			return getString(key);
		}

		public void setField(String key, String value) {
			put(key, value);
		}

		public String getValue(Object key) {
			return getString(key);
		}

		public String getProperty(Object key) {
			return getString(key);
		}

		public String getAttribute(Object key) {
			return getString(key);
		}

		public void setProperty(String key, Object value) {
			put(key, value);
		}

		/** What identifies the item: its "uniqueKey", else its "id", "guid" or "link". */
		public String getKey() {
			return first("uniqueKey", "id", "guid", "link");
		}

		/** The item's identity for stored read/deleted flags; the same as getKey(). */
		public String id() {
			return getKey();
		}

		public String getTitle() {
			return getString("title");
		}

		/** The title used when the item is shared. */
		public String getShareTitle() {
			return getTitle();
		}

		public String getSubtitle() {
			return getString("subtitle");
		}

		public String getAuthor() {
			return first("author", "creator");
		}

		public String getDescription() {
			return first("description", "summary", "content");
		}

		public String getLink() {
			return first("link", "uri");
		}

		public String getUrl() {
			return first("url", "link");
		}

		public String getImageUrl() {
			return first("image", "thumbnail", "enclosureUrl");
		}

		public String getContentType() {
			return getString("contentType");
		}

		/** The item's media: "mediaUrl", else its enclosure. */
		public String getMediaUrl() {
			return first("mediaUrl", "enclosureUrl");
		}

		public String getEnclosureUrl() {
			return getString("enclosureUrl");
		}

		public String getEnclosureType() {
			return getString("enclosureType");
		}

		/** The publication time: "published", "pubDate", "updated", "date" or "startTime"; 0 when none. */
		public long getPublishedTime() {
			return AppUtils.parseTimestamp(first("published", "pubDate", "updated", "date", "startTime"));
		}

		public long getTimeMillis() {
			return getPublishedTime();
		}

		public long getDate() {
			return getPublishedTime();
		}

		public long getTimestamp() {
			return getPublishedTime();
		}

		public long getStartTime() {
			return AppUtils.parseTimestamp(first("startTime", "dtstart"));
		}

		public long getEndTime() {
			return AppUtils.parseTimestamp(first("endTime", "dtend"));
		}

		/**
		 * Trims the text fields and gives the item a "uniqueId" when it has none (its key, else its
		 * title and time).
		 */
		@SuppressWarnings("unchecked")
		public void normalize() {
			for (Object o : new ArrayList<Object>(root.entrySet())) {
				Map.Entry e = (Map.Entry) o;
				if (e.getValue() instanceof String) {
					root.put(e.getKey(), ((String) e.getValue()).trim());
				}
			}
			if (getString("uniqueId") == null) {
				String key = getKey();
				put("uniqueId", key != null ? key : getTitle() + "@" + getTimeMillis());
			}
		}

		private String first(String... keys) {
			for (String key : keys) {
				String value = getString(key);
				if (value != null && value.length() > 0) {
					return value;
				}
			}
			return null;
		}
	}
}
