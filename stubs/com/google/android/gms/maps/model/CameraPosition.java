// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
