/*
 * Lists dining places with a name, a building, a status icon and a meal-hours line, narrowed by
 * location and by a search label. setItems, or the constructor that takes items, filters the input
 * by the location settings into items. notifyDataSetChanged then derives visibleItems from items
 * and the label in filterState, and updates the header views. getView reads only visibleItems; it
 * asks DiningHallMenuTask for an open, restricted or closed status, and describeMealStatus turns
 * that status into text. The static pendingItems list is shared scratch space for all instances
 * and is cleared after each use.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppConfig;
import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.common.IconStatus;
import ca.torvotix.common.TimeRange;
import ca.torvotix.common.helpers.BuildingsUrlValidator;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ItemInfo;
import ca.torvotix.tasks.DiningHallMenuTask;

import com.c.a.model.Section.CampusRole;
import com.platform.core.settings.SettingKeys;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class DiningHoursAdapter extends BaseAdapter {

	/**
	 * Static, so every instance shares it. Each build copies it into an array and then clears it,
	 * and a filter result list can replace it outright.
	 */
	private static List<CampusRole> pendingItems = null;
	/**
	 * items holds the location-filtered places; visibleItems holds the label-filtered subset that
	 * the list actually shows.
	 */
	public CampusRole[] items = null;
	public CampusRole[] visibleItems=null;
	final ItemInfo filterState;
	final View.OnClickListener itemClickListener;
	final Activity activity;

	/**
	 * When present, entry 0 is the top header and entry 1 is the detail header holding
	 * detail_header_text_id.
	 */
	private final View[] headerViews;

	/**
	 * Overwritten on each getView call; it holds the status of the row bound most recently.
	 */
	private IconStatus currentStatus;

	/**
	 * @param filterState
	 *            Simple class to hold filter settings
	 * @param itemClickListener
	 *            Click listener for the list rows
	 * @param activity
	 *            Activity reference
	 * @param headerViews
	 *            Header views shown above the list
	 */
	public DiningHoursAdapter(ItemInfo filterState, View.OnClickListener itemClickListener, Activity activity, View[] headerViews) {
		// Starts with no places; rows appear after setItems.
		this(filterState, itemClickListener, activity, headerViews, null);
	}

	private DiningHoursAdapter(ItemInfo filterState, View.OnClickListener itemClickListener, Activity activity, View[] headerViews, CampusRole[] items) {
		this.filterState = filterState;
		this.itemClickListener = itemClickListener;
		this.activity = activity;
		this.headerViews = headerViews;
		// Used only by the constructor. loadItems assigns visibleItems directly and does not
		// notify, so the label filter and the header update wait for the next
		// notifyDataSetChanged.
		if(items != null)
			loadItems(items);
	}

	/**
	 * This variant has no header views, so notifyDataSetChanged skips the header handling.
	 */
	public DiningHoursAdapter(ItemInfo filterState, View.OnClickListener itemClickListener, Activity activity, CampusRole[] items) {
		this(filterState, itemClickListener, activity, null, items);
	}

	private void loadItems(CampusRole[] items) {
		List<CampusRole> locationFilteredItems = null;

		// Initialize pending list if needed
		if (pendingItems == null)
			pendingItems = new ArrayList<CampusRole>();

		// Three cases. With the location filter off and no valid buildings URL, every item is
		// kept. With the filter off but a valid URL, items are matched by the current location, or
		// by all locations when no location is selected, and nothing is kept while
		// AppState.locations is empty. With the filter on, items are kept only for a selected
		// campus that has X-D-LOC, and otherwise the list is empty.
		if(!AppConfig.isEnabled(SettingKeys.GROUP, SettingKeys.FILTER_BY_LOCATION) && !BuildingsUrlValidator.hasValidBuildingsUrl()) {
			for (int i = 0; i < items.length; i++)
				pendingItems.add(items[i]);
		} else if (!AppConfig.isEnabled(SettingKeys.GROUP, SettingKeys.FILTER_BY_LOCATION) && BuildingsUrlValidator.hasValidBuildingsUrl()) {
			if (!AppState.locations.isEmpty()) {
				// Without a current location, combine the buildings of all locations
				if (AppState.selectedCampus == null || StringUtils.isEmpty(AppState.selectedCampus.getAttribute("X-D-LOC")))
					locationFilteredItems = filterByAllLocations(items);
				else
					locationFilteredItems = filterByCurrentLocation(items);
				// pendingItems now points at the new result list, which the clear below empties
				// once it has been copied.
				pendingItems = locationFilteredItems;
			}

		} else if (AppState.selectedCampus != null && !StringUtils.isEmpty(AppState.selectedCampus.getAttribute("X-D-LOC"))) {
			locationFilteredItems = filterByCurrentLocation(items);
			pendingItems = locationFilteredItems;
		}

		//-- Convert to typed arrays
		CampusRole[] filteredItemsArray = pendingItems.toArray(new CampusRole[0]);
		// Emptying the shared list leaves it ready for the next build in any instance.
		pendingItems.clear();
		this.items = filteredItemsArray;
		this.visibleItems = filteredItemsArray;
	}

	/**
	 * Meals 1 to 3 are breakfast, lunch and dinner, and each label comes from its X-DH-*-SUMMARY
	 * attribute or a default string. A meal outside 1 to 3 gives the facility-closed text when no
	 * first meal key exists; otherwise it gives the closed label plus hours. A null result hides
	 * the status line in getView.
	 */
	private String describeMealStatus(CampusRole a, boolean isClosed, int currentMeal) {
		String breakfastStatus = a.getAttribute((Object)("X-DH-" + "BREAKFAST-SUMMARY"));
		String lunchStatus = a.getAttribute(("X-DH-" + "LUNCH-SUMMARY"));
		String dinnerStatus = a.getAttribute(("X-DH-" + "DINNER-SUMMARY"));

		if (breakfastStatus == null) breakfastStatus = activity.getResources().getString(R.string.msg_mealplan_breakfast_status);
		if (lunchStatus == null) lunchStatus = activity.getResources().getString(R.string.msg_mealplan_lunch_status);
		if (dinnerStatus == null) dinnerStatus = activity.getResources().getString(R.string.msg_mealplan_dinner_status);

		String closedStatus = activity.getResources().getString(R.string.msg_mealplan_closed_status);

		if (currentMeal > 3 || currentMeal < 1) {
			String closeStatus = activity.getResources().getString(R.string.msg_facility_closed_status);
			String closedHours = formatMealHours(a, isClosed, currentMeal);
			return closedHours == null ? closeStatus : closedStatus + " " + closedHours;
		}

		// Example: if closed with meal 1 and no breakfast hours but lunch hours exist, the loop
		// below returns the closed label plus the time lunch opens.
		String status = isClosed ? closedStatus : currentMeal == 1 ? breakfastStatus : currentMeal == 2 ? lunchStatus : dinnerStatus;
		String hours = formatMealHours(a, isClosed, currentMeal);
		if (isClosed && hours == null) {
			// search the later meals for hours to show
			for (int meal = currentMeal + 1; meal <= 3; ++meal) {
				hours = formatMealHours(a, true, meal);
				if (hours != null) {
					break;
				}
			}

			return hours == null ? activity.getString(R.string.closed) : status + " " + hours;
		}
		// An open meal with no hours yields null, so the line is hidden.
		return hours == null ? null : status + " " + hours;
	}

	private void setTextOrHide(TextView view, String text) {
		if (StringUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns empty text here; notifyDataSetChanged passes the visible count, so an override can
	 * supply the header text.
	 */
	protected String getHeaderText(int itemCount) {
		return "";
	}

	/**
	 * Meals 1 to 3 look up the "X-DH-BREAKFAST", "X-DH-LUNCH" or "X-DH-DINNER" option for the
	 * filter position, and any other value takes the first meal key. Without a key the result is
	 * null. A start and end both equal to "240000Z" read as "24 hours".
	 */
	private String formatMealHours(CampusRole campusPlace, boolean isClosed, int currentMeal) {
		
		String optionKey = null;
		
		String meal = null;
		if (currentMeal == 1)
			meal = "BREAKFAST";
		else if (currentMeal == 2)
			meal = "LUNCH";
		else if (currentMeal == 3)
			meal = "DINNER";
		
		if (meal != null)
			optionKey = DiningHallMenuTask.findOptionKey("X-DH-" + meal, campusPlace, filterState.getPosition());
		else
			optionKey = DiningHallMenuTask.findFirstMealKey(campusPlace, filterState.getPosition());

		if (StringUtils.isEmpty(optionKey))
			return null;
		TimeRange timeRange = DiningHallMenuTask.parseMealInfo(campusPlace.getAttribute(((Object) (optionKey))));
		if ("240000Z".equals(timeRange.start) && "240000Z".equals(timeRange.end))
			return "24 hours";
		// when closed show the start time (when it opens), otherwise the end time
		String formattedTime = TimeUtils.formatTime(DiningHallMenuTask.parseTimeOfDay(isClosed ? timeRange.start : timeRange.end));
		return formattedTime;
	}


	/**
	 * Matches places to the selected location's buildings by building id, ignoring case, and keeps
	 * only places for which findCurrentMeal returns a status. It also writes that status's icon
	 * onto the place. A missing map, campus or building set gives an empty list, and a place
	 * matching several set entries is added once per match.
	 */
	public List<CampusRole> filterByBuildingWithDistance(CampusRole[] items, int position) {
		List<CampusRole> result = new ArrayList<CampusRole>();

		if (AppState.buildingsByLocation == null || AppState.selectedCampus == null)
			return result;

		TreeSet<CampusRole> treeSet = AppState.buildingsByLocation.get(AppState.selectedCampus.getAttribute("X-D-LOC"));

		if (treeSet == null || treeSet.isEmpty())
			return result;

		CampusRole[] treeSetItems = treeSet.toArray(new CampusRole[0]);
		for (int i = 0; i < items.length; i++) {
			String buildingId = items[i].getAttribute("X-D-BLDG-ID");
			if (!StringUtils.isEmpty(buildingId)) {
				for (int k = 0; k < treeSetItems.length; k++) {
					String cacheBuildingId = treeSetItems[k].getAttribute("X-D-BLDG-ID");

					if (!StringUtils.isEmpty(cacheBuildingId) && cacheBuildingId.equalsIgnoreCase(buildingId)) {
						IconStatus result2 = DiningHallMenuTask.findCurrentMeal(items[i], position);
						if (result2 != null) {
							items[i].setStatusIcon(result2.iconResId);
							result.add(items[i]);
						}
					}
				}
			}
		}
		return result;
	}

	/** Sets the list of items and refreshes the list
	 * @param items
	 *            List of places, or an empty array */
	public void setItems(CampusRole[] items) {
		// items must be non-null, since the first branch reads its length; an empty array yields
		// an empty list. The nulls below make getCount report 0 until the rebuild finishes.
		List<CampusRole> locationFilteredItems = null;

		// Initialize pending list if needed
		if (pendingItems == null)
			pendingItems = new ArrayList<CampusRole>();
		this.items = null;
		this.visibleItems = null;
		if(!AppConfig.isEnabled(SettingKeys.GROUP, SettingKeys.FILTER_BY_LOCATION) && !BuildingsUrlValidator.hasValidBuildingsUrl()) {
			for (int i = 0; i < items.length; i++)
				pendingItems.add(items[i]);
		} else if (!AppConfig.isEnabled(SettingKeys.GROUP, SettingKeys.FILTER_BY_LOCATION) && BuildingsUrlValidator.hasValidBuildingsUrl()) {
			if (!AppState.locations.isEmpty()) {
				// Without a current location, combine the buildings of all locations
				if (AppState.selectedCampus == null || StringUtils.isEmpty(AppState.selectedCampus.getAttribute("X-D-LOC")))
					locationFilteredItems = filterByAllLocations(items);
				else
					locationFilteredItems = filterByCurrentLocation(items);

				pendingItems = locationFilteredItems;
			}

		} else if (AppState.selectedCampus != null && !StringUtils.isEmpty(AppState.selectedCampus.getAttribute("X-D-LOC"))) {
			locationFilteredItems = filterByCurrentLocation(items);
			pendingItems = locationFilteredItems;
		}

		//-- Convert to typed arrays
		CampusRole[] filteredItemsArray = pendingItems.toArray(new CampusRole[0]);
		pendingItems.clear();
		this.items = filteredItemsArray;
		// visibleItems is not set here; notifyDataSetChanged rebuilds it from the new items.
		notifyDataSetChanged();
	}

	/**
	 * Callers check selectedCampus, but buildingsByLocation is read without a null check.
	 * Building ids match case-insensitively. An item is added once for each matching entry in the
	 * set.
	 */
	private List<CampusRole> filterByCurrentLocation(CampusRole[] items) {
		List<CampusRole> result = new ArrayList<CampusRole>();
		TreeSet<CampusRole> treeSet = AppState.buildingsByLocation.get(AppState.selectedCampus.getAttribute("X-D-LOC"));

		// A location with no building set gives an empty list.
		if (treeSet != null) {
			CampusRole[] treeSetItems = treeSet.toArray(new CampusRole[0]);
			for (int i = 0; i < items.length; i++) {
				// keep the items whose building belongs to the location
				String buildingId = items[i].getAttribute("X-D-BLDG-ID");
				if (!StringUtils.isEmpty(buildingId)) {
					for (int k = 0; k < treeSetItems.length; k++) {
						String cacheBuildingId = treeSetItems[k].getAttribute("X-D-BLDG-ID");
						if (!StringUtils.isEmpty(cacheBuildingId) && cacheBuildingId.equalsIgnoreCase(buildingId))
							result.add(items[i]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Walks each known location and skips those without X-D-LOC or without a building set. A place
	 * whose building belongs to two locations is added twice, and a place with no building id
	 * never matches.
	 */
	private List<CampusRole> filterByAllLocations(CampusRole[] items) {
		List<CampusRole> result = new ArrayList<CampusRole>();

		for (CampusRole location : AppState.locations) {
			String locationId = location.getAttribute("X-D-LOC");
			if (StringUtils.isEmpty(locationId))
				continue;

			TreeSet<CampusRole> treeSet = AppState.buildingsByLocation.get(locationId);
			if(treeSet == null)
				continue;

			CampusRole[] treeSetItems = treeSet.toArray(new CampusRole[0]);

			for (int i = 0; i < items.length; i++) {
				// keep the items whose building belongs to the location
				String buildingId = items[i].getAttribute("X-D-BLDG-ID");
				for (int k = 0; k < treeSetItems.length; k++) {
					String cacheBuildingId = treeSetItems[k].getAttribute("X-D-BLDG-ID");
					if (!StringUtils.isEmpty(cacheBuildingId) && cacheBuildingId.equalsIgnoreCase(buildingId))
						result.add(items[i]);
				}
			}
		}

		return result;
	}

	/** Returns the items of the given type */
	public CampusRole[] filterByType(List<CampusRole> src, int menuStyle) {
		// Keeps the places whose status icon equals menuStyle; that icon is set by
		// filterByBuildingWithDistance.
		List<CampusRole> output = new ArrayList<CampusRole>(src.size());
		for (CampusRole item : src)
			if (item.getStatusIcon() == menuStyle)
				output.add(item);
		return output.toArray(new CampusRole[output.size()]);
	}

	/**
	 * Falls back from an open meal to a restricted meal, and then to the closed icon, so the
	 * result is never null.
	 */
	protected IconStatus getStatusAt(int position) {

		// Try to find an open meal
		IconStatus currentStatus = DiningHallMenuTask.findOpenMeal(visibleItems[position], filterState.getPosition());

		// Otherwise, look for a restricted meal
		if (currentStatus == null)
			currentStatus = DiningHallMenuTask.findRestrictedMeal(visibleItems[position], filterState.getPosition());

		// If still null, show the facility as closed
		if (currentStatus == null)
			currentStatus = new IconStatus(R.drawable.icon_closed, 1);

		return currentStatus;
	}

	@Override
	public int getCount() {
		return visibleItems==null? 0:visibleItems.length;
	}

	@Override
	public Object getItem(int position) {
		return visibleItems==null? null:visibleItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The first time convertView is null and a new view is inflated; later a recycled view is passed in and refilled.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.widget_list_item_4, null);
			// The shared listener is attached only on inflation; each bind re-tags the row with
			// its current place.
			convertView.setOnClickListener(itemClickListener);
		}

		// Set item text
		TextView mainRow = (TextView) convertView.findViewById(R.id.list_item_text1_id);
		setTextOrHide(mainRow, visibleItems[position].getName());
		mainRow.setTextSize(13);

		// Set sub-item text
		TextView subRow = (TextView) convertView.findViewById(R.id.list_item_text2_id);
		setTextOrHide(subRow,  visibleItems[position].getAttribute((Object)"X-D-BLDG-NAME"));

		// We are storing the ListRow value in the view
		convertView.setTag(visibleItems[position]);

		// Status icon
		ImageView statusIcon = (ImageView) convertView.findViewById(R.id.list_image_id);
		statusIcon.setVisibility(View.VISIBLE);
		currentStatus = getStatusAt(position);
		statusIcon.setImageResource(currentStatus.iconResId);

		TextView status = (TextView) convertView.findViewById(R.id.list_item_text3_id);
		// The row counts as closed exactly when the chosen icon is icon_closed.
		String statusDesc = describeMealStatus(visibleItems[position], currentStatus.iconResId == R.drawable.icon_closed, currentStatus.mealType);
		setTextOrHide(status, statusDesc);
		return convertView;
	}

	/** Refeshes the list data set -call this after you filter anything **/
	@Override
	public void notifyDataSetChanged() {

		// Apply the filter text
		if (items != null) {
			// The item's name and building name are lowercased, but the label is not. So "hall"
			// matches "Main Hall", while "Hall" matches nothing.
			if (!StringUtils.isEmpty(filterState.getLabel())) {

				if (pendingItems == null)
					pendingItems = new ArrayList<CampusRole>();

				// Build a list of places that need to be filtered
				for (CampusRole item : items) {
					String buildingName = item.getAttribute("X-D-BLDG-NAME");
					if (item.getName().toLowerCase().contains(filterState.getLabel()) || (buildingName != null && buildingName.toLowerCase().contains(filterState.getLabel()))) {
						pendingItems.add(item);
					}
				}

				//-- Convert to typed array
				visibleItems = pendingItems.toArray(new CampusRole[0]);
				pendingItems.clear();
			} else {
				// With no label, visibleItems is a separate copy of items.
				visibleItems = new CampusRole[items.length];
				System.arraycopy(items, 0, visibleItems, 0, items.length);
			}

		}

		// Handle the header view
		if (headerViews != null &&  visibleItems!=null) {
			// Header Top
			headerViews[0].setVisibility( visibleItems.length > 0 ? View.VISIBLE : View.GONE);
			// Header Detail
			headerViews[1].setVisibility( visibleItems.length > 0 ? View.VISIBLE : View.GONE);
			// Needs at least two header views; both hide when no row is visible.
			TextView headerText = (TextView) headerViews[1].findViewById(R.id.detail_header_text_id);

			if(headerText != null)
			{
				headerText.setText(getHeaderText( visibleItems.length));
				headerText.setTextColor(Style.getTextBannerColor(activity));
			}
		}

		// Called last, so the list redraws from the updated visibleItems.
		super.notifyDataSetChanged();
	}
}
