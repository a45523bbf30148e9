package ca.torvotix.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.ScreenWidget;
import ca.torvotix.widgets.SpinnerPopup;

/**
 * Base of the fragment-hosting screens. A screen shown as a root of the sidebar host sets
 * sidebarButtonId (or leftButtonId) in onStart; on resume that button is shown in the header and the
 * back area gets the visibility in navigationMode (or headerLayoutMode, sidebarButtonVisibility).
 */
public class FragmentActivity extends Activity {

	static final String ROUTE_VIA_SIDEBAR = "routeViaSideBar";

	/** Same as talkbackEnabled, under the name the dashboard and course screens read. */
	public boolean accessibilityEnabled;
	/** True when the screen was opened for the sidebar layout; set in onCreate. */
	protected boolean hasSidebar;
	protected int sidebarButtonId;
	protected int leftButtonId;
	protected int sidebarButtonVisibility;
	protected int headerLayoutMode;
	protected int navigationMode;
	protected ScreenWidget popupMenu;
	protected SpinnerPopup spinnerPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accessibilityEnabled = talkbackEnabled;
		hasSidebar = hasSideBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int buttonId = sidebarButtonId != 0 ? sidebarButtonId : leftButtonId;
		if (buttonId != 0) {
			setVisibility(buttonId, View.VISIBLE);
			int navigation = navigationMode != 0 ? navigationMode
					: headerLayoutMode != 0 ? headerLayoutMode
					: sidebarButtonVisibility != 0 ? sidebarButtonVisibility : View.GONE;
			setVisibility(R.id.action_header_navigation_id, navigation);
			setVisibility(R.id.header_button_left_id, navigation);
		}
	}

	/** The screen is the first one the sidebar opened, so it has no back navigation. */
	protected boolean isRootScreen() {
		return hasSideBar() && getIntent().getBooleanExtra(ROUTE_VIA_SIDEBAR, false);
	}

	protected boolean isDrawerNavigation() {
		return isRootScreen();
	}

	protected boolean isSideBarEnabled() {
		return isRootScreen();
	}

	/** A dismissed error dialog closes the screen unless it is a sidebar root, which must stay. */
	protected boolean shouldStayOpen() {
		return isRootScreen();
	}

	protected boolean hasContent() {
		return shouldStayOpen();
	}

	protected boolean hasPendingDialog() {
		return shouldStayOpen();
	}

	protected void initHeader(String title, View.OnClickListener listener) {
		setupHeader(title, listener);
	}

	protected void setHeaderTitle(String title, View.OnClickListener listener) {
		setupHeader(title, listener);
	}

	protected void setHeaderTitleWithButton(String title, String buttonLabel, View.OnClickListener listener) {
		setupHeader(title, buttonLabel, listener);
	}

	protected void setHeader(String title, String buttonLabel, View.OnClickListener listener) {
		setupHeader(title, buttonLabel, listener);
	}

	protected void showHeaderButtons(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	protected void setHeaderActions(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	protected void configureHeader(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	protected void setupNavigation(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	public void setLoading(boolean loading) {
		setProgressVisible(loading);
	}

	public void showProgress(boolean show) {
		setProgressVisible(show);
	}

	/** Hides the header spinner whatever loads are still counted. */
	public void hideProgress() {
		progressCount = 0;
		setVisibility(R.id.header_progress_id, View.GONE);
	}

	public boolean isBusy() {
		return isLoading();
	}

	/** Dismisses whichever header popup is showing. */
	protected void closeMenus() {
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
		}
		if (spinnerPopup != null && spinnerPopup.isShowing()) {
			spinnerPopup.dismiss();
		}
	}

	protected void clearPopupState() {
		closeMenus();
	}

	/** Login is needed but no password is stored: the login flow starts. */
	public void requestLogin() {
		runPendingLogout();
	}

	public void onAuthError() {
		runPendingLogout();
	}

	public void onLoginRequired() {
		requestLogin();
	}

	/** Marks this screen as the one on display, the target of app-wide prompts. */
	protected void setScreenActive(boolean active) {
		if (active) {
			AppState.currentActivity = this;
		} else if (AppState.currentActivity == this) {
			AppState.currentActivity = null;
		}
	}

	public void showKeyboard() {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager == null) {
			return;
		}
		View focus = getCurrentFocus();
		if (focus != null) {
			manager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		} else {
			manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	protected void moveCursorToEnd(EditText editText) {
		editText.setSelection(editText.getText().length());
	}

	/** Empty or null text gives the default; otherwise only "true", ignoring case, is true. */
	protected static boolean parseFlag(String value, boolean byDefault) {
		if (value == null || value.length() == 0) {
			return byDefault;
		}
		return "true".equalsIgnoreCase(value);
	}

	protected static boolean parseBoolean(String value, boolean byDefault) {
		return parseFlag(value, byDefault);
	}

	protected static boolean getBooleanSetting(String value, boolean byDefault) {
		return parseFlag(value, byDefault);
	}
}
