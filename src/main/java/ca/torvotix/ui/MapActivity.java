package ca.torvotix.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.ScreenWidget;

import com.app.config.tracking.EventTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Base of the screens that host a map fragment (campus map, dining halls). Besides the header it
 * offers the map footer controls, the marker and my-location defaults of the map (a tap shows the
 * marker's info window, the my-location button centres the map), and launches that are held as
 * pending navigation until the next screen starts.
 */
public class MapActivity extends FragmentActivity
		implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener {

	/** The header's back arrow, focused after resume when a screen reader runs. */
	protected int headerButtonId = R.id.action_header_navigation_id;
	/** Seconds before the delayed focus after resume when a screen reader runs. */
	protected long accessibilityDelay = 1;
	/** Tracked each time the screen starts, when set. */
	protected String screenEvent;
	protected ScreenWidget overflowMenu;
	protected ScreenWidget campusPopup;
	protected ScreenWidget popup;
	private View.OnClickListener headerListener;
	private boolean pendingNavigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accessibilityDelay = focusDelay;
	}

	@Override
	protected void onStart() {
		super.onStart();
		pendingNavigation = false;
		if (screenEvent != null) {
			EventTracker.getInstance().trackEventName(screenEvent);
		}
	}

	/** The header of a screen opened from the sidebar or from home: title only, no back label. */
	protected void setHeader(String title, View.OnClickListener listener) {
		headerListener = listener;
		setupHeader(title, listener);
	}

	@Override
	protected void setHeader(String title, String buttonLabel, View.OnClickListener listener) {
		headerListener = listener;
		super.setHeader(title, buttonLabel, listener);
	}

	protected void showBanner(String title, View.OnClickListener listener) {
		setHeader(title, listener);
	}

	/** Header buttons: overflow, refresh, search, and the map's my-location (GPS) button. */
	protected void setHeaderButtons(boolean overflowVisible, boolean refreshVisible, boolean searchVisible, boolean gpsVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
		View gps = findViewById(R.id.header_maps_gps_button_id);
		if (gps != null) {
			gps.setVisibility(gpsVisible ? View.VISIBLE : View.GONE);
			if (headerListener != null) {
				gps.setOnClickListener(headerListener);
			}
		}
	}

	protected void showHeaderButtons(boolean overflowVisible, boolean refreshVisible, boolean searchVisible, boolean gpsVisible) {
		setHeaderButtons(overflowVisible, refreshVisible, searchVisible, gpsVisible);
	}

	protected void configureHeader(boolean overflowVisible, boolean refreshVisible, boolean searchVisible, boolean gpsVisible) {
		setHeaderButtons(overflowVisible, refreshVisible, searchVisible, gpsVisible);
	}

	protected void setFilter(boolean overflowVisible, boolean refreshVisible, boolean searchVisible, boolean gpsVisible) {
		setHeaderButtons(overflowVisible, refreshVisible, searchVisible, gpsVisible);
	}

	/** True when the screen was opened for the sidebar layout. */
	protected boolean isSidebarLayout() {
		return hasSideBar();
	}

	/** The screen is a sidebar root: its header has no back label. */
	protected boolean hasHomeHeader() {
		return isRootScreen();
	}

	/** A dismissed error dialog leaves the screen open only when it must stay (a sidebar root). */
	protected boolean isDataLoaded() {
		return hasContent();
	}

	/** True from a LaunchActivityTask's start until this screen starts again (the user comes back). */
	protected boolean hasPendingNavigation() {
		return pendingNavigation;
	}

	/** Puts the search back to rest: the keyboard goes away. */
	protected void resetSearch() {
		hideKeyboard();
	}

	/** Tints the map footer buttons (my location, map, satellite) with the header icon colour. */
	protected void setupMapControls() {
		LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		int[] buttons = {R.id.maps_gps_button_id, R.id.maps_map_button_id, R.id.maps_satellite_button_id};
		for (int id : buttons) {
			View button = findViewById(id);
			if (button instanceof ImageView && ((ImageView) button).getDrawable() != null) {
				Drawable icon = ((ImageView) button).getDrawable().mutate();
				icon.setColorFilter(filter);
				((ImageView) button).setImageDrawable(icon);
			}
		}
	}

	protected void setupTabsPlaceholder() {
		setupMapControls();
	}

	/** The map's default: the tapped marker's info window opens. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/** The map's default: the camera centres on the device's location. */
	@Override
	public boolean onMyLocationButtonClick() {
		return false;
	}

	/**
	 * Opens a screen after the work already queued on the executor, so a map tap finishes first.
	 * From then until the host starts again, navigation counts as pending (a dismissed dialog then
	 * does not close the host).
	 */
	public static class LaunchActivityTask extends AsyncTask<Void, Void, Void> {

		private final MapActivity activity;
		private final android.content.Intent intent;

		public LaunchActivityTask(MapActivity activity, android.content.Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		protected void onPreExecute() {
			activity.pendingNavigation = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (activity.isFinishing()) {
				activity.pendingNavigation = false;
				return;
			}
			activity.startActivity(intent);
		}
	}

	/** Loads an image (scaled to the given size) into the view. */
	public static class ImageLoadTask extends ca.torvotix.tasks.ImageLoadTask {

		public ImageLoadTask(MapActivity activity, String url, ImageView imageView, boolean authenticated, int width, int height) {
			super(imageView, url, width, height, authenticated, true);
		}
	}
}
