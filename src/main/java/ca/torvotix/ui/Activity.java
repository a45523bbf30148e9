package ca.torvotix.ui;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.naitmobileprod.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. The header is a plain bar in each screen's layout: a title, a back
 * area (action_header_navigation_id or the labelled header_button_left_id), the sidebar button of
 * screens shown inside the sidebar host, and the overflow, refresh and search buttons. One click
 * listener serves all of them, telling clicks apart by view id.
 */
public class Activity extends android.support.v4.app.FragmentActivity {

	static final String DESIGN_LAYOUT_KEY = "com.dub.app.vanilla.app.design.layout";

	/** True while a screen reader drives the device; set in onCreate. */
	public boolean talkbackEnabled;
	/** The view that gets accessibility focus focusDelay seconds after resume. */
	public int focusViewId = R.id.header_icon_view_id;
	public long focusDelay = 1;
	/** Checked in order on back: the first satisfied one consumes the back press. */
	protected final List<Condition> conditions = new ArrayList<Condition>();
	int progressCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		talkbackEnabled = isTalkbackOn(this);
	}

	/**
	 * A permission asked for through IntentLauncher (on the current screen) is answered here: the
	 * result goes out as a PermissionResultEvent to the screen or fragment that registered for it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		org.greenrobot.eventbus.EventBus.getDefault().post(new ca.torvotix.common.events.PermissionResultEvent(requestCode, grantResults));
	}

	@Override
	public void onBackPressed() {
		if (!interceptFinish()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returning true keeps the screen open: a registered condition that holds (an edit in
	 * progress, say) takes the close request, as it takes back presses.
	 */
	protected boolean interceptFinish() {
		for (Condition condition : conditions) {
			if (condition.isSatisfied()) {
				return true;
			}
		}
		return false;
	}

	/** A header for a screen with no back navigation of its own (a sidebar root). */
	protected void setupHeader(String title, View.OnClickListener listener) {
		setupHeader(title, null, listener);
		if (hasSideBar() || isEmbedded()) {
			setVisibility(R.id.action_header_navigation_id, View.GONE);
			setVisibility(R.id.header_button_left_id, View.GONE);
			View sidebarButton = findViewById(R.id.sidebar_header_button_left_id);
			if (sidebarButton != null && hasSideBar()) {
				sidebarButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/** section is the label of the back button; null leaves it without a label. */
	protected void setupHeader(String title, String section, View.OnClickListener listener) {
		configureHeader(title, section, listener);
		onHeaderReady();
	}

	protected void setupTitleHeader(String title, View.OnClickListener listener) {
		setupHeader(title, listener);
	}

	protected void configureHeader(String title, String section, View.OnClickListener listener) {
		bindHeader(this, title, section, listener);
		// The layout's icons take the campus overflow colour: multiplied by it, nothing added.
		LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		int[] buttons = {R.id.header_overflow_view_id, R.id.header_refresh_view_id, R.id.header_search_view_id};
		for (int id : buttons) {
			View button = findViewById(id);
			if (button instanceof ImageView && ((ImageView) button).getDrawable() != null) {
				Drawable icon = ((ImageView) button).getDrawable().mutate();
				icon.setColorFilter(filter);
				setTintedIcon(id, icon);
			}
		}
	}

	/** Called once the header has been set up. */
	public void onHeaderReady() {
	}

	protected void setTintedIcon(int id, Drawable drawable) {
		ImageView imageView = (ImageView) findViewById(id);
		if (imageView != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	protected void setOverflowVisible(boolean visible) {
		setVisibility(R.id.header_overflow_view_id, visible ? View.VISIBLE : View.GONE);
	}

	protected void setHeaderButtonsVisible(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		showButtons(this, overflowVisible, refreshVisible, searchVisible);
	}

	protected void setHeaderButtons(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	protected void setMenuButtons(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	/**
	 * Calls are counted so that overlapping loads share the header spinner: each true call needs a
	 * matching false call.
	 */
	public void setProgressVisible(boolean visible) {
		progressCount = Math.max(0, progressCount + (visible ? 1 : -1));
		setVisibility(R.id.header_progress_id, progressCount > 0 ? View.VISIBLE : View.GONE);
	}

	public boolean isLoading() {
		return progressCount != 0;
	}

	/** Reloads what the screen shows; screens with content to reload override it. */
	protected void refresh() {
	}

	protected void reloadContent() {
		refresh();
	}

	/** Login is needed but no password is stored: the login flow starts. */
	public void runPendingLogout() {
		CommonUtil.launchAuthFlow(this);
	}

	public void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/** True when the screen is shown inside an ActivityGroup host such as the sidebar. */
	protected boolean isEmbedded() {
		return isChild();
	}

	/** True when the screen was opened for the sidebar layout. */
	protected boolean hasSideBar() {
		return getIntent() != null && "SidebarLayout".equals(getIntent().getStringExtra(DESIGN_LAYOUT_KEY));
	}

	/**
	 * A fragment's presenter registered with its host: the fragment already hands it its lifecycle;
	 * the host asks it on back before the conditions registered earlier (the pane inside first).
	 */
	public void registerPresenter(Presenter presenter) {
		if (presenter instanceof Condition && !conditions.contains(presenter)) {
			conditions.add(0, (Condition) presenter);
		}
	}

	public void addCondition(Condition condition) {
		if (!conditions.contains(condition)) {
			conditions.add(condition);
		}
	}

	public void setCondition(Condition condition) {
		addCondition(condition);
	}

	public void removeCondition(Condition condition) {
		conditions.remove(condition);
	}

	/** Closes the selection screen once a module has been picked. */
	public void finishModuleSelection() {
		setResult(RESULT_OK);
		finish();
	}

	void setVisibility(int id, int visibility) {
		setVisibility(this, id, visibility);
	}

	/** Title, back area and button listeners of the header bar in the activity's layout. */
	static void bindHeader(android.app.Activity activity, String title, String section, View.OnClickListener listener) {
		TextView text = (TextView) activity.findViewById(R.id.header_title_id);
		if (text != null) {
			text.setText(title);
			text.setTextColor(Style.getTextBannerColor(activity));
		}
		View navigation = activity.findViewById(R.id.action_header_navigation_id);
		TextView leftButton = (TextView) activity.findViewById(R.id.header_button_left_id);
		if (navigation != null) {
			navigation.setVisibility(View.VISIBLE);
			navigation.setOnClickListener(listener);
		} else if (leftButton != null) {
			leftButton.setText(section == null ? "" : section);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(listener);
		}
		int[] buttons = {R.id.header_overflow_view_id, R.id.header_refresh_view_id, R.id.header_search_view_id};
		for (int id : buttons) {
			View button = activity.findViewById(id);
			if (button != null) {
				button.setOnClickListener(listener);
			}
		}
	}

	static void showButtons(android.app.Activity activity, boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setVisibility(activity, R.id.header_overflow_view_id, overflowVisible ? View.VISIBLE : View.GONE);
		setVisibility(activity, R.id.header_refresh_view_id, refreshVisible ? View.VISIBLE : View.GONE);
		setVisibility(activity, R.id.header_search_view_id, searchVisible ? View.VISIBLE : View.GONE);
	}

	static void setVisibility(android.app.Activity activity, int id, int visibility) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	static boolean isTalkbackOn(Context context) {
		AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
	}
}
