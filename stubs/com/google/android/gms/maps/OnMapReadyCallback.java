// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap map);
}
