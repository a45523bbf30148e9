package ca.torvotix.tasks;

import com.c.a.model.Section.CampusRole;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.platform.core.util.StringUtils;

import java.util.Map;
import java.util.TreeSet;

/**
 * Turns sets of campus roles (buildings, dining halls) into map marker options in the background.
 * Each role with a "GEO" position ("lat;lng") gets one marker, filed in the given map under its
 * options so a tapped marker leads back to its role; the result is a bounds builder holding every
 * marker position. Subclasses add the markers to the map in onPostExecute.
 */
public class MarkerTask extends BaseTask<Object, Object, Object> {

	private final Map<MarkerOptions, CampusRole> markerRoles;

	public MarkerTask(Map<MarkerOptions, CampusRole> markerRoles) {
		this.markerRoles = markerRoles;
	}

	@Override
	protected Object doInBackground(Object... params) {
		TreeSet<CampusRole>[] sets = new TreeSet[params == null ? 0 : params.length];
		for (int i = 0; i < sets.length; i++) {
			sets[i] = (TreeSet<CampusRole>) params[i];
		}
		return loadMarkers(sets);
	}

	/** Roles without a readable position are left off the map. */
	protected LatLngBounds.Builder loadMarkers(TreeSet<CampusRole>... sets) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (sets == null) {
			return builder;
		}
		for (TreeSet<CampusRole> roles : sets) {
			if (roles == null) {
				continue;
			}
			for (CampusRole role : roles) {
				LatLng position = parsePosition(role.getGeo());
				if (position == null) {
					continue;
				}
				// A hall listed under a building carries the hall's name as the extra name.
				String title = role.getAttribute("X-D-BLDG-EXTRA-NAME");
				if (StringUtils.isEmpty(title)) {
					title = role.getName();
				}
				String snippet = role.getAttribute("X-D-BLDG-NAME");
				if (StringUtils.isEmpty(snippet)) {
					snippet = role.getAttribute("ADR");
				}
				MarkerOptions options = new MarkerOptions().position(position).title(title).snippet(snippet);
				BitmapDescriptor icon = findMarkerIcon(role);
				if (icon != null) {
					options.icon(icon);
				}
				markerRoles.put(options, role);
				builder.include(position);
			}
		}
		return builder;
	}

	/** The marker's icon; null gives the map's default marker. */
	protected BitmapDescriptor findMarkerIcon(CampusRole role) {
		return null;
	}

	/** "lat;lng" (a comma also separates), or null when missing or unreadable. */
	private static LatLng parsePosition(String geo) {
		if (StringUtils.isEmpty(geo)) {
			return null;
		}
		String[] parts = geo.trim().split("\\s*[;,]\\s*");
		if (parts.length < 2) {
			return null;
		}
		try {
			return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
