/*
 * Builds a fixed option list, None followed by AppState.subjectOptions, and shows a filtered copy
 * of it in a single-choice ArrayAdapter. Each text change rebuilds the adapter from the full list
 * with a case-insensitive substring match, then re-checks the current choice at its new position.
 * A tap returns the option's text, as shown, with result code 1001 and closes the screen; the back
 * button closes without setting a result.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker of a searchable field of the class search: None, then the options the search screen
 * left in AppState.subjectOptions ("CODE - Name" for subjects), narrowed by the text typed above the list. The pick goes
 * back as result 1001 with the extra "newSelection"; "com.dub.app.refresh" holds the current
 * choice, which is shown checked.
 */
public class SearchSelectorScreen extends AbstractListScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The full list, which is never filtered; the adapter holds only the visible subset.
     */
    private final List<String> options = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private String current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_search_selector);
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        setupHeader(title == null ? getString(R.string.select) : getString(R.string.select) + " " + title, getString(R.string.back), this);
        // Text of the current choice; an option is checked only when it equals this text exactly.
        current = getIntent().getStringExtra("com.dub.app.refresh");

        options.add(getString(R.string.none));
        options.addAll(AppState.subjectOptions);
        // The adapter gets its own copy, because clear() and add() in the filter change the
        // adapter's list and must not empty options.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>(options));
        setListAdapter(adapter);
        getListView().setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemClickListener(this);
        markCurrent();

        EditText filter = (EditText) findViewById(R.id.search_selector_filter_id);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing " MaTH " gives "math", which keeps "MATH 100 - Calculus" and
                // drops options that do not contain it. Empty text keeps every option.
                String typed = s.toString().trim().toLowerCase();
                adapter.clear();
                for (String option : options) {
                    if (typed.length() == 0 || option.toLowerCase().contains(typed)) {
                        adapter.add(option);
                    }
                }
                markCurrent();
            }
        });
    }

    private void markCurrent() {
        // Choices are cleared first because positions shift with each filter, so the old checked
        // position would point at another option.
        getListView().clearChoices();
        if (current != null) {
            // Returns -1 when the current choice is filtered out, in which case nothing is
            // checked.
            int position = adapter.getPosition(current);
            if (position >= 0) {
                getListView().setItemChecked(position, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The position refers to the filtered adapter, so the text is read from the adapter and
        // not from options.
        data.putExtra("newSelection", adapter.getItem(position));
        setResult(1001, data);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
        }
    }
}
