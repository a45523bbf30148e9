// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/** Zoom 0 shows the whole world (360 degrees); each level halves the span. */
	private static final float MAX_ZOOM = 21.0F;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(new CameraPosition(latLng, Float.NaN));
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom));
	}

	/** Centres on the bounds at the largest zoom whose span holds them; padding is not modelled. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		float zoom = span <= 0 ? MAX_ZOOM : (float) Math.min(MAX_ZOOM, Math.max(0, Math.log(360.0 / span) / Math.log(2)));
		return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom));
	}
}
