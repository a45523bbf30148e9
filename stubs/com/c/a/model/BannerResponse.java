// Stand-in for the vendor SDK's banner response (outside code, not served by any registry): a list of dated
// records, the enrollment terms ("/terms") and the home and sidebar banners. Only the members the app calls;
// the app reads the same few fields under several names, which share one body each.
// JSON shape read by parse(Body):
//   {"banners": [{"id": "2261", "name": "Winter 2026", "acadCareer": "UGRD", "catalogCode": "...",
//                 "start": ..., "end": ... (ms, "/Date(ms)/", ISO 8601 or MM/dd/yyyy),
//                 "Appointment": {"startEnable": "...", "end": "..."}, ...}]}     (a bare array counts as the banners)
package com.c.a.model;

import com.c.a.util.AppUtils;
import com.mobile.core.model.Body;

import java.util.Hashtable;
import java.util.List;

public class BannerResponse extends JsonDocument {

	private BannerResponse(Hashtable root) {
		super(root);
	}

	/** The list in a body; an unreadable body gives an empty list. */
	public static BannerResponse parse(Body body) {
		return new BannerResponse(parseObject(body, "banners"));
	}

	public Banner[] getBanners() {
		List<Hashtable> tables = tables(get("banners"));
		Banner[] out = new Banner[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new Banner(tables.get(i));
		}
		return out;
	}

	/** One dated record: a term (id = term code, name = term name) or a banner. */
	public static class Banner extends JsonDocument {

		public Banner(Hashtable root) {
			super(root);
		}

		/** The records listed under the record, such as a term's sections. */
		public ApiResponse.Entry[] getPosts() {
			return ApiResponse.Entry.list(get("posts"));
		}

		public String getId() {
			return getString("id");
		}

		public String getCode() {
			return getId();
		}

		public String getTermId() {
			return getId();
		}

		public String getTermCode() {
			return getId();
		}

		public String getTermNo() {
			return getId();
		}

		public String getName() {
			return getString("name");
		}

		public String getLabel() {
			return getName();
		}

		public String getTermName() {
			return getName();
		}

		public String getTermLabel() {
			return getName();
		}

		public String getTermDescription() {
			return getName();
		}

		public String getCareer() {
			return getString("acadCareer");
		}

		public String getAcadCareer() {
			return getCareer();
		}

		public String getCareerCode() {
			return getCareer();
		}

		/** The raw value of a member (e.g. the "Appointment" object of a term). */
		public Object getField(Object key) {
			return get(key);
		}

		public String getCatalogCode() {
			return getString("catalogCode");
		}

		/** The start, in ms; 0 when none. */
		public long getStart() {
			return AppUtils.parseTimestamp(getString("start"));
		}

		public long getStartTime() {
			return getStart();
		}

		/** The end, in ms; 0 when none. */
		public long getEnd() {
			return AppUtils.parseTimestamp(getString("end"));
		}

		public long getEndTime() {
			return getEnd();
		}
	}
}
