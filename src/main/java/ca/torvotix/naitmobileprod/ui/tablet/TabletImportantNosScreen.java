/*
 * Shows important numbers, with a header search bar that the search button toggles. setListener
 * stores the chosen campus role in AppState and reloads the detail fragment. setSelectable shows
 * or hides the search button, and setActive shows or hides the header progress view.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ScreenActions;
import ca.torvotix.naitmobileprod.ui.fragments.ImportantNumberDetailFragment;
import ca.torvotix.ui.FragmentActivity;

import com.c.a.model.Section;

public class TabletImportantNosScreen extends FragmentActivity implements View.OnClickListener, ScreenActions {

    /**
     * Looked up at the end of onCreate; setSelectable does nothing while it is null.
     */
    private View searchButton;

    @Override
    public void setListener(Section.CampusRole role) {

        hideKeyboard();

        // The role is stored in AppState before the detail fragment reloads.
        AppState.selectedRole = role;

        ImportantNumberDetailFragment fragment =
                (ImportantNumberDetailFragment) getSupportFragmentManager().
                        findFragmentById(R.id.importantno_detail);

        // When the layout has no detail fragment, only the role is stored.
        if (fragment != null)
            fragment.reload();
    }

    @Override
    public void setSelectable(boolean selectable) {

        if (searchButton != null) {
            // Visibility changes only when it disagrees with selectable; an INVISIBLE button is
            // never touched.
            if (searchButton.getVisibility() == View.GONE && selectable) {
                searchButton.setVisibility(View.VISIBLE);
            } else if (searchButton.getVisibility() == View.VISIBLE && !selectable) {
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void clear() {

        final View layout = findViewById(R.id.importantnos_search_container_id);
        final EditText editText = (EditText) findViewById(R.id.importantnos_search_id);
        final View hline = findViewById(R.id.importantnos_hline_id);

        // Toggles the search bar. Closing it also empties the text, hides the keyboard and
        // restores the header buttons onCreate sets; opening it focuses the field before showing
        // the keyboard.
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
            editText.getText().clear();
            hline.setVisibility(View.GONE);
            hideKeyboard();

            setHeaderButtons(false, false, true);
        } else {
            layout.setVisibility(View.VISIBLE);
            hline.setVisibility(View.VISIBLE);
            setHeaderButtons(false, false, false);
            editText.requestFocus();

            showKeyboard();
        }
    }

    @Override
    public void setActive(boolean active) {
        View view = findViewById(R.id.header_progress_id);
        view.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.header_button_left_id:
                finish();
                break;

            case R.id.header_search_view_id:
                clear();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_importantnumbers);

        String bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = bannerTitle == null ? getString(R.string.important_numbers) : bannerTitle;

        setupHeader(bannerTitle, this);
        setHeaderButtons(false, false, true);

        // On screens with a sidebar the left button id is switched to the sidebar's header button.
        if (hasSidebar) {
            leftButtonId = R.id.sidebar_header_button_left_id;
        }

        // Looked up after setupHeader, which runs first in onCreate.
        searchButton = findViewById(R.id.header_search_view_id);
    }

}
