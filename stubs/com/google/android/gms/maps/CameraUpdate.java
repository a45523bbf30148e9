// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: where the camera ends up. */
public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
