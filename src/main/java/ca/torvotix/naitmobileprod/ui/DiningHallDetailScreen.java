/*
 * Shows one dining place on one day as a single block of text, and finishes at once when no place
 * is selected. onCreate writes the place's name and building, then asks mealHours for breakfast,
 * lunch and dinner in turn. Each meal with hours adds a line; when none has hours, a "no hours
 * today" line is added instead. The menu button shows only when the place has a URL, and onClick
 * opens that URL with ACTION_VIEW.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.common.TimeRange;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.DiningHallMenuTask;
import ca.torvotix.ui.FragmentActivity;

import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;

/**
 * One dining place (AppState.selectedItem) on the day the list showed (extra com.dub.app.index, days
 * from today): its name, building, and the hours of breakfast, lunch and dinner that day, with a
 * button to the place's menu page when it has one.
 */
public class DiningHallDetailScreen extends FragmentActivity implements View.OnClickListener {

	/**
	 * MEALS and MEAL_LABELS are read in parallel by index, so they must keep the same length and
	 * order: i = 1 pairs the key "X-DH-LUNCH" with dining_lunch.
	 */
	private static final String[] MEALS = {"BREAKFAST", "LUNCH", "DINNER"};
	private static final int[] MEAL_LABELS = {R.string.dining_breakfast, R.string.dining_lunch, R.string.dining_dinner};

	private CampusRole hall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_building_detail);
		// The place comes from shared state that the list screen set. Without it there is nothing
		// to show, and the return keeps the rest of onCreate from using a null hall.
		hall = AppState.selectedItem;
		if (hall == null) {
			finish();
			return;
		}
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		String back = getIntent().getStringExtra("com.dub.app.banner_button_label");
		setHeader(title == null ? getString(R.string.dining_hall) : title, back == null ? getString(R.string.back) : back, this);
		// With no extra the offset is 0, which is the current day.
		int dayOffset = getIntent().getIntExtra("com.dub.app.index", 0);

		StringBuilder text = new StringBuilder(hall.getName() == null ? "" : hall.getName());
		String building = hall.getAttribute("X-D-BLDG-NAME");
		if (!StringUtils.isEmpty(building)) {
			text.append('\n').append(building);
		}
		// served becomes true once any meal adds a line, and decides whether the "no hours today"
		// line is written.
		boolean served = false;
		for (int i = 0; i < MEALS.length; i++) {
			String hours = mealHours(hall, "X-DH-" + MEALS[i], dayOffset);
			if (hours != null) {
				text.append('\n').append(getString(MEAL_LABELS[i])).append(": ").append(hours);
				served = true;
			}
		}
		if (!served) {
			text.append('\n').append(getString(R.string.dining_no_hours_today));
		}
		((TextView) findViewById(R.id.building_detail_text_id)).setText(text.toString());

		View menuButton = findViewById(R.id.dining_menu_button_id);
		// The button is hidden when the URL is null or empty, so onClick only sees a URL that has
		// text.
		menuButton.setVisibility(StringUtils.isEmpty(hall.getUrl()) ? View.GONE : View.VISIBLE);
		menuButton.setOnClickListener(this);
	}

	/** "start - end" of the meal's option for the day, "24 hours" for a whole day, or null. */
	private static String mealHours(CampusRole hall, String meal, int dayOffset) {
		// A null or empty option key means the place offers this meal on no day at that offset, so
		// the meal gets no line.
		String optionKey = DiningHallMenuTask.findOptionKey(meal, hall, dayOffset);
		if (StringUtils.isEmpty(optionKey)) {
			return null;
		}
		TimeRange range = DiningHallMenuTask.parseMealInfo(hall.getAttribute(optionKey));
		// A range that failed to parse, or is missing either end, also gives the meal no line.
		if (range == null || range.start == null || range.end == null) {
			return null;
		}
		if ("240000Z".equals(range.start) && "240000Z".equals(range.end)) {
			return "24 hours";
		}
		// Each end is parsed to a time of day and formatted on its own, then the two are joined
		// with " - ".
		return TimeUtils.formatTime(DiningHallMenuTask.parseTimeOfDay(range.start)) + " - "
				+ TimeUtils.formatTime(DiningHallMenuTask.parseTimeOfDay(range.end));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dining_menu_button_id:
				// The URL is trimmed before parsing so that surrounding whitespace does not end up
				// in the Uri.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hall.getUrl().trim())));
				break;
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
			default:
				break;
		}
	}
}
