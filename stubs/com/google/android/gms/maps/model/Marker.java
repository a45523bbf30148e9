// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
package com.google.android.gms.maps.model;

/** A marker on the map; its info window is shown through the map that made it. */
public final class Marker {

	/** Told when the marker's info window is asked for, so the map can show it. */
	public interface Host {
		void showInfoWindow(Marker marker);
	}

	private final Host host;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String title;
	private final String snippet;

	/** Stand-in only: markers are made by GoogleMap.addMarker. */
	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Stand-in only (the renderer's icon): the icon's drawable resource, 0 for the default marker. */
	public int getIconResource() {
		return icon == null ? 0 : icon.resourceId;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}
}
