package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.Comparators;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.FragmentActivity;

import com.c.a.model.CourseList;
import com.c.a.model.MeetingSchedule;
import com.c.a.model.Section;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.platform.core.util.StringUtils;

import java.util.TreeSet;

/**
 * The buildings where courses meet, as map markers: those of AppState.selectedCourse, or of every
 * course of the selected term when no course is selected (from AppState.termBuildings, which
 * CoursesScreen fills). The camera fits all markers.
 */
public class CoursesMapScreen extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener {

	/**
	 * Adds to buildings (a new set when null) the course buildings described above, and returns
	 * the set.
	 */
	public static TreeSet<Section.CampusRole> getCourseLocations(TreeSet<Section.CampusRole> buildings) {
		if (buildings == null) {
			buildings = new TreeSet<Section.CampusRole>(new Comparators.BuildingComparator());
		}
		CourseList.CourseItem course = AppState.selectedCourse;
		String term = course != null ? course.getSectionTerm() : ActivityHelper.getSelectedTermKey();
		TreeSet<Section.CampusRole> termSet = term == null ? null : AppState.termBuildings.get(term);
		if (termSet == null) {
			return buildings;
		}
		if (course == null) {
			buildings.addAll(termSet);
			return buildings;
		}
		MeetingSchedule schedule = course.getSchedule();
		MeetingSchedule.MeetingTime[] meetings = schedule == null ? null : schedule.getMeetings();
		if (meetings != null) {
			for (MeetingSchedule.MeetingTime meeting : meetings) {
				String buildingId = meeting == null || meeting.getLocation() == null ? null : meeting.getLocation().getBuildingId();
				if (StringUtils.isEmpty(buildingId)) {
					continue;
				}
				for (Section.CampusRole building : termSet) {
					if (buildingId.equals(building.getValue("X-D-BLDG-ID")) || buildingId.equals(building.getCampusName())) {
						buildings.add(building);
					}
				}
			}
		}
		return buildings;
	}

	public static TreeSet<Section.CampusRole> getCourses(TreeSet<Section.CampusRole> buildings) {
		return getCourseLocations(buildings);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_courses_map);
		setupHeader(getIntent().getStringExtra("com.dub.app.banner_title"), getString(R.string.back), this);
		SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.courses_map_container);
		if (map == null) {
			map = new SupportMapFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.courses_map_container, map).commit();
		}
		map.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		int count = 0;
		for (Section.CampusRole building : getCourseLocations(null)) {
			LatLng position = parseGeo(building.getGeo());
			if (position == null) {
				continue;
			}
			map.addMarker(new MarkerOptions().position(position).title(building.getName()));
			bounds.include(position);
			count++;
		}
		if (count == 1) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), 16f));
		} else if (count > 1) {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
		}
	}

	/** A "lat;lng" value as a position; null when missing or unreadable. */
	private static LatLng parseGeo(String geo) {
		if (StringUtils.isEmpty(geo)) {
			return null;
		}
		String[] parts = geo.split(";");
		try {
			return parts.length < 2 ? null : new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void onClick(View view) {
		finish();
	}
}
