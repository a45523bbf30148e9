/*
 * Lists the selected campus's buildings and narrows them by search text. onCreate sets up an
 * adapter over the names list and a text watcher on searchText. Every edit then calls filter,
 * which rebuilds the parallel lists shown and names from campusBuildings and refreshes the list. A
 * tap uses the row position to pick a building from shown, stores it in AppState and opens its
 * details. searchText is protected so subclasses can focus it after onCreate.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.FragmentActivity;

import com.app.config.tracking.EventTracker;
import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The buildings of the selected campus (the set AppState.buildingsByLocation holds under its
 * X-D-LOC; every campus's buildings when none is selected), narrowed as the user types: a building
 * stays when its name contains the text, ignoring case. A tap opens BuildingDetailScreen. The map's
 * search bar hands its text over in com.dub.app.directory_search_text.
 */
public class BuildingsScreen extends FragmentActivity
		implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	/**
	 * Parallel to names. Row i of the list shows names.get(i) and opens shown.get(i), so filter
	 * must add to and clear both together.
	 */
	private final List<CampusRole> shown = new ArrayList<CampusRole>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	protected EditText searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_buildings);
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		if (title == null) {
			title = AppState.selectedCampus != null ? AppState.selectedCampus.getName() : getString(R.string.building_list);
		}
		setHeader(title, getString(R.string.back), this);
		// The adapter wraps names itself, so filter edits that list in place and calls
		// notifyDataSetChanged; it never creates a new adapter.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		ListView list = (ListView) findViewById(R.id.buildings_list_id);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		searchText = (EditText) findViewById(R.id.buildings_search_text_id);
		// The watcher is added before setText so that the handed-over query runs filter through
		// afterTextChanged. The else branch is needed because with no text no edit fires, and the
		// list would stay empty.
		searchText.addTextChangedListener(this);
		String query = getIntent().getStringExtra("com.dub.app.directory_search_text");
		if (!StringUtils.isEmpty(query)) {
			searchText.setText(query);
		} else {
			filter("");
		}
	}

	/** The campus buildings, in the order of their sets. */
	static List<CampusRole> campusBuildings() {
		List<CampusRole> buildings = new ArrayList<CampusRole>();
		String location = AppState.selectedCampus == null ? null : AppState.selectedCampus.getAttribute("X-D-LOC");
		if (!StringUtils.isEmpty(location)) {
			// A campus whose X-D-LOC has no set gives an empty list. It does not fall back to
			// every campus.
			TreeSet<CampusRole> set = AppState.buildingsByLocation.get(location);
			if (set != null) {
				buildings.addAll(set);
			}
		} else {
			// Each set is appended in turn, so a building held in two sets appears twice.
			for (TreeSet<CampusRole> set : AppState.buildingsByLocation.values()) {
				buildings.addAll(set);
			}
		}
		return buildings;
	}

	private void filter(String query) {
		// An empty query matches every name, because contains("") is always true. A query of "
		// Hall " becomes "hall" and matches "Main HALL".
		String text = query.trim().toLowerCase();
		shown.clear();
		names.clear();
		for (CampusRole building : campusBuildings()) {
			// When the name is empty the display name is used. A building where both are null is
			// never listed.
			String name = StringUtils.isEmpty(building.getName()) ? building.getDisplayName() : building.getName();
			// "&amp;" is decoded before matching, so typing "&" finds it.
			if (name != null && name.replace("&amp;", "&").toLowerCase().contains(text)) {
				shown.add(building);
				names.add(name.replace("&amp;", "&"));
			}
		}
		adapter.notifyDataSetChanged();
		findViewById(R.id.buildings_empty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes shown, which filter keeps in step with the displayed names.
		showBuilding(shown.get(position));
	}

	/** Opens the building's details. */
	protected void showBuilding(CampusRole building) {
		// Must be set before the start, since BuildingDetailScreen reads it in onCreate and
		// finishes when it is null.
		AppState.selectedLocation = building;
		startActivity(new Intent(this, BuildingDetailScreen.class));
		EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_button_left_id || v.getId() == R.id.action_header_navigation_id) {
			finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit and filters from the full campus list, so deleting text widens the
		// results again.
		filter(s.toString());
	}
}
