// Stand-in for the Google Maps Android API (play-services-maps is served only AndroidX-based, so a plain
// renderer stands in for it here): only the members the app calls.
// A support-library Fragment whose view is a plain renderer of its GoogleMap: a line for the map (type,
// camera), one tappable row a marker, then the open info window (the adapter's view), also tappable.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();
	private LinearLayout canvas;

	/** Hands the fragment's map to the callback on the main thread, as the real map does. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		canvas = new LinearLayout(inflater.getContext());
		canvas.setOrientation(LinearLayout.VERTICAL);
		map.renderer = new Runnable() {
			@Override
			public void run() {
				render();
			}
		};
		render();
		return canvas;
	}

	@Override
	public void onDestroyView() {
		map.renderer = null;
		canvas = null;
		super.onDestroyView();
	}

	private void render() {
		if (canvas == null) {
			return;
		}
		canvas.removeAllViews();
		canvas.setContentDescription(map.getContentDescription());
		CameraPosition camera = map.getCameraPosition();
		TextView status = new TextView(canvas.getContext());
		status.setText("map type " + map.getMapType()
				+ (camera == null ? "" : ", camera " + camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom)
				+ (map.isMyLocationEnabled() ? ", my location on" : ""));
		canvas.addView(status);
		for (final Marker marker : map.getMarkers()) {
			TextView row = new TextView(canvas.getContext());
			row.setText(marker.getTitle());
			row.setCompoundDrawablesWithIntrinsicBounds(marker.getIconResource(), 0, 0, 0);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.tapMarker(marker);
				}
			});
			canvas.addView(row);
		}
		final Marker shown = map.getInfoWindowMarker();
		if (shown != null) {
			View window = map.infoWindowView(shown);
			if (window == null) {
				TextView text = new TextView(canvas.getContext());
				text.setText(shown.getSnippet() == null ? shown.getTitle() : shown.getTitle() + "\n" + shown.getSnippet());
				window = text;
			}
			ViewParent parent = window.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(window);
			}
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.tapInfoWindow(shown);
				}
			});
			canvas.addView(window);
		}
	}
}
