/*
 * Shows a map of campus building markers next to a searchable list of the same buildings, grouped
 * by location. onCreate reads the banner title, banner button label and map type from the intent,
 * selects a campus or asks for one, and requests the map asynchronously. onMapReady then either
 * starts CampusLoadTask (map type 2) or calls showBuildingsOnMap directly. MapZoomTask turns a
 * building set into markers, filling markerOptionsToBuilding and then markerToBuilding, so that
 * taps on markers and on list rows can be matched back to buildings. populateBuildingLists builds
 * the list views that filterBuildingList and BuildingListAdapter narrow by searchQuery, while the
 * selected campus and building live in the shared AppState fields and the campus id is also saved
 * in AppCache.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.Style;
import ca.torvotix.AppState;
import ca.torvotix.Comparators;
import ca.torvotix.AppUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.BuildingsTask;
import ca.torvotix.tasks.DefaultBuildingsTask;
import ca.torvotix.tasks.MarkerTask;
import ca.torvotix.ui.MapActivity;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.MapInfoWindowAdapter;
import ca.torvotix.widgets.PopupMenuFactory;

import com.c.a.model.Section;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.platform.core.data.cache.AppCache;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for dialog dismissal, view clicks, keyboard search actions, info-window
 * taps and map readiness. onMapReady also registers it, through casts, as the marker-click and
 * my-location-button listener.
 */
public class TabletMapsScreen extends MapActivity implements DialogInterface.OnDismissListener, View.OnClickListener, TextView.OnEditorActionListener, Loadable,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Static, so every instance of this screen shares it. It is created with the name comparator
     * only when mapType is not 2, and for map types 1 and 3 it holds just
     * AppState.selectedBuilding before being handed to MapZoomTask.
     */
    private static TreeSet<Section.CampusRole> searchResults;
    /**
     * Set in onCreate from Style and used to tint expander backgrounds and title text. It is
     * static, so the value set by the newest instance applies to all of them.
     */
    private static int accentColor;

    /**
     * The combined list that populateBuildingLists adds after the per-location sections. Its title
     * is hidden, and filterBuildingList shows the list only while a query is active.
     */
    private View allBuildingsView;
    private com.google.android.gms.maps.GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private Dialog loadingDialog;
    /**
     * Passed to MapZoomTask's super constructor, so the background task and zoomToBounds work on
     * this same map. It is cleared before each task runs, and its keys become the markers that are
     * placed on the map.
     */
    private Map<MarkerOptions, Section.CampusRole> markerOptionsToBuilding = new HashMap<>();
    /**
     * Rebuilt by zoomToBounds with the Marker objects returned by addMarker. onInfoWindowClick and
     * the list_item_id click use it to look up buildings, and its size decides how the camera is
     * framed.
     */
    private Map<com.google.android.gms.maps.model.Marker, Section.CampusRole> markerToBuilding = new HashMap<>();
    /**
     * Set by populateBuildingLists. It stays null when no campus is selected or the campus's
     * "X-D-LOC" property is blank, and it decides whether the empty label is shown.
     */
    private TreeSet<Section.CampusRole> campusBuildings;
    private Bundle savedMapState;
    /**
     * Lowercased and trimmed by onEditorAction. Null or blank means no filter. Every
     * BuildingListAdapter reads it when refreshing, so changing it affects every list on the next
     * notifyDataSetChanged call.
     */
    private String searchQuery;
    private EditText searchText;
    /**
     * The campus picker that is currently open. campusClickListener compares the dialog it
     * receives against this field and clears it once a choice has been handled.
     */
    private Dialog campusDialog;
    private boolean campusPicked = false;
    private LinearLayout buildingsContainer;
    private LayoutInflater inflater;
    /**
     * Records exactly the views populateBuildingLists put into buildingsContainer, so a rebuild
     * removes only those and leaves the container's other children in place.
     */
    private List<View> addedBuildingViews = new ArrayList<>();
    private String bannerTitle;
    private String bannerButtonLabel;
    /**
     * Taken from the intent with a default of 2. With 2, markers come from the selected campus's
     * buildings and onInfoWindowClick opens details. With 1 or 3, only AppState.selectedBuilding
     * is marked. Any other value places no markers.
     */
    private int mapType;

    /**
     * Select the campus.
     */
    private DialogInterface.OnClickListener campusClickListener = new DialogInterface.OnClickListener() {
        // The which argument is the position in campusNames, which every caller builds in
        // AppState.campuses order, so it indexes that list directly. For example, tapping the
        // third name gives which 2 and selects campuses.get(2).
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Other dialogs that reach this listener are ignored; only the current campus picker
            // is handled.
            if (dialog.equals(campusDialog)) {
                // store selection
                if (campusDialog.isShowing()) {
                    campusDialog.dismiss();
                }
                AppState.selectedCampus = AppState.campuses.get(which);
                if (null != AppState.selectedCampus) {
                    // save and set the selected campus name as the banner title
                    showBanner(AppState.selectedCampus.getName(), TabletMapsScreen.this /* OnClickListener */);

                    // The cached buildings, locations and search results belong to the previous
                    // campus, so they are emptied before anything is loaded or shown for the new
                    // one.
                    AppState.cachedBuildings.clear();
                    AppState.cachedLocations.clear();
                    AppState.cachedSearchResults.clear();

                    // Saves the campus id under the same key that restoreSelectedCampus reads, so
                    // a later screen can rebuild the selection when AppState.selectedCampus is
                    // null.
                    AppCache.getInstance().put("com.dub.app.map_campus_selected", AppState.selectedCampus.getId());
                    // Follows the same split as onMapReady: map type 2 loads the campus data
                    // before placing markers, and the other types mark the selected building
                    // straight away.
                    if (mapType == 2) {
                        if (!AppState.campuses.isEmpty() && null != AppState.selectedCampus) {
                            new CampusLoadTask(TabletMapsScreen.this).execute();
                        }
                    } else {
                        showBuildingsOnMap(TabletMapsScreen.this, TabletMapsScreen.this, mapType);
                    }
                    // Runs right after the task has been started, without waiting for it to
                    // finish, so the list reflects AppState.buildingsByLocation as it is at this
                    // moment.
                    populateBuildingLists();
                }
                // Cleared so that a later callback from a stale dialog no longer passes the
                // equality check above.
                campusDialog = null; // clear the reference
            }
        }
    };

    /**
     * Adds the building markers to the map and moves the camera to show them.
     */
    private static class MapZoomTask extends MarkerTask {
        /**
         * Marker options are collected into markerOptionsToBuilding, which is passed to the super
         * constructor. onPreExecute clears that map first. onPostExecute receives the task result,
         * which must be a LatLngBounds.Builder, and hands it to zoomToBounds.
         */
        protected TabletMapsScreen screen;
        /**
         * The super constructor receives the screen's own markerOptionsToBuilding map. The task
         * and zoomToBounds therefore share one map instance, and the screen reference is kept for
         * reaching googleMap and markerToBuilding.
         */
        public MapZoomTask(TabletMapsScreen screen1) {
            super(screen1.markerOptionsToBuilding);
            screen = screen1;
        }

        /**
         * Adds one marker for each collected option, then defers the camera move to the map-loaded
         * callback. Any exception is printed and swallowed, which leaves whatever markers were
         * already added on the map.
         */
        public void zoomToBounds(LatLngBounds.Builder builder) {
            try {
                // Emptied first so that markers from an earlier run, which onPreExecute already
                // removed from the map, do not stay in the lookup table.
                screen.markerToBuilding.clear();
                // Add the markers to the map
                Set<MarkerOptions> keys = screen.markerOptionsToBuilding.keySet();
                for (MarkerOptions options : keys) {
                    com.google.android.gms.maps.model.Marker marker = screen.googleMap.addMarker(options);
                    // The key is the Marker instance returned by addMarker, which is the object
                    // the map later passes to onInfoWindowClick. That lets the lookup find the
                    // building for a tapped marker.
                    screen.markerToBuilding.put(marker, screen.markerOptionsToBuilding.get(options));
                }

                screen.mapFragment.getView();
                LatLngBounds bounds = builder.build();
                // newLatLngBounds needs a map that has been laid out, so the camera move waits for
                // the map-loaded callback instead of running immediately.
                screen.googleMap.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // With more than one marker the camera fits the bounds with 50 of padding.
                        // With one marker, and also with none, it uses the fixed zoom 17.0 on
                        // bounds.getCenter().
                        if (screen.markerToBuilding.size() > 1) {
                            // For example, three markers spread across a campus are all fitted
                            // into view with 50 pixels of padding on each side.
                            screen.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        } else { // a single marker
                            // With a single marker the bounds collapse to one point, so getCenter
                            // is that marker's position and the camera centres on it at zoom 17.
                            screen.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17.0F));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(Object result) {
            LatLngBounds.Builder data = (LatLngBounds.Builder) result;
            zoomToBounds(data);
        }
        @Override
        protected void onPreExecute() {
            // googleMap is still null if the task starts before onMapReady. In that case only the
            // options map is reset here.
            if (screen.isMapReady()) {
                screen.googleMap.clear();
            }
            // Emptied on the UI thread before MarkerTask fills it in the background with the
            // options for this run.
            screen.markerOptionsToBuilding.clear();
        }
    };

    /**
     * Add the building markers for the given map type.
     */
    public void showBuildingsOnMap(Context context, View.OnClickListener clickListener, int mapType) {
        // Each case starts a new MapZoomTask on a sorted building set. The map itself is cleared
        // by that task's onPreExecute, not here.
        MapZoomTask mapZoomTask;
        switch (mapType) {
            case 1:
                // Add the selected building marker
                searchResults.clear();
                searchResults.add(AppState.selectedBuilding);
                mapZoomTask = new MapZoomTask(this);
                mapZoomTask.execute(searchResults);
                break;
            case 2:
                // Add markers for the buildings of the selected campus
                if (null != AppState.selectedCampus && !StringUtils.isBlank(AppState.selectedCampus.getProperty((Object) "X-D-LOC"))) {
                    TreeSet<Section.CampusRole> buildings = AppState.buildingsByLocation.get(AppState.selectedCampus.getProperty((Object) "X-D-LOC"));
                    mapZoomTask = new MapZoomTask(this);
                    mapZoomTask.execute(buildings);
                } else { // no campus selection OR the campus selected doesn't have a location
                    return;
                }
                break;
            case 3:
                // Add the selected building marker
                searchResults.clear();
                searchResults.add(AppState.selectedBuilding);
                mapZoomTask = new MapZoomTask(this);
                mapZoomTask.execute(searchResults);
                break;
            // Unknown map types leave the map untouched.
            default:
                return;
        }
    }

    /**
     * Opens the building search screen for the building of the tapped marker.
     */
    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        // Markers that zoomToBounds did not add give a null building and are ignored. Exceptions
        // are printed, not rethrown.
        try {
            Section.CampusRole building = markerToBuilding.get(marker);
            if (null == building) {
                return;
            }

            // Only map type 2 opens the building details; for the other types a tap on the info
            // window does nothing.
            if (mapType != 2) {
                return;
            }

            // Store the selected building
            AppState.selectedBuilding = building;

            // Go to the buildings screen
            Intent intent = new Intent(this, TabletSearchBuildingScreen.class);
            // Passes false for the search-text extra, whereas the header search button passes
            // true.
            intent.putExtra("com.dub.app.tablet_building_search_text", false);
            // The details screen is launched through MapActivity.LaunchActivityTask on BaseTask's
            // thread pool rather than by calling startActivity directly.
            new MapActivity.LaunchActivityTask(this, intent).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);

            // Track this event
            EventTracker.getInstance().trackEventName(EventTracker.mapsDetailEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        // Returning false leaves the map's default marker handling in place, which shows the info
        // window and centres the marker.
        return false;
    }

    /**
     * Restore the selected campus.
     */
    private void restoreSelectedCampus() {
        // Builds a new CampusRole from the value cached by campusClickListener. When nothing is
        // cached, the current selection is left unchanged.
        if (null != AppCache.getInstance().get("com.dub.app.map_campus_selected")) {
            AppState.selectedCampus = new Section.CampusRole(AppCache.getInstance().get("com.dub.app.map_campus_selected"));
        }
    }

    /**
     * Populate the buildings by location list.
     */
    private void populateBuildingLists() {
        // The container and inflater are looked up again on each call. The views from the previous
        // build are then removed, so repeated calls do not stack duplicate sections.
        buildingsContainer = (LinearLayout) findViewById(R.id.buildings_container_id);
        inflater = getLayoutInflater();
        for (View oldView : addedBuildingViews) {
            buildingsContainer.removeView(oldView);
        }
        addedBuildingViews.clear();

        // Get the buildings for the selected campus
        campusBuildings = null;
        // With a selected campus that has an "X-D-LOC" value, the campus's buildings come from
        // AppState.buildingsByLocation. Otherwise campusBuildings stays null and the empty label
        // is shown.
        if (null != AppState.selectedCampus && !StringUtils.isBlank(AppState.selectedCampus.getProperty((Object) "X-D-LOC"))) {
            campusBuildings = AppState.buildingsByLocation.get(AppState.selectedCampus.getProperty((Object) "X-D-LOC"));
        }

        // Update the view
        ((TextView) findViewById(R.id.buildings_empty)).setVisibility(null == campusBuildings || campusBuildings.isEmpty() ? View.VISIBLE : View.GONE);

        if (null != campusBuildings) {
            // Separate the buildings by location
            Map<String, TreeSet<Section.CampusRole>> buildingsByLocation = groupBuildingsByLocation(campusBuildings);

            // The grouping is a TreeMap, so the sections appear in the sorted order of their
            // location names.
            if (null != buildingsByLocation) {
                // Handle each location
                Set<String> keys = buildingsByLocation.keySet();
                for (String location : keys) {
                    // Creates one expandable section for each location.
                    View locationView = inflater.inflate(R.layout.widget_list, null);

                    View listExpanderTitle = locationView.findViewById(R.id.list_expander_title_id);
                    TextView listExpanderTitleText = (TextView) listExpanderTitle.findViewById(R.id.list_expander_title_text_id);
                    // Each section starts closed. Taps on the title reach onClick's
                    // list_expander_title_text_id case, which opens or closes the list.
                    listExpanderTitleText.setBackgroundResource(R.drawable.expander_closed);
                    listExpanderTitleText.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    listExpanderTitleText.setTextColor(accentColor);
                    listExpanderTitleText.setText(location);
                    listExpanderTitleText.setOnClickListener(this);
                    // This keyed tag stores the section's root view so that onClick can find the
                    // section's ListView from the tapped title.
                    listExpanderTitleText.setTag(R.id.list_parent_container_id, locationView);
                    listExpanderTitle.setTag(location);

                    // Handle the location
                    Section.CampusRole[] buildings = buildingsByLocation.get(location).toArray(new Section.CampusRole[0]);
                    // The buildings are already sorted by name, because each location's set uses
                    // the name comparator.
                    ListView listView = (ListView) locationView.findViewById(android.R.id.list);
                    listView.setFooterDividersEnabled(true);
                    listView.setPadding(0, 0, 0, 2);
                    // The adapter's own notifyDataSetChanged fills filteredBuildings. Until it is
                    // called, getCount returns 0 and the list looks empty.
                    listView.setAdapter(new BuildingListAdapter(buildings));
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    buildingsContainer.addView(locationView);
                    addedBuildingViews.add(locationView);
                }

                // HACK: Add a list for all of the buildings for use when searching
                allBuildingsView = inflater.inflate(R.layout.widget_list, null);
                // The combined list has no visible title. filterBuildingList switches between it
                // and the per-location sections.
                View allBuildingsExpanderTitle = allBuildingsView.findViewById(R.id.list_expander_title_id);
                allBuildingsExpanderTitle.setVisibility(View.GONE);
                // A building listed under several locations is added once per location. For
                // example, a building with locations "North,South" appears in both sections and
                // twice in this list.
                List<Section.CampusRole> allBuildings = new ArrayList<>();
                for (String location : keys) {
                    allBuildings.addAll(Arrays.asList(buildingsByLocation.get(location).toArray(new Section.CampusRole[0])));
                }
                ListView listView = (ListView) allBuildingsView.findViewById(android.R.id.list);
                listView.setFooterDividersEnabled(true);
                listView.setPadding(0, 0, 0, 2);
                // Filled immediately by the notifyDataSetChanged call that follows, just like the
                // per-location lists.
                listView.setAdapter(new BuildingListAdapter(allBuildings.toArray(new Section.CampusRole[allBuildings.size()])));
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                buildingsContainer.addView(allBuildingsView);
                addedBuildingViews.add(allBuildingsView);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view. Header buttons, popup rows, expander titles
        // and building rows all send their clicks here.
        int id = view.getId();
        switch (id) {
            case R.id.header_imagebutton_add_id:
            case R.id.header_overflow_view_id:
                // The header add button and the overflow button both open the same popup menu.
                showPopupMenu(view);
                break;
            case R.id.header_search_view_id:
                // Opens building search when a campus with a non-empty catalog is selected. It
                // shows the campus picker only when there are several campuses and none is
                // selected. In every other case nothing happens.
                if (AppState.selectedCampus != null && !AppState.selectedCampus.isCatalogEmpty()) {
                    Intent intent = new Intent(this, TabletSearchBuildingScreen.class);
                    AppState.selectedBuilding = null;
                    intent.putExtra("com.dub.app.tablet_building_search_text", true);
                    startActivity(intent);
                } else if (!AppState.campuses.isEmpty() && null == AppState.selectedCampus && AppState.campuses.size() > 1) {
                    String[] campusNames = new String[AppState.campuses.size()];
                    for (int i = 0; i < AppState.campuses.size(); i++) {
                        campusNames[i] = AppState.campuses.get(i).getDisplayName();
                    }
                    campusDialog = DialogFactory.createDialog(this, campusNames, campusClickListener, getString(R.string.please_select_campus_string));
                    campusDialog.show();
                }
                break;
            case R.id.search_button_id: // remove selection
                // Refilters only when a query was active. For example, clearing the query "lib"
                // runs filterBuildingList with a null query, which brings the location sections
                // back.
                boolean isSearching = !StringUtils.isBlank(searchQuery);
                searchText.getText().clear();
                searchQuery = null;
                if (isSearching) {
                    filterBuildingList();
                }
                resetSearch();
                break;
            case R.id.header_button_left_id:
                finish();
                break;
            // Either toggles the my-location layer or asks for fine location with request code
            // 204, which onRequestPermissionsResult matches. Nothing happens before the map is
            // ready.
            case R.id.header_maps_gps_button_id:
                if (null != googleMap) {
                    if (AppUtils.hasLocationPermission(this)) {
                        onClickLocation();
                    } else {
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(this, permissions, 204);
                    }
                }
                break;
            // Does the same as the header GPS button.
            case R.id.maps_gps_button_id:
                if (null != googleMap) {
                    if (AppUtils.hasLocationPermission(this)) {
                        onClickLocation();
                    } else {
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(this, permissions, 204);
                    }
                }
                break;
            case R.id.popup_list_item_id:
                if (popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
                // The row's tag is its label, so the branches compare it with the same string
                // resources that showPopupMenu used to build the items.
                String tag = (String) view.getTag();
                if (getString(R.string.choose_campus).equals(tag)) {
                    campusPicked = false;
                    String[] campusNames = new String[AppState.campuses.size()];
                    for (int i = 0; i < AppState.campuses.size(); i++) {
                        campusNames[i] = AppState.campuses.get(i).getDisplayName();
                    }
                    if (null != AppState.selectedCampus) {
                        AppState.selectedCampus.getDisplayName();
                    }
                    campusDialog = DialogFactory.createDialog(this, campusNames, campusClickListener, getString(R.string.please_select_campus_string));
                    campusDialog.show();
                } else if (getString(R.string.building_list).equals(tag)) {
                    Intent intent = new Intent(this, TabletSearchBuildingScreen.class);
                    AppState.selectedBuilding = null;
                    intent.putExtra("com.dub.app.tablet_building_search_text", false);
                    startActivity(intent);
                } else if (getString(R.string.map_overflow_menu_item_string).equalsIgnoreCase(tag) || getString(R.string.satellite_overflow_menu_item_string).equalsIgnoreCase(tag) || getString(R.string.hybrid_overflow_menu_item_string).equalsIgnoreCase(tag)) {
                    // The map type is changed only once the map exists; otherwise the choice is
                    // dropped.
                    if (isMapReady()) {
                        // Map types: 1 normal, 2 satellite, 4 hybrid
                        if (getString(R.string.map_overflow_menu_item_string).equals(tag)) {
                            googleMap.setMapType(1);
                        } else if (getString(R.string.satellite_overflow_menu_item_string).equals(tag)) {
                            googleMap.setMapType(2);
                        } else {
                            googleMap.setMapType(4);
                        }
                    }
                }
                break;
            // Sets the normal map type directly, without going through the popup.
            case R.id.maps_map_button_id:
                if (null != googleMap) {
                    googleMap.setMapType(1);
                }
                break;
            // Sets the satellite map type directly, without going through the popup.
            case R.id.maps_satellite_button_id:
                if (null != googleMap) {
                    googleMap.setMapType(2);
                }
                break;
            case R.id.list_expander_title_text_id:
                View parent = (View) view.getTag(R.id.list_parent_container_id);
                ListView listView = (ListView) parent.findViewById(android.R.id.list);

                // setBackgroundResource loads a new drawable without the filter, so the accent
                // tint is applied again after every swap.
                if (listView.getVisibility() == View.VISIBLE) {
                    view.setBackgroundResource(R.drawable.expander_closed);
                    view.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    listView.setVisibility(View.GONE);
                } else {
                    view.setBackgroundResource(R.drawable.expander_opened);
                    view.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    listView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.dialog_list_item_id:
                if (campusDialog.isShowing()) {
                    campusDialog.dismiss();
                }
                break;
            case R.id.list_item_id: // Building search
                // The row's tag was set by BuildingListAdapter.getView to the building shown in
                // that row.
                AppState.selectedBuilding = (Section.CampusRole) view.getTag();
                Set<Map.Entry<com.google.android.gms.maps.model.Marker, Section.CampusRole>> markers = markerToBuilding.entrySet();
                com.google.android.gms.maps.model.Marker selectedMarker = null;
                for (Map.Entry<com.google.android.gms.maps.model.Marker, Section.CampusRole> entry : markers) {
                    com.google.android.gms.maps.model.Marker marker = entry.getKey();
                    // Matches on toString ignoring case, so buildings with the same string form
                    // count as equal. The first matching entry in the HashMap wins.
                    if (entry.getValue().toString().equalsIgnoreCase(AppState.selectedBuilding.toString())) {
                        selectedMarker = marker;
                        break;
                    }
                }
                // When no marker matches, only AppState.selectedBuilding changes. Otherwise the
                // marker's info window opens and the camera pans to it over 250 ms.
                if (null != selectedMarker) {
                    selectedMarker.showInfoWindow();
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(selectedMarker.getPosition()), 250, null);
                }
                break;
        }
    }

    /**
     * When the location button is clicked, toggle display of the current location.
     */
    private void onClickLocation() {
        // Toggle display of the current location
        if (googleMap.isMyLocationEnabled()) {
            // The content description is switched to describe what the button will do on the next
            // tap.
            googleMap.setMyLocationEnabled(false);
            findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));

            // Turning the layer off also resets the options and requests the map again. onMapReady
            // then runs again, resetting the camera and placing the markers anew.
            markerOptionsToBuilding.clear();
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
            mapFragment.onCreate(savedMapState);
            mapFragment.getMapAsync(this);
        } else {
            googleMap.setMyLocationEnabled(true);
            findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_disable_button_string));
        }
    }

    /**
     * Show the popup menu.
     */
    private void showPopupMenu(View view) {
        // A new popup is built on each call, with items depending on the current state. For
        // example, one campus with a selection gives four items: the building list and the three
        // map types.
        popupMenu = PopupMenuFactory.createPopupMenu(this);
        List<String> items = new ArrayList<>();
        if (AppState.campuses.size() > 1) {
            items.add(getString(R.string.choose_campus));
        }
        if (AppState.selectedCampus != null) {
            items.add(getString(R.string.building_list));
        }
        items.add(getString(R.string.map_overflow_menu_item_string));
        items.add(getString(R.string.satellite_overflow_menu_item_string));
        items.add(getString(R.string.hybrid_overflow_menu_item_string));
        String[] menuItems = items.toArray(new String[0]);

        // Show the popup menu
        popupMenu.setItems(menuItems);
        popupMenu.show(view);
    }

    /**
     * Returns true if the map is available.
     */
    private boolean isMapReady() {
        return null != googleMap;
    }

    /**
     * Shows a loading dialog and loads the buildings in the background.
     */
    @Override
    public void onReady() {
        // Does nothing while finishing. The loading dialog cannot be cancelled, so it stays on
        // screen until BuildingsLoadTask dismisses it in onBuildingsLoaded.
        if (isFinishing()) {
            return;
        }
        // Create loading dialog and display it
        loadingDialog = DialogFactory.createDialog(this, getString(R.string.please_wait), getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Finish loading the data in the background
        new BuildingsLoadTask(this).execute();
    }

    /**
     * The map is ready to display, set it up and add the building markers.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        if (isFinishing()) {
            return;
        }
        // Stored before anything else, because the listeners and the tasks started below all read
        // this field.
        this.googleMap = googleMap;

        // Info windows are drawn by MapInfoWindowAdapter instead of the map's default window.
        this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));

        // Set listeners
        this.googleMap.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this);
        this.googleMap.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) this); // detail on click
        this.googleMap.setOnMyLocationButtonClickListener((com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener) this);

        this.googleMap.setContentDescription("Map");

        // A fixed wide starting view at zoom 4. The camera move in MapZoomTask replaces it once
        // the markers are placed.
        this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563, -77.019929), 4.0F));

        // Map type 2 loads the campus data first, and only if campuses are known and one is
        // selected. The other types mark the selected building right away.
        if (mapType == 2) {
            if (!AppState.campuses.isEmpty() && null != AppState.selectedCampus) {
                new CampusLoadTask(this).execute();
            }
        } else {
            showBuildingsOnMap(this, this, mapType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, so it comes right after the super
        // call.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_maps);

        // HACK: Hide the header for the buildings list
        findViewById(R.id.buildings_header_id).setVisibility(View.GONE);

        // Falls back to the maps string when the intent has no banner title.
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = bannerTitle == null ? getString(R.string.maps) : bannerTitle;
        bannerButtonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        mapType = getIntent().getIntExtra("com.dub.app.map_type", 2);

        // Set required colours
        accentColor = Style.getAccentColor(this);

        // set up GPS button to display current location
        findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));

        resetSearch();

        // Course maps
        if (mapType == 2) {

            // Restore the saved campus if none is selected
            if (null == AppState.selectedCampus) {
                // Tries the campus id cached in AppCache before deciding whether the user must
                // choose a campus.
                restoreSelectedCampus();
            }

            if (!AppState.campuses.isEmpty()) {
                // Several campuses and no selection: the picker is shown, and the building list
                // waits until campusClickListener handles the choice.
                if (null == AppState.selectedCampus && AppState.campuses.size() > 1) { // choose campus
                    showBanner(bannerTitle, TabletMapsScreen.this /* OnClickListener */);
                    String[] campusNames = new String[AppState.campuses.size()];
                    for (int i = 0; i < AppState.campuses.size(); i++) {
                        campusNames[i] = AppState.campuses.get(i).getDisplayName();
                    }

                    campusDialog = DialogFactory.createDialog(this, campusNames, campusClickListener, getString(R.string.please_select_campus_string));
                    campusDialog.show();

                } else { // a single campus is selected without showing the dialog
                    // With exactly one campus it is always selected, replacing any restored
                    // selection.
                    if (AppState.campuses.size() == 1) {
                        AppState.selectedCampus = AppState.campuses.get(0);
                    }
                    if (null != AppState.selectedCampus) {
                        showBanner(AppState.selectedCampus.getName(), TabletMapsScreen.this /* OnClickListener */);
                    }
                    populateBuildingLists();
                }

            } else {
                // Campuses are not loaded yet. The screen joins AppState.pendingScreens, and
                // BuildingsLoadTask removes it when loading ends.
                AppState.pendingScreens.add(this);
                showBanner(bannerTitle, TabletMapsScreen.this /* OnClickListener */);
            }

        } else {
            // Get the current campus
            if (AppState.campuses.size() == 1) {
                AppState.selectedCampus = AppState.campuses.get(0);
            }
            if (null != AppState.selectedCampus) {
                showBanner(AppState.selectedCampus.getName(), TabletMapsScreen.this /* OnClickListener */);
            }

            // Create the search results if necessary
            if (null == searchResults) {
                // Created only once, because it is static and shared.
                searchResults = new TreeSet<>(new Comparators.NameComparator());
            }
        }

        // Search-key presses in this field reach onEditorAction.
        this.searchText = (EditText) findViewById(R.id.search_text_id);
        this.searchText.setOnEditorActionListener(this);

        // Show/hide navigation items
        configureHeader(true, false, true, true);

        ImageView searchButton = (ImageView) findViewById(R.id.search_button_id);
        searchButton.setOnClickListener(this);
        // Multiplying by black and adding 0 sets every colour channel to 0. The cancel icon is
        // therefore drawn black while keeping its alpha.
        LightingColorFilter lcf = new LightingColorFilter(getResources().getColor(android.R.color.black), 0);
        Drawable cancelButtonIcon = getResources().getDrawable(R.drawable.icon_action_cancel);
        cancelButtonIcon.setColorFilter(lcf);
        searchButton.setImageDrawable(cancelButtonIcon);

        // create map
        markerOptionsToBuilding.clear();
        // The fragment's onCreate is called here, and its stop, pause, resume and low-memory
        // events are forwarded by the lifecycle overrides below. getMapAsync leads to onMapReady.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
        mapFragment.onCreate(savedInstanceState);
        mapFragment.getMapAsync(this);
    }

    /**
     * A dialog has been dismissed; finish unless navigation is pending.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Finishes the activity when a dialog reports dismissal and hasPendingNavigation returns
        // false.
        if (!hasPendingNavigation()) {
            finish();
        }
    }

    /**
     * User tapped the reset button.
     */
    public void onResetMap(View view) {
        // Redraws the markers for the current map type. The new MapZoomTask clears the map again
        // in its onPreExecute.
        if (!isMapReady()) {
            return;
        }
        googleMap.clear();
        showBuildingsOnMap(this, this, mapType);
    }

    /**
     * User tapped the clear button.
     */
    public void onClearMap(View view) {
        // Only the drawing is cleared. markerToBuilding keeps its entries until the next
        // zoomToBounds.
        if (isMapReady()) {
            googleMap.clear();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int request, KeyEvent event) {
        // Reacts to IME_ACTION_SEARCH or to request 100. Any other action returns false, so the
        // editor's default handling applies.
        if (100 == request || EditorInfo.IME_ACTION_SEARCH == request) {
            resetSearch();
            // For example, the text " Library " becomes "library". Blank text is kept as typed and
            // counts as no query in the filter.
            searchQuery = searchText.getText().toString();
            if (!StringUtils.isBlank(searchQuery)) {
                searchQuery = searchQuery.trim().toLowerCase();
            }

            // Show the search results
            filterBuildingList();
            // Returns true to mark the search action as handled.
            return true;
        }
        return false;
    }

    /**
     * Update the list of buildings with the matches for the latest search query.
     */
    void filterBuildingList() {
        // A blank query shows the section titles again and hides the combined list. A query
        // collapses and hides every section, then shows the combined list filtered through its
        // adapter. Exceptions are printed and swallowed.
        try {
            if (StringUtils.isBlank(searchQuery)) {
                for (int i = 0; i < buildingsContainer.getChildCount(); i++) {
                    View view = buildingsContainer.getChildAt(i);
                    ListView listView = (ListView) view.findViewById(android.R.id.list);
                    View listExpanderTitle = view.findViewById(R.id.list_expander_title_id);
                    TextView listExpanderTitleText = (TextView) view.findViewById(R.id.list_expander_title_text_id);

                    // Show the title
                    if (null != listExpanderTitle && null != listExpanderTitleText && !StringUtils.isBlank(listExpanderTitleText.getText().toString())) {
                        // Titles whose text is blank are left as they are.
                        listExpanderTitle.setVisibility(View.VISIBLE);
                    }
                }
                // HACK: Hide the list of all buildings and its header
                ListView listView = (ListView) allBuildingsView.findViewById(android.R.id.list);
                // The combined list is refreshed against the cleared query and then hidden.
                if (null != listView) {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                }
                View listExpanderTitle = allBuildingsView.findViewById(R.id.list_expander_title_id);
                if (null != listExpanderTitle) {
                    listExpanderTitle.setVisibility(View.GONE);
                }
                findViewById(R.id.buildings_empty).setVisibility(View.GONE);
            } else {
                // Hide the building sections
                for (int i = 0; i < buildingsContainer.getChildCount(); i++) {
                    View view = buildingsContainer.getChildAt(i);
                    ListView listView = (ListView) view.findViewById(android.R.id.list);
                    TextView listExpanderTitleText = (TextView) view.findViewById(R.id.list_expander_title_text_id);

                    // Collapse the list
                    if (null != listView && listView.getVisibility() == View.VISIBLE) {
                        // Closing a section swaps the drawable, so the tint is applied again, as
                        // in onClick.
                        listExpanderTitleText.setBackgroundResource(R.drawable.expander_closed);
                        listExpanderTitleText.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                        listView.setVisibility(View.GONE);
                    }
                    // Hide the title
                    View listExpanderTitle = view.findViewById(R.id.list_expander_title_id);
                    if (null != listExpanderTitle) {
                        listExpanderTitle.setVisibility(View.GONE);
                    }
                }
                // HACK: Show the matching buildings and hide the header
                ListView listView = (ListView) allBuildingsView.findViewById(android.R.id.list);
                // Runs after the sections are hidden, so the combined list or the empty label is
                // the only thing left to show.
                TextView empty = (TextView) findViewById(R.id.buildings_empty);
                if (null != listView) {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // For example, a query matching two buildings gives a count of 2, so the list
                    // is shown and the empty label hidden. No matches show the empty label
                    // instead.
                    if (listView.getAdapter().getCount() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group the buildings by their comma separated locations.
     */
    private Map<String, TreeSet<Section.CampusRole>> groupBuildingsByLocation(TreeSet<Section.CampusRole> buildings) {
        // Builds the sections as a TreeMap of location name to name-sorted buildings. Exceptions
        // are printed, and the map built so far is still returned.
        Map<String, TreeSet<Section.CampusRole>> buildingsByLocation = new TreeMap<>();

        try {
            // Group the buildings by location
            String[] defaultLocation = new String[]{getString(R.string.other)};

            for (Section.CampusRole building : buildings) {
                String[] locations;
                // Buildings with blank locations are placed under the "other" string resource.
                if (StringUtils.isBlank(building.getLocations())) {
                    locations = defaultLocation;
                } else {
                    // The split does not trim, so "North, South" yields the two separate keys
                    // "North" and " South".
                    locations = building.getLocations().split(",");
                }

                // Add the building to each of its locations
                for (String location : locations) {
                    TreeSet<Section.CampusRole> buildingsForLocation = buildingsByLocation.get(location);
                    if (buildingsForLocation == null) {
                        // Each location gets its own set with the name comparator. Two buildings
                        // that the comparator treats as equal keep only the first one in that set.
                        buildingsForLocation = new TreeSet<>(new Comparators.NameComparator());
                        buildingsByLocation.put(location, buildingsForLocation);
                    }
                    buildingsForLocation.add(building);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buildingsByLocation;
    }

    /**
     * Loads the campus data, then shows the buildings on the map.
     */
    private static class CampusLoadTask extends DefaultBuildingsTask {
        private TabletMapsScreen screen;

        /**
         * Static, so it reaches the screen only through the field set here after the super call.
         */
        public CampusLoadTask(TabletMapsScreen screen) {
            super(screen);
            this.screen = screen;
        }

        protected void onCampusLoaded(Map<String, TreeSet<Section.CampusRole>> data) {
            // A null result shows the network message and places no markers.
            if (null == data) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            // The loaded map is only checked for null. showBuildingsOnMap then reads its buildings
            // from AppState using the screen's mapType.
            screen.showBuildingsOnMap(screen, screen, screen.mapType);
        }

        @Override
        protected void onPostExecute(Object result) {
            Map<String, TreeSet<Section.CampusRole>> data = (Map<String, TreeSet<Section.CampusRole>>) result;
            onCampusLoaded(data);
        }
    };

    /**
     * Loads the campuses and buildings data.
     */
    private class BuildingsLoadTask extends BuildingsTask {
        /**
         * Inner class, so besides screen it reads and writes the outer fields directly, such as
         * loadingDialog, mapType, bannerTitle and campusDialog. onReady starts it.
         */
        private TabletMapsScreen screen;

        BuildingsLoadTask(TabletMapsScreen screen) {
            super(screen);
            this.screen = screen;
        }

        protected void onBuildingsLoaded(Map<String, TreeSet<Section.CampusRole>> data) {
            // When the activity is finishing, all UI work is skipped, but the screen is still
            // removed from the pending list below.
            if (!screen.isFinishing()) {
                // Close the loading dialog
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // A null result dismisses the dialog but leaves the screen otherwise unchanged.
                if (null != data) {
                    // Campus maps
                    if (mapType == 2) {
                        // Restore the saved campus if none is selected
                        if (null == AppState.selectedCampus) {
                            restoreSelectedCampus();
                        }

                        // Uses the same campus decision as onCreate. Here markers are also
                        // requested when a campus is selected, because the map may already be
                        // ready.
                        if (!AppState.campuses.isEmpty()) {
                            // Store the current campus
                            if (null == AppState.selectedCampus && AppState.campuses.size() > 1) { // choose campus
                                showBanner(bannerTitle, TabletMapsScreen.this /* OnClickListener */);

                                String[] campusNames = new String[AppState.campuses.size()];
                                for (int i = 0; i < AppState.campuses.size(); i++) {
                                    campusNames[i] = AppState.campuses.get(i).getDisplayName();
                                }
                                campusDialog = DialogFactory.createDialog(screen, campusNames, campusClickListener, getString(R.string.please_select_campus_string));
                                campusDialog.show();

                            } else { // a single campus is selected without showing the dialog
                                // With exactly one campus it is always selected, replacing any
                                // restored selection.
                                if (AppState.campuses.size() == 1) {
                                    AppState.selectedCampus = AppState.campuses.get(0);
                                }
                                if (null != AppState.selectedCampus) {
                                    showBanner(AppState.selectedCampus.getName(), TabletMapsScreen.this /* OnClickListener */);
                                    showBuildingsOnMap(screen, screen, mapType);
                                }
                                populateBuildingLists();
                            }

                        } else { // No campuses yet
                            AppState.pendingScreens.add(screen);
                            showBanner(bannerTitle, (View.OnClickListener) screen);
                        }
                    } else {
                        // Create the search results if necessary
                        if (null == searchResults) {
                            searchResults = new TreeSet<>(new Comparators.NameComparator());
                        }
                    }
                }
            }
            // Runs for every result, including null and finishing. Removing a screen that is not
            // in the collection changes nothing.
            if (null != AppState.pendingScreens && AppState.pendingScreens.size() > 0) {
                AppState.pendingScreens.remove(screen);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Map<String, TreeSet<Section.CampusRole>> data = (Map<String, TreeSet<Section.CampusRole>>) result;
            onBuildingsLoaded(data);
        }
    }

    /**
     * Shows buildings in a {@link ListView} from the latest search.
     */
    private class BuildingListAdapter extends BaseAdapter {
        /**
         * The unfiltered buildings, in the order given to the constructor.
         */
        private Section.CampusRole[] allBuildings;
        /**
         * Stays null until notifyDataSetChanged first runs, which keeps getCount at 0 until then.
         */
        private Section.CampusRole[] filteredBuildings;

        public BuildingListAdapter(Section.CampusRole[] buildings) {
            super();
            allBuildings = buildings;
        }

        @Override
        public int getCount() {
            // Counts only the filtered buildings, so a list whose adapter has not been refreshed
            // yet shows no rows.
            return null == filteredBuildings ? 0 : filteredBuildings.length;
        }

        @Override
        public Object getItem(int position) {
            return null == filteredBuildings ? null : filteredBuildings[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated only when there is no row to recycle. Its click listener and
            // the hidden first text line carry over into recycled rows.
            if (null == view) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.widget_list_item, null);
                view.setOnClickListener(TabletMapsScreen.this);
                view.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);
            }

            TextView itemTextView = (TextView) view.findViewById(R.id.list_item_text2_id);
            // Unescape ampersands in the building name
            String displayName = filteredBuildings[position].getName();
            // For example, "Arts &amp; Science" is shown as "Arts & Science".
            if (null != displayName && displayName.length() > 0 && displayName.contains("&amp;")) {
                displayName = displayName.replace("&amp;", "&");
            }
            itemTextView.setText(displayName);

            // The row's tag is the building, which onClick reads in the list_item_id case.
            view.setTag(filteredBuildings[position]);
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // With no buildings array, the previous filtered array is kept.
            if (null != allBuildings) {
                // searchQuery is already lowercased, so each building's name, or its display name
                // when the name is blank, is unescaped and lowercased before the substring test.
                // For example, "sci" matches "Arts &amp; Science".
                if (!StringUtils.isBlank(searchQuery)) {
                    List<Section.CampusRole> matchingBuildings = new ArrayList<>();
                    for (Section.CampusRole building : allBuildings) {
                        String buildingName = building.getName();
                        if (StringUtils.isBlank(buildingName)) {
                            buildingName = building.getDisplayName();
                        }
                        if (!StringUtils.isBlank(buildingName) && buildingName.replace("&amp;", "&").toLowerCase().indexOf(searchQuery) >= 0) {
                            matchingBuildings.add(building);
                        }
                    }
                    // No matches give an empty array, so getCount returns 0.
                    filteredBuildings = matchingBuildings.toArray(new Section.CampusRole[0]);
                } else {
                    // Without a query, every building is shown in the original order.
                    filteredBuildings = new Section.CampusRole[allBuildings.length];
                    System.arraycopy(allBuildings, 0, filteredBuildings, 0, allBuildings.length);
                }
            }

            // Tells the attached ListView to redraw using the updated filteredBuildings.
            super.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes the stop on to the map fragment, as onPause, onResume and onLowMemory do for
        // their events.
        if (null != mapFragment) {
            mapFragment.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mapFragment) {
            mapFragment.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With accessibility on, the sidebar button gets focus and the map resumes after
        // accessibilityDelay seconds. For example, a delay of 2 posts the task 2000 ms later.
        if (accessibilityEnabled) {
            // After a delay, focus the sidebar button and resume the map
            Runnable gpsTask = new Runnable() {
                @Override
                public void run() {
                    ImageView button = (ImageView) TabletMapsScreen.this.findViewById(R.id.sidebar_header_button_left_id);
                    button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    button.setFocusable(true);
                    if (null != mapFragment) {
                        mapFragment.onResume();
                    }
                }
            };
            getWindow().getDecorView().postDelayed(gpsTask, TimeUnit.SECONDS.toMillis(accessibilityDelay));
        } else {
            // Without accessibility, the map fragment resumes at once.
            if (null != mapFragment) {
                mapFragment.onResume();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapFragment) {
            mapFragment.onLowMemory();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Resumes the map fragment before the window attach completes if it is not resumed yet.
        if (null != mapFragment && !mapFragment.isResumed()) {
            mapFragment.onResume();
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is logged at error level, whatever its code.
        Log.e("TabletsMapScreen", "onRequestPermissionsResult : requestCode = " + requestCode);
        switch (requestCode){
            // Code 204 answers the requests made by the two GPS buttons.
            case 204:{
                // A denied or empty result, such as a cancelled prompt, changes nothing. A grant
                // toggles the layer like onClickLocation, but leaves the button's content
                // description as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Toggle display of the current location
                    if (googleMap.isMyLocationEnabled()) {
                        googleMap.setMyLocationEnabled(false);
                        markerOptionsToBuilding.clear();
                        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
                        mapFragment.onCreate(savedMapState);
                        mapFragment.getMapAsync(this);
                    } else {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                break;
            }
        }
    }
}
