package ca.torvotix.naitmobileprod.ui.tablet;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.BuildingDetailScreen;
import ca.torvotix.naitmobileprod.ui.BuildingsScreen;

import com.app.config.tracking.EventTracker;
import com.c.a.model.Section.CampusRole;

/**
 * The tablet building list and search, with the chosen building's details beside the list. It opens
 * on AppState.selectedBuilding when the map set one (a marker tap); the extra
 * com.dub.app.tablet_building_search_text asks for the search box focused.
 */
public class TabletSearchBuildingScreen extends BuildingsScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppState.selectedBuilding != null) {
			showDetails(AppState.selectedBuilding);
		}
		if (getIntent().getBooleanExtra("com.dub.app.tablet_building_search_text", false)) {
			searchText.requestFocus();
			showKeyboard();
		}
	}

	@Override
	protected void showBuilding(CampusRole building) {
		AppState.selectedBuilding = building;
		showDetails(building);
		EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
	}

	private void showDetails(CampusRole building) {
		TextView details = (TextView) findViewById(R.id.building_detail_text_id);
		String description = BuildingDetailScreen.describe(building);
		details.setText(description.length() == 0 ? building.getName() : building.getName() + "\n" + description);
		details.setVisibility(View.VISIBLE);
	}
}
