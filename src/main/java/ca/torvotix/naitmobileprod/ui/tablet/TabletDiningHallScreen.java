/*
 * Tablet screen for a campus's dining halls, with a map pane of building markers and a details
 * pane for one hall. Loading runs as a chain: onReady starts CampusLoadTask, which picks a campus
 * and starts HallLoadTask. HallLoadTask also runs BuildingIndexTask to link halls to buildings,
 * and when it finishes it refreshes the lists and starts MarkerLoadTask. Data is shared through
 * the static AppState collections (diningHalls, diningBuildings, hallsByBuilding, selectedHall,
 * selectedLocation) and the static dayOffset. The selected filter button is kept as the tag of
 * headerTitle, and setupFilters must store it before any refresh reads it back. Row or info-window
 * taps fill the details pane; the date arrows change dayOffset and redraw the current tab by
 * clicking its button again.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.Comparators;
import ca.torvotix.NetworkClient;
import ca.torvotix.Style;
import ca.torvotix.common.IconStatus;
import ca.torvotix.common.TimeRange;
import ca.torvotix.common.helpers.BuildingsUrlValidator;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.DiningHoursAdapter;
import ca.torvotix.naitmobileprod.ui.DiningHallScreen;
import ca.torvotix.naitmobileprod.ui.contracts.ItemInfo;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;
import ca.torvotix.tasks.BuildingsTask;
import ca.torvotix.tasks.DefaultBuildingsTask;
import ca.torvotix.tasks.DiningHallMenuTask;
import ca.torvotix.tasks.MarkerTask;
import ca.torvotix.ui.MapActivity;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.MapInfoWindowAdapter;
import ca.torvotix.widgets.PopupFactory;
import ca.torvotix.widgets.ThresholdEditText;
import ca.torvotix.widgets.TouchyWebView;

import com.c.config.Constants;
import com.platform.sdk.access.AccessFlags;
import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.platform.sdk.model.Addresses;
import com.platform.sdk.model.Emails;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.sdk.model.Phones;
import com.c.a.model.Section;
import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabletDiningHallScreen extends MapActivity implements DialogInterface.OnDismissListener, View.OnClickListener, ItemInfo, Loadable, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

	/**
	 * Seven option suffixes joined to the meal keys, so "X-DH-LUNCH;OPTION=3" is the third lunch
	 * slot. The suffix index i picks the i-th of seven text views (a to g) in each bind method, so
	 * one meal can show up to seven time rows.
	 */
	String[] mealSuffixes = new String[] {";OPTION=1",";OPTION=2",";OPTION=3",";OPTION=4",";OPTION=5",";OPTION=6",";OPTION=7"};

	/**
	 * Static, so it outlives the activity; the shown code only clears it, when a new campus is
	 * picked.
	 */
	private static List<CampusRole> selectedHalls;
	/**
	 * Trimmed, lower-cased search text, null until the first edit. getLabel returns it, and
	 * MarkerLoadTask.filterLocations matches it against lower-cased hall and building names.
	 */
	private String searchText;
		
	private TextView headerTitle;
	private ListView allList;
	private DiningHoursAdapter allAdapter;
	private TextView dateTitle;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView cancelSearchButton;
	/**
	 * Number of browsable days, read from the "menudays" setting in onCreate. updateNavArrows
	 * turns both arrows off while it is below 2, including the starting -1.
	 */
	private int menuDays = -1;
	private ThresholdEditText searchBox;
	private View[] filterButtons;
	private View[] filterPanels;
	private TextView emptyView;
	private String emptyMessage;
	private LinearLayout mapSection;
	private LinearLayout detailsSection;
	private LinearLayout detailsContainer;
	private LinearLayout webContainer;
	/**
	 * True while the details pane replaces the map pane. In that mode a row tap shows details
	 * directly instead of highlighting a marker; the map button sets it back to false.
	 */
	private boolean detailsShown = false;
	private Button infoButton;
	private Button menuButton;
	private LayoutInflater inflater;

	private SupportMapFragment mapFragment;
	private GoogleMap map;
	/**
	 * Handed to MarkerTask through MarkerLoadTask's constructor, cleared in its onPreExecute and
	 * read in showMarkers, where each entry becomes a Marker mapped to the same building.
	 */
	private Map<MarkerOptions, CampusRole> markerOptions = new HashMap<MarkerOptions, CampusRole>();
	/**
	 * Maps each added Marker to the building it stands for. Rebuilt in showMarkers, searched by
	 * highlightMarker and read by onInfoWindowClick.
	 */
	private Map<Marker, CampusRole> markers = new HashMap<Marker, CampusRole>();
	private Dialog loadingDialog;
	/**
	 * Static, so onReady calls from any instance of this screen run one at a time through the
	 * check of the progress dialog and the start of CampusLoadTask.
	 */
	private static final Object lock = new Object();
	/**
	 * Read from the intent with default 2; CampusLoadTask picks a campus and loads halls only when
	 * it is 2.
	 */
	private int mapType;
	private String menuUrl;

	/**
	 * Days from today of the date being shown, with 0 meaning today. It is static, so the
	 * anonymous adapters and MarkerLoadTask read it directly. onCreate and onResume reset it to 0,
	 * and each arrow tap moves it by one.
	 */
	private static int dayOffset;
	/**
	 * Defaults only; onCreate replaces both with localized strings before the adapters build their
	 * header text from them.
	 */
	private static String unrestrictedLabel = "UnRestricted";
	private static String restrictedLabel = "Restricted";
	/**
	 * Parallel arrays for formatHours: dayCodes[i] is the code it looks for and dayNames[i] its
	 * replacement, so "TH" at index 4 becomes "Thursday".
	 */
	private static String[] dayCodes = {"SU","MO","TU","WE","TH","FR","SA"};
	private static String[] dayNames = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};

	private DiningHoursAdapter openAdapter;
	private DiningHoursAdapter restrictedAdapter;

	private Dialog campusDialog;
	/**
	 * Handles a pick in the campus list dialog: stores the campus, drops the previous campus's
	 * data, persists the choice and reloads the halls.
	 */
	private DialogInterface.OnClickListener campusClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reacts only for the dialog this listener was created for.
			if(dialog.equals(campusDialog)) {
				if(campusDialog.isShowing()) {
					campusDialog.dismiss();
				}
				// which is the row index. showCampusPicker builds the rows in AppState.campuses
				// order, so the index maps straight back to the campus.
				AppState.selectedCampus = AppState.campuses.get(which);
				if(AppState.selectedCampus!=null) {
					// The old halls, buildings and building-to-halls index are cleared before
					// reloading, so data from two campuses is never mixed.
					AppState.diningBuildings.clear();
					AppState.diningLocations.clear();
					AppState.hallsByBuilding.clear();
					AppState.diningHalls.clear();

					if(selectedHalls!=null) {
						selectedHalls.clear();
					}

					// Persisted so that restoreCampus can rebuild the selection when
					// CampusLoadTask finds none selected.
					AppCache.getInstance().put("com.dub.app.map_campus_selected", AppState.selectedCampus.getProperties());

					if(!StringUtils.isEmpty(menuUrl) && BuildingsUrlValidator.isValidUrl(menuUrl)) {
						// The reload needs a valid menu URL; without one the screen keeps the
						// cleared, empty lists.
						new HallLoadTask(TabletDiningHallScreen.this,menuUrl).execute();
					}
				}
				
				// Cleared so the next showCampusPicker builds a fresh dialog.
				campusDialog = null;
			}
		}
	};

	/**
	 * Each of the four corner values is repeated to fill the eight-entry radius array, so
	 * (5,0,0,5) becomes {5,5,0,0,0,0,5,5}.
	 */
	private Drawable roundedBackground(int a, int b, int c, int d) {
		float radius[] = new float[] {a, a, b, b, c, c, d, d};
		return BackgroundLayout.CustomButton.createBackground(this, radius, 13);
	}

	/**
	 * Linear search across every location's building set for the first building whose X-D-BLDG-ID
	 * equals id. Returns null when nothing matches; a null id never matches, since equals(null) is
	 * false.
	 */
	private CampusRole findBuildingById(String id) {

		CampusRole res = null;
		if(AppState.buildingsByLocation.size()>0) {
			boolean found = false;

			Map<String,TreeSet<CampusRole>> buildingsByLocationMap = AppState.buildingsByLocation;
			Set<String> locationKeys = buildingsByLocationMap.keySet();

			for(String locationKey : locationKeys) {
				TreeSet<CampusRole> treeSet = buildingsByLocationMap.get(locationKey);
				if(treeSet!=null) {

					CampusRole[] hsia = treeSet.toArray( new CampusRole[0]);

					for(int i=0;i<hsia.length;i++) {            				
						String building_id = hsia[i].getProperty("X-D-BLDG-ID"); 

						if(!StringUtils.isEmpty(building_id) && building_id.equals(id)) {
							res = hsia[i];
							found = true;
							break;
						}
					}

					// The found flag also stops the outer loop once a match is made, so later
					// locations are not scanned.
					if(found) {
						break;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Turns a comma-separated list of day codes and two time stamps into one display line. Only
	 * the first and last codes are shown: "MO,TU,WE,TH,FR" gives "Monday - Friday : " and then the
	 * times, while a single "SA" gives "Saturday : ". A code missing from dayCodes is printed as
	 * given.
	 */
	private String formatHours(String days, String open, String close) {

		String res = "";

		String[] days_array = days.split(",");

		String firstDay = "";
		String lastDay = "";

		if(days_array.length > 0) {
			firstDay = days_array[0];
		}

		if(days_array.length > 1) {
			lastDay = days_array[days_array.length - 1];
		}

		for(int i = 0;i<dayCodes.length;i++) {

			if(!StringUtils.isEmpty(firstDay)) {
				if(dayCodes[i].equalsIgnoreCase(firstDay)) {
					firstDay = dayNames[i];
				}
			}

			if(!StringUtils.isEmpty(lastDay)) {
				if(dayCodes[i].equalsIgnoreCase(lastDay)) {
					lastDay = dayNames[i];
				}
			}
		}

		res = firstDay;

		if(!StringUtils.isEmpty(lastDay)) {
			res += " - "+lastDay;
		}

		res += " : ";

		// Times are added only when both are present and neither is "000000Z"; otherwise the line
		// ends at " : ". "240000Z" for both reads "Open 24 Hours". Any other pair is parsed by
		// DiningHallMenuTask.parseTimeOfDay and formatted by TimeUtils.
		if(!StringUtils.isEmpty(open) && !StringUtils.isEmpty(close) && !open.equals("000000Z") && !close.equals("000000Z")) { 

			if(open.equals("240000Z") && close.equals("240000Z")) {
				res += "Open 24 Hours";
			}
			else {
				res += TimeUtils.formatTime(DiningHallMenuTask.parseTimeOfDay(open))+" - "+
					TimeUtils.formatTime(DiningHallMenuTask.parseTimeOfDay(close));
			}
		}

		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feature id 1 asks for a window without a title bar; it has to be requested before
		// setContentView.
		requestWindowFeature(1);

		screenEvent = EventTracker.importantNumbersListEvent;

		// Assigned to the statics before the adapters below are created, because their
		// getHeaderText reads them.
		unrestrictedLabel = this.getString(R.string.unrestricted_string);
		restrictedLabel = this.getString(R.string.restricted_string);

		setContentView(R.layout.screen_dininghall);

		String title = this.getIntent().getStringExtra("com.dub.app.banner_title");
		if(title==null) {
			title = this.getString(R.string.dining_hall);
		}

		mapType = this.getIntent().getIntExtra("com.dub.app.map_type", 2);
		setupHeader(title, this);

		// Each new screen starts on today in map mode. The check below switches to details mode
		// when there is no building data to map.
		dayOffset = 0;
		detailsShown = false;
		inflater = this.getLayoutInflater();

		dateTitle = (TextView) findViewById(R.id.dining_date_title_id);
		headerTitle = (TextView) findViewById(R.id.header_title_id);

		mapSection = (LinearLayout) findViewById(R.id.dining_section_map_id);
		detailsSection = (LinearLayout) findViewById(R.id.dining_section_details_id);
		webContainer = (LinearLayout) findViewById(R.id.dining_web_container_id);
		detailsContainer = (LinearLayout) findViewById(R.id.dining_details_container_id);
		findViewById(R.id.dining_header_id).setVisibility(View.GONE);
		emptyView = (TextView) findViewById(R.id.dining_hall_empty);
		emptyMessage = getString(R.string.no_dining_halls);
		emptyView.setText(emptyMessage);

		prevButton = (ImageView) findViewById(R.id.dining_date_navigator_prev_button_id);
		prevButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.dining_date_navigator_next_button_id);
		nextButton.setOnClickListener(this);

		Button mapButton = (Button) findViewById(R.id.dining_map_button_id);
		mapButton.setOnClickListener(this);

		// Without building data there is nothing to place on a map, so the map button and pane are
		// hidden and the details pane shows from the start.
		if(!DiningHallScreen.hasBuildingsData()) {
			mapButton.setVisibility(View.GONE);
			mapSection.setVisibility(View.GONE);
			detailsSection.setVisibility(View.VISIBLE);
			detailsShown = true;
		}

		menuButton = (Button) findViewById(R.id.dining_menu_button_id);
		menuButton.setOnClickListener(this);

		menuButton.setBackgroundDrawable(roundedBackground(5,5,5,5));

		infoButton = (Button) findViewById(R.id.dining_info_button_id);
		infoButton.setOnClickListener(this);

		infoButton.setBackgroundDrawable(roundedBackground(5,5,5,5));

		// The empty view belongs to the all-halls list but starts hidden; the open-now tab and
		// hall loading set its visibility later.
		allList = (ListView) findViewById(R.id.dining_all_id);
		allList.setEmptyView(emptyView);
		emptyView.setVisibility(View.GONE);

		ListView open = (ListView) findViewById(R.id.dining_unrestricted_list_id);

		// Runs before the adapters and the load logic below. With one campus it selects it, so the
		// selectedCampus check later passes; with none it registers this screen for onReady.
		showCampusPicker(true);

		// The list and its header are passed in so the adapter can manage them. The header reads
		// the unrestricted label and the item count, for example the label followed by " (3)" for
		// three halls.
		openAdapter = new DiningHoursAdapter(this, this, this, new View[] { open, findViewById(R.id.dining_unrestricted_header_id) }) {

			@Override
			protected String getHeaderText(int totalItems) {
				return unrestrictedLabel+" ("+totalItems+")";
			}
		};
		open.setAdapter(openAdapter);

		ListView restricted = (ListView) findViewById(R.id.dining_restricted_list_id);
		restrictedAdapter = new DiningHoursAdapter(this, this, this, new View[] { restricted, findViewById(R.id.dining_restricted_header_id) }) {

			@Override
			protected String getHeaderText(int totalItems) {
				return restrictedLabel+" ("+totalItems+")";
			}

			// Restricted rows take their status from findRestrictedMeal for the shown day, unlike
			// the all-halls list, which uses findCurrentMeal.
			@Override
			protected IconStatus getStatusAt(int pos) {
				IconStatus status = DiningHallMenuTask.findRestrictedMeal(visibleItems[pos], dayOffset);
				
				// no status found: show as closed
				if (status == null)
					status = new IconStatus(R.drawable.icon_closed, 1);
				
				return status;
			}
		};
		restricted.setAdapter(restrictedAdapter);

		// Must run before anything reads headerTitle's tag, because its onClick call stores the
		// starting filter button there. The starting tab comes from the intent and defaults to
		// open-now.
		setupFilters(this.getIntent().getIntExtra("com.dub.app.index", R.id.dining_open_now_button_id));

		menuUrl = AppState2.Settings.current().get("url"); 
		// A value below 2 keeps both date arrows disabled.
		menuDays = StringUtils.toInt(AppState2.Settings.current().get("menudays"));

		// Order matters: the arrows must be enabled or disabled before updateNavIcons tints them
		// by that state.
		showDate (dateTitle, Long.valueOf(TimeUtils.startOfDaysFromNow(dayOffset)));
		updateNavArrows(dayOffset,menuDays);
		updateNavIcons();

		searchBox = (ThresholdEditText) findViewById(R.id.dining_search_id);
		searchBox.setThresholdMillis(500);
		// Set with a 500 ms threshold. The listener refreshes whichever tab is selected, as
		// recorded in headerTitle's tag.
		searchBox.setOnThresholdTextChanged(new ThresholdEditText.OnThresholdTextChangedListener() {
			@Override
			public void onThresholdTextChanged(Editable s) 
			{
				String ms = null;

				ms = s.toString();

				// Stored trimmed and lower-cased so that substring matching against lower-cased
				// names ignores case.
				searchText = ms.trim().toLowerCase();
				int  b = 0;

				b = ((View)headerTitle.getTag()).getId();

				if (b == R.id.dining_all_button_id) {						
					// All-halls tab: the full hall array is bound again and the list is told to
					// redraw.
					showHalls(AppState.diningHalls.toArray(new CampusRole[0]));
					if(allList.getAdapter()!=null) {
						((BaseAdapter)allList.getAdapter()).notifyDataSetChanged();
					}
				}
				else if ((((View)headerTitle.getTag()).getId() == R.id.dining_open_now_button_id)) {

					// Open-now tab: the halls are split into open and restricted lists again, and
					// the empty view shows only when both come out empty.
					updateLists(AppState.diningHalls.toArray(new CampusRole[0]));

					if(openAdapter!=null) { 
						openAdapter.notifyDataSetChanged();
					}

					if(restrictedAdapter!=null) { 
						restrictedAdapter.notifyDataSetChanged();
					}


					emptyView.setVisibility(openAdapter.getCount()==0 && restrictedAdapter.getCount()==0?View.VISIBLE:View.GONE);
				}	
				else if (((View)headerTitle.getTag()).getId() == R.id.dining_map_button_id) {

					// Map tab: skipped while a load is running.
					if(!isLoading()) {
						showHalls(AppState.diningHalls.toArray(new CampusRole[0]));
					}
				}	
			}
		});

		cancelSearchButton = (ImageView) findViewById(R.id.dining_cancel_search_button);
		// Multiplying every color channel by black, with nothing added, paints the cancel icon
		// black and leaves its alpha unchanged.
		LightingColorFilter nf = new LightingColorFilter(Color.BLACK, 0x000000);

		Drawable cb = getResources().getDrawable(R.drawable.icon_action_cancel);
		cb.setColorFilter(nf);

		cancelSearchButton.setImageDrawable(cb);
		cancelSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.getText().clear();
			}
		});

		setupTabsPlaceholder();
		markerOptions.clear();

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id);

		// The fragment is driven by hand. onCreate is called here, and onResume, onPause, onStop
		// and onLowMemory are forwarded below. getMapAsync delivers the map to onMapReady.
		mapFragment.onCreate(savedInstanceState);	        	
		mapFragment.getMapAsync(this);		

		// The first header button is shown only with more than one campus. It is hidden again when
		// neither access flag is on and there is no valid buildings URL.
		boolean show = AppState.campuses.size()>1;

		showHeaderButtons(show, false, false, false);

		if(!AppState2.isFlagEnabled(AccessFlags.PRIMARY, AccessFlags.SECONDARY) && !BuildingsUrlValidator.hasValidBuildingsUrl()) {
			showHeaderButtons(false, false, false, false);
		}

		// With map features available, halls load here only if a campus is already selected;
		// otherwise the load starts later, from the campus dialog or CampusLoadTask. Without map
		// features, halls load right away with no campus needed.
		if(AppState2.isFlagEnabled(AccessFlags.PRIMARY, AccessFlags.SECONDARY) || BuildingsUrlValidator.hasValidBuildingsUrl()) {
			if(!AppState.campuses.isEmpty())  {

				if(AppState.selectedCampus!=null) {
					if(!StringUtils.isEmpty(menuUrl) && BuildingsUrlValidator.isValidUrl(menuUrl)) {
						new HallLoadTask(this,menuUrl).execute();
					}
				}
			}
		}
		else {
			if(!StringUtils.isEmpty(menuUrl) && BuildingsUrlValidator.isValidUrl(menuUrl)) {
				new HallLoadTask(this,menuUrl).execute();
			}
		}
		
		findViewById(R.id.dining_date_header_id).setOnClickListener(null);
		// The content descriptions give the icon-only controls spoken labels for accessibility
		// services.
		findViewById(R.id.dining_date_navigator_prev_button_id).setContentDescription(this.getString(R.string.dinning_hall_previous_date_content_desc));
		findViewById(R.id.dining_date_navigator_next_button_id).setContentDescription(this.getString(R.string.dinning_hall_next_date_content_desc));
		findViewById(R.id.dining_navigator_id).setOnClickListener(null);
		findViewById(R.id.dining_search_container_id).setOnClickListener(null);
		findViewById(R.id.dining_cancel_search_button).setContentDescription(this.getString(R.string.talkback_cancel_search_button_string));
		findViewById(R.id.dining_detail_id).setOnClickListener(null);
		findViewById(R.id.close_btn).setContentDescription(this.getString(R.string.dinning_hall_close_icon_content_desc));
		findViewById(R.id.open_btn).setContentDescription(this.getString(R.string.dinning_hall_open_icon_content_desc));
		findViewById(R.id.restricted_btn).setContentDescription(this.getString(R.string.dinning_hall_restricted_icon_content_desc));
		
		// Binds any halls already in AppState so the all-halls list has content before a load
		// finishes.
		showHalls(AppState.diningHalls.toArray(new CampusRole[0]));
		// The overflow menu only offers the campus selector, so it appears only with more than one
		// campus.
		findViewById(R.id.header_overflow_view_id).setVisibility(AppState.campuses.size()<=1?View.GONE:View.VISIBLE);
	}

	/**
	 * Loads hall menus from menuUrl in the background and pushes them into the screen.
	 * onPreExecute empties AppState.diningHalls and marks the screen as loading. When building
	 * data exists, fetchMenus also runs BuildingIndexTask on the same background thread.
	 * onHallsLoaded then refreshes the lists and starts MarkerLoadTask.
	 */
	private static class HallLoadTask extends DiningHallMenuTask {

		private TabletDiningHallScreen screen;
		private Dialog dialog;

		public HallLoadTask(TabletDiningHallScreen screen, String url) {
			super(url);
			this.screen = screen;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchMenus(params);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// null progress signals a load error
			if(values==null) {
				// No dialog once the activity is finishing, and no second one while one is
				// showing.
				if (!screen.isFinishing()) {
					if (dialog == null || !dialog.isShowing()) {
						dialog = DialogFactory.createMessage(screen, 
								screen.getString(R.string.unable_dining_msg),
								screen.getString(R.string.close), 
								null, 
								null);
						// Dismissing the error dialog goes to onDismiss, which closes the screen
						// when no data has been loaded.
						dialog.setOnDismissListener(screen);
						dialog.show();
					}
				}
			}
		}

		@Override
		protected Section.CampusRole[] fetchMenus(Object... args) {
			Section.CampusRole[] hallList = super.fetchMenus(args);

			// Called directly rather than through execute, so by onPostExecute the halls carry
			// their building names and diningBuildings and hallsByBuilding are filled.
			if(DiningHallScreen.hasBuildingsData()) {
				BuildingIndexTask bit = new BuildingIndexTask();
				bit.fetchBuildings();
			}

			return hallList;
		}

		@Override
		protected void onPreExecute() {
			// clean data before refreshing it with new data
			AppState.diningHalls.clear();
			screen.setLoading(true);
		}

		@Override
		protected void onPostExecute(Object result) {
			onHallsLoaded((CampusRole[])result);
		}

		protected void onHallsLoaded(CampusRole[] hallList) {
			// The loading flag is cleared before the empty-view text below is chosen from it.
			screen.setLoading(false);

			if(hallList.length>0) {

				screen.emptyView.setVisibility(View.GONE);
				// The selected tab is the view stored in headerTitle's tag; selecting it again
				// restores the visibility of its panel.
				int id = ((View)screen.headerTitle.getTag()).getId();

				screen.selectFilter(id);

				if (id == R.id.dining_open_now_button_id)  {							
					screen.emptyView.setVisibility(screen.openAdapter.getCount()==0 && screen.restrictedAdapter.getCount()==0?
							View.VISIBLE:
								View.GONE);
				}
				
				// Category 2 resolves the dining buildings and starts marker loading. The onClick
				// that follows rebuilds the current tab's lists from the new halls.
				screen.refreshHallList(2);
				screen.onClick((View)screen.headerTitle.getTag());
			}
			else {
				screen.emptyView.setVisibility(View.VISIBLE);
				screen.emptyMessage = screen.isLoading()?screen.getString(R.string.loading):screen.getString(R.string.no_dining_halls);

				if(screen.emptyView.getVisibility()==View.VISIBLE) {
					screen.emptyView.setText(screen.emptyMessage);
				}
			}
		}
	}

	// links each dining hall to its building and records the building name and category
	private static class BuildingIndexTask extends DefaultBuildingsTask {

		@Override
		protected Object doInBackground(Object... params) {
			return fetchBuildings(params);
		}

		/**
		 * Runs the base fetch, then builds hallsIndex, a sorted copy of the buildings at the
		 * selected campus's location. Each dining hall is linked to the building with the same
		 * X-D-BLDG-ID. The base result is returned unchanged, so all linking happens through
		 * AppState side effects.
		 */
		@Override
		protected Map<String, TreeSet<CampusRole>> fetchBuildings(
				Object... args) {

			Map<String, TreeSet<CampusRole>> res = super.fetchBuildings(args);

			TreeSet<CampusRole> hallsIndex = new TreeSet<CampusRole>(new Comparators.EntryComparator());        
			CampusRole[] hallList = null;

			if(AppState.selectedCampus!=null && !StringUtils.isEmpty(AppState.selectedCampus.getProperty("X-D-LOC"))) {

				String loc = AppState.selectedCampus.getProperty("X-D-LOC");

				TreeSet<CampusRole> treeSet = AppState.buildingsByLocation.get(loc);

				if(treeSet!=null) {
					for(CampusRole o:treeSet) {
						// The index holds its own CampusRole objects, each built on a new
						// Hashtable of the building's properties.
						hallsIndex.add(new CampusRole(new Hashtable<String,Object>(o.getProperties())));
					}

					// A snapshot array of the loaded halls. The hall objects are the ones in
					// AppState.diningHalls, so setProperty on them below changes the listed halls.
					hallList = AppState.diningHalls.toArray(new CampusRole[0]);

					for(int i=0;i<hallList.length;i++) {

						// add alternative buildings to this location
						String alternateName = hallList[i].getProperty("X-D-BLDG-ID");

						if(!StringUtils.isEmpty(alternateName)) {        

							CampusRole[] hsia = hallsIndex.toArray(new CampusRole[0]);

							for(int j=0;j<hsia.length;j++) {
								String building_id = hsia[j].getProperty("X-D-BLDG-ID"); 

								if(!StringUtils.isEmpty(building_id) && building_id.equals(alternateName)) {
									// Two copies are made. The building copy goes into
									// diningBuildings, and a copy of the hall stamped with the
									// building's name and category goes into that building's set
									// in hallsByBuilding.
									CampusRole alternativeDiningHall = new CampusRole(new Hashtable<String,Object>(hsia[j].getProperties()));      
									CampusRole nameUpdated = new CampusRole(new Hashtable<String,Object>(hallList[i].getProperties()));

									nameUpdated.setProperty("X-D-BLDG-NAME", alternativeDiningHall.getName());
									nameUpdated.setProperty("X-D-CATEGORY-NAME",alternativeDiningHall.getCategory());

									// A building is added once, and its hall set is created the
									// first time it is seen. Later halls of the same building join
									// that set.
									if(!AppState.diningBuildings.contains(alternativeDiningHall)) {
										AppState.diningBuildings.add(alternativeDiningHall);

										if(!AppState.hallsByBuilding.containsKey(alternativeDiningHall.getProperty("X-D-BLDG-ID"))) {
											AppState.hallsByBuilding.put(alternativeDiningHall.getProperty("X-D-BLDG-ID"), new TreeSet<CampusRole>(new Comparators.EntryComparator()));	
										}										
									}

									TreeSet<CampusRole> diningHalls = AppState.hallsByBuilding.get(alternativeDiningHall.getProperty("X-D-BLDG-ID"));

									if(diningHalls!=null) {	
										diningHalls.add(nameUpdated);
									}

									// The original hall gets the same name and category, which
									// showAddress and the lists then show.
									hallList[i].setProperty("X-D-BLDG-NAME", alternativeDiningHall.getName());
									hallList[i].setProperty("X-D-CATEGORY-NAME",alternativeDiningHall.getCategory());

									// Only the first matching building is used for each hall.
									break;
								}
							}
						}
					}
				}
			}
			else { 
				// No campus location. When the access flags are off but a buildings URL is valid,
				// the same linking runs for every campus that has a location, and hallsIndex grows
				// as campuses are visited.
				if (!AppState2.isFlagEnabled(AccessFlags.PRIMARY, AccessFlags.SECONDARY)
						&& BuildingsUrlValidator.hasValidBuildingsUrl()) {

					if (!AppState.campuses.isEmpty()) {

						Section.CampusRole[] campuses = AppState.campuses.toArray(new Section.CampusRole[0]);

						for (Section.CampusRole c_role : campuses) {

							String c_loc = c_role.getProperty("X-D-LOC");

							if (!StringUtils.isEmpty(c_loc)) {

								TreeSet<CampusRole> treeSet_c = AppState.buildingsByLocation
										.get(c_loc);

								if (treeSet_c != null) {

									for (CampusRole o : treeSet_c) {
										hallsIndex.add(new CampusRole(
												new Hashtable<String, Object>(
														o.getProperties())));
									}

									hallList = AppState.diningHalls
											.toArray(new CampusRole[0]);

									// On each campus pass every hall is checked again, against the
									// index built so far.
									for (int i = 0; i < hallList.length; i++) {

										// add alternative buildings to this
										// location
										String alternateName = hallList[i]
												.getProperty("X-D-BLDG-ID");

										if (!StringUtils.isEmpty(alternateName)) {

											CampusRole[] hsia = hallsIndex
													.toArray(new CampusRole[0]);

											for (int j = 0; j < hsia.length; j++) {
												String building_id = hsia[j]
														.getProperty("X-D-BLDG-ID");

												if (!StringUtils
														.isEmpty(building_id)
														&& building_id
																.equals(alternateName)) {
													CampusRole alternativeDiningHall = new CampusRole(
															new Hashtable<String, Object>(
																	hsia[j].getProperties()));
													CampusRole nameUpdated = new CampusRole(
															new Hashtable<String, Object>(
																	hallList[i]
																			.getProperties()));

													nameUpdated.setProperty(
															"X-D-BLDG-NAME",
															alternativeDiningHall
																	.getName());
													nameUpdated.setProperty(
															"X-D-CATEGORY-NAME",
															alternativeDiningHall
																	.getCategory());

													if (!AppState.diningBuildings
															.contains(alternativeDiningHall)) {
														AppState.diningBuildings
																.add(alternativeDiningHall);

														if (!AppState.hallsByBuilding
																.containsKey(alternativeDiningHall
																		.getProperty("X-D-BLDG-ID"))) {
															AppState.hallsByBuilding
																	.put(alternativeDiningHall
																			.getProperty("X-D-BLDG-ID"),
																			new TreeSet<CampusRole>(
																					new Comparators.EntryComparator()));
														}
													}

													TreeSet<CampusRole> diningHalls = AppState.hallsByBuilding
															.get(alternativeDiningHall
																	.getProperty("X-D-BLDG-ID"));

													if (diningHalls != null) {
														diningHalls
																.add(nameUpdated);
													}

													hallList[i].setProperty(
															"X-D-BLDG-NAME",
															alternativeDiningHall
																	.getName());
													hallList[i].setProperty(
															"X-D-CATEGORY-NAME",
															alternativeDiningHall
																	.getCategory());

													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			return res;
		}
	}

	/**
	 * Wires the two filter buttons (open-now and all) to their panels by position in the parallel
	 * arrays f and p. It then selects id through onClick, which also stores that button in
	 * headerTitle's tag.
	 */
	private void setupFilters(int id){

		filterButtons = new View[2];
		filterPanels = new View[2];

		int[] f = { R.id.dining_open_now_button_id,
						R.id.dining_all_button_id
		};
		int[] p = { R.id.dining_open_now_id,
						R.id.dining_all_id
		};

		for (int i = 0; i < f.length; i++){
			filterButtons[i] = findViewById(f[i]);
			filterButtons[i].setOnClickListener(this);
			filterButtons[i].setVisibility(View.VISIBLE);
			filterPanels[i] = findViewById(p[i]);

			// The first button gets corner values (5,0,0,5) and the last gets (0,5,5,0), so only
			// the outer ends of the pair are rounded.
			int a = i == 0 ? 5 : 0;
			int b = i == f.length - 1 ? 5 : 0;

			filterButtons[i].setBackgroundDrawable(roundedBackground(a,b,b,a));
		}

		onClick(findViewById(id));

		findViewById(id).requestFocus();

		// Overrides any empty-view visibility the initial click set.
		emptyView.setVisibility(View.GONE);
					
	}

	/**
	 * Selects the button with this id and shows only its panel. An id matching neither button
	 * deselects both and hides both panels.
	 */
	private void selectFilter(int id){
		int i;

		for (i = 0; i < filterButtons.length; i++)
		{
			boolean s = filterButtons[i].getId() == id;
			filterButtons[i].setSelected(s);
			filterPanels[i].setVisibility(s ? View.VISIBLE : View.GONE);
		}		
	}
	
	/**
	 * Fills the breakfast block of the hours view from AppState.selectedHall. The label is the
	 * given one or "BREAKFAST", and up to seven time rows come from X-DH-BREAKFAST;OPTION=1 to 7.
	 * The label is hidden when no option has usable open and close times.
	 */
	private void bindBreakfast(LinearLayout list,String label) {

		String labelText = "BREAKFAST";

		if(!StringUtils.isEmpty(label)) {
			labelText = label;
		}

		TextView tv1 = (TextView) list.findViewById(R.id.dining_type_item_text1_id);
		tv1.setText(labelText);

		boolean validTime = false;

		for(int i =0; i<mealSuffixes.length;i++) {

			String acute = "X-DH-BREAKFAST"+mealSuffixes[i];
			String values = AppState.selectedHall.getProperty(acute);

			if(!StringUtils.isEmpty(values)) {
				// The first ";"-separated part is the comma-separated list of days given to
				// formatHours; parseMealInfo takes the start and end times from the whole value.
				String[] hourParts = values.split(";");

				TextView tv = null;

				if(!StringUtils.isEmpty(hourParts[0])) {
					TimeRange tr = DiningHallMenuTask.parseMealInfo(values);
					String open = tr.start;
					String close = tr.end;

					switch(i) {
					case 0: tv = (TextView) list.findViewById(R.id.dining_list_item_text1a_id);
					break;
					case 1: tv = (TextView) list.findViewById(R.id.dining_list_item_text1b_id);
					break;
					case 2: tv = (TextView) list.findViewById(R.id.dining_list_item_text1c_id);
					break;
					case 3: tv = (TextView) list.findViewById(R.id.dining_list_item_text1d_id);
					break;
					case 4: tv = (TextView) list.findViewById(R.id.dining_list_item_text1e_id);
					break;
					case 5: tv = (TextView) list.findViewById(R.id.dining_list_item_text1f_id);
					break;
					case 6: tv = (TextView) list.findViewById(R.id.dining_list_item_text1g_id);
					break;
					default:break;
					}

					// A row is shown only when both times are present and neither is "000000Z";
					// other options leave their text view as it was.
					if(!StringUtils.isEmpty(open) && !StringUtils.isEmpty(close) && !open.equals("000000Z") && !close.equals("000000Z")) {
						if(!validTime) {
							validTime = true;	
						}


						tv.setVisibility(View.VISIBLE);
						tv.setText(formatHours(hourParts[0], open, close));
						}
					}
				}
		}

			if(!validTime) {
				tv1.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Same steps as bindBreakfast, with the LUNCH keys, the default "LUNCH" label and the text2
	 * view ids.
	 */
	private void bindLunch(LinearLayout list,String label) {

		String labelText = "LUNCH";

		if(!StringUtils.isEmpty(label)) {
			labelText = label;
		}
      		
		TextView tv1 = (TextView) list.findViewById(R.id.dining_type_item_text2_id);
		tv1.setText(labelText);
					
		boolean validTime = false;
		
		for(int i =0; i<mealSuffixes.length;i++) {

			String acute = "X-DH-LUNCH"+mealSuffixes[i];
			String values = AppState.selectedHall.getProperty(acute);
			
			if(!StringUtils.isEmpty(values)) {
			
				String[] hourParts = values.split(";");
								
				TextView tv = null;
		
				if(!StringUtils.isEmpty(hourParts[0])) {
					TimeRange tr = DiningHallMenuTask.parseMealInfo(values);
					String open = tr.start;
					String close = tr.end;
					
					switch(i) {
					case 0: tv = (TextView) list.findViewById(R.id.dining_list_item_text2a_id);
							break;
					case 1: tv = (TextView) list.findViewById(R.id.dining_list_item_text2b_id);
							break;
					case 2: tv = (TextView) list.findViewById(R.id.dining_list_item_text2c_id);
							break;
					case 3: tv = (TextView) list.findViewById(R.id.dining_list_item_text2d_id);
							break;
					case 4: tv = (TextView) list.findViewById(R.id.dining_list_item_text2e_id);
							break;
					case 5: tv = (TextView) list.findViewById(R.id.dining_list_item_text2f_id);
							break;
					case 6: tv = (TextView) list.findViewById(R.id.dining_list_item_text2g_id);
							break;		
					default:break;

					}
					
					if(!StringUtils.isEmpty(open) && !StringUtils.isEmpty(close) && !open.equals("000000Z") && !close.equals("000000Z")) {
						if(!validTime) {
							validTime = true;	
						}
					
						tv.setVisibility(View.VISIBLE);
						tv.setText(formatHours(hourParts[0], open, close));
				
					}
				}
			}
		}

			if(!validTime) {
				tv1.setVisibility(View.GONE);
			}
	}

	/**
	 * Same steps as bindBreakfast, with the DINNER keys, the default "DINNER" label and the text3
	 * view ids.
	 */
	private void bindDinner(LinearLayout list,String label) {

		String labelText = "DINNER";

		if(!StringUtils.isEmpty(label)) {
			labelText = label;
		}
		
		TextView tv1 = (TextView) list.findViewById(R.id.dining_type_item_text3_id);					
		tv1.setText(labelText);	
		boolean validTime = false;
		
		for(int i =0; i<mealSuffixes.length;i++) {

			String acute = "X-DH-DINNER"+mealSuffixes[i];
			String values = AppState.selectedHall.getProperty(acute);
			
			if(!StringUtils.isEmpty(values)) {
			String[] hourParts = values.split(";");
		
			TextView tv = null;
			
			if(!StringUtils.isEmpty(hourParts[0])) {
				TimeRange tr = DiningHallMenuTask.parseMealInfo(values);
				String open = tr.start;
				String close = tr.end;
				
				switch(i) {
					case 0: tv = (TextView) list.findViewById(R.id.dining_list_item_text3a_id);
					break;
					case 1: tv = (TextView) list.findViewById(R.id.dining_list_item_text3b_id);
					break;
					case 2: tv = (TextView) list.findViewById(R.id.dining_list_item_text3c_id);
					break;
					case 3: tv = (TextView) list.findViewById(R.id.dining_list_item_text3d_id);
					break;
					case 4: tv = (TextView) list.findViewById(R.id.dining_list_item_text3e_id);
					break;
					case 5: tv = (TextView) list.findViewById(R.id.dining_list_item_text3f_id);
					break;
					case 6: tv = (TextView) list.findViewById(R.id.dining_list_item_text3g_id);
					break;		
					default:break;				
				}
				
				if(!StringUtils.isEmpty(open) && !StringUtils.isEmpty(close) && !open.equals("000000Z") && !close.equals("000000Z")) {
					if(!validTime) {
						validTime = true;	
					}

					tv.setVisibility(View.VISIBLE);
					tv.setText(formatHours(hourParts[0], open, close));
			
				}
			}
		}
	}

			if(!validTime) {
				tv1.setVisibility(View.GONE);
			}
		
	}

	/**
	 * Builds the open-now tab. The halls are filtered by building with distance for the shown day,
	 * then split by status icon into the icon_open list and the icon_restricted list.
	 * restrictedAdapter serves as the helper for both filters.
	 */
	private void updateLists(CampusRole[] hallsList) { 

		emptyMessage = isLoading()?getString(R.string.loading):getString(R.string.no_dining_halls);
		emptyView.setText(emptyMessage);

		// The adapter's filtering runs on a copy, not on the caller's array.
		CampusRole[] halls = Arrays.copyOf(hallsList, hallsList.length);

		List<CampusRole> arrayList = restrictedAdapter.filterByBuildingWithDistance(halls,dayOffset);

		openAdapter.items = restrictedAdapter.filterByType(arrayList,R.drawable.icon_open);
		restrictedAdapter.items = restrictedAdapter.filterByType(arrayList,R.drawable.icon_restricted);

		openAdapter.notifyDataSetChanged();
		restrictedAdapter.notifyDataSetChanged();

		// A section's header and list are hidden together when its adapter is empty.
		toggleSection((ListView) findViewById(R.id.dining_restricted_list_id), findViewById(R.id.dining_restricted_header_id), restrictedAdapter);
		toggleSection((ListView) findViewById(R.id.dining_unrestricted_list_id), findViewById(R.id.dining_unrestricted_header_id), openAdapter);

	}

	private void toggleSection(ListView list, View header, BaseAdapter adapter) {

		int visibility = adapter.getCount() > 0 ? View.VISIBLE : View.GONE;

		header.setVisibility(visibility);
		list.setVisibility(visibility);
	}

	/**
	 * Makes sure a hall has GEO coordinates, writing them into the object passed in. It tries the
	 * hall's building first (matched by X-D-BLDG-ID), which may also supply ADR. Then it geocodes
	 * ADR on the device and, failing that, through geocodeAddress. Returns that object with GEO
	 * stored as "lat;lon" (for example "1.25;-2.5"), or null when no coordinates are found.
	 */
	private CampusRole resolveLocation(final CampusRole diningHall) {

		CampusRole res = diningHall;

		if(StringUtils.isEmpty(res.getGeo())){

			if(!StringUtils.isEmpty(res.getProperty("X-D-BLDG-ID"))) {

				CampusRole building = findBuildingById(res.getProperty("X-D-BLDG-ID"));

				if(building!=null) {

					if(!StringUtils.isEmpty(building.getGeo())) { 
						res.setProperty("GEO", building.getGeo());
					}

					// The building's address is copied only when the hall has none, so the hall's
					// own address wins.
					if(StringUtils.isEmpty(res.getProperty("ADR"))) {
						res.setProperty("ADR",building.getProperty("ADR"));
					}
				}
			}

			if(StringUtils.isEmpty(res.getGeo())) {

				boolean found = false;

				String _adr = res.getProperty("ADR");

				if(StringUtils.isEmpty(_adr)) {
					res = null;
				}
				else {

					Geocoder geoCoder = new Geocoder(
							TabletDiningHallScreen.this, Locale.getDefault());

					try 
					{

						List<Address> addresses = null;

						// Asks for at most one match; an empty or null list falls through to the
						// web service.
						addresses = geoCoder.getFromLocationName(
								_adr, 1);

						if(addresses!=null && addresses.size()>0) {
							res.setProperty("GEO",Double.toString(addresses.get(0).getLatitude())+";"+
								Double.toString(addresses.get(0).getLongitude()));
							found = true;
						}
						else { // try the web geocoding service
							String[] final_res = geocodeAddress(_adr);
							if(final_res!=null) {
								res.setProperty("GEO",final_res[0]+";"+final_res[1]);
								found = true;
							}
						}							
					}
					catch(Exception e) {}  

					// found stays false after any exception in the lookup, so the result is null.
					if(!found) {
						res = null;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Only category 2 does anything. Each dining building is resolved to coordinates and those
	 * without any are dropped. The remaining set goes to MarkerLoadTask. When the set is empty and
	 * the all-halls list has rows, the screen switches to details for the first visible row.
	 */
	private void refreshHallList(int cat) {

		boolean go = false;
		TreeSet<CampusRole> treeItems = null;  
		Section.CampusRole[] hsia = null;

		treeItems = new TreeSet<CampusRole>(new Comparators.EntryComparator());

		switch(cat) {
		case 2: hsia = AppState.diningBuildings.toArray(new CampusRole[0]);

		if(hsia.length>0) {
			for(int i=0;i<hsia.length;i++) {
				CampusRole o = resolveLocation(hsia[i]);

				if(o!=null) {
					String building_id = o.getProperty("X-D-BLDG-ID"); 

					if(!StringUtils.isEmpty(building_id)) {
						TreeSet<CampusRole> buildings = AppState.hallsByBuilding.get(building_id);
						if(buildings!=null) {
							// With several halls in one building there is no single name to show,
							// so the property is set only for a building with exactly one hall.
							if(buildings.size()==1) {
								o.setProperty("X-D-BLDG-EXTRA-NAME", buildings.first().getName());
							}
						}
					}

					treeItems.add(o);
				}
			}
		}

		go = true;
		break;
		default: break;
		}

		if(go) {
			if(treeItems!=null && treeItems.size()>0) {
				new MarkerLoadTask(this).execute((TreeSet[]) new TreeSet[] { treeItems }); // load markers
			}
			else {
				if(allList.getChildCount()>0) {
					if(!detailsShown) {
						mapSection.setVisibility(View.GONE);
						detailsSection.setVisibility(View.VISIBLE);                  			
						detailsShown=true;
					}

					try {        						
						// The row's tag holds its hall; any exception while reading it or showing
						// details is only logged.
						AppState.selectedHall = (CampusRole)allList.getChildAt(0).getTag();
						AppState.selectedLocation = (CampusRole)allList.getChildAt(0).getTag();
						showDetails();
					}
					catch(Exception e) {
						ThrowableExtension.printStackTrace(e);
					}
				} 
			}
		}
	}

	/**
	 * The empty-view text is loading while a load runs, otherwise a no-items message.
	 */
	private void showHalls(CampusRole[] halls) {

		emptyMessage = isLoading()?getString(R.string.loading)
				:getString(R.string.msg_no_items)+" "+getString(R.string.dining_hall).toLowerCase();
		emptyView.setText(emptyMessage);

		// The adapter is created once and reused; later calls only swap its items. Its rows show
		// the current-meal status for the shown day, or the closed icon when none is found.
		if (allAdapter == null)
			allList.setAdapter(allAdapter = new DiningHoursAdapter(this, this, this, halls) {

				@Override
				protected IconStatus getStatusAt(int pos) {
					IconStatus status = DiningHallMenuTask.findCurrentMeal(visibleItems[pos], dayOffset);
					
					// no status found: show as closed
					if (status == null)
						status = new IconStatus(R.drawable.icon_closed, 1);
					
					return status;
				}
			});
		else {
			allAdapter.setItems(halls);
		}
	}

	/**
	 * Looks up an address through the public Google geocoding web service and returns {latitude,
	 * longitude} as strings from the first result. Returns null when the request fails or the
	 * reply has no results[0].geometry.location. With org.json, a missing key or an empty results
	 * array throws JSONException, which is caught below.
	 */
	private String[] geocodeAddress(String address) {

		String[] coordinates = null;

		String url = "http://maps.googleapis.com/maps/api/geocode/json?address="+
				Uri.encode(address) +
				"&sensor=true";

		HttpRequest req = new HttpRequest(url);
		req.setRawResponse(true);
		req.setRequestType(2006);

		HttpResponse resp = NetworkClient.execute(req,Constants.retryDelayMillis*2L);

		if (resp != null && !resp.hasError()) {

			String json = resp.getData().toString();
			JSONObject obj = null;

			try {

				obj = new JSONObject(json);

				JSONArray results = obj.getJSONArray("results");
				if (results == null)
					return coordinates;

				JSONObject o = results.getJSONObject(0);
				if (o == null)
					return coordinates;

				JSONObject geometry = o.getJSONObject("geometry");
				if (geometry == null)
					return coordinates;

				JSONObject location = geometry.getJSONObject("location");
				if (location == null)
					return coordinates;

				String lat, lon;

				coordinates = new String[2];

				try {
					lat = location.getString("lat");
					lon = location.getString("lng");
					coordinates[0] = lat;
					coordinates[1] = lon;
				}
				catch (NumberFormatException nfe) {
					ThrowableExtension.printStackTrace(nfe);
				}

			} catch (JSONException e) {

				ThrowableExtension.printStackTrace(e);
				return coordinates;

			}
		}

		return coordinates;
	}

	private String buildMenuUrl(String url) {
		String days = AppState.selectedHall.getProperty("X-URL-ADD-DATE");

		if(url!=null) {
			int i = url.indexOf(':');
			if(i>0) {
				String s = url.substring(0,i);
				url = url.replaceFirst(s, s.toLowerCase());
			}
			else {
				url = "http://"+url;
			}
			if(StringUtils.isEmpty(days)) {
				url += "&d=" + Uri.encode(DateFormat.format("MM/dd/yyyy", TimeUtils.startOfDaysFromNow(dayOffset)).toString());
			}
			else if(days.equalsIgnoreCase("true")) {
				url += "&d=" + Uri.encode(DateFormat.format("MM/dd/yyyy", TimeUtils.startOfDaysFromNow(dayOffset)).toString());
			}
		}

		return url;
	}

	/**
	 * An empty campus list registers this screen as a listener and waits for onReady. A
	 * single campus is selected automatically. With more than one, the dialog opens when forced
	 * from the overflow menu (loadHallTasks false) or when no campus is selected yet.
	 */
	private void showCampusPicker(boolean loadHallTasks) {

		if(AppState.campuses.isEmpty()) {
			AppState.campusListeners.add(this);
		}
		else {		
			if(AppState.campuses.size()==1) {
				AppState.selectedCampus =AppState.campuses.get(0);
			}	
			else {
				if(!loadHallTasks || AppState.selectedCampus==null) {
					String[] campuses = new String[AppState.campuses.size()];
					for(int i=0;i<AppState.campuses.size();i++) {
						// Rows follow the order of AppState.campuses, which campusClickListener
						// relies on when mapping a pick back.
						campuses[i] = AppState.campuses.get(i).getLabel();
					}
					campusDialog = DialogFactory.createList(this, 
							campuses,
							campusClickListener, getString(R.string.please_select_campus_string));
					campusDialog.show();
				}
			}
		}
	}

	/**
	 * Set as the load-error dialog's dismiss listener; leaves the screen when isDataLoaded reports
	 * nothing loaded.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(!isDataLoaded()) {
			finish();
		}	
	}

	/**
	 * Forwarded by hand, like the other lifecycle calls, because onCreate drives the map fragment
	 * directly.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapFragment!=null) {
			mapFragment.onLowMemory();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mapFragment!=null) {
			mapFragment.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mapFragment!=null) {
			mapFragment.onResume();
		}
		// Each resume returns to today and redraws the selected tab by clicking its button again.
		dayOffset = 0;
		updateNavArrows(dayOffset, menuDays);
		updateNavIcons();
		updateDate();
		onClick((View)headerTitle.getTag());
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mapFragment!=null) {
			mapFragment.onStop();
		}
	}

	/**
	 * Tints the date arrows by their enabled state, so updateNavArrows has to run first. Enabled
	 * arrows take the action-bar overflow color. Disabled ones take the third navigator color when
	 * Style gives more than two, otherwise Style's inactive color.
	 */
	private void updateNavIcons()
	{
		LightingColorFilter activef = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0x000000);
		LightingColorFilter inactivef = null;
		
		int[] d = Style.getNavigatorColors(this);
		
		if(d!=null &&
				d.length>2) {
			inactivef = new LightingColorFilter(d[2], 0x000000);
		}
		else {
			inactivef = new LightingColorFilter(Style.getInactiveColor(this), 0x000000);
		}

		Drawable prev = getResources().getDrawable(R.drawable.icon_action_prev);
		Drawable next = getResources().getDrawable(R.drawable.icon_action_next);

		if(prevButton.isEnabled()) {
			prev.setColorFilter(activef);	
		}
		else {
			prev.setColorFilter(inactivef);	
		}

		if(nextButton.isEnabled()) {
			next.setColorFilter(activef);	
		}
		else {
			next.setColorFilter(inactivef);	
		}

		prevButton.setImageDrawable(prev);
		nextButton.setImageDrawable(next);
	}

	/**
	 * i is the day offset and valid the number of browsable days. With valid 7, offset 0 enables
	 * only next, offset 6 only previous, and 1 to 5 both. Below 2 both are off. The arrows keep
	 * dayOffset between 0 and valid-1 by disabling themselves at either end.
	 */
	private void updateNavArrows(int i, int valid)
	{
		if(valid >= 2) {
			if(i == valid-1)
			{
				nextButton.setEnabled(false);
				prevButton.setEnabled(true);

				return;
			}
			if(i != 0)
			{
				nextButton.setEnabled(true);
				prevButton.setEnabled(true);

				return;
			}

			nextButton.setEnabled(true);
			prevButton.setEnabled(false);

			return;
		}
		else
		{
			nextButton.setEnabled(false);
			prevButton.setEnabled(false);

			return;
		}
	}

	/**
	 * The format gives the full weekday name followed by month and day.
	 */
	private void showDate(TextView tv, Long dt)
	{
		tv.setText(DateFormat.format("EEEE MM/dd", dt.longValue()));
		tv.setTextColor(Style.getTextBannerColor(this));
	}

	/**
	 * Shows an overflow popup with a single campus-selector entry, only when an access flag is on
	 * or a buildings URL is valid. A tap on the entry reaches onClick as popup_list_item_id, where
	 * its tag is compared with the same string.
	 */
	private void showCampusMenu(View overflowView) {

		if(AppState2.isFlagEnabled(AccessFlags.PRIMARY, AccessFlags.SECONDARY)
				|| BuildingsUrlValidator.hasValidBuildingsUrl()) {

			popup = PopupFactory.create(this);
			String[] array = new String[1];

			if(AppState.campuses.size()>1) {
				array[0] = getString(R.string.campus_selector);
			}

			popup.setItems(array);
			popup.showAt(overflowView);
		}

	}

	/**
	 * Walks the menu web view's history back first; the activity closes only when there is no
	 * earlier page.
	 */
	@Override
	public void onBackPressed() {
		WebView webview = (WebView) findViewById(R.id.dining_web_id);
		if(webview.canGoBack()) {
			webview.goBack();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * One handler, dispatched on view id, for header, filter, date, pane and row taps. Several
	 * branches redraw the current tab by calling it again with the filter button kept in
	 * headerTitle's tag.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.header_overflow_view_id:        	
			showCampusMenu(v);
			break;
		case R.id.header_button_left_id:
			finish();
			break;
		case R.id.dining_menu_button_id: {

			infoButton.setSelected(false);
			menuButton.setSelected(true);

			// The selected hall's URL, normalized by buildMenuUrl with the shown date added.
			String url = buildMenuUrl(AppState.selectedHall.getUrl());

			TouchyWebView webview = (TouchyWebView) findViewById(R.id.dining_web_id);        		

			// Links ending in "pdf" leave the web view. They go first to any app that views PDFs,
			// then to the browser through the configured viewerUrl. If neither works, a toast
			// appears and the web view loads the link itself. Other links get the default
			// handling.
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlie) {

					String newUrl = urlie;

					if(newUrl.endsWith("pdf")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							// set the intent data and type. this tells the Android system to
							// find apps that can handle the content in pdf
							intent.setType("application/pdf");
							intent.setData(Uri.parse(newUrl));
							intent.setDataAndType(Uri.parse(newUrl),"application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							return true;
						}
						catch(ActivityNotFoundException ex) {

							String url =  null;
							try { 
								url = AppState2.Settings.current().get("viewerUrl") + "?url=" +
										URLEncoder.encode(newUrl, "UTF-8") +
										"&embedded=true";
							}
							catch(Exception e) {
								ThrowableExtension.printStackTrace(e);
							}

							if(!StringUtils.isEmpty(url)) {		        			
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								return true;
							}
							else {
								Toast.makeText(TabletDiningHallScreen.this, 
										TabletDiningHallScreen.this.getString(R.string.pdf_viewer_msg), 
										Toast.LENGTH_LONG).show();
								// Returning false lets the web view load the PDF link itself.
								return false;
							}        					
						}
					}
					else {  
						try {
							return super.shouldOverrideUrlLoading(view, newUrl);
						}
						catch(ActivityNotFoundException ex) {
							ThrowableExtension.printStackTrace(ex);
							return true;
						}	
					}        				
				}
			});
			// Pinch zoom works without on-screen buttons. Overview mode, a wide view port and
			// initial scale 1 fit the page to the width. Caching is off, so each open fetches the
			// page again.
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setDisplayZoomControls(false);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
			webview.setInitialScale(1);
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.setOnTouchListener(new View.OnTouchListener() {
				// Setting on Touch Listener for handling the touch inside ScrollView
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Disallow the touch request for parent scroll on touch of child view
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

			// Without a URL an inline page with the no-menu message is shown instead.
			if(StringUtils.isEmpty(url)) {
				String description = "<html><head></head><body><font color=\"#616161\"><br/>" +
						"<font color=\"#000000\"><h1 align=\"center\">"+getString(R.string.dining_no_menu_avaiable)+"</h1></font>"+
						"<br/>";

				description += "</font></body></html>";

				webview.loadDataWithBaseURL(null, description, "text/html",  "UTF-8", null);
			}
			else {
				if(url.toLowerCase().endsWith(".pdf")) {
					// A direct PDF link is wrapped in the configured viewerUrl so it shows inside
					// the web view.
					url = AppState2.Settings.current().get("viewerUrl") + "?embedded=true&url="+Uri.encode(url);
				}
				webview.loadUrl(url);
			}

			detailsContainer.setVisibility(View.GONE);
			webContainer.setVisibility(View.VISIBLE);
			EventTracker.getInstance().track(EventTracker.diningMenuEvent);
		}
		break;    
		case R.id.dining_info_button_id: {

			webContainer.setVisibility(View.GONE);
			detailsContainer.setVisibility(View.VISIBLE);

			menuButton.setSelected(false);
			infoButton.setSelected(true);
		}
		break;
		case R.id.dining_date_navigator_next_button_id:
		case R.id.dining_date_navigator_prev_button_id:
			// Ignored while a load runs.
			if(!isLoading()) {
				dayOffset += v.getId() == R.id.dining_date_navigator_next_button_id ? 1 : -1;
				updateNavArrows(dayOffset, menuDays);
				updateNavIcons();
				updateDate();
				// Clicking the current tab's button again recomputes the statuses for the new day.
				onClick((View)headerTitle.getTag());
			}
			break;
		case R.id.dining_map_button_id: {

			// Resolved before the selection is cleared, so the matching marker can still be
			// highlighted.
			CampusRole o = resolveLocation(AppState.selectedLocation);

			mapSection.setVisibility(View.VISIBLE);
			detailsSection.setVisibility(View.GONE);

			if(o!=null) {
				highlightMarker(o);	
			}

			AppState.selectedHall = null;
			AppState.selectedLocation = null;
			detailsShown = false;
		}
		break;
		case R.id.popup_list_item_id:{

			if(popup.isShowing()) {
				popup.dismiss();
			}

			String tag = (String)v.getTag();

			if(getString(R.string.campus_selector).equals(tag)) {

				// Any campus dialog still open is closed first, so only one shows.
				if(campusDialog!=null) {
					if(campusDialog.isShowing()) {
						campusDialog.dismiss();
					}
				}

				// false makes the dialog open even when a campus is already selected.
				showCampusPicker(false); 
			}
		}
		break;
		case R.id.dining_all_button_id: {
			selectFilter(v.getId());
			// Recorded as the current tab; the search listener, the date arrows, onResume and hall
			// loading read it back.
			headerTitle.setTag(v);
			showHalls(AppState.diningHalls.toArray(new CampusRole[0]));		
		}
		break;
		case R.id.dining_open_now_button_id: {
			selectFilter(v.getId());
			headerTitle.setTag(v);

			updateLists(AppState.diningHalls.toArray(new CampusRole[0]));		

			// Falls through to default, which only breaks.
			emptyView.setVisibility(openAdapter.getCount()==0 && restrictedAdapter.getCount()==0?
					View.VISIBLE:
						View.GONE
					);        			
		}
		default:
			break;

		case R.id.list_item_id: {
			// Row views carry their hall as tag, and it becomes both the selected hall and the
			// selected location.
			AppState.selectedHall = (CampusRole)v.getTag();
			AppState.selectedLocation = (CampusRole)v.getTag();

			CampusRole o = resolveLocation(AppState.selectedLocation);
			
			// Details open directly when the hall has no coordinates or the map features are off.
			// Otherwise, in map mode, the tap only highlights the hall's marker and returns.
			boolean differentScreen = o==null || !(AppState2.isFlagEnabled(AccessFlags.PRIMARY, AccessFlags.SECONDARY)
					|| BuildingsUrlValidator.hasValidBuildingsUrl());
			
			if(differentScreen) {
				o = (CampusRole)v.getTag();                        
			}
			
			AppState.selectedLocation = o;
			
			if(!detailsShown) {
				if(!differentScreen) {  							  							
					highlightMarker(o);
					return;
				}
				else {
					mapSection.setVisibility(View.GONE);
					detailsSection.setVisibility(View.VISIBLE);
				}
				detailsShown=true;
			}

			showDetails();
		}
		}        	
	}

	/**
	 * The building line shows "name (category)", or just the name when there is no category, and
	 * is hidden without a name. The address block uses the hall's addresses or, when it has none,
	 * those of its building, and shows only the first non-empty entry.
	 */
	private void showAddress() {

		TextView tv = (TextView) findViewById(R.id.dining_detail_building_id);
		String name = AppState.selectedHall.getProperty("X-D-BLDG-NAME");
		String type = AppState.selectedHall.getProperty("X-D-CATEGORY-NAME");
		
		if(!StringUtils.isEmpty(name)) {
			tv.setText(name+(StringUtils.isEmpty(type)?"":" ("+type+")"));
			tv.setVisibility(View.VISIBLE);
		}
		else {
			tv.setVisibility(View.GONE);
		}

		LinearLayout addr = (LinearLayout) findViewById(R.id.details_section_address_container_id);           
		if(addr!=null){
			addr.removeAllViews();
		}

		Addresses e = AppState.selectedHall.getAddresses();

		if(e==null) {

			String building_id = null;            	
			CampusRole building = null;
			building_id = AppState.selectedHall.getProperty("X-D-BLDG-ID");

			building = findBuildingById(building_id); // try find address data in corresponding building

			if(building!=null) {
				e = building.getAddresses();	
			}
		}

		if(e!=null) {
			Addresses.Entry[] entries = e.getEntries();

			if(entries.length>0) {
				// get the first available address

				for(Addresses.Entry entry:entries) {
					String adr = entry.getText();

					if(!StringUtils.isEmpty(adr)) {

						View view = inflater.inflate(R.layout.widget_text, null);

						if (view != null) {
							view.setBackgroundColor(0);

							TextView et = (TextView) view.findViewById(R.id.text_id);
							View header = view.findViewById(R.id.list_expander_title_id);
							header.setBackgroundColor(0);

							TextView htv = (TextView) header.findViewById(R.id.list_expander_title_text_id);

							et.setVisibility(View.VISIBLE);

							htv.setTextColor(Color.BLACK);
							htv.setBackgroundColor(0);
							htv.setText("Address");

							// Name, address (blank lines collapsed) and "(type)" are joined with
							// no separator: name "A", address "1 St\n\nTown" and type "B" give "A1
							// St\nTown (B)".
							et.setText((StringUtils.isEmpty(name)?"":name)+adr.replaceAll("\n\n", "\n")+(StringUtils.isEmpty(type)?"":" ("+type+")"));
							et.setBackgroundColor(0);
							header.setVisibility(View.VISIBLE);

							addr.addView(view);
						}

						break;
					}
				}
			}
		}

	}

	/**
	 * Fills the details pane for AppState.selectedHall and switches it to the info view. Name and
	 * status icon and text for the shown day come first, then hours, image, phone, email, address
	 * and description, each clearing and refilling its own container.
	 */
	private void showDetails() {

		String status="Open";
		
		webContainer.setVisibility(View.GONE);
		detailsContainer.setVisibility(View.VISIBLE);

		TextView detailTitle = (TextView) findViewById(R.id.dining_detail_name_id);

		if(detailTitle != null) {
			detailTitle.setText(AppState.selectedHall.getName());
		}
		
		IconStatus currentState = DiningHallMenuTask.findOpenMeal(AppState.selectedHall, dayOffset);

		// No open meal means closed. The text is "Closed" or "Restricted" for those two icons and
		// "Open" for any other.
		int statusIconId = currentState == null ? R.drawable.icon_closed : currentState.iconResId;

		Drawable icon = getResources().getDrawable(statusIconId);

		if(icon != null) {
			// Bounds centered horizontally with the bottom edge on the origin; a 40x30 icon gets
			// (-20,-30,20,0).
			icon.setBounds(0 - icon.getIntrinsicWidth() / 2, 0 - icon.getIntrinsicHeight(), 
					icon.getIntrinsicWidth() / 2, 0);
		}

		ImageView statusImage = (ImageView) findViewById(R.id.dining_status_image_id);

		if (statusImage != null && icon != null) {
			statusImage.setImageDrawable(icon);
		}

		if (statusIconId == R.drawable.icon_closed)
			status = "Closed";
		else if (statusIconId == R.drawable.icon_restricted)
			status = "Restricted";

		TextView statusLabel = (TextView) findViewById(R.id.dining_status_label_id);

		if (statusLabel != null) {
			statusLabel.setText(status);
		}
		
		this.menuButton.setSelected(false);
		this.infoButton.setSelected(true);
		
		showHours();
		loadBuildingImage();
		showPhone();
		showEmail();
		showAddress();
		showDescription();
	}

	/**
	 * The container is cleared each time, and a "Description" block is added only when the hall
	 * has description text.
	 */
	private void showDescription() {

		LinearLayout content = (LinearLayout) findViewById(R.id.details_section_description_container_id);

		if(content!=null){
			content.removeAllViews();
		}

		String description = AppState.selectedHall.getDescription();

		if(!StringUtils.isEmpty(description)) {

			View view = inflater.inflate(R.layout.widget_text, null);

			if (view != null) {
				view.setBackgroundColor(0);

				TextView et = (TextView) view.findViewById(R.id.text_id);
				View header = view.findViewById(R.id.list_expander_title_id);
				header.setBackgroundColor(0);

				TextView htv = (TextView) header.findViewById(R.id.list_expander_title_text_id);

				et.setVisibility(View.VISIBLE);

				htv.setTextColor(Color.BLACK);
				htv.setBackgroundColor(0);
				htv.setText("Description");

				et.setText(description);

				et.setBackgroundColor(0);
				header.setVisibility(View.VISIBLE);

				content.addView(view);
			}
		}
	}

	/**
	 * Clears the phone container and shows only the hall's first non-empty number.
	 */
	private void showPhone() {

		LinearLayout phone = (LinearLayout) findViewById(R.id.details_section_phone_container_id);           
		if(phone!=null){
			phone.removeAllViews();
		}

		Phones e = AppState.selectedHall.getPhones();
						
		if(e!=null) {
			Phones.Entry [] entries = e.getEntries();

			if(entries.length>0) {
				// show the first available phone number

				for(Phones.Entry entry:entries) {
					String phone_number = entry.getNumber();

					if(!StringUtils.isEmpty(phone_number)) {

						View view = inflater.inflate(R.layout.widget_text, null);

						if (view != null) {
							view.setBackgroundColor(0);

							TextView et = (TextView) view.findViewById(R.id.text_id);
							View header = view.findViewById(R.id.list_expander_title_id);
							header.setBackgroundColor(0);

							TextView htv = (TextView) header.findViewById(R.id.list_expander_title_text_id);

							et.setVisibility(View.VISIBLE);

							htv.setTextColor(Color.BLACK);
							htv.setBackgroundColor(0);
							htv.setText("Phone");

							et.setText(phone_number);

							et.setBackgroundColor(0);
							header.setVisibility(View.VISIBLE);

							phone.addView(view);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears the email container and shows only the hall's first non-empty address.
	 */
	private void showEmail() {

		LinearLayout email = (LinearLayout) findViewById(R.id.details_section_email_container_id);           
		if(email!=null){
			email.removeAllViews();
		}

		Emails e = AppState.selectedHall.getEmails();

		if(e!=null) {
			Emails.Entry[] entries = e.getEntries();

			if(entries.length>0) {        		
				for(Emails.Entry entry:entries) {
					String note = entry.getAddress();

					if(!StringUtils.isEmpty(note)) {

						View view = inflater.inflate(R.layout.widget_text, null);

						if (view != null) {
							view.setBackgroundColor(0);

							TextView et = (TextView) view.findViewById(R.id.text_id);
							View header = view.findViewById(R.id.list_expander_title_id);
							header.setBackgroundColor(0);

							TextView htv = (TextView) header.findViewById(R.id.list_expander_title_text_id);

							et.setVisibility(View.VISIBLE);

							htv.setTextColor(Color.BLACK);
							htv.setBackgroundColor(0);
							htv.setText("Email");

							et.setText(note);

							et.setBackgroundColor(0);
							header.setVisibility(View.VISIBLE);

							email.addView(view);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Finds the selected hall's building in diningBuildings by X-D-BLDG-ID and takes its photo URL
	 * from a property key starting with "PHOTO;VALUE".
	 */
	private void loadBuildingImage() {

		ImageView building_image_view = (ImageView) findViewById(R.id.building_detail_image_id);

		String url = null;            	
		CampusRole[] hsia = AppState.diningBuildings.toArray(new CampusRole[0]);
		CampusRole building = null;

		for(int i=0;i<hsia.length;i++) {
			String id = hsia[i].getProperty("X-D-BLDG-ID");
			String id1 = AppState.selectedHall.getProperty("X-D-BLDG-ID");

			if(id1!=null && id1.equals(id)) {
				building = hsia[i];
				break;
			}
		}

		if(building!=null) {
			Hashtable _table = building.getProperties();

			if(_table!=null) {
				Set<String> propertyKeys = _table.keySet();

				for(String key : propertyKeys) {
					// With several such keys, whichever the Hashtable iteration visits last wins.
					if(key.startsWith("PHOTO;VALUE")) {
						String u = building.getProperty(key);

						if(u!=null) {
							url = u;
						}
					}
				}
			}
		}

		// A URL longer than one character is loaded at 600x600. No URL shows the restaurant icon,
		// and a one-character URL leaves the image as it was.
		if(url!=null) {
			if(url.length()>1) {
				new MapActivity.ImageLoadTask(this, url, building_image_view, false, 600, 600).execute();
			}
		}
		else {
			building_image_view.setImageDrawable(getResources().getDrawable(R.drawable.icon_restaurant));     

		}
	}

	private void showHours() {

		LinearLayout hours = (LinearLayout) findViewById(R.id.details_section_hours_container_id);           
		if(hours!=null){
			hours.removeAllViews();
		}

		View view = inflater.inflate(R.layout.widget_dining_hours_text, null);

		if (view != null) {
			view.setBackgroundColor(0);

			View header = view.findViewById(R.id.list_expander_title_id);
			header.setBackgroundColor(0);

			TextView htv = (TextView) header.findViewById(R.id.list_expander_title_text_id);

			htv.setTextColor(Color.BLACK);
			htv.setBackgroundColor(0);
			htv.setText("Hours");

			header.setVisibility(View.VISIBLE);

			// The widget is added before the bind methods run, because they find their text views
			// by searching this container.
			hours.addView(view);

			String breakfastLabel = AppState.selectedHall.getProperty("X-DH-BREAKFAST-LABEL");
			String lunchLabel = AppState.selectedHall.getProperty("X-DH-LUNCH-LABEL");
			String dinnerLabel = AppState.selectedHall.getProperty("X-DH-DINNER-LABEL");

			bindBreakfast(hours, breakfastLabel);            	
			bindLunch(hours, lunchLabel);
			bindDinner(hours,dinnerLabel);
		}
	}

	private void updateDate()
	{
		showDate(dateTitle, Long.valueOf(TimeUtils.startOfDaysFromNow(dayOffset)));
	}

	/**
	 * Finds the marker whose building id equals the hall's, ignoring case, gives it the hall's
	 * name, opens its info window and pans to it over 250 ms. With no match, or no building id on
	 * either side, the map is left alone.
	 */
	private void highlightMarker(CampusRole hall) {
		boolean found = false;
		Set<Marker> keys = markers.keySet();        	
		Marker hl = null;
		String h_id = hall.getProperty("X-D-BLDG-ID");        	

		for(Marker key:keys) {
			String id = markers.get(key).getProperty("X-D-BLDG-ID");
			if(!StringUtils.isEmpty(id) && !StringUtils.isEmpty(h_id)
					&& id.equalsIgnoreCase(h_id)) {
				hl = key;
				hl.setTitle(hall.getName());
				found = true;
				break;
			}
		}

		if(found) {
			hl.showInfoWindow();
			map.animateCamera(
					CameraUpdateFactory.newLatLng(hl.getPosition()),
					250,
					null);

		}
	}

	/**
	 * map stays null until onMapReady runs, so MarkerLoadTask checks this before clearing it.
	 */
	private boolean hasMap() {
		return map!=null;
	}

	/**
	 * Rebuilds the selected campus from the properties campusClickListener saved in AppCache.
	 */
	private void restoreCampus() {

		if(AppCache.getInstance().get("com.dub.app.map_campus_selected")!=null) {
			AppState.selectedCampus = new CampusRole(AppCache.getInstance().get("com.dub.app.map_campus_selected"));
		}
	}

	/**
	 * Listener callback. showCampusPicker adds this screen to AppState.campusListeners when no
	 * campuses are known, and CampusLoadTask removes it. When building data exists, it shows a
	 * non-cancelable progress dialog and starts CampusLoadTask, which dismisses the dialog.
	 */
	@Override
	public void onReady() {
		if(!isDestroyed()) {
			if(!isFinishing()) {	
				if(DiningHallScreen.hasBuildingsData()) {
					synchronized(lock) {
						// A dialog that is already showing means a load is under way, so a second
						// call starts nothing.
						if(!(loadingDialog != null && loadingDialog.isShowing())){
							try {
								loadingDialog = DialogFactory.createProgress(this,
										getString(R.string.please_wait), 
										getString(R.string.loading));
								loadingDialog.setCancelable(false);
								loadingDialog.show();      		      		        	
								new CampusLoadTask(this).execute();
							} catch (RuntimeException e) {         
								ThrowableExtension.printStackTrace(e);
							} catch (Exception e1) {         
								ThrowableExtension.printStackTrace(e1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the map and routes marker, info-window and my-location events to this screen. The
	 * camera starts on a fixed point at zoom 4 until MarkerLoadTask fits it to the markers.
	 */
	@Override
	public void onMapReady(GoogleMap m) {

		if(!isFinishing()) {

			map = m;
			map.setInfoWindowAdapter(new MapInfoWindowAdapter(this.getLayoutInflater()));
			map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
			map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
			map.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) this);
			map.setContentDescription("Map");

			LatLng latLng = new LatLng(38.887563, -77.019929);                                        

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					latLng,
					4
					);

			map.moveCamera( cameraUpdate);
		}
	}

	/**
	 * ItemInfo accessor for the current search text.
	 */
	@Override
	public String getLabel() {
		return searchText;
	}

	/**
	 * ItemInfo accessor returning the shown day offset.
	 */
	@Override
	public int getPosition() {
		return dayOffset;
	}

	/**
	 * Returning false keeps the map's default handling, which centers on the marker and opens its
	 * info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		setupTabsPlaceholder();
		return false;
	}

	/**
	 * With no hall selected, or one from another building, the first hall of the tapped marker's
	 * building becomes both the
	 * selected hall and the location, and then its details open.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		try {
			CampusRole bb = markers.get(marker);

			if(bb!=null) {
				// String.valueOf turns a missing building id into "null", so the comparison cannot
				// throw on the marker's side.
				if(AppState.selectedHall==null || !String.valueOf(bb.getProperty("X-D-BLDG-ID")).equals(AppState.selectedHall.getProperty("X-D-BLDG-ID"))) {

					String id = null;
					TreeSet<CampusRole> buildings = null;

					id = bb.getProperty("X-D-BLDG-ID");
					if(!StringUtils.isEmpty(id)) {

						buildings = AppState.hallsByBuilding.get(id);

						if(buildings!=null) {
							if(buildings.size()>0) {
								AppState.selectedHall = buildings.first();
								AppState.selectedLocation = buildings.first();
							}	
						}
					}
				}
				if(!detailsShown) {
					mapSection.setVisibility(View.GONE);
					detailsSection.setVisibility(View.VISIBLE);                  			
					detailsShown=true;
				}
				showDetails();
			}                              
		}
		catch(Exception e) {
			ThrowableExtension.printStackTrace(e);
		}        
	}

	/**
	 * Runs BuildingsTask for this screen. onCampusLoaded closes the progress dialog from onReady,
	 * picks or asks for a campus and starts HallLoadTask.
	 */
	private static class CampusLoadTask extends BuildingsTask {

		private TabletDiningHallScreen screen;

		public CampusLoadTask(TabletDiningHallScreen screen) {
			super(screen);
			this.screen = screen;
		}

		@Override
		protected void onPostExecute(Object result) {
			onCampusLoaded((Map<String,TreeSet<CampusRole>>)result);	
		}

		protected void onCampusLoaded(Map<String,TreeSet<CampusRole>> result) {

			if(!screen.isFinishing()) {

				if(screen.loadingDialog!=null) {
					screen.loadingDialog.dismiss();				
				}

				if(result!=null) {
					// Only for map type 2, the default; other types skip campus selection and hall
					// loading here.
					if(screen.mapType==2) {
						if(AppState.selectedCampus==null) {
							screen.restoreCampus();
						}

						if(!AppState.campuses.isEmpty()) {

							// no campus selected yet: ask the user
							if( AppState.selectedCampus==null && (AppState.campuses.size()>1)) { 
								// More than one campus and none selected or restored: the user is
								// asked, and the pick then starts the hall load.
								screen.showCampusPicker(true);                       		
							}
							else {
								if(AppState.campuses.size()==1) {
									AppState.selectedCampus =AppState.campuses.get(0);
								}
								if(AppState.selectedCampus!=null) {
									if(!StringUtils.isEmpty(screen.menuUrl) && isValidUrl(screen.menuUrl)) {
										new HallLoadTask(screen,screen.menuUrl).execute();
									}
								}	
							}

							// With several campuses the header's first button appears only when an
							// access flag is on or a buildings URL is valid.
							if (AppState.campuses.size() > 1) {
								if (!AppState2.isFlagEnabled(AccessFlags.PRIMARY, AccessFlags.SECONDARY)
										&& !BuildingsUrlValidator.hasValidBuildingsUrl()) {
									screen.showHeaderButtons(false, false, false, false);
								}
								else {
									screen.showHeaderButtons(true, false, false, false);
								}
							}
						}
					}
				}
			}
			// The screen is removed from the listeners even when it is finishing or the result is
			// null, so it is not called back again.
			if(AppState.campusListeners!=null && AppState.campusListeners.size() > 0) {
				AppState.campusListeners.remove(screen);
			}
		}
	}

	/**
	 * onPreExecute clears the map and markerOptions and marks loading. loadMarkers expands
	 * buildings into entries per hall through filterLocations before calling the base loadMarkers.
	 * The LatLngBounds.Builder it returns reaches showMarkers, which adds the markers and fits the
	 * camera.
	 */
	private static class MarkerLoadTask extends MarkerTask {

		protected TabletDiningHallScreen screen;

		public MarkerLoadTask(TabletDiningHallScreen s) {
			super(s.markerOptions);
			this.screen = s;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadMarkers((TreeSet<Section.CampusRole>[])params);
		}
		
		public void showMarkers(LatLngBounds.Builder builder) {
		    try {
				screen.setLoading(false);
		        // Old Marker references are dropped; onPreExecute already removed the markers from
		        // the map.
		        screen.markers.clear();

				if(!screen.markerOptions.isEmpty()) {
					
					Set<MarkerOptions> keys =  screen.markerOptions.keySet();
					
					for(MarkerOptions mo:keys) {
						Marker m = screen.map.addMarker(mo);
						screen.markers.put(m,screen.markerOptions.get(mo));

					}

					final LatLngBounds bounds = builder.build();

					// The camera moves only once the map has loaded, so the bounds fit uses a
					// laid-out map.
					screen.map.setOnMapLoadedCallback(
							new GoogleMap.OnMapLoadedCallback() {
								@Override
								public void onMapLoaded() {
									// Several markers: all are fitted with 50 px padding. A single
									// marker: the camera centers on it at zoom 17.
									if(screen.markers.size()>1) {
										screen.map.moveCamera(
												CameraUpdateFactory.newLatLngBounds(bounds, 50)//50: padding
												);
									}
									else {
										screen.map.moveCamera(
												CameraUpdateFactory.newLatLngZoom(
														bounds.getCenter(),
														17));
									}
								}
							}
							);
				}

				screen.emptyMessage = screen.isLoading()
						?screen.getString(R.string.loading)
						:screen.getString(R.string.no_dining_halls);

				if(screen.emptyView.getVisibility()==View.VISIBLE) {
					screen.emptyView.setText(screen.emptyMessage);
				}
			}
			catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		@Override
		public void onPostExecute(Object result) {
			showMarkers((LatLngBounds.Builder) result);
		}

		@Override
		protected void onPreExecute() {
			screen.setLoading(true);

			if(screen.hasMap()) {
				screen.map.clear();	
			}

			screen.markerOptions.clear();
		}

		// expands each building into one entry per dining hall, filtered by the search text
		private synchronized TreeSet<CampusRole> filterLocations(TreeSet<CampusRole> locs) {

			TreeSet<CampusRole> newLocations = null;

			if(locs!=null && locs.size()>0) {

				// Each building is copied once per hall, with the hall's name in
				// X-D-BLDG-EXTRA-NAME. With search text only halls whose name or building name
				// contains it qualify, so "cafe" keeps a building once for each matching hall.
				// Copies the comparator treats as equal collapse into one entry.
				if(!StringUtils.isEmpty(screen.searchText)) {

					newLocations = new TreeSet<CampusRole>(new Comparators.EntryComparator());
					TreeSet<CampusRole> others = null;

					for(CampusRole hall:locs) {

						others = AppState.hallsByBuilding.get(hall.getValue("X-D-BLDG-ID"));

						for(CampusRole other:others) {
							String otherBuildingName = null;

							otherBuildingName = other==null?null:other.getProperty("X-D-BLDG-NAME");

							if((other!=null && other.getName().toLowerCase().indexOf(screen.searchText) >= 0)
									|| (otherBuildingName!=null && otherBuildingName.toLowerCase().indexOf(screen.searchText) >= 0)) {
								CampusRole newHall = new CampusRole(new Hashtable(hall.getProperties()));
								newHall.setProperty("X-D-BLDG-EXTRA-NAME",other.getName());
								newLocations.add(newHall);
							}
						}
					}      				
				}
				else {
					newLocations = new TreeSet<CampusRole>(new Comparators.EntryComparator());
					TreeSet<CampusRole> others = null;

					for(CampusRole hall:locs) {

						others = AppState.hallsByBuilding.get(hall.getValue("X-D-BLDG-ID"));

						for(CampusRole other:others) {
							if(other!=null) {
								CampusRole newHall = new CampusRole(new Hashtable(hall.getProperties()));
								newHall.setProperty("X-D-BLDG-EXTRA-NAME",other.getName());
								newLocations.add(newHall);
							}
						}
					}
				}
			}

			// Null or empty input is returned unchanged.
			return newLocations!=null?newLocations:locs;
		}

		@Override
		protected LatLngBounds.Builder loadMarkers(TreeSet<CampusRole>... args) {
			return super.loadMarkers(filterLocations(args!=null && args.length>0?args[0]:null));
		}

		/**
		 * Picks the marker icon from the open-meal status, for the shown day, of the first hall in
		 * the location's building. It is the closed icon when no meal is open, and null when the
		 * building or its hall set is not found.
		 */
		@Override
		protected BitmapDescriptor findMarkerIcon(CampusRole location) {

			BitmapDescriptor marker = null;

			CampusRole b = null;
			TreeSet<CampusRole> buildings = AppState.diningBuildings;
			String id = null;
			String acute = location.getProperty("X-D-BLDG-ID");

			CampusRole[] hsia = buildings.toArray(new CampusRole[0]);

			for(int j=0;j<hsia.length;j++) {
				id = hsia[j].getProperty("X-D-BLDG-ID");

				if(acute.equals(id)) {
					b = hsia[j];

					break;
				}
			}

			if(b!=null) {
				id = b.getProperty("X-D-BLDG-ID");

				TreeSet<CampusRole> locs = null;
				CampusRole l = null;                        			

				if(!StringUtils.isEmpty(id)) {
					locs = AppState.hallsByBuilding.get(id);

					if(locs!=null) {
						l = locs.first();
					}
				}

				if(l!=null) {  
					IconStatus icon = DiningHallMenuTask.findOpenMeal(l, dayOffset);
					marker = BitmapDescriptorFactory.fromResource(icon == null ? R.drawable.icon_closed : icon.iconResId);
				}
			}

			return marker;
		}

	}
}
