/*
 * Lists important contacts under a header that can toggle a search bar. setListener stores the
 * chosen CampusRole in AppState.selectedImportantNo, where ImportantNoDetailScreen reads it, and
 * then opens that screen. The header search button is kept in the static searchView so that
 * setSelectable can show or hide it, and onDestroy releases it. Finishing, back presses and
 * activity starts go through AppState.navigator whenever one is set.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ScreenActions;
import ca.torvotix.ui.FragmentActivity;
import com.c.a.model.Section;
import com.app.config.tracking.EventTracker;

/**
 * List the important contact/numbers
 */
public class ImportantNosScreen extends FragmentActivity implements View.OnClickListener, ScreenActions {
    /**
     * Static, so it can be reached without an activity reference; it holds the view of whichever
     * instance last ran onCreate.
     */
    public static View searchView = null;
    String searchQuery = null;

    @Override
    public void setListener(Section.CampusRole role) {
        hideKeyboard();
        AppState.selectedImportantNo = role;
        final Intent i = new Intent(this, ImportantNoDetailScreen.class);
        i.putExtra("com.dub.app.banner_title", getString(R.string.cat_information));
        EventTracker.getInstance().trackEventName(EventTracker.importantNumbersDetailEvent);
        startActivity(i);
    }

    @Override
    public void setSelectable(boolean selectable) {
        if (searchView != null) {
            // Visibility only changes between VISIBLE and GONE; a view in any other state is left
            // alone.
            if (searchView.getVisibility() == View.GONE && selectable) {
                searchView.setVisibility(View.VISIBLE);
            } else if (searchView.getVisibility() == View.VISIBLE && !selectable) {
                searchView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void clear() {
        // Each call flips the search bar: a visible bar is hidden with its query emptied and the
        // header buttons restored, while a hidden bar is shown with the field focused and the
        // keyboard up.
        final View searchContainer = findViewById(R.id.importantnos_search_container_id);
        final EditText searchView = (EditText) findViewById(R.id.importantnos_search_id);
        final View horizontalLine = findViewById(R.id.importantnos_hline_id);
        if (searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.setVisibility(View.GONE);
            // Emptying the field on hide means the bar opens next time with no query.
            searchView.getText().clear();
            horizontalLine.setVisibility(View.GONE);
            hideKeyboard();
            setHeaderButtons(false, false, true);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            horizontalLine.setVisibility(View.VISIBLE);
            setHeaderButtons(false, false, false);
            searchView.requestFocus();
            showKeyboard();
        }
    }

    @Override
    public void setActive(boolean active) {
        View v = findViewById(R.id.header_progress_id);
        v.setVisibility((active) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void finish() {
        // With a navigator set, the navigator does the finishing instead of this activity, and
        // back presses below take the same path.
        if (AppState.navigator != null) {
            AppState.navigator.finish();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (AppState.navigator != null) {
            AppState.navigator.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id: {
                // The keyboard is hidden first because the search field may still have focus.
                hideKeyboard();
                finish();
                break;
            }
            case R.id.header_search_view_id: {
                clear();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_importantnos);
        // set up header
        String banner = getIntent().getStringExtra("com.dub.app.banner_title");
        if (banner == null) {
            banner = getString(R.string.important_numbers);
        }
        if (this.isRootScreen()) {
            setupHeader(banner, this);
        } else {
            String buttonLabel = getString(R.string.home);
            setupHeader(banner, buttonLabel, this);
        }
        // The same header buttons that clear restores when it hides the search bar.
        setHeaderButtons(false, false, true);
        // Holds this instance's search button; a newer instance's onCreate overwrites it.
        searchView = findViewById(R.id.header_search_view_id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRootScreen()) {
            sidebarButtonId = R.id.sidebar_header_button_left_id;
        }
        headerLayoutMode = 4;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points at this activity's view, so destroying an older instance
        // does not drop a newer instance's button.
        if (searchView != null && searchView == findViewById(R.id.header_search_view_id)) {
            searchView = null;
        }
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        if (AppState.navigator != null) {
            AppState.navigator.routeIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }
}
