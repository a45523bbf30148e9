/*
 * Activity that shows campus buildings as Google Map markers, with its behaviour chosen by the
 * integer mapType read from the launching Intent (default 2). onCreate reads the extras and
 * settles the selected campus for type 2: it restores it from AppCache, picks a lone campus
 * automatically or asks through a list dialog. It then asks the SupportMapFragment for the map.
 * onMapReady either refreshes campus data through MapDataRefreshTask (type 2) or calls
 * loadBuildings directly. loadBuildings hands a set of CampusRole to MarkerBoundsZoomTask, which
 * is built on markerBuildings, turns its entries into markers recorded in markerLookup, and moves
 * the camera. onInfoWindowClick reads markerLookup to pick a detail screen, while static AppState
 * fields and the static allBuildings and campusDialog carry state across instances.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.Comparators;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.MarkerTask;
import ca.torvotix.tasks.BuildingsTask;
import ca.torvotix.tasks.DefaultBuildingsTask;
import ca.torvotix.ui.MapActivity;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.MapInfoWindowAdapter;
import ca.torvotix.widgets.OverflowMenu;

import com.app.config.tracking.EventTracker;
import com.c.a.model.Section.CampusRole;
import com.platform.core.util.StringUtils;
import com.platform.core.data.cache.AppCache;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Map screen whose contents depend on mapType. Type 2 shows every building of the selected campus
 * and offers campus and map-type menus. Types 1, 3 and 4 show only AppState.selectedLocation. Type
 * 4 passes false to MapInfoWindowAdapter and is not registered as the info-window click listener.
 */
public class MapsScreen extends MapActivity
		implements DialogInterface.OnDismissListener,
		View.OnClickListener,
		TextView.OnEditorActionListener, Loadable, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
	/**
	 * Class-wide monitor held in onReady around the check-and-show of loadingDialog; being static,
	 * it is shared by every instance of this screen.
	 */
	private static final Object loadLock = new Object();
	/**
	 * Building set for types 1, 3 and 4. It is created with LocationComparator in onCreate or
	 * CampusDataLoader, then cleared and refilled with only AppState.selectedLocation in
	 * loadBuildings. filterBuildings falls back to the selected campus's set when it is null.
	 * Static, so one instance's contents are seen by the next.
	 */
	private static TreeSet<CampusRole> allBuildings;
	/**
	 * The campus picker currently open. campusClickListener compares the clicked dialog against it
	 * and sets it back to null after handling a choice.
	 */
	private static Dialog campusDialog;
	private String title;
	private String backLabel;
	private GoogleMap googleMap;
	private SupportMapFragment mapFragment;
	/**
	 * Read from the extra com.dub.app.map_type, default 2. It picks the loading path in
	 * onMapReady, the header and data in loadBuildings, and the target screen in
	 * onInfoWindowClick.
	 */
	private int mapType;
	/**
	 * Set only on the type 2 path of loadBuildings; isMarkerTaskRunning reads it to avoid starting
	 * a second marker task while one is pending. The weak reference does not keep a finished task
	 * alive.
	 */
	private WeakReference<MarkerBoundsZoomTask> markerTask;
	/**
	 * Marker options paired with their buildings, handed to each MarkerBoundsZoomTask's base
	 * class. It is cleared before each run and read in zoomToBounds to place markers.
	 */
	private Map<MarkerOptions, CampusRole> markerBuildings = new HashMap<>();
	/**
	 * Markers actually placed on the map, mapped to their buildings. It is rebuilt in zoomToBounds
	 * and queried by onInfoWindowClick.
	 */
	private Map<Marker, CampusRole> markerLookup = new HashMap<>();
	private Dialog loadingDialog;
	private DialogInterface.OnClickListener campusClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only clicks from the current campus picker are handled; a click on any other dialog
			// is ignored.
			if (dialog.equals(campusDialog)) {
				if (campusDialog.isShowing()) {
					campusDialog.dismiss();
				}
				// which is the row index. Every campus picker in this class is built from
				// AppState.campuses in list order, so row 0 selects campuses.get(0).
				AppState.selectedCampus = AppState.campuses.get(which);
				if (AppState.selectedCampus != null) {
					showTitle(AppState.selectedCampus.getName());
					// Cached building, category and search results belong to the previous campus,
					// so they are dropped. The new choice is stored under the key
					// restoreSelectedCampus reads, so it can be rebuilt when
					// AppState.selectedCampus is null.
					AppState.campusBuildingCache.clear();
					AppState.campusCategoryCache.clear();
					AppState.campusSearchCache.clear();
					AppCache.getInstance().put("com.dub.app.map_campus_selected", AppState.selectedCampus.serialize());

					// Type 2 refetches data for the new campus before drawing; other types redraw
					// from what AppState already holds.
					if (mapType == 2) {
						if (!AppState.campuses.isEmpty()
								&& AppState.selectedCampus != null) {
							new MapDataRefreshTask(MapsScreen.this).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						}
					} else {
						loadBuildings(MapsScreen.this, MapsScreen.this, mapType);
					}
				}
				// Cleared so the next picker starts fresh and a later click from this dialog no
				// longer matches.
				campusDialog = null;
			}
		}
	};
	/**
	 * The Bundle given to onCreate, kept so the my-location toggle can rerun mapFragment.onCreate
	 * with the same state.
	 */
	Bundle savedMapState;

	/**
	 * Only type 2 shows a menu; for other types the button does nothing. Choose campus appears
	 * only when there is more than one campus, and building list only once a campus is selected.
	 * onClick matches the tapped row's tag against these same labels, so their order affects
	 * display only.
	 */
	private void showOverflowMenu(View v) {

		if (mapType == 2) {
			overflowMenu = OverflowMenu.create(this);
			List<String> opts = new ArrayList<>();
			if (AppState.campuses.size() > 1) {
				opts.add(getString(R.string.choose_campus));
			}
			if (AppState.selectedCampus != null) {
				opts.add(getString(R.string.building_list));
			}
			opts.add(getString(R.string.map_overflow_menu_item_string));
			opts.add(getString(R.string.satellite_overflow_menu_item_string));
			opts.add(getString(R.string.hybrid_overflow_menu_item_string));

			String[] array = opts.toArray(new String[0]);
			overflowMenu.setItems(array);
			overflowMenu.show(v);
		}
	}

	/**
	 * When the sidebar layout is used and the routeViaSideBar extra is true, the header gets no
	 * back label; otherwise the home string is used. The header buttons are reset with the third
	 * flag true, the same state toggleSearchBar restores when the bar closes.
	 */
	private void showTitle(String title) {

		if (isSidebarLayout() && getIntent().getBooleanExtra("routeViaSideBar", false)) {
			setHeader(title, this);
		} else {
			setHeader(title, getString(R.string.home), this);
		}
		setHeaderButtons(true, false, true, true);
	}

	/**
	 * Shows the matches in a panel half the screen wide, pinned to the right between the search
	 * bar and the footer. For example, on a 1080 px wide display the panel is 540 px. Tapping a
	 * row sets AppState.selectedLocation before starting BuildingDetailScreen, which is how that
	 * screen receives the building.
	 */
	private void showSearchResults(List<CampusRole> results) {
		int width = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;

		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				AppState.selectedLocation = (CampusRole) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(MapsScreen.this, BuildingDetailScreen.class);
				startActivity(intent);
				EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
			}
		};

		ArrayAdapter<CampusRole> adapter = new ArrayAdapter<CampusRole>(
				MapsScreen.this, R.layout.widget_list_item_6,
				R.id.list_text_id, results) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				CampusRole building = getItem(position);
				String text = building.getName();

				// Recycled rows are reused; a row is inflated only when none is passed in.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.widget_list_item_6, null);
				}

				TextView itemTextView = convertView
						.findViewById(R.id.list_text_id);
				itemTextView.setText(text);
				return convertView;
			}
		};
		LinearLayout layout = findViewById(R.id.maps_search_results_id);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width / 2, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, R.id.maps_search_bar_id);
		params.addRule(RelativeLayout.ABOVE, R.id.maps_footer_id);
		layout.setLayoutParams(params);
		ListView searchResultsView = findViewById(R.id.maps_search_list_id);
		searchResultsView.setAdapter(adapter);
		searchResultsView.setOnItemClickListener(itemListener);
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * An empty filter leaves the screen unchanged. The source set is allBuildings when it exists,
	 * else the selected campus's set from buildingsByLocation keyed by its X-D-LOC attribute, else
	 * an empty set, which shows an empty result panel.
	 */
	private void filterBuildings(String filter) {
		if (!StringUtils.isEmpty(filter)) {
			// the search text is matched literally, case-insensitive
			String regEx = "(?i).*" + Pattern.quote(filter) + ".*";
			TreeSet<CampusRole> buildings = allBuildings;
			if (buildings == null) {
				if (AppState.selectedCampus == null) {
					buildings = new TreeSet<>();
				} else {
					buildings = AppState.buildingsByLocation
							.get(AppState.selectedCampus
									.getAttribute((Object) "X-D-LOC"));
				}
			}
			List<CampusRole> matches = new ArrayList<>();
			// Each name must contain the text somewhere. For example, the filter hall matches Main
			// Hall and HALLWAY, and A.B matches only a literal dot, not AxB.
			for (CampusRole building : buildings) {
				if (building.getName().matches(regEx)) {
					matches.add(building);
				}
			}
			showSearchResults(matches);
		}
	}

	/**
	 * Rebuilds the campus from the serialized form the campus picker stores under this key; when
	 * nothing is stored, the selection is left as it was.
	 */
	private void restoreSelectedCampus() {
		if (AppCache.getInstance().get("com.dub.app.map_campus_selected") != null) {
			AppState.selectedCampus = new CampusRole(AppCache.getInstance().get("com.dub.app.map_campus_selected"));
		}
	}

	/**
	 * True only when the reference, its target and a non-FINISHED status are all present. A
	 * reference cleared by the garbage collector counts as not running, so a new task may start.
	 */
	private boolean isMarkerTaskRunning() {
		return null != markerTask && null != markerTask.get()
				&& !markerTask.get().getStatus().equals(AsyncTask.Status.FINISHED);
	}

	/**
	 * Closing clears the text, hides the keyboard and restores the header buttons. Opening turns
	 * off the third header flag, focuses the field, forces the soft keyboard up and hides any
	 * earlier results.
	 */
	private void toggleSearchBar() {
		View searchBar = findViewById(R.id.maps_search_bar_id);
		EditText searchText = findViewById(R.id.maps_search_text_id);
		int visibility = searchBar.getVisibility();
		if (visibility == View.VISIBLE) {
			searchBar.setVisibility(View.GONE);
			searchText.getText().clear();
			hideKeyboard();
			setHeaderButtons(true, false, true, true);
		} else {
			searchBar.setVisibility(View.VISIBLE);
			setHeaderButtons(true, false, false, true);
			searchText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			hideSearchResults();
		}
	}

	private void hideSearchResults() {
		LinearLayout layout = findViewById(R.id.maps_search_results_id);
		layout.setVisibility(View.GONE);
	}

	private boolean hasMap() {
		return googleMap != null;
	}

	/**
	 * onCreate adds this screen to AppState.campusLoadListeners when no campuses are known, and
	 * this Loadable callback starts the load. Nothing happens while the activity is finishing or
	 * destroyed. Under loadLock, a visible loadingDialog means a load is already under way, so a
	 * second call returns early. Otherwise a non-cancelable progress dialog is shown and
	 * CampusDataLoader runs; its result handler dismisses the dialog.
	 */
	@Override
	public void onReady() {
		if (!isDestroyed() && !isFinishing()) {
			synchronized (loadLock) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					return;
				}
				try {
					loadingDialog = DialogFactory.createProgressDialog(this,
							getString(R.string.please_wait),
							getString(R.string.loading));
					loadingDialog.setCancelable(false);
					loadingDialog.show();

					CampusDataLoader loader = new CampusDataLoader(this);
					loader.execute();
				} catch (RuntimeException sbe) {
					sbe.printStackTrace();
				} catch (Exception sbe) {
					sbe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Types 1, 3 and 4 replace allBuildings with the single AppState.selectedLocation and start a
	 * new marker task on it on every call. Type 2 needs the selected campus's X-D-LOC value and
	 * draws every building stored under it in buildingsByLocation. Any other type does nothing.
	 */
	public void loadBuildings(Context context, View.OnClickListener listener, int type) {
		switch (type) {
			case 1:
				// A null location or name gives an empty title. The back label is the
				// banner_button_label extra when given, else the back string, and &amp; entities
				// are shown as &.
				String buildingName = AppState.selectedLocation == null ? "" : AppState.selectedLocation.getName();
				buildingName = StringUtils.isEmpty(buildingName) ? "" : buildingName;
				String backButtonTxt = this.backLabel == null ? getString(R.string.back) : backLabel;
				setHeader(buildingName.replace("&amp;", "&"), backButtonTxt, this);
				// onCreate creates allBuildings for every type other than 2, so it exists when
				// this branch runs.
				allBuildings.clear();
				allBuildings.add(AppState.selectedLocation);

				MarkerBoundsZoomTask task = new MarkerBoundsZoomTask(this);
				task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, allBuildings);
				break;
			case 3:
				CampusRole location = AppState.selectedLocation;

				// Unlike type 1, the back label is always the back string, whatever
				// banner_button_label holds.
				setHeader(location.getName() == null ? null : location.getName().replace("&amp;", "&"), getString(R.string.back), this);
				allBuildings.clear();
				allBuildings.add(AppState.selectedLocation);

				MarkerBoundsZoomTask task2 = new MarkerBoundsZoomTask(this);
				task2.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, allBuildings);
				break;
			case 2:
				String campusId = (AppState.selectedCampus == null ? null : AppState.selectedCampus
						.getAttribute((Object) "X-D-LOC"));
				if (!StringUtils.isEmpty(campusId)) {
					// Skipping while a task is pending keeps two runs from clearing and refilling
					// markerBuildings at the same time. An empty campus id also skips drawing.
					if (!isMarkerTaskRunning()) {
						TreeSet<CampusRole> buildings = AppState.buildingsByLocation.get(campusId);
						MarkerBoundsZoomTask mapTask = new MarkerBoundsZoomTask(this);
						// Only this path records its task, so isMarkerTaskRunning guards type 2
						// runs only.
						this.markerTask = new WeakReference<>(mapTask);
						mapTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, buildings);
					}
				}
				break;
			case 4:
				CampusRole location2 = AppState.selectedLocation;
				setHeader(location2.getName() == null ? null : location2.getName().replace("&amp;", "&"), getString(R.string.back), this);
				allBuildings.clear();
				allBuildings.add(AppState.selectedLocation);

				MarkerBoundsZoomTask task3 = new MarkerBoundsZoomTask(this);
				task3.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, allBuildings);
				break;
			default:
				break;
		}
	}

	/**
	 * Ignored while the activity is finishing. Only type 4 passes false to the info window adapter
	 * and leaves the info-window click listener unset. The casts to the marker-click and
	 * my-location listener types depend on MapActivity implementing those interfaces, since this
	 * class does not declare them; otherwise they throw ClassCastException.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		if (!isFinishing()) {
			this.googleMap = map;
			boolean detailsOnTap = mapType != 4;
			this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater(), detailsOnTap));
			this.googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
			if (detailsOnTap) {
				this.googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
			}
			this.googleMap.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) this);
			this.googleMap.setContentDescription(getString(R.string.map));

			// A wide fixed view at zoom 4 is shown until MarkerBoundsZoomTask moves the camera to
			// the markers.
			LatLng init = new LatLng(38.887563, -77.019929);
			this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(init, 4.0F));

			// Type 2 reloads campus data first, and MapDataRefreshTask then calls loadBuildings.
			// With no campus selected or no campuses, nothing is drawn until the picker sets one.
			if (mapType == 2) {
				if (!AppState.campuses.isEmpty()
						&& AppState.selectedCampus != null) {
					new MapDataRefreshTask(this).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			} else {
				loadBuildings(MapsScreen.this, MapsScreen.this, mapType);
			}
		}
	}

	/**
	 * The tapped marker's building comes from markerLookup; markers not in it are ignored. Types
	 * 2, 3 and 4 store it as selectedLocation and open BuildingDetailScreen, with type 4 adding
	 * selector_skip_all_option. Type 1 stores it as selectedContact and opens
	 * ImportantNoDetailScreen with a back label and contact title. Each launch goes through
	 * LaunchActivityTask on the shared pool. Because onMapReady does not register this listener
	 * for type 4, its case is not reached from there.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		try {
			CampusRole building = markerLookup.get(marker);
			if (null != building) {
				Intent intent;
				switch (mapType) {
					case 2:
						AppState.selectedLocation = building;
						intent = new Intent(this, BuildingDetailScreen.class);
						new MapActivity.LaunchActivityTask(this, intent)
								.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
						break;
					case 4:
						AppState.selectedLocation = building;
						intent = new Intent(this, BuildingDetailScreen.class);
						intent.putExtra("com.dub.app.selector_skip_all_option", true);
						new MapActivity.LaunchActivityTask(this, intent)
								.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
						break;
					case 3:
						AppState.selectedLocation = building;
						intent = new Intent(this, BuildingDetailScreen.class);
						new MapActivity.LaunchActivityTask(this, intent)
								.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
						break;
					case 1:
						AppState.selectedContact = building;
						intent = new Intent(this, ImportantNoDetailScreen.class);
						intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
						intent.putExtra("com.dub.app.banner_title", getString(R.string.contact_detail));
						new MapActivity.LaunchActivityTask(this, intent)
								.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
						EventTracker.getInstance().trackEventName(EventTracker.importantNumbersDetailEvent);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returning false keeps the map's default marker-tap handling, which opens the info window
	 * that onInfoWindowClick then serves.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onAttachedToWindow() {

		// Resumes the map fragment only if it is not already resumed, before the window attach
		// completes.
		if (mapFragment != null && !mapFragment.isResumed()) {
			mapFragment.onResume();
		}
		super.onAttachedToWindow();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		String[] popupItems;
		switch (viewId) {
			case R.id.maps_satellite_button_id:
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				break;
			case R.id.maps_map_button_id:
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				break;
			// Without location permission, fine location is requested with code 204, and
			// onRequestPermissionsResult repeats this toggle on grant. With permission, turning
			// the my-location layer off also clears markerBuildings and requests the map again,
			// which reruns onMapReady and reloads the markers. Turning it on only flips the layer.
			// The content description always names the next action.
			case R.id.maps_gps_button_id:
			case R.id.header_maps_gps_button_id:
				if (googleMap != null) {
					if (AppUtils.hasLocationPermission(this)) {
						if (googleMap.isMyLocationEnabled()) {
							googleMap.setMyLocationEnabled(false);
							findViewById(R.id.header_maps_gps_button_id)
									.setContentDescription(getString(R.string.map_screen_gps_enable_button_string));
							markerBuildings.clear();
							mapFragment = (SupportMapFragment) getSupportFragmentManager()
									.findFragmentById(R.id.maps_map_id);
							try {
								mapFragment.onCreate(savedMapState);
								mapFragment.getMapAsync(this);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						} else {
							googleMap.setMyLocationEnabled(true);
							findViewById(R.id.header_maps_gps_button_id)
									.setContentDescription(getString(R.string.map_screen_gps_disable_button_string));
						}
					} else {
						ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
								204);
					}
				}
				break;
			// With a selected campus that allows search, BuildingsSearchScreen opens. Otherwise
			// the only action is a campus picker, shown when no campus is selected and there are
			// several, so a selected campus with search disabled makes the button do nothing.
			case R.id.header_search_view_id:
				if (AppState.selectedCampus == null
						|| AppState.selectedCampus.isSearchDisabled()) {
					if (AppState.selectedCampus == null
							&& AppState.campuses.size() > 1) {
						String[] campusNames = new String[AppState.campuses.size()];
						for (int i = 0; i < AppState.campuses.size(); i++) {
							campusNames[i] = AppState.campuses.get(i).getDisplayName();
						}

						campusDialog = DialogFactory.createListDialog(this, campusNames,
								campusClickListener, getString(R.string.please_select_campus_string));
						campusDialog.show();
					}
				} else {
					Intent intent = new Intent(this, BuildingsSearchScreen.class);
					startActivity(intent);
				}
				break;
			case R.id.header_overflow_view_id:
				showOverflowMenu(v);
				break;
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
			case R.id.dialog_list_item_id:
				if (campusDialog.isShowing()) {
					campusDialog.dismiss();
				}
				break;
			case R.id.maps_search_button_id:
				toggleSearchBar();
				break;
			// The overflow menu closes first, then the tapped row's tag is matched against the
			// labels added by showOverflowMenu. The campus and building-list labels compare
			// case-sensitively; the three map styles ignore case.
			case R.id.popup_list_item_id:
				if (overflowMenu.isShowing()) {
					overflowMenu.dismiss();
				}
				String construct = (String) v.getTag();
				if (getString(R.string.choose_campus).equals(construct)) {
					popupItems = new String[AppState.campuses.size()];
					for (int i = 0; i < AppState.campuses.size(); i++) {
						popupItems[i] = AppState.campuses.get(i).getDisplayName();
					}

					if (AppState.selectedCampus != null) {
						AppState.selectedCampus.getDisplayName();
					}
					campusDialog = DialogFactory.createListDialog(this, popupItems,
							campusClickListener, getString(R.string.please_select_campus_string));
					campusDialog.show();
				} else if (getString(R.string.building_list).equals(construct)) {
					// Building list opens BuildingScreenNew without passing any extras.
					Intent intent = new Intent(this, BuildingScreenNew.class);
					startActivity(intent);
				} else if (getString(R.string.map_overflow_menu_item_string).equalsIgnoreCase(construct)) {
					if (googleMap != null) {
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}

				} else if (getString(R.string.satellite_overflow_menu_item_string).equalsIgnoreCase(construct)) {
					if (googleMap != null) {
						googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}

				} else if (getString(R.string.hybrid_overflow_menu_item_string).equalsIgnoreCase(construct)) {
					if (googleMap != null) {
						googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}
				}
				break;
			default:
				break;

		}
	}

	/**
	 * Reads the title (default maps string), the back label and mapType (default 2). For type 2 it
	 * settles the campus: it restores from the cache, waits for onReady when no campuses are
	 * loaded, shows the picker when there are several and none is chosen, and picks the only
	 * campus when there is exactly one. Other types make sure allBuildings exists. Finally the map
	 * fragment is started and asked for the map, which leads to onMapReady.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which follows; requesting
		// it afterwards throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.screen_maps);

		View footer = findViewById(R.id.maps_footer_id);
		footer.setVisibility(View.GONE);
		findViewById(R.id.maps_gps_button_id).setOnClickListener(this);
		findViewById(R.id.maps_map_button_id).setOnClickListener(this);
		findViewById(R.id.maps_satellite_button_id).setOnClickListener(this);
		findViewById(R.id.header_maps_gps_button_id)
				.setContentDescription(getString(R.string.map_screen_gps_enable_button_string));

		title = getIntent().getStringExtra("com.dub.app.banner_title");
		title = (title == null ? getString(R.string.maps) : title);
		backLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
		mapType = getIntent().getIntExtra("com.dub.app.map_type", 2);

		hideKeyboard();

		if (mapType == 2) {
			if (AppState.selectedCampus == null) {
				restoreSelectedCampus();
			}
			showTitle(title);
			if (AppState.campuses.isEmpty()) {
				AppState.campusLoadListeners.add(this);
			} else {
				if (AppState.selectedCampus == null
						&& AppState.campuses.size() > 1) {
					showTitle(title);
					String[] campusNames = new String[AppState.campuses.size()];
					for (int i = 0; i < AppState.campuses.size(); i++) {
						campusNames[i] = AppState.campuses.get(i).getDisplayName();
					}

					campusDialog = DialogFactory.createListDialog(this, campusNames,
							campusClickListener, getString(R.string.please_select_campus_string));
					campusDialog.show();
				} else {
					// Exactly one campus is chosen automatically; with several and one already
					// selected, the existing choice is kept.
					if (AppState.campuses.size() == 1) {
						AppState.selectedCampus = AppState.campuses.get(0);
					}
					if (AppState.selectedCampus != null) {
						showTitle(AppState.selectedCampus.getName());
					}
				}
			}
		} else {
			if (allBuildings == null) {
				allBuildings = new TreeSet<>(new Comparators.LocationComparator());
			}
		}
		EditText search = findViewById(R.id.maps_search_text_id);
		search.setOnEditorActionListener(this);

		// With a multiply colour of black and an add of 0, every RGB channel becomes 0, so the
		// close icon is drawn black while its alpha is kept.
		LightingColorFilter custom = new LightingColorFilter(getResources().getColor(android.R.color.black), 0);
		ImageView closeButton = findViewById(R.id.maps_search_button_id);
		Drawable closeImage = getResources().getDrawable(R.drawable.icon_action_cancel);
		closeImage.setColorFilter(custom);
		closeButton.setImageDrawable(closeImage);
		closeButton.setOnClickListener(this);

		// Emptied before the map is requested so no entries from an earlier run reach the first
		// marker task.
		markerBuildings.clear();
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.maps_map_id);
		// Kept for the my-location toggle, which restarts the fragment with this same state.
		savedMapState = savedInstanceState;
		if (mapFragment != null) {
			try {
				mapFragment.onCreate(savedInstanceState);
				mapFragment.getMapAsync(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Any dialog that reports its dismissal to this listener closes the whole screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	/**
	 * Accepts action id 100, the IME search action, or an Enter key event. The text is first
	 * filtered into the side panel. When it is non-empty, the search bar closes, BuildingsScreen
	 * opens with the text under directory_search_text, and the event is consumed. Empty text
	 * leaves the bar open and returns false.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((actionId == 100) || (actionId == EditorInfo.IME_ACTION_SEARCH)
				|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			EditText searchText = findViewById(R.id.maps_search_text_id);
			String searchString = searchText.getText().toString();
			filterBuildings(searchString);
			if (!StringUtils.isEmpty(searchString)) {
				toggleSearchBar();
				Intent intent = new Intent(MapsScreen.this, BuildingsScreen.class);
				intent.putExtra("com.dub.app.directory_search_text", searchString);
				startActivity(intent);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapFragment != null) {
			// Forwards the low-memory signal to the map fragment, which does not receive it from
			// this activity any other way.
			mapFragment.onLowMemory();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapFragment != null) {
			// Pauses the map fragment along with the activity.
			mapFragment.onPause();
		}
	}

	/**
	 * Only request code 204 is handled; on a grant it performs the same my-location toggle as the
	 * GPS button. A denial or an empty result array does nothing. The request is only made from
	 * the branch where googleMap is already set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Log.e("MapScreen", "onRequestPermissionsResult : requestCode = " + requestCode);

		switch (requestCode) {
			case 204:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (googleMap.isMyLocationEnabled()) {
						googleMap.setMyLocationEnabled(false);
						findViewById(R.id.header_maps_gps_button_id)
								.setContentDescription(getString(R.string.map_screen_gps_enable_button_string));
						markerBuildings.clear();
						mapFragment = (SupportMapFragment) getSupportFragmentManager()
								.findFragmentById(R.id.maps_map_id);
						if (mapFragment != null) {
							try {
								mapFragment.onCreate(savedMapState);
								mapFragment.getMapAsync(this);

							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					} else {
						googleMap.setMyLocationEnabled(true);
						findViewById(R.id.header_maps_gps_button_id)
								.setContentDescription(getString(R.string.map_screen_gps_disable_button_string));
					}
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With accessibility enabled, resuming the fragment and hiding the results are postponed
		// by accessibilityDelay seconds, and focus is first sent to the header's left button, the
		// sidebar one in sidebar layouts. Without accessibility they happen immediately.
		if (accessibilityEnabled) {
			// moves accessibility focus to the header button after a delay
			Runnable backToHomeScreen = new Runnable() {
				@Override
				public void run() {
					ImageView homeButton = (MapsScreen.this.isSidebarLayout() ? findViewById(R.id.sidebar_header_button_left_id)
							: findViewById(MapsScreen.this.headerButtonId));
					if (homeButton == null) return;
					homeButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					homeButton.setFocusable(true);
					if (mapFragment != null) {
						mapFragment.onResume();
					}
					hideSearchResults();
				}
			};
			// Views and the map fragment are used, so it runs on the main thread.
			getWindow().getDecorView().postDelayed(backToHomeScreen, TimeUnit.SECONDS.toMillis(accessibilityDelay));
		} else {
			if (mapFragment != null) {
				mapFragment.onResume();
			}
			hideSearchResults();
		}
	}

	/**
	 * Marker task tied to a screen. Its base is built on screen.markerBuildings, and onPreExecute
	 * empties the map and that collection before the work starts. onPostExecute expects the base's
	 * result to be a LatLngBounds.Builder covering the marker positions.
	 */
	private static class MarkerBoundsZoomTask extends MarkerTask {

		protected MapsScreen screen;

		public MarkerBoundsZoomTask(MapsScreen screen) {
			super(screen.markerBuildings);
			this.screen = screen;
		}

		/**
		 * Perform the zoom operation after setting up markers
		 *
		 * @param builder for the map bounds
		 */
		public void zoomToBounds(LatLngBounds.Builder builder) {
			// markerLookup is rebuilt from markerBuildings, with each entry becoming one marker on
			// the map.
			screen.markerLookup.clear();

			for (MarkerOptions options : screen.markerBuildings.keySet()) {
				final Marker marker = screen.googleMap.addMarker(options);
				screen.markerLookup.put(marker, screen.markerBuildings.get(options));
			}

			// build() throws IllegalStateException when no points were included, so an empty
			// building set adds no markers and no camera move, and the exception is only printed.
			try {
				final LatLngBounds latLngBounds = builder.build();
				// The camera moves once the map has loaded. With more than one marker, the view
				// fits them all with 50 px padding; with one, it centres on that point at zoom 17.
				// For example, the single building of type 1 is shown close up.
				screen.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						screen.googleMap.moveCamera(screen.markerLookup.size() > 1
								? CameraUpdateFactory.newLatLngBounds(latLngBounds, 50)
								: CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), 17.0F));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPostExecute(Object obj) {
			zoomToBounds((LatLngBounds.Builder) obj);
		}

		@Override
		protected void onPreExecute() {
			// googleMap can still be null before onMapReady, so the map is cleared only when
			// present, while markerBuildings is always emptied.
			if (screen.hasMap()) {
				screen.googleMap.clear();
			}
			screen.markerBuildings.clear();
		}
	}

	/**
	 * Inner loader run from onReady. When its BuildingsTask result arrives, it repeats onCreate's
	 * campus selection now that data exists and then draws.
	 */
	private class CampusDataLoader extends BuildingsTask {

		private MapsScreen screen;

		public CampusDataLoader(MapsScreen screen) {
			super(screen);
			this.screen = screen;
		}

		/**
		 * Nothing changes on screen while the activity is finishing. Otherwise the loading dialog
		 * is dismissed, and a null result leaves the screen as it was. Unlike onCreate, once a
		 * campus is known this handler calls loadBuildings directly.
		 */
		protected void onCampusDataLoaded(Map<String, TreeSet<CampusRole>> campusBuildings) {
			if (!screen.isFinishing()) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (campusBuildings != null) {
					if (mapType == 2) {
						if (AppState.selectedCampus == null) {
							restoreSelectedCampus();
						}
						showTitle(title);
						if (!AppState.campuses.isEmpty()) {
							if (AppState.selectedCampus == null
									&& AppState.campuses.size() > 1) {
								showTitle(title);
								String[] campusNames = new String[AppState.campuses.size()];
								for (int i = 0; i < AppState.campuses.size(); i++) {
									campusNames[i] = AppState.campuses.get(i).getDisplayName();
								}

								campusDialog = DialogFactory.createListDialog(MapsScreen.this, campusNames,
										campusClickListener, getString(R.string.please_select_campus_string));
								campusDialog.show();
							} else {
								if (AppState.campuses.size() == 1) {
									AppState.selectedCampus = AppState.campuses.get(0);
								}
								if (AppState.selectedCampus != null) {
									showTitle(AppState.selectedCampus.getName());
									loadBuildings(MapsScreen.this, MapsScreen.this, mapType);
								}
							}
						}
					} else {
						if (allBuildings == null) {
							allBuildings = new TreeSet<>(new Comparators.LocationComparator());
						}
					}
				}
			}
			// Runs even when the activity is finishing, so a screen that started a load is not
			// notified again.
			if (AppState.campusLoadListeners != null && AppState.campusLoadListeners.size() > 0) {
				AppState.campusLoadListeners.remove(MapsScreen.this);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onCampusDataLoaded((Map<String, TreeSet<CampusRole>>) result);
		}
	}

	/**
	 * Refreshes building data for type 2. A null result shows the network message as a short
	 * toast; any other result draws through loadBuildings with the screen's mapType.
	 */
	private static class MapDataRefreshTask extends DefaultBuildingsTask {
		private MapsScreen screen;

		public MapDataRefreshTask(MapsScreen screen) {
			super(screen);
			this.screen = screen;
		}

		protected void onMapDataLoaded(Map<String, TreeSet<CampusRole>> campusBuildings) {
			if (campusBuildings == null) {
				Toast.makeText(screen, screen.getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
			} else {
				screen.loadBuildings(screen, screen, screen.mapType);
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			onMapDataLoaded((Map<String, TreeSet<CampusRole>>) result);
		}
	}
}
