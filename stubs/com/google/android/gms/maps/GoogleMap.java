// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
// The map keeps its markers, camera, map type, my-location flag and listeners; SupportMapFragment renders
// them (one row a marker, then the open info window). Tapping a marker row or the info window runs the
// listeners the way the real map does.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap implements Marker.Host {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private Marker infoWindowMarker;
	private CameraPosition camera;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private String contentDescription;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	/** The fragment's renderer, told of every change. */
	Runnable renderer;

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		render();
		return marker;
	}

	public final void clear() {
		markers.clear();
		infoWindowMarker = null;
		render();
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	/** The stand-in map is drawn as soon as it exists, so the callback runs at once. */
	public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		if (callback != null) {
			callback.onMapLoaded();
		}
	}

	public final void setContentDescription(String description) {
		contentDescription = description;
		render();
	}

	public final void moveCamera(CameraUpdate update) {
		CameraPosition target = update.position;
		float zoom = Float.isNaN(target.zoom) ? (camera == null ? 0 : camera.zoom) : target.zoom;
		camera = new CameraPosition(target.target, zoom);
		render();
	}

	/** The stand-in has no animation: the camera moves at once and the callback finishes. */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void setMapType(int type) {
		mapType = type;
		render();
	}

	public final int getMapType() {
		return mapType;
	}

	public final boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		render();
	}

	@Override
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		render();
	}

	// ---- Stand-in only (no such members in the real API): what the renderer draws and the taps it
	// ---- passes on, public so a test can drive a tap without the view.

	/** Stand-in only: the markers on the map, in the order added. */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** Stand-in only: the marker whose info window is open, or null. */
	public final Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Stand-in only: the map's content description. */
	public final String getContentDescription() {
		return contentDescription;
	}

	/**
	 * Stand-in only: a tap on a marker. As on the real map, a listener returning true consumes it;
	 * otherwise the marker's info window opens and the camera centres on it.
	 */
	public final void tapMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		showInfoWindow(marker);
	}

	/** Stand-in only: a tap on the open info window of the marker. */
	public final void tapInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** Stand-in only: the info window view the adapter gives for the marker, or null for the default. */
	final View infoWindowView(Marker marker) {
		if (infoWindowAdapter == null) {
			return null;
		}
		View view = infoWindowAdapter.getInfoWindow(marker);
		return view != null ? view : infoWindowAdapter.getInfoContents(marker);
	}

	private void render() {
		if (renderer != null) {
			renderer.run();
		}
	}
}
