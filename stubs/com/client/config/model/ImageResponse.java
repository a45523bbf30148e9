// Stand-in for the vendor SDK's image gallery answer (outside code, not served by any registry): only the
// members the app calls.
// JSON shape read by parse:
//   {"Images": [{"title": "...", "url": "https://..."}...]}        (a bare array body counts as "Images")
package com.client.config.model;

import com.c.a.model.JsonDocument;
import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class ImageResponse extends JsonDocument {

	private ImageResponse(Hashtable root) {
		super(root);
	}

	/** The gallery in a response body; never null (an unreadable body gives an empty gallery). */
	public static ImageResponse parse(Body body) {
		return new ImageResponse(parseObject(body, "Images"));
	}

	public ImageEntry[] getEntries() {
		List<Hashtable> tables = tables(get("Images"));
		ImageEntry[] entries = new ImageEntry[tables.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new ImageEntry(tables.get(i));
		}
		return entries;
	}

	/** One image: "title" and "url". */
	public static class ImageEntry extends JsonDocument {

		public ImageEntry(Hashtable root) {
			super(root);
		}

		public String getValue(String key) {
			return getString(key);
		}
	}
}
