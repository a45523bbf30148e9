package ca.torvotix.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a map marker: the marker's title over its snippet, inside the map's default frame.
 * With detailsOnTap (the window opens a detail screen when tapped) the window is read out as one
 * focusable item; without it, screen readers skip it.
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private final LayoutInflater inflater;
	private final boolean detailsOnTap;

	public MapInfoWindowAdapter(LayoutInflater inflater) {
		this(inflater, true);
	}

	public MapInfoWindowAdapter(LayoutInflater inflater, boolean detailsOnTap) {
		this.inflater = inflater;
		this.detailsOnTap = detailsOnTap;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		LinearLayout contents = new LinearLayout(inflater.getContext());
		contents.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(inflater.getContext());
		title.setText(marker.getTitle());
		contents.addView(title);
		String snippet = marker.getSnippet();
		if (snippet != null && snippet.length() > 0) {
			TextView text = new TextView(inflater.getContext());
			text.setText(snippet);
			contents.addView(text);
		}
		if (detailsOnTap) {
			contents.setFocusable(true);
			contents.setContentDescription(snippet == null || snippet.length() == 0 ? marker.getTitle() : marker.getTitle() + ", " + snippet);
		} else {
			contents.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}
		return contents;
	}
}
