// Stand-in for the vendor SDK's meeting location under its second name (outside code, not served by any
// registry): the same record as Location (which it extends, so a meeting's location serves both names),
// with the members the app calls by this name.
package com.mobile.core.model;

import java.util.Hashtable;

public class MeetingLocation extends Location {

	public MeetingLocation(Hashtable root) {
		super(root);
	}

	public String getLocationName() {
		return getName();
	}

	public String getBuildingName() {
		return getBuilding();
	}

	public String getBuildingCode() {
		return getBuildingId();
	}
}
