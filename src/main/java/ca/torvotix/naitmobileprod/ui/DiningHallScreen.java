/*
 * Shows dining halls in three tabs: "open now" (split into unrestricted and restricted lists),
 * "all", and a map tab that appears only when buildings data is configured. The rows come from
 * static collections in AppState that background tasks fill and re-render. DiningMenuTask fetches
 * menus and then starts CampusDataTask, which links schedule items to buildings in
 * AppState.allBuildings and AppState.buildingsByBldgId. MapMarkersTask turns those buildings into
 * markers. headerTitle's tag always holds the button of the current tab. Date arrows, search text
 * and finished loads re-render by passing that button back into onClick, with dayOffset and
 * searchQuery as the shared filter state.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.Comparators;
import ca.torvotix.Style;
import ca.torvotix.common.IconStatus;
import ca.torvotix.common.helpers.BuildingsUrlValidator;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.adapters.DiningHoursAdapter;
import ca.torvotix.naitmobileprod.ui.contracts.ItemInfo;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;
import ca.torvotix.tasks.BuildingsTask;
import ca.torvotix.tasks.DefaultBuildingsTask;
import ca.torvotix.tasks.DiningHallMenuTask;
import ca.torvotix.tasks.MarkerTask;
import ca.torvotix.ui.MapActivity;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.CampusPopup;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.MapInfoWindowAdapter;
import ca.torvotix.widgets.ThresholdEditText;

import com.platform.core.access.Permissions;
import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DiningHallScreen extends MapActivity implements DialogInterface.OnDismissListener,
		View.OnClickListener, ItemInfo, Loadable, GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback {
	/**
	 * Days from today being shown. It drives the date title, each meal-status lookup and the
	 * offset passed to the detail screen. The arrows keep it within 0..mapTypeIndex-1.
	 */
	private int dayOffset;
	/**
	 * Shared with the MarkerTask superclass through the MapMarkersTask constructor. moveCamera
	 * turns each key into a map marker.
	 */
	private Map<MarkerOptions, CampusRole> markerOptionsMap;
	/**
	 * Rebuilt by moveCamera from the markers actually added, so onInfoWindowClick can map a tapped
	 * marker back to its item.
	 */
	private Map<Marker, CampusRole> markerCampusMap;
	/**
	 * Parallel arrays built by setupTabs: tabButtons[i] shows or hides tabContents[i] in
	 * selectTab.
	 */
	private View[] tabButtons, tabContents;
	private ThresholdEditText searchEdit;
	private ImageView prevButton, nextButton;
	private ListView listView;
	private TextView dateTitle, emptyView, headerTitle;
	/**
	 * Bundle from onCreate, reused each time the map fragment is recreated after my-location is
	 * turned off.
	 */
	private Bundle savedMapState;
	private View mapFooter;
	/**
	 * mapTypeExtra comes from the "map_type" intent extra (default 2), and LoadDataTask restores
	 * the campus only when it is 2. mapTypeIndex stays -1 until onCreate parses the "menudays"
	 * config value into it. It is the number of days the arrows may step through.
	 */
	private int mapTypeExtra, mapTypeIndex = -1;
	private DiningHoursAdapter unrestrictedAdapter, restrictedAdapter,
			allAdapter;
	private SupportMapFragment mapFragment;
	/**
	 * searchQuery is the trimmed, lower-cased search text. It is null until the search listener
	 * first fires.
	 */
	private String statusText, buildingsUrl, searchQuery;
	private Dialog loadingDialog;
	private GoogleMap googleMap;
	/**
	 * Placeholders overwritten with localized strings in onCreate, before the anonymous adapters
	 * that read them for their header text are created.
	 */
	private static String unrestrictedLabel = "UnRestricted";
	private static String restrictedLabel = "Restricted";
	/**
	 * Static, so it is shared by every instance. It guards the check-then-create of loadingDialog
	 * in onReady.
	 */
	private static final Object lock = new Object();
	/**
	 * Non-null while the campus picker is open. selectCampus refuses to open a second one, and the
	 * pick listener resets this to null.
	 */
	private Dialog campusDialog;

	public DiningHallScreen() {
		super();
		dayOffset = 0;
		markerOptionsMap = new HashMap<MarkerOptions, CampusRole>();
		markerCampusMap = new HashMap<Marker, CampusRole>();
	}

	/**
	 * The map fragment's lifecycle is driven by hand here, so it is resumed if it is not resumed
	 * yet.
	 */
	@Override
	public void onAttachedToWindow() {
		if (mapFragment != null && !mapFragment.isResumed()) {
			mapFragment.onResume();
		}
		super.onAttachedToWindow();
	}

	/**
	 * Handles every click on the screen. It is also called directly with headerTitle's tag to
	 * re-render the current tab after a date change or a finished load. Visibility 8 and 0 are
	 * View.GONE and View.VISIBLE.
	 */
	@Override
	public void onClick(View view) {
		Object label;
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			finish();
			break;
		// Ignored while loading. For example, with mapTypeIndex 3 and offset 1, "next" makes it 2.
		// The arrows' enabled state is updated before updateNavIcons, which reads it to pick
		// tints. The current tab is then replayed so its lists are recomputed for the new day.
		case R.id.dining_date_navigator_prev_button_id:
		case R.id.dining_date_navigator_next_button_id:
			if (!isLoading()) {
				dayOffset += view.getId() == R.id.dining_date_navigator_next_button_id ? 1
						: -1;
				updateDateNavigation(dayOffset, mapTypeIndex);
				updateNavIcons();
				updateDate();
				onClick((View) headerTitle.getTag());
			}
			break;
		// The tapped item is handed to the detail screen through AppState.selectedItem, not as an
		// extra. The extras carry only the day offset, the menu-day count, and the back-button and
		// title text.
		case R.id.list_item_id:
			CampusRole item = (CampusRole) view.getTag();
			AppState.selectedItem = item;
			Intent intent = new Intent(this, DiningHallDetailScreen.class);
			intent.putExtra("com.dub.app.index", dayOffset);
			intent.putExtra("com.dub.app.map_type", mapTypeIndex);
			intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
			intent.putExtra("com.dub.app.banner_title", headerTitle.getText());
			// FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Goes through this class's startActivity override, which may route the intent to
			// AppState.intentHandler instead.
			startActivity(intent);
			EventTracker.getInstance().trackEventName(
					EventTracker.diningDetailsEvent);
			break;
		// The "all" list shows a snapshot array of AppState.allItems. The empty text says
		// "loading" or "none" depending on the loading state at the moment of the click.
		case R.id.dining_all_button_id:
			selectTab(R.id.dining_all_button_id);
			headerTitle.setTag(view);
			if (hasMap() && mapFragment != null && mapFragment.getView() != null) {
				mapFragment.getView().setVisibility(8);
			}
			mapFooter.setVisibility(8);
			statusText = isLoading() ? getString(R.string.loading)
					: getString(R.string.no_dining_halls);
			emptyView.setText(statusText);
			setAllAdapter(AppState.allItems.toArray(new CampusRole[0]));
			break;
		case R.id.header_overflow_view_id:
			showCampusPopup(view);
			break;
		// updateLists splits the items into the two open-now lists. The empty view is shown only
		// when both adapters end up empty.
		case R.id.dining_open_now_button_id:
			selectTab(R.id.dining_open_now_button_id);
			headerTitle.setTag(view);
			if (hasMap() && mapFragment != null && mapFragment.getView() != null) {
				mapFragment.getView().setVisibility(8);
			}
			mapFooter.setVisibility(8);
			statusText = isLoading() ? getString(R.string.loading)
					: getString(R.string.no_dining_halls_open);
			emptyView.setText(statusText);
			updateLists(AppState.allItems.toArray(new CampusRole[0]));
			emptyView
					.setVisibility((unrestrictedAdapter.getCount() != 0 || restrictedAdapter
							.getCount() != 0) ? 8 : 0);
			break;
		// Map type 1 is the normal map. Markers are rebuilt from AppState.allBuildings even when
		// the map is not ready yet. In that case moveCamera adds no markers.
		case R.id.dining_map_button_id:
			selectTab(R.id.dining_map_button_id);
			headerTitle.setTag(view);
			emptyView.setVisibility(8);
			if (hasMap() && mapFragment != null && mapFragment.getView() != null) {
				mapFragment.getView().setVisibility(0);
				googleMap.setMapType(1);
			}
			mapFooter.setVisibility(0);
			label = AppState.allBuildings;
			MapMarkersTask markersTask = new MapMarkersTask(this);
			markersTask.execute((TreeSet[]) new TreeSet[] { (TreeSet) label });
			break;
		// The campus popup has a single item. Its tag is matched against the campus-selector
		// label, and selectCampus(false) forces the picker even if a campus is already chosen.
		case R.id.popup_list_item_id:
			if (campusPopup.isShowing()) {
				campusPopup.dismiss();
			}
			label = (String) view.getTag();
			if (getString(R.string.campus_selector).equals(label)) {
				selectCampus(false);
			}
			break;
		// When location is on, this toggles the my-location layer. Turning it off also clears the
		// marker options and recreates the map fragment with the saved state, so onMapReady resets
		// the listeners and camera. When location is off, fine-location permission is requested
		// with code 204, which onRequestPermissionsResult handles.
		case R.id.maps_gps_button_id:
			if (googleMap != null) {
				if (AppUtils.isLocationEnabled(this)) {
					if (googleMap.isMyLocationEnabled()) {
						googleMap.setMyLocationEnabled(false);
						markerOptionsMap.clear();
						mapFragment = (SupportMapFragment) getSupportFragmentManager()
								.findFragmentById(R.id.dining_mapview_id);
						try {
							mapFragment.onCreate(savedMapState);
							mapFragment.getMapAsync(this);
						} catch (Throwable t) {
							ThrowableExtension.printStackTrace(t);
						}
					} else {
						googleMap.setMyLocationEnabled(true);
					}
				} else {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] { "android.permission.ACCESS_FINE_LOCATION" },
									204);
				}
			}
			break;
		case R.id.maps_map_button_id:
			if (googleMap != null) {
				googleMap.setMapType(1);
			}
			break;
		// Map type 2 is satellite.
		case R.id.maps_satellite_button_id:
			if (googleMap != null) {
				googleMap.setMapType(2);
			}
			break;
		}
	}

	/**
	 * Order matters here. The window feature is requested before setContentView. headerTitle,
	 * emptyView, mapFooter and both adapters must exist before setupTabs, because it replays a tab
	 * click that touches all of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feature 1 is Window.FEATURE_NO_TITLE.
		requestWindowFeature(1);
		unrestrictedLabel = getString(R.string.unrestricted_string);
		restrictedLabel = getString(R.string.restricted_string);
		setContentView(R.layout.screen_dining_hall);
		String bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		if (bannerTitle == null) {
			bannerTitle = getString(R.string.dining_hall);
		}
		// Default 2 is the only value for which LoadDataTask restores or prompts for a campus.
		mapTypeExtra = getIntent().getIntExtra("com.dub.app.map_type", 2);
		findViewById(R.id.maps_gps_button_id).setOnClickListener(this);
		findViewById(R.id.maps_map_button_id).setOnClickListener(this);
		findViewById(R.id.maps_satellite_button_id).setOnClickListener(this);
		findViewById(R.id.maps_gps_button_id).setContentDescription(
				getString(R.string.talkback_gps_button_string));
		findViewById(R.id.maps_map_button_id).setContentDescription(
				getString(R.string.talkback_map_button_string));
		findViewById(R.id.maps_satellite_button_id).setContentDescription(
				getString(R.string.talkback_satellite_button_string));
		dateTitle = (TextView) findViewById(R.id.dining_date_title_id);
		this.headerTitle = (TextView) findViewById(R.id.header_title_id);
		if (hasHomeHeader()) {
			setHeader(bannerTitle, this);
		} else {
			setHeader(bannerTitle, getString(R.string.home), this);
		}
		emptyView = (TextView) findViewById(R.id.dining_hall_empty);
		statusText = getString(R.string.no_dining_halls_open);
		emptyView.setText(statusText);
		emptyView.setTextSize(12.0f);
		prevButton = (ImageView) findViewById(R.id.dining_date_navigator_prev_button_id);
		prevButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.dining_date_navigator_next_button_id);
		nextButton.setOnClickListener(this);
		mapFooter = findViewById(R.id.maps_footer_id);
		listView = (ListView) findViewById(R.id.dining_all_id);
		listView.setEmptyView(emptyView);
		emptyView.setVisibility(8);
		ListView unrestrictedList = (ListView) findViewById(R.id.dining_unrestricted_list_id);
		// Each open-now adapter gets its list and header views. The header shows the label with a
		// count, e.g. "Restricted (3)".
		unrestrictedAdapter = new DiningHoursAdapter(this, this,
				this, new View[] { unrestrictedList,
						findViewById(R.id.dining_unrestricted_header_id) }) {
			@Override
			protected String getHeaderText(int n) {
				return DiningHallScreen.unrestrictedLabel + " (" + n + ")";
			}
		};
		unrestrictedList.setAdapter(unrestrictedAdapter);
		ListView restrictedList = (ListView) findViewById(R.id.dining_restricted_list_id);
		restrictedAdapter = new DiningHoursAdapter(this, this,
				this, new View[] { restrictedList,
						findViewById(R.id.dining_restricted_header_id) }) {
			@Override
			protected String getHeaderText(int n) {
				return DiningHallScreen.restrictedLabel + " (" + n + ")";
			}

			// The restricted list's status icon comes from the restricted meal for the current
			// dayOffset. It falls back to the closed icon when no such meal is found.
			@Override
			protected IconStatus getStatusAt(int n) {
				IconStatus iconStatus = DiningHallMenuTask
						.findRestrictedMeal(this.visibleItems[n],
								DiningHallScreen.this.dayOffset);
				if (iconStatus == null) {
					iconStatus = new IconStatus(R.drawable.icon_closed, 1);
				}
				return iconStatus;
			}
		};
		restrictedList.setAdapter(restrictedAdapter);
		// The "index" extra is used here as the id of the tab button to open first, with "open
		// now" as the default.
		setupTabs(this.getIntent().getIntExtra("com.dub.app.index",
				R.id.dining_open_now_button_id));
		buildingsUrl = AppState2.menuConfigHolder.get().getValue("url");
		// The arrows depend on this value, so updateDateNavigation runs only after it is parsed.
		mapTypeIndex = StringUtils
				.parseInt(AppState2.menuConfigHolder.get().getValue("menudays"));
		updateDate();
		updateDateNavigation(dayOffset, mapTypeIndex);
		updateNavIcons();
		searchEdit = (ThresholdEditText) findViewById(R.id.dining_search_id);
		// The listener below runs with a 500 ms threshold set on the field. It re-filters only the
		// tab named by headerTitle's tag.
		searchEdit.setThresholdMillis(500);
		searchEdit
				.setOnThresholdTextChanged(new ThresholdEditText.OnThresholdTextChangedListener() {
					@Override
					public void onThresholdTextChanged(Editable editable) {
						String trim = editable.toString();
						searchQuery = trim.trim().toLowerCase();
						// On the "all" tab, the adapter gets a fresh snapshot of
						// AppState.allItems. The query is expected to be applied through getLabel.
						if (((View) headerTitle.getTag()).getId() == R.id.dining_all_button_id) {
							setAllAdapter(AppState.allItems
									.toArray(new CampusRole[0]));
							if (listView.getAdapter() != null) {
								((BaseAdapter) listView.getAdapter())
										.notifyDataSetChanged();
							}
						} else if (((View) headerTitle.getTag()).getId() == R.id.dining_open_now_button_id) {
							updateLists(AppState.allItems
									.toArray(new CampusRole[0]));
							if (unrestrictedAdapter != null) {
								unrestrictedAdapter.notifyDataSetChanged();
							}
							if (restrictedAdapter != null) {
								restrictedAdapter.notifyDataSetChanged();
							}
							emptyView
									.setVisibility((unrestrictedAdapter
											.getCount() != 0 || restrictedAdapter
											.getCount() != 0) ? 8 : 0);
						} else if (((View) headerTitle.getTag()).getId() == R.id.dining_map_button_id
								&& !isLoading()) {
							// On the map tab this runs only when not loading. Markers are rebuilt
							// with the new query in filterBuildings, and the hidden "all" adapter
							// is refreshed as well.
							TreeSet<CampusRole> treeSet = AppState.allBuildings;
							MapMarkersTask markersTask = new MapMarkersTask(
									DiningHallScreen.this);
							markersTask.execute((TreeSet[]) new TreeSet[] { treeSet });
							setAllAdapter(AppState.allItems
									.toArray(new CampusRole[0]));
						}
					}
				});
		// This only clears the field. searchQuery changes only through the threshold listener
		// above.
		ImageView cancelSearchButton = (ImageView) findViewById(R.id.dining_cancel_search_button);
		cancelSearchButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						searchEdit.getText().clear();
					}
				});
		LightingColorFilter colorFilter = new LightingColorFilter(
				android.R.color.black, 0);
		Drawable drawable = getResources().getDrawable(
				R.drawable.icon_action_cancel);
		drawable.setColorFilter(colorFilter);
		cancelSearchButton.setImageDrawable(drawable);
		setupMapControls();
		// The fragment is driven by hand: onCreate with the saved state, hidden until the map tab
		// is chosen, then getMapAsync, which leads to onMapReady. Failures are only printed, so
		// the screen keeps working and hasMap stays false.
		markerOptionsMap.clear();
		this.mapFragment = (SupportMapFragment) this
				.getSupportFragmentManager().findFragmentById(
						R.id.dining_mapview_id);
		savedMapState = savedInstanceState;
		try {
			mapFragment.onCreate(savedInstanceState);
			mapFragment.getView().setVisibility(8);
			mapFragment.getMapAsync(this);
		} catch (Throwable th) {
			ThrowableExtension.printStackTrace(th);
		}
		// Passing null still marks these containers clickable on Android, so taps on them are
		// consumed and do nothing.
		findViewById(R.id.dining_date_header_id).setOnClickListener(null);
		findViewById(R.id.dining_date_navigator_prev_button_id)
				.setContentDescription(
						getString(R.string.dinning_hall_previous_date_content_desc));
		findViewById(R.id.dining_date_navigator_next_button_id)
				.setContentDescription(
						getString(R.string.dinning_hall_next_date_content_desc));
		findViewById(R.id.dining_navigator_id).setOnClickListener(null);
		findViewById(R.id.dining_search_container_id).setOnClickListener(null);
		findViewById(R.id.dining_cancel_search_button).setContentDescription(
				getString(R.string.talkback_cancel_search_button_string));
		findViewById(R.id.dining_indicator_container_id).setOnClickListener(
				null);
		findViewById(R.id.dining_unrestricted_header_id).setOnClickListener(
				null);
		findViewById(R.id.close_btn).setContentDescription(
				getString(R.string.dinning_hall_close_icon_content_desc));
		findViewById(R.id.open_btn).setContentDescription(
				getString(R.string.dinning_hall_open_icon_content_desc));
		findViewById(R.id.restricted_btn).setContentDescription(
				getString(R.string.dinning_hall_restricted_icon_content_desc));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// && binds tighter than ||. No campus item is added when the campus menu is disabled, or
		// when location permission is missing and there is also no valid buildings URL.
		if (AppState.campusMenuDisabled
				|| !AppState2
						.hasPermissions(Permissions.FINE_LOCATION,
								Permissions.COARSE_LOCATION)
				&& !BuildingsUrlValidator.hasValidBuildingsUrl()) {
			return true;
		}
		// Item id 100 is matched in onMenuItemSelected.
		menu.add(0, 100, 0,
				getString(R.string.campus_selector))
				.setIcon(R.drawable.icon_menu_campus);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Registered on DiningMenuTask's error dialog, so dismissing that dialog closes this screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		finish();
	}

	/**
	 * The marker's item carries X-D-BLDG-EXTRA-NAME, set in filterBuildings. The building's bucket
	 * is searched for the entry with that name, e.g. the bucket for id "12" is scanned for the
	 * entry named "Cafe". If none matches, the marker's own item is opened. Any exception, such as
	 * a missing bucket, is printed and swallowed.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		CampusRole campusRole = null;
		try {
			campusRole = this.markerCampusMap.get(marker);
			if (campusRole == null) {
				return;
			}
			for (CampusRole cr : AppState.buildingsByBldgId.get(campusRole
					.getStringAttribute("X-D-BLDG-ID"))
					.toArray(new CampusRole[0])) {
				if (campusRole.getStringAttribute("X-D-BLDG-EXTRA-NAME")
						.equals(cr.getName())) {
					campusRole = cr;
					break;
				}
			}
			if (campusRole == null) {
				return;
			}
			AppState.selectedItem = campusRole;
			Intent intent = new Intent(this, DiningHallDetailScreen.class);
			intent.putExtra("com.dub.app.index", dayOffset);
			intent.putExtra("com.dub.app.map_type", mapTypeIndex);
			intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
			intent.putExtra("com.dub.app.banner_title", headerTitle.getText());
			// Launched through MapActivity.LaunchActivityTask rather than this class's
			// startActivity.
			new MapActivity.LaunchActivityTask(this, intent).execute();
			EventTracker.getInstance().trackEventName(
					EventTracker.diningDetailsEvent);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Forwarded because the fragment's lifecycle is driven manually.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapFragment != null) {
			mapFragment.onLowMemory();
		}
	}

	/**
	 * Also runs again after the GPS toggle recreates the fragment. The listeners are therefore set
	 * on every new map instance.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		if (isFinishing()) {
			return;
		}
		googleMap = map;
		googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
		googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
		googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
		googleMap.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) this);
		googleMap.setContentDescription("Map");
		// A fixed starting camera at zoom 4. It stays until MapMarkersTask's map-loaded callback
		// moves it.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563, -77.019929), 4.0f));
	}

	@Override
	public boolean onMenuItemSelected(int n, MenuItem menuItem) {
		if (!AppState.campusMenuDisabled
				&& menuItem.getItemId() == 100) {
			selectCampus(false);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.mapFragment != null) {
			this.mapFragment.onPause();
		}
	}

	/**
	 * Loadable callback. It runs only with buildings data configured. Under the static lock, a
	 * dialog that is already showing makes later calls return, so only one non-cancelable dialog
	 * and one LoadDataTask start at a time. LoadDataTask.onLoaded dismisses the dialog.
	 */
	@Override
	public void onReady() {
		if (isDestroyed()) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		if (hasBuildingsData()) {
			synchronized (lock) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					return;
				}
				try {
					loadingDialog = DialogFactory.createProgressDialog(this,
							getString(R.string.please_wait),
							getString(R.string.loading));
					loadingDialog.setCancelable(false);
					loadingDialog.show();
					new LoadDataTask(this).execute();
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Code 204 matches the request from the GPS button, which is only issued when googleMap is
	 * set. A result of 0 is PERMISSION_GRANTED. The toggle then mirrors the GPS branch in onClick.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// location permission request from the GPS button
		case 204:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				if (googleMap.isMyLocationEnabled()) {
					googleMap.setMyLocationEnabled(false);
					markerOptionsMap.clear();
					mapFragment = (SupportMapFragment) this
							.getSupportFragmentManager().findFragmentById(
									R.id.dining_mapview_id);
					if (mapFragment != null) {
						try {
							mapFragment.onCreate(savedMapState);
							mapFragment.getMapAsync(this);
						} catch (Throwable throwable) {
							ThrowableExtension.printStackTrace(throwable);
						}
					}
				} else {
					googleMap.setMyLocationEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DiningHallScreen diningHallScreen = this;
		// With find=true, the picker appears only when there are several campuses and none is
		// selected yet.
		diningHallScreen.selectCampus(true);
		if (!AppState.campuses.isEmpty() && AppState.campuses.size() > 1) {
			DiningHallScreen diningHallScreen2 = this;
			diningHallScreen2.setFilter(true, false, false, false);
		}
		if (!StringUtils.isEmpty(buildingsUrl)
				&& BuildingsUrlValidator.isValidUrl(buildingsUrl)) {
			// The menus are fetched again on every resume when the menu URL is non-empty and
			// valid.
			new DiningMenuTask(diningHallScreen, buildingsUrl)
					.execute();
		}
		if (mapFragment != null) {
			mapFragment.onResume();
		}
	}

	/**
	 * Restores the campus saved in AppCache by the pick listener, if there is one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (AppState.selectedCampus == null) {
			this.restoreSelectedCampus();
		}
	}

	/**
	 * Every start from this activity passes through here. When AppState.intentHandler is set, it
	 * takes the intent instead of the system. If no campuses are loaded yet, a BuildingsTask is
	 * started on AppExecutors.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (AppState.intentHandler != null) {
			AppState.intentHandler.handle(intent);
		} else {
			super.startActivity(intent);
		}
		if (AppState.campuses.isEmpty()) {
			new AppExecutors<>().execute(new Runnable() {
				@Override
				public void run() {
					new BuildingsTask().start();
				}
			});
		}
	}

	/**
	 * Each argument fills both values of one pair in radii, so every corner is circular. setupTabs
	 * passes (left, right, right, left). For example, the first of three tabs gives
	 * {5,5,0,0,0,0,5,5}.
	 */
	private Drawable createTabBackground(int tl, int bl, int br, int tr) {
		float[] radii = new float[8];
		radii[0] = (radii[1] = (float) tl);
		radii[2] = (radii[3] = (float) bl);
		radii[4] = (radii[5] = (float) br);
		radii[6] = (radii[7] = (float) tr);
		return BackgroundLayout.CustomButton.createRoundedBackground(
				this, radii, 13);
	}

	/**
	 * There are two tabs, plus the map tab when hasBuildingsData is true. Only the outer corners
	 * of the bar are rounded, with radius 5 on the first tab's left and the last tab's right. The
	 * initial button is then clicked, which renders its tab and stores it in headerTitle's tag.
	 */
	private void setupTabs(int buttonId) {
		int tabCount = 2;
		if (!hasBuildingsData()) {
			findViewById(R.id.dining_map_button_id).setVisibility(8);
		} else {
			++tabCount;
		}
		tabButtons = new View[tabCount];
		tabContents = new View[tabCount];
		int[] tabButtonIds = new int[tabCount];
		int[] tabContentIds = new int[tabCount];
		tabButtonIds[0] = R.id.dining_open_now_button_id;
		tabContentIds[0] = R.id.dining_open_now_id;
		tabButtonIds[1] = R.id.dining_all_button_id;
		tabContentIds[1] = R.id.dining_all_id;
		if (tabCount > 2) {
			tabButtonIds[2] = R.id.dining_map_button_id;
			tabContentIds[2] = R.id.dining_map_id;
		}
		for (int i = 0; i < tabButtonIds.length; ++i) {
			tabButtons[i] = findViewById(tabButtonIds[i]);
			tabButtons[i].setOnClickListener(this);
			tabButtons[i].setVisibility(0);
			tabContents[i] = findViewById(tabContentIds[i]);
			int leftCornerRadius;
			if (i == 0) {
				leftCornerRadius = 5;
			} else {
				leftCornerRadius = 0;
			}
			int rightCornerRadius;
			if (i == tabButtonIds.length - 1) {
				rightCornerRadius = 5;
			} else {
				rightCornerRadius = 0;
			}
			tabButtons[i].setBackgroundDrawable(this.createTabBackground(
					leftCornerRadius, rightCornerRadius, rightCornerRadius,
					leftCornerRadius));
		}
		onClick(findViewById(buttonId));
		findViewById(buttonId).requestFocus();
		emptyView.setVisibility(8);
	}

	/**
	 * With n = mapTypeIndex ≥ 2, the offset range is 0..n-1. For n=3, offset 0 enables only
	 * "next", offset 1 enables both, and offset 2 enables only "prev". Values below 2, including
	 * the initial -1, disable both arrows.
	 */
	private void updateDateNavigation(int dayOffset, int mapTypeIndex) {
		if (mapTypeIndex >= 2) {
			if (dayOffset == mapTypeIndex - 1) {
				nextButton.setEnabled(false);
				prevButton.setEnabled(true);
			} else if (dayOffset != 0) {
				nextButton.setEnabled(true);
				prevButton.setEnabled(true);
			} else {
				prevButton.setEnabled(false);
				nextButton.setEnabled(true);
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Uses the same permission and buildings-URL test as onCreateOptionsMenu. In the toast, "?" in
	 * the message is replaced with the permission name.
	 */
	private void showCampusPopup(View anchor) {
		if (!AppState2.hasPermissions(Permissions.FINE_LOCATION, Permissions.COARSE_LOCATION) && !BuildingsUrlValidator.hasValidBuildingsUrl()) {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.talkback_module_isnot_active_string).replace(
							"?", Permissions.FINE_LOCATION), Toast.LENGTH_LONG)
					.show();
			return;
		}
		campusPopup = CampusPopup.create(this);
		String[] popupItems = new String[1];
		popupItems[0] = this.getString(R.string.campus_selector);
		campusPopup.setItems(popupItems);
		campusPopup.showAt(anchor);
	}

	/**
	 * The header and the list are hidden together when the adapter has no rows.
	 */
	private void toggleListVisibility(ListView listView, View listHeader,
			BaseAdapter adapter) {
		int visibility = 8;
		if (adapter.getCount() > 0) {
			visibility = 0;
		}
		listHeader.setVisibility(visibility);
		listView.setVisibility(visibility);
	}

	/**
	 * Pattern "EEEE MM/dd" gives the full weekday name followed by month/day.
	 */
	private void showDate(TextView textView, long date) {
		textView.setText(DateFormat.format("EEEE MM/dd", date));
		textView.setTextColor(Style.getTextBannerColor(this));
	}

	private void updateDate() {
		showDate(dateTitle, TimeUtils.startOfDaysFromNow(dayOffset));
	}

	/**
	 * Works on a shallow copy, so the caller's array is not reordered, though the elements are
	 * shared. Both filters are helpers on restrictedAdapter. Items near a building for dayOffset
	 * are split by status icon: the open icon goes to the unrestricted list, the restricted icon
	 * to the restricted list.
	 */
	private void updateLists(CampusRole[] items) {
        items = Arrays.copyOf(items, items.length);
		List<CampusRole> nearBuildingList = restrictedAdapter
				.filterByBuildingWithDistance(items, dayOffset);
		unrestrictedAdapter.items = restrictedAdapter.filterByType(
				nearBuildingList, R.drawable.icon_open);
		restrictedAdapter.items = restrictedAdapter.filterByType(
				nearBuildingList, R.drawable.icon_restricted);
		unrestrictedAdapter.notifyDataSetChanged();
		restrictedAdapter.notifyDataSetChanged();
		toggleListVisibility((ListView) findViewById(R.id.dining_restricted_list_id), findViewById(R.id.dining_restricted_header_id), restrictedAdapter);
        toggleListVisibility((ListView) findViewById(R.id.dining_unrestricted_list_id), findViewById(R.id.dining_unrestricted_header_id), unrestrictedAdapter);
	}

	/**
	 * Enabled arrows use the overflow colour. Disabled arrows use the third tab colour when at
	 * least three are defined, and the icon colour otherwise. It must run after
	 * updateDateNavigation, because it reads isEnabled.
	 */
	private void updateNavIcons() {
		LightingColorFilter tabFilter = new LightingColorFilter(
				Style.getActionbarOverflowColor(this), 0);
		int[] colors = Style.getTabColors(this);
		LightingColorFilter color;
		if (colors != null && colors.length > 2) {
			color = new LightingColorFilter(colors[2], 0);
		} else {
			color = new LightingColorFilter(Style.getIconColor(this), 0);
		}
		Drawable prevIcon = getResources().getDrawable(
				R.drawable.icon_action_prev);
		Drawable nextIcon = getResources().getDrawable(
				R.drawable.icon_action_next);
		if (prevButton.isEnabled()) {
			prevIcon.setColorFilter(tabFilter);
		} else {
			prevIcon.setColorFilter(color);
		}
		if (nextButton.isEnabled()) {
			nextIcon.setColorFilter(tabFilter);
		} else {
			nextIcon.setColorFilter(color);
		}
		prevButton.setImageDrawable(prevIcon);
		nextButton.setImageDrawable(nextIcon);
	}

	/**
	 * Static. It is true only when the buildings config exists and its "buildingsUrl" value is
	 * non-empty. It gates the map tab, onReady and CampusDataTask.
	 */
	public static boolean hasBuildingsData() {
		return AppState2.buildingsConfigHolder.get() != null
				&& !StringUtils.isEmpty(AppState2.buildingsConfigHolder.get()
						.getValue("buildingsUrl"));
	}

	/**
	 * Shows only the content whose button id matches, and sets every other content to GONE.
	 */
	private void selectTab(int tabId) {
		for (int i = 0; i < this.tabButtons.length; ++i) {
			boolean selected = this.tabButtons[i].getId() == tabId;
			this.tabButtons[i].setSelected(selected);
			this.tabContents[i].setVisibility(selected ? 0 : 8);
		}
	}

	/**
	 * Does nothing while the picker is open. With no campuses it starts a LoadDataTask, and with
	 * exactly one it selects it silently. With several, it shows the picker when forced
	 * (find=false) or when none is selected. The dialog's row order matches AppState.campuses,
	 * which the click listener indexes.
	 */
	private void selectCampus(boolean find) {
		if (campusDialog != null && campusDialog.isShowing()) {
			return;
		}
		if (AppState.campuses.isEmpty()) {
			new LoadDataTask(this).execute();
		} else if (AppState.campuses.size() == 1) {
			AppState.selectedCampus = AppState.campuses.get(0);
		} else if (!find || AppState.selectedCampus == null) {
			String[] campus = new String[AppState.campuses.size()];
			for (int i = 0; i < AppState.campuses.size(); ++i) {
				campus[i] = AppState.campuses.get(i).getLabel();
			}
			campusDialog = DialogFactory.createListDialog(this, campus,
					campusClickListener,
					this.getString(R.string.please_select_campus_string));
			campusDialog.show();
		}
	}

	private boolean hasMap() {
		return googleMap != null;
	}

	/**
	 * The cached value is the attribute set that the pick listener stored.
	 */
	private void restoreSelectedCampus() {
		if (AppCache.getInstance().get("com.dub.app.map_campus_selected") != null) {
			AppState.selectedCampus = new CampusRole(
					AppCache.getInstance().get("com.dub.app.map_campus_selected"));
		}
	}

	/**
	 * The adapter is created once and reused through setItems. Its status icon is the current meal
	 * for dayOffset, read when each row is bound, so a later offset change shows after the next
	 * refresh.
	 */
	private void setAllAdapter(CampusRole[] items) {
		if (allAdapter == null) {
			allAdapter = new DiningHoursAdapter(this, this, this, items) {
				@Override
				protected IconStatus getStatusAt(int n) {
					IconStatus openItem = DiningHallMenuTask.findCurrentMeal(
							visibleItems[n], dayOffset);
					if (openItem == null) {
						openItem = new IconStatus(R.drawable.icon_closed, 1);
					}
					return openItem;
				}
			};
			listView.setAdapter(allAdapter);
		} else {
			allAdapter.setItems(items);
		}
	}

	/**
	 * ItemInfo contract: the search text, which is null until something is typed.
	 */
	@Override
	public String getLabel() {
		return searchQuery;
	}

	/**
	 * ItemInfo contract: the day offset.
	 */
	@Override
	public int getPosition() {
		return dayOffset;
	}

	private DialogInterface.OnClickListener campusClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reacts only to the current campus dialog. which indexes AppState.campuses in the
			// same order as the labels built in selectCampus.
			if (dialog.equals(campusDialog)) {
				if (campusDialog.isShowing()) {
					campusDialog.dismiss();
				}
				AppState.selectedCampus = AppState.campuses
						.get(which);
				if (AppState.selectedCampus != null) {
					// Changing campus clears the shared building caches so that CampusDataTask
					// rebuilds them. The choice is saved in AppCache for restoreSelectedCampus,
					// and the menus are fetched again.
					AppState.allBuildings.clear();
					AppState.locationItems.clear();
					AppState.buildingsByBldgId.clear();
					AppCache.getInstance().put(
							"com.dub.app.map_campus_selected",
							AppState.selectedCampus.getAttributes());
					if (!StringUtils.isEmpty(buildingsUrl)
							&& BuildingsUrlValidator.isValidUrl(buildingsUrl)) {
						new DiningMenuTask(DiningHallScreen.this, buildingsUrl)
								.execute();
					}
				}
				// Reset so selectCampus can open the picker again.
				campusDialog = null;
			}
		}
	};

	/**
	 * Static nested task holding an explicit reference to its screen. Loading is flagged on before
	 * the fetch and cleared when results arrive.
	 */
	private static class DiningMenuTask extends DiningHallMenuTask {
		private DiningHallScreen screen;
		/**
		 * Static, so one error dialog is shared across screens and is not stacked.
		 */
		private static Dialog errorDialog;

		public DiningMenuTask(DiningHallScreen screen, String url) {
			super(url);
			this.screen = screen;
		}

		/**
		 * When there are results, the tab named by headerTitle's tag is reselected and its click
		 * is replayed to rebuild it. When there are none, the empty view is shown with text only
		 * for the open-now and all tabs.
		 */
		protected void showResults(CampusRole[] result) {
			this.screen.setLoading(false);
			int id = ((View) this.screen.headerTitle.getTag()).getId();
			if (result.length > 0) {
				this.screen.emptyView.setVisibility(8);
				this.screen.selectTab(id);
				if (id == R.id.dining_open_now_button_id) {
					this.screen.emptyView
							.setVisibility((this.screen.unrestrictedAdapter
									.getCount() != 0 || this.screen.restrictedAdapter
									.getCount() != 0) ? 8 : 0);
				}
				this.screen.onClick((View) this.screen.headerTitle.getTag());
			} else {
				this.screen.emptyView.setVisibility(0);
				if (id == R.id.dining_open_now_button_id) {
					this.screen.emptyView
							.setText(this.screen
									.getString(R.string.no_dining_halls_open));
				} else if (id == R.id.dining_all_button_id) {
					this.screen.emptyView.setText(this.screen
							.getString(R.string.no_dining_halls));
				}
			}
		}

		/**
		 * Runs in the background from doInBackground. The building join starts only after the
		 * superclass fetch returns, and only when buildings data is configured.
		 */
		@Override
		protected CampusRole[] fetchMenus(Object... params) {
			CampusRole[] campusRoles = super.fetchMenus(params);
			if (DiningHallScreen.hasBuildingsData()) {
				new CampusDataTask().start();
			}
			return campusRoles;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchMenus(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.showResults((CampusRole[]) result);
		}

		@Override
		protected void onPreExecute() {
			this.screen.setLoading(true);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// A null progress payload is treated as a load failure. It shows at most one error
			// dialog, and dismissing it finishes the screen through onDismiss.
			if (values == null && !this.screen.isFinishing()) {
				if (errorDialog == null || !errorDialog.isShowing()) {
					errorDialog = DialogFactory.createMessageDialog(
							this.screen, this.screen
									.getString(R.string.unable_dining_msg),
							this.screen.getString(R.string.close), null, null);
					errorDialog.setOnDismissListener(this.screen);
					errorDialog.show();
				}
			}
		}
	}

	/**
	 * After the superclass fetch, it links schedule items to buildings for the selected campus's
	 * X-D-LOC. Without a location, but with no location permission and a valid buildings URL, it
	 * does this for every campus instead. It fills AppState.allBuildings and
	 * AppState.buildingsByBldgId and stamps building and category names onto the items.
	 */
	private static class CampusDataTask extends DefaultBuildingsTask {
		@Override
		protected Map<String, TreeSet<CampusRole>> fetchBuildings(
				Object... params) {
			TreeSet<CampusRole> mapData;
			int i;
			Map<String, TreeSet<CampusRole>> allBuildings = super.fetchBuildings(params);
			TreeSet<CampusRole> campusMap = new TreeSet<>(
					new Comparators.ItemComparator());
			// campusMap holds copies of the location items, ordered and de-duplicated by
			// ItemComparator.
			if (AppState.selectedCampus != null
					&& !StringUtils
							.isEmpty(AppState.selectedCampus
									.getStringAttribute("X-D-LOC"))) {
				mapData = AppState.itemsByLocation.get(AppState.selectedCampus
						.getStringAttribute("X-D-LOC"));
				if (mapData != null) {
					for (CampusRole mapIt : mapData) {
						campusMap.add(new CampusRole(
								new Hashtable<>(mapIt
										.getAttributes())));
					}
					CampusRole[] schedDataIt = AppState.allItems
							.toArray(new CampusRole[0]);
					// Each schedule item with a building id is joined to the first map item with
					// the same id. For example, item id "12" plus map item "12" named "Main Hall"
					// sets X-D-BLDG-NAME to "Main Hall" on both a copy and the original in
					// AppState.allItems.
					for (i = 0; i < schedDataIt.length; ++i) {
						String campusBldgId = schedDataIt[i]
								.getStringAttribute("X-D-BLDG-ID");
						if (StringUtils.isEmpty(campusBldgId)) {
							continue;
						}
						CampusRole[] mapArr = campusMap
								.toArray(new CampusRole[0]);
						for (int j = 0; j < mapArr.length; ++j) {
							String campusMapId = mapArr[j]
									.getStringAttribute("X-D-BLDG-ID");
							if (StringUtils.isEmpty(campusMapId)
									|| !campusMapId.equals(campusBldgId)) {
								continue;
							}
							CampusRole campus = new CampusRole(
									new Hashtable<>(mapArr[j]
											.getAttributes()));
							CampusRole scheduleItem = new CampusRole(
									new Hashtable<>(
											schedDataIt[i].getAttributes()));
							scheduleItem
									.setAttribute(
											"X-D-BLDG-NAME",
											campus.getName());
							scheduleItem
									.setAttribute(
											"X-D-CATEGORY-NAME",
											campus.getCategoryName());
							// A bucket is created only when the building is first added. The null
							// check below covers a building that is already present without a
							// bucket.
							if (!AppState.allBuildings.contains(campus)) {
								AppState.allBuildings.add(campus);
								if (!AppState.buildingsByBldgId
										.containsKey(campus
												.getStringAttribute("X-D-BLDG-ID"))) {
									AppState.buildingsByBldgId
											.put(campus
													.getStringAttribute("X-D-BLDG-ID"),
													new TreeSet<CampusRole>(
															new Comparators.ItemComparator()));
								}
							}
							TreeSet<CampusRole> bldgId = AppState.buildingsByBldgId
									.get(campus
											.getStringAttribute("X-D-BLDG-ID"));
							if (bldgId != null) {
								bldgId.add(scheduleItem);
							}
							// The originals in AppState.allItems are stamped too, so later
							// snapshots of allItems carry the building and category names.
							schedDataIt[i]
									.setAttribute(
											"X-D-BLDG-NAME",
											campus.getName());
							schedDataIt[i]
									.setAttribute(
											"X-D-CATEGORY-NAME",
											campus.getCategoryName());
							break;
						}
					}
				}
			} else if (!AppState2.hasPermissions(Permissions.FINE_LOCATION, Permissions.COARSE_LOCATION) && BuildingsUrlValidator.hasValidBuildingsUrl() && !AppState.campuses.isEmpty()) {
				// campusMap keeps accumulating across campuses. All schedule items are rescanned
				// for each campus, and each one joins to the first match in the accumulated set.
				for (CampusRole campusIt : AppState.campuses) {
					String campusLoc = campusIt.getStringAttribute("X-D-LOC");
					if (StringUtils.isEmpty(campusLoc)) {
						continue;
					}
					mapData = AppState.itemsByLocation.get(campusLoc);
					if (mapData == null) {
						continue;
					}
					for (CampusRole mapIt2 : mapData) {
						campusMap.add(new CampusRole(
								new Hashtable<>(mapIt2
										.getAttributes())));
					}
					CampusRole[] schedDataIt2 = AppState.allItems
							.toArray(new CampusRole[0]);
					for (int i2 = 0; i2 < schedDataIt2.length; ++i2) {
						String campusBldgId2 = schedDataIt2[i2]
								.getStringAttribute("X-D-BLDG-ID");
						if (StringUtils.isEmpty(campusBldgId2)) {
							continue;
						}
						CampusRole[] mapArr2 = campusMap
								.toArray(new CampusRole[0]);
						for (int j2 = 0; j2 < mapArr2.length; ++j2) {
							String campusMapId2 = mapArr2[j2]
									.getStringAttribute("X-D-BLDG-ID");
							if (StringUtils.isEmpty(campusMapId2)
									|| !campusMapId2.equals(campusBldgId2)) {
								continue;
							}
							CampusRole campus = new CampusRole(
									new Hashtable<>(mapArr2[j2]
											.getAttributes()));
							CampusRole scheduleItem = new CampusRole(
									new Hashtable<>(
											schedDataIt2[i2].getAttributes()));
							scheduleItem
									.setAttribute(
											"X-D-BLDG-NAME",
											campus.getName());
							scheduleItem
									.setAttribute(
											"X-D-CATEGORY-NAME",
											campus.getCategoryName());
							if (!AppState.allBuildings.contains(campus)) {
								AppState.allBuildings.add(campus);
								if (!AppState.buildingsByBldgId
										.containsKey(campus
												.getStringAttribute("X-D-BLDG-ID"))) {
									AppState.buildingsByBldgId
											.put(campus
													.getStringAttribute("X-D-BLDG-ID"),
													new TreeSet<CampusRole>(
															new Comparators.ItemComparator()));
								}
							}
							TreeSet<CampusRole> bldgId = AppState.buildingsByBldgId
									.get(campus
											.getStringAttribute("X-D-BLDG-ID"));
							if (bldgId != null) {
								bldgId.add(scheduleItem);
							}
							schedDataIt2[i2]
									.setAttribute(
											"X-D-BLDG-NAME",
											campus.getName());
							schedDataIt2[i2]
									.setAttribute(
											"X-D-CATEGORY-NAME",
											campus.getCategoryName());
							break;
						}
					}
				}
			}
			return allBuildings;
		}

		@Override
		protected Object doInBackground(
				Object[] params) {
			return this.fetchBuildings(params);
		}
	}

	/**
	 * Inner class. It is started from onReady and from selectCampus when no campuses are loaded.
	 */
	private class LoadDataTask extends BuildingsTask {
		private DiningHallScreen screen;

		LoadDataTask(DiningHallScreen screen) {
			super(screen);
			this.screen = screen;
		}

		/**
		 * Dismisses onReady's dialog. When the load succeeded and mapTypeExtra is 2, it restores
		 * the cached campus and prompts if none is selected. The screen is removed from
		 * AppState.listeners even if it is finishing.
		 */
		protected void onLoaded(Map<String, TreeSet<CampusRole>> result) {
			if (!screen.isFinishing()) {
				if (screen.loadingDialog != null) {
					screen.loadingDialog.dismiss();
				}
				if (result != null && screen.mapTypeExtra == 2) {
					if (AppState.selectedCampus == null) {
						screen.restoreSelectedCampus();
					}
					if (!AppState.campuses.isEmpty()) {
						if (AppState.selectedCampus == null) {
							screen.selectCampus(true);
						}
						if (AppState.campuses.size() > 1) {
							screen.setFilter(true, false, false, false);
						}
					}
				}
			}
			if (AppState.listeners != null && AppState.listeners.size() > 0) {
				AppState.listeners.remove(this.screen);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onLoaded((Map<String, TreeSet<CampusRole>>) result);
		}
	}

	/**
	 * Its options map is the screen's markerOptionsMap, so whatever the superclass fills there is
	 * what moveCamera places.
	 */
	private static class MapMarkersTask extends MarkerTask {
		protected DiningHallScreen screen;

		MapMarkersTask(DiningHallScreen screen) {
			super(screen.markerOptionsMap);
			this.screen = screen;
		}

		/**
		 * Clears the old markers before loading, so stale markers never mix with new ones.
		 */
		@Override
		protected void onPreExecute() {
			this.screen.setLoading(true);
			if (this.screen.hasMap()) {
				this.screen.googleMap.clear();
			}
			this.screen.markerOptionsMap.clear();
		}

		/**
		 * Only the first data set is used. It is expanded and filtered before the superclass
		 * builds the options and the bounds builder.
		 */
		@Override
		protected LatLngBounds.Builder loadMarkers(TreeSet<CampusRole>... dataSets) {
			TreeSet mapData = null;
			if (dataSets != null && dataSets.length > 0) {
				mapData = dataSets[0];
			}
			TreeSet<CampusRole> campusMap = this.filterBuildings(mapData);
			return super.loadMarkers(campusMap);
		}

		/**
		 * Runs on the UI thread from onPostExecute. It rebuilds markerCampusMap from the options.
		 * With no options it returns, and the camera stays where it was.
		 */
		public void moveCamera(LatLngBounds.Builder builder) {
			try {
				this.screen.setLoading(false);
				this.screen.markerCampusMap.clear();
				if (this.screen.hasMap()) {
					this.screen.googleMap.clear();
				}
				if (this.screen.markerOptionsMap.isEmpty()) {
					return;
				}
				for (MarkerOptions options : this.screen.markerOptionsMap
						.keySet()) {
					if (!this.screen.hasMap()) {
						continue;
					}
					Marker marker = this.screen.googleMap
							.addMarker(options);
					this.screen.markerCampusMap.put(marker,
							this.screen.markerOptionsMap.get(options));
				}
				// The camera move waits until the map has loaded. With more than one marker the
				// bounds are fitted with 50 px padding, and on IllegalStateException the fit is
				// retried with 0. With one marker the camera centres on it at zoom 17.
				final LatLngBounds bounds = builder.build();
				this.screen.googleMap
						.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {
								if (screen.markerCampusMap.size() > 1) {
									try {
										screen.googleMap
												.moveCamera(CameraUpdateFactory
														.newLatLngBounds(bounds, 50));
									} catch (IllegalStateException ise) {
										screen.googleMap
												.moveCamera(CameraUpdateFactory
														.newLatLngBounds(bounds, 0));
									}
								} else {
									screen.googleMap
											.moveCamera(CameraUpdateFactory
													.newLatLngZoom(
															bounds.getCenter(),
															17.0f));
								}
							}
						});
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		/**
		 * The icon is the open-meal status for dayOffset of the first entry in the matching
		 * building's bucket, or the closed icon when there is no open meal. It returns null when
		 * no building in allBuildings has the same id.
		 */
		@Override
		protected BitmapDescriptor findMarkerIcon(
				CampusRole campus) {
			BitmapDescriptor markerBitmap = null;
			CampusRole closestBld = null;
			CampusRole[] buildings = AppState.allBuildings
					.toArray(new CampusRole[0]);
			for (CampusRole building : buildings) {
				if (!campus.getStringAttribute("X-D-BLDG-ID")
						.equals(building
								.getStringAttribute("X-D-BLDG-ID"))) {
					continue;
				}
				closestBld = building;
				break;
			}
			if (closestBld != null) {
				String bldgId = closestBld
						.getStringAttribute("X-D-BLDG-ID");
				TreeSet<CampusRole> tempT = null;
				CampusRole item = null;
				if (!StringUtils.isEmpty(bldgId)) {
					tempT = AppState.buildingsByBldgId.get(bldgId);
					if (tempT != null) {
						item = tempT.first();
					}
				}
				if (item != null) {
					IconStatus openItem = DiningHallMenuTask.findOpenMeal(item, screen.dayOffset);
					markerBitmap = BitmapDescriptorFactory
							.fromResource(openItem == null ? R.drawable.icon_closed : openItem.iconResId);
				}
			}
			return markerBitmap;
		}

		/**
		 * Each schedule item becomes one copy per entry in its building's bucket, tagged with that
		 * entry's name as X-D-BLDG-EXTRA-NAME. With a query, only entries whose name or building
		 * name contains it are kept, e.g. "caf" keeps "Cafe North". Null or empty input is
		 * returned unchanged.
		 */
		private synchronized TreeSet<CampusRole> filterBuildings(
				TreeSet<CampusRole> mapData) {
			TreeSet campusMap = null;
			if (mapData != null && mapData.size() > 0) {
				if (!StringUtils.isEmpty(this.screen.searchQuery)) {
					campusMap = new TreeSet<CampusRole>(
							new Comparators.ItemComparator());
					for (CampusRole scheduleItem : mapData) {
						for (CampusRole mapit : AppState.buildingsByBldgId
								.get(scheduleItem
										.getAttribute("X-D-BLDG-ID"))) {
							String campusBld;
							if (mapit == null) {
								campusBld = null;
							} else {
								campusBld = mapit
										.getStringAttribute("X-D-BLDG-NAME");
							}
							// Skip the entry only when neither its own name nor its X-D-BLDG-NAME
							// contains the lower-case query.
							if (!(mapit != null && mapit.getName()
									.toLowerCase()
									.contains(this.screen.searchQuery))
									&& (campusBld == null || !campusBld
											.toLowerCase().contains(
													this.screen.searchQuery))) {
								continue;
							}
							CampusRole campus = new CampusRole(
									new Hashtable<>(scheduleItem.getAttributes()));
							campus.setAttribute(
									"X-D-BLDG-EXTRA-NAME",
									mapit.getName());
							campusMap.add(campus);
						}
					}
				} else {
					campusMap = new TreeSet<CampusRole>(
							new Comparators.ItemComparator());
					for (CampusRole scheduleItem : mapData) {
						for (CampusRole campus : AppState.buildingsByBldgId
								.get(scheduleItem
										.getAttribute("X-D-BLDG-ID"))) {
							if (campus == null) {
								continue;
							}
							CampusRole newBuilding = new CampusRole(
									new Hashtable<>(scheduleItem.getAttributes()));
							newBuilding.setAttribute(
									"X-D-BLDG-EXTRA-NAME",
									campus.getName());
							campusMap.add(newBuilding);
						}
					}
				}
			}
			return campusMap != null ? campusMap : mapData;
		}

		/**
		 * The single TreeSet passed to execute arrives here as the varargs array.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return this.loadMarkers((TreeSet[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			this.moveCamera((LatLngBounds.Builder) result);
		}
	}

}
