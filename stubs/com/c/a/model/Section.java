// Stand-in for the vendor SDK's campus section (outside code, not served by any registry): the campus roles
// (campuses, buildings, dining halls, important numbers) a campus service answers with. Only the members
// the app calls.
// JSON shape read by parse(Body): {"roles": [<role>...]} (a bare array counts as the roles), where a role is
// one flat object of vCard-like properties, e.g.
//   {"type": "CAMPUS" | "BUILDING" | "DINING" | "NUMBER", "id", "code", "name", "displayName", "alternateName",
//    "campusName", "category", "description", "url", "locations": "a,b", "GEO": "lat;lng", "ADR": "text",
//    "X-D-LOC", "X-D-BLDG-LOC", "X-D-BLDG-ID", "X-D-BLDG-NAME", "X-D-CATEGORY-NAME",
//    "X-DH-BREAKFAST;OPTION=1": "MO,TU;073000Z;100000Z", ...,
//    "addresses": [{"text"}], "phones": [{"number"}], "emails": [{"address"}], "numbers": [{"number"}]}
package com.c.a.model;

import com.mobile.core.model.Body;
import com.platform.core.json.JsonReader;
import com.platform.core.model.SectionDetails;
import com.platform.sdk.model.Addresses;
import com.platform.sdk.model.Emails;
import com.platform.sdk.model.Phones;

import java.util.Hashtable;
import java.util.List;

public class Section extends JsonDocument {

	private Section(Hashtable root) {
		super(root);
	}

	/** The section in a body; an unreadable body gives a section without roles. */
	public static Section parse(Body body) {
		return new Section(parseObject(body, "roles"));
	}

	public CampusRole[] getRoles() {
		List<Hashtable> tables = tables(get("roles"));
		CampusRole[] out = new CampusRole[tables.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new CampusRole(tables.get(i));
		}
		return out;
	}

	/** One campus role; all its properties live in one table (getProperties()). */
	public static class CampusRole extends JsonDocument {

		private int statusIcon;

		public CampusRole(Hashtable properties) {
			super(properties);
		}

		/** A role stored as JSON text (toStorageString()); an empty role for null or unreadable text. */
		public CampusRole(String stored) {
			super(read(stored));
		}

		private static Hashtable read(String stored) {
			Object parsed = stored == null ? null : new JsonReader().parse(stored);
			return parsed instanceof Hashtable ? (Hashtable) parsed : new Hashtable();
		}

		/** The table of all properties (shared, not copied). */
		public Hashtable getProperties() {
			return root;
		}

		public Hashtable getAttributes() {
			return root;
		}

		public String getProperty(Object key) {
			return getString(key);
		}

		public String getAttribute(Object key) {
			return getString(key);
		}

		public String getValue(Object key) {
			return getString(key);
		}

		public String getStringAttribute(String key) {
			return getString(key);
		}

		public void setProperty(String key, Object value) {
			put(key, value);
		}

		public void setAttribute(String key, Object value) {
			put(key, value);
		}

		/** CAMPUS, BUILDING, DINING or NUMBER. */
		public String getType() {
			return getString("type");
		}

		public String getId() {
			return getString("id");
		}

		public String getCode() {
			return getString("code");
		}

		public String getName() {
			return getString("name");
		}

		/** "displayName", else the name. */
		public String getDisplayName() {
			String name = getString("displayName");
			return name == null || name.length() == 0 ? getName() : name;
		}

		public String getLabel() {
			return getDisplayName();
		}

		public String getAlternateName() {
			return getString("alternateName");
		}

		public String getCampusName() {
			return getString("campusName");
		}

		public String getCategory() {
			return getString("category");
		}

		/** The category shown in lists: "X-D-CATEGORY-NAME", else the category. */
		public String getCategoryName() {
			String name = getString("X-D-CATEGORY-NAME");
			return name == null || name.length() == 0 ? getCategory() : name;
		}

		public String getDescription() {
			return getString("description");
		}

		/** The role's web page (a dining hall's menu), or null. */
		public String getUrl() {
			return getString("url");
		}

		/** True when the campus has no location ("X-D-LOC") whose buildings could be listed. */
		public boolean isCatalogEmpty() {
			String location = getString("X-D-LOC");
			return location == null || location.length() == 0;
		}

		/** The building search is off for a campus without a catalog. */
		public boolean isSearchDisabled() {
			return isCatalogEmpty();
		}

		/** "lat;lng", or null. */
		public String getGeo() {
			return getString("GEO");
		}

		/** The location names, separated by ",". */
		public String getLocations() {
			return getString("locations");
		}

		public Addresses getAddresses() {
			return new Addresses(get("addresses"));
		}

		public Phones getPhones() {
			return new Phones(get("phones"));
		}

		public Emails getEmails() {
			return new Emails(get("emails"));
		}

		/** The numbers of an important-numbers entry, or null when it has none. */
		public SectionDetails getDetails() {
			Object numbers = get("numbers");
			return numbers == null ? null : new SectionDetails(numbers);
		}

		/** The role as JSON text, which CampusRole(String) reads back. */
		public String toStorageString() {
			return toString();
		}

		public String serialize() {
			return toString();
		}

		/** The drawable of the dining status the list shows for this role. */
		public void setStatusIcon(int statusIcon) {
			this.statusIcon = statusIcon;
		}

		public int getStatusIcon() {
			return statusIcon;
		}
	}
}
