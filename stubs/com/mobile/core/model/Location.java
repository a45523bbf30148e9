// Stand-in for the vendor SDK's meeting location (outside code, not served by any registry): only the
// members the app calls. Built from the "location" member of a class meeting:
//   {"name", "buildingName", "buildingId", "room"}
package com.mobile.core.model;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;

public class Location extends JsonDocument {

	public Location(Hashtable root) {
		super(root);
	}

	public String getName() {
		return getString("name");
	}

	public String getBuilding() {
		return getString("buildingName");
	}

	public String getBuildingId() {
		return getString("buildingId");
	}

	public String getRoom() {
		return getString("room");
	}
}
