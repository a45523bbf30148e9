package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.FragmentActivity;

import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;

/**
 * Details of the building in AppState.selectedLocation: name, address, description and web page,
 * with a button that shows the building alone on the campus map. The button is left out when the
 * screen was opened from a one-building map (extra com.dub.app.selector_skip_all_option).
 */
public class BuildingDetailScreen extends FragmentActivity implements View.OnClickListener {

	private CampusRole building;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_building_detail);
		building = AppState.selectedLocation;
		if (building == null) {
			finish();
			return;
		}
		String name = building.getName();
		setHeader(name == null ? null : name.replace("&amp;", "&"), getString(R.string.back), this);
		((TextView) findViewById(R.id.building_detail_text_id)).setText(describe(building));
		View mapButton = findViewById(R.id.building_map_button_id);
		boolean fromBuildingMap = getIntent().getBooleanExtra("com.dub.app.selector_skip_all_option", false);
		mapButton.setVisibility(fromBuildingMap || StringUtils.isEmpty(building.getGeo()) ? View.GONE : View.VISIBLE);
		mapButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.building_map_button_id:
				// Map type 3 shows only AppState.selectedLocation.
				AppState.selectedLocation = building;
				Intent intent = new Intent(this, MapsScreen.class);
				intent.putExtra("com.dub.app.map_type", 3);
				intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
				startActivity(intent);
				break;
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
			default:
				break;
		}
	}

	/** The building's address, description and web page, one a line; missing ones are left out. */
	public static String describe(CampusRole building) {
		StringBuilder text = new StringBuilder();
		String[] parts = {building.getAttribute("ADR"), building.getDescription(), building.getUrl()};
		for (String part : parts) {
			if (!StringUtils.isEmpty(part)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(part.replace("&amp;", "&"));
			}
		}
		return text.toString();
	}
}
