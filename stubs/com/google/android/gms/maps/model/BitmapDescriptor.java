// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
package com.google.android.gms.maps.model;

/** A marker icon: a drawable resource, or 0 for the default marker. */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
