/*
 * Builds a course search form from the scopingFields children of the enrollment node in the app
 * configuration, fills its list rows from data fetched in the background, and turns the user's
 * choices into search parameters for a results screen. onCreate reads the configuration and starts
 * a TermListTask. When terms arrive, loadSearchData starts an AcadCareerTask if needed and always
 * starts a CourseDataTask, whose result either builds the rows directly or first runs an
 * InstructionModeTask that builds them. The static maps termCodes, subjectMap and
 * instructionModeMap, together with AppState collections, are shared by these tasks, the row
 * builders and the code lookup used at search time. A ScopeManager is told about selection changes
 * and calls back through applyScopeAction to enable or disable rows, day checkboxes and time
 * buttons, and runSearch collects everything, validates it when rules exist, and then returns a
 * result on a tablet or opens the class list screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.Comparators;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.common.ScopeListener;
import ca.torvotix.common.ScopeManager;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEnrollmentScreen;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.PopupListMenu;

import com.app.config.tracking.EventTracker;
import com.app.notifications.ConfigKeys;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.BannerResponse;
import com.campus.app.model.CampusResponse;
import com.campus.app.model.CareerResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.JsonDocument;
import com.campus.app.model.SubjectResponse;
import com.app.parsers.DomParser;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The activity is its own click, spinner-selection, radio-change and dialog-dismiss listener, and
 * is also the ScopeListener that the ScopeManager calls back with enable and disable actions for
 * rows and sections.
 */
public class EnrollmentSearchScreen extends FragmentActivity implements DialogInterface.OnDismissListener, OnClickListener, OnItemSelectedListener, OnCheckedChangeListener, ScopeListener {

    /**
     * Localized labels for the "none" and "all" choices, set in onCreate before any task runs.
     * They are added as leading entries in several lists, lookupCode returns them unchanged, and
     * runSearch leaves any value matching them out of the request properties.
     */
    static public String noneLabel;
    static public String allLabel;
    /**
     * One Calendar per time button, keyed by the button's view id, so reopening a picker starts at
     * the time last chosen for that button. The map is static, so it outlives each picker
     * fragment; onDestroy empties it so a new screen starts from the current time again.
     */
    private static final Map<Integer, Calendar> timeCalendars = new HashMap<Integer, Calendar>(2);
    /**
     * Keys whose list contents can come from fetched data instead of the configuration.
     * isSearchKey matches them case-insensitively, and lookupCode turns a displayed name for one
     * of them into the code sent with the search.
     */
    public static String[] searchKeys = {
            "termNo", "college", "campus", "subject", "instructionMode", "acadCareer"
    };
    /**
     * Term display name to term id, filled from the sorted AppState.termOptions by TermListTask
     * and by onResume. Its size also decides in setFieldEnabled whether the term row is treated as
     * a radio group.
     */
    public static Map<String, String> termCodes;
    /**
     * Subject name to code, filled by CourseDataTask. When several subjects share one name, their
     * codes are joined with "~~", so a name with codes MA and MB maps to "MA~~MB"; readFieldValue
     * and addSearchRow split that back apart.
     */
    public static Map<String, String> subjectMap;
    /**
     * Instruction mode name to code, copied from AppState.instructionModes by InstructionModeTask.
     * The spinner shows the keys after a leading none label, and lookupCode returns the matching
     * value.
     */
    public static Map<String, String> instructionModeMap;
    private ScopeManager scopeHandler;
    private LinearLayout searchContainer;
    private PopupListMenu popupMenu;
    private LayoutInflater inflater;
    private View headerProgress;
    /**
     * Number of background tasks between onPreExecute and handleResult. It drives the header
     * progress indicator, and while it is not zero isLoading blocks search, reset and opening a
     * selector.
     */
    private int progressCount;
    /**
     * Static so the nested task classes can hand it to buildSearchFields; it is replaced in every
     * onCreate.
     */
    private static ConfigNode[] scopingFields;
    private String url;
    /**
     * Text used to preselect a college in populateOptions: first the first word of the cached
     * organization info, then overwritten by any defaultselection attribute met while building
     * rows.
     */
    private String defaultSelection;
    private Dialog dialog;
    /**
     * Set in onCreate when an instructionMode field has no configured value and is not treated as
     * populated; it makes CourseDataTask chain an InstructionModeTask before the rows are built.
     */
    private boolean loadInstructionModes = false;
    private ScrollView scrollPanel;
    /**
     * Row views in configuration order. Indexes match scopingFields, so a hidden field leaves a
     * null slot, which every loop over this array skips.
     */
    private View[] searchViews;
    private boolean swsMode = false;
    /**
     * A regex character class, so split treats "|" as a literal bar; a bare "|" would be read as
     * an empty alternation and split between every character.
     */
    private String multiValueSeparator = "[|]";
    /**
     * Set in onCreate under the same conditions as loadInstructionModes, but for acadCareer;
     * loadSearchData then fetches careers for the current term.
     */
    private boolean loadAcadCareers = false;
    /**
     * The selector button whose selector screen is open; onActivityResult writes the chosen value
     * into it. onStart clears it.
     */
    private View pendingView;
    /**
     * Read from the enrollment node in onCreate; buildSearchFields shows the day and time sections
     * only when it is true.
     */
    private boolean fullTimeRangeEnabled = true;

    // closes the error dialog when its button is pressed
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int which) {
            if (di.equals(dialog)) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * A missing attribute counts as enabled; any value other than "true" in any case turns the day
     * and time sections off, so "TRUE" gives true while "false" or "no" gives false.
     */
    private boolean isFullTimeRangeEnabled(ConfigNode rootConfig) {
        ConfigNode parentConfig = rootConfig;
        String flag = parentConfig.getAttribute("enablefulltimerangesearch");
        if (flag == null || flag.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Inflates one row, reveals the single widget that matches type, and appends the row to
     * destView. The SearchField is stored as the row's tag, which is how readFieldValue,
     * applyScopeAction, onClick and onItemSelected later find a row's settings. For lists, options
     * is a ";"-separated string, so "A;B;C" gives three items; for text rows it becomes the hint.
     */
    private View addSearchRow(LayoutInflater inflater, LinearLayout destView, SearchField searchField, String label, String options, int type) {
        View v = inflater.inflate(R.layout.widget_enrollment_search, null);
        // Setting even a null listener makes the row clickable, so taps on empty parts of the row
        // are consumed instead of reaching views behind it.
        v.setOnClickListener(null);
        //----------------------- label field ----------------------
        TextView t1 = (TextView) v.findViewById(R.id.search_request_text);
        t1.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(label))
            t1.setText("");
        else
            t1.setText(label);
        switch (type) {
            case SearchField.TEXT_SINGLE:
            case SearchField.TEXT_NUMBER:
                EditText e = (EditText) v.findViewById(R.id.search_request_edittext);
                e.setVisibility(View.VISIBLE);
                // For text rows the hint text is also kept as the field's value; the typed text is
                // what readFieldValue returns.
                searchField.value = options;
                if (!StringUtils.isEmpty(options)) {
                    e.setHint(options);
                }

                // The hint words "email" and "phone", in any case, also pick the keyboard type for
                // the box.
                if ("email".equalsIgnoreCase(options))
                    e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                else if ("phone".equalsIgnoreCase(options))
                    e.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case SearchField.LIST_SINGLE:
                // Searchable lists show a button that opens SearchSelectorScreen instead of a
                // spinner; onClick finds this row again through the button's tag.
                if (searchField.searchable) {
                    //-------------- searchable list opened in a selector screen ----------------
                    {
                        // AppState.subjectOptions is a single shared list that the selector screen
                        // reads. Each searchable row fills it and keeps a copy in options, which
                        // is put back when that row's selector is opened.
                        AppState.subjectOptions.clear();
                        // Each subject entry is shown as "code - name". With "Math" mapped to
                        // "MA~~MB" this adds "MA - Math" and "MB - Math"; a "|"-joined value is
                        // split the same way, and duplicate entries are skipped.
                        if (searchField.key.equalsIgnoreCase("subject")) {
                            Set<String> keylist_ = subjectMap.keySet();
                            String valuestr_ = "";
                            for (String key_ : keylist_) {
                                valuestr_ = subjectMap.get(key_);
                                if (valuestr_.contains("|")) {
                                    String[] valueStr_arr = valuestr_.split(multiValueSeparator);
                                    for (int i = 0; i < valueStr_arr.length; i++) {
                                        String tmpSubject = valueStr_arr[i] + " - " + key_;
                                        if (!AppState.subjectOptions.contains(tmpSubject))
                                            AppState.subjectOptions.add(tmpSubject);
                                    }
                                } else {
                                    if (valuestr_.contains("~~")) {
                                        String[] valueStr_arr = valuestr_.split("~~");
                                        for (int i = 0; i < valueStr_arr.length; i++) {
                                            String tmpSubject = valueStr_arr[i] + " - " + key_;
                                            if (!AppState.subjectOptions.contains(tmpSubject))
                                                AppState.subjectOptions.add(tmpSubject);
                                        }
                                    } else {
                                        String tmpSubject = valuestr_ + " - " + key_;
                                        if (!AppState.subjectOptions.contains(tmpSubject))
                                            AppState.subjectOptions.add(tmpSubject);
                                    }
                                }
                            }
                            // The finished list is copied into options so onClick can restore it
                            // after another searchable row has overwritten the shared list.
                            searchField.options = new String[AppState.subjectOptions.size()];
                            AppState.subjectOptions.toArray(searchField.options);
                        } else {
                            // Other searchable fields show their configured ";"-separated values,
                            // and the selected text itself is the value sent.
                            searchField.options = options == null ? new String[0] : options.split(";");
                            for (String opt : searchField.options)
                                AppState.subjectOptions.add(opt);
                        }
                        Button btn = (Button) v.findViewById(R.id.searchable_spinner);
                        btn.setOnClickListener(this);
                        btn.setTag(searchField.key);
                        btn.setVisibility(View.VISIBLE);
                    }
                } else {
                    Spinner sp = (Spinner) v.findViewById(R.id.search_request_spinner);
                    sp.setVisibility(View.VISIBLE);

                    // A scoped key with no configured options is filled from fetched data. Only
                    // here does the spinner get this activity as listener and the key as tag, so
                    // only these spinners reach onItemSelected; options stays null, which
                    // readFieldValue uses to choose lookupCode.
                    if (isSearchKey(searchField.key) && StringUtils.isEmpty(options)) {
                        populateOptions(searchField, sp, null);
                        sp.setOnItemSelectedListener(this);
                        sp.setTag(searchField.key);
                    } else {
                        // With configured options the displayed text is the value, and
                        // readFieldValue reads options at the spinner's position, which stays in
                        // range because the adapter uses the same array.
                        searchField.options = options == null ? new String[0] : options.split(";");
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.holo_simple_spinner_item, searchField.options);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp.setAdapter(adapter);
                    }
                }
                break;
            case SearchField.CHECK_BOX:
                CheckBox cb = (CheckBox) v.findViewById(R.id.search_request_checkbox);
                cb.setVisibility(View.VISIBLE);
                // The tag carries the field key that onCheckboxClicked forwards to the scope
                // rules.
                cb.setTag(searchField.key);

        }
        // The row keeps its SearchField as tag; code that reads rows casts the tag back without
        // checking, so every row in searchViews must be added here.
        v.setTag(searchField);
        //add to view
        destView.addView(v, destView.getChildCount());

        return v;
    }

    /**
     * Returns the value to send for one row. Text rows give their raw text, checkboxes "true" or
     * "false", configured lists the selected option, and fetched lists a code from lookupCode. It
     * can return null when a fetched list has no selection or a lookup fails, and "" when the
     * row's widget is missing.
     */
    private String readFieldValue(SearchField searchField, View panel) {
        String value = "";
        switch (searchField.type) {
            case SearchField.LIST_SINGLE:
                if (searchField.searchable) {
                    Button btn = (Button) panel.findViewById(R.id.searchable_spinner);
                    String selStr = btn.getText().toString();
                    // Selector entries look like "MB - Math": the text before the first " - " is
                    // the code prefix and the rest is the subject name used as the map key. An
                    // entry without " - " is looked up whole.
                    if (searchField.key.equalsIgnoreCase("subject")) {
                        String collegeStr = null;
                        //-----get sub_school
                        int index = selStr.indexOf(" - ");
                        if (index > -1) {
                            collegeStr = selStr.substring(0, index);
                            selStr = selStr.substring(index + " - ".length());
                        }
                        value = subjectMap.get(selStr.trim());
                        // When the name maps to several "~~"-joined codes, the code equal to the
                        // selected prefix wins. For example, "MA~~MB" with prefix "MB"
                        // gives "MB". Without a prefix, the whole joined string is returned.
                        if (!StringUtils.isEmpty(value) && value.indexOf("~~") > -1) {
                            if (!StringUtils.isEmpty(collegeStr)) {
                                String[] subjectOptions = value.split("~~");
                                for (int i = 0; i < subjectOptions.length; i++) {
                                    if (collegeStr.equals(subjectOptions[i])) {
                                        value = subjectOptions[i];
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Searchable lists other than subject send the selected text as it appears
                        // on the button.
                        value = selStr;
                    }
                } else {
                    Spinner sp = (Spinner) panel.findViewById(R.id.search_request_spinner);
                    // A row without a spinner leaves the value as the empty string.
                    if (sp == null)
                        break;
                    // options is null only for rows filled by populateOptions, so their displayed
                    // name has to be translated to a code.
                    if (isSearchKey(searchField.key) && searchField.options == null) {
                        if (sp.getSelectedItem() != null) {
                            value = lookupCode(searchField, sp.getSelectedItem().toString(), null);
                        } else {
                            value = null;
                        }
                    } else
                        value = searchField.options[sp.getSelectedItemPosition()];
                }
                break;
            case SearchField.TEXT_SINGLE:
            case SearchField.TEXT_NUMBER:
                EditText e = (EditText) panel.findViewById(R.id.search_request_edittext);
                value = e.getText().toString();
                break;
            case SearchField.CHECK_BOX:
                CheckBox cb = (CheckBox) panel.findViewById(R.id.search_request_checkbox);
                boolean isChecked = cb.isChecked();
                value = isChecked ? "true" : "false";
        }
        return value;
    }


    /**
     * Translates a displayed choice into the code used by the search. The none and all labels pass
     * through unchanged for subject, instructionMode, acadCareer, college and campus so runSearch
     * can recognise and drop them; unknown keys and failed lookups give null. rg matters only for
     * termNo: with a group, the checked radio button's text is looked up instead of value.
     */
    private String lookupCode(SearchField searchField, String value, RadioGroup rg) {
        String code = null;
        Map<String, String> map;

        if (searchField.key.equalsIgnoreCase("subject")) {
            if (value.equalsIgnoreCase(noneLabel))
                return value;
            if (value.equalsIgnoreCase(allLabel))
                return value;
            map = subjectMap;
        } else if (searchField.key.equalsIgnoreCase("instructionMode")) {
            if (value.equalsIgnoreCase(noneLabel))
                return value;
            if (value.equalsIgnoreCase(allLabel))
                return value;
            map = instructionModeMap;
        } else if (searchField.key.equalsIgnoreCase("acadCareer")) {
            if (value.equalsIgnoreCase(noneLabel))
                return value;
            if (value.equalsIgnoreCase(allLabel))
                return value;

            // Careers are looked up for AppState.currentTerm, so this needs a current term; the
            // first career whose name equals the value, ignoring case, supplies the code.
            TreeSet<CareerResponse.Career> careers;
            careers = AppState.careersByTerm.get(AppState.currentTerm.getId());

            if (careers != null) {
                for (CareerResponse.Career c : careers) {
                    String career = c.getName();
                    if (StringUtils.isEmpty(career))
                        continue;
                    if (career.equalsIgnoreCase(value)) {
                        return c.getCode();
                    }
                }
            }
            return null;
        } else if (searchField.key.equalsIgnoreCase("termNo")) {

            // Without a radio group the term falls through to the shared map lookup at the end,
            // using the spinner's term name as key.
            if (rg == null) {
                map = termCodes;
            } else {
                RadioButton selectedRadioButton = (RadioButton) findViewById(rg.getCheckedRadioButtonId());
                if (selectedRadioButton != null) {
                    // Radio labels are built with a leading space in populateOptions, so the text
                    // is trimmed before it is used as a termCodes key.
                    String value_ = selectedRadioButton.getText().toString();
                    if (!StringUtils.isEmpty(value_))
                        return termCodes.get(value_.trim());
                }
                return null;
            }
        } else if (searchField.key.equalsIgnoreCase("college")) {
            if (value.equalsIgnoreCase(noneLabel))
                return value;
            if (value.equalsIgnoreCase(allLabel))
                return value;
            // The college code is taken from the first campus in that college's set; an empty or
            // unknown college gives null.
            if (!AppState.campusesByCollege.isEmpty()) {
                Set<CampusResponse.Campus> colleges = AppState.campusesByCollege.get(value);
                if (colleges != null) {
                    for (CampusResponse.Campus college : colleges) {
                        code = college.getCollegeCode();
                        break;
                    }
                }
            }
            return code;
        } else if (searchField.key.equalsIgnoreCase("campus")) {
            if (value.equalsIgnoreCase(noneLabel))
                return value;
            if (value.equalsIgnoreCase(allLabel))
                return value;
            // Campuses are matched by their exact display name; an unknown name gives null.
            if (!AppState.campusesByName.isEmpty()) {
                CampusResponse.Campus campus = AppState.campusesByName.get(value);

                if (campus != null) {
                    code = campus.getCode();
                }
            }
            return code;
        } else
            return null;

        // Only subject, instructionMode and termNo without a radio group reach this lookup; a name
        // that is not a key gives null.
        return map.get(value);
    }

    /**
     * Creates one row per configured field and then reveals the day, time and action sections. It
     * runs only after the term, subject and, when needed, instruction mode data has loaded,
     * because a scoped field becomes a list only when isFieldAvailable finds its data and falls
     * back to free text otherwise. Each call replaces searchViews and appends to the container.
     */
    private void buildSearchFields(LayoutInflater inflater, LinearLayout container, ConfigNode[] nodes) {
        //------------- create a row for each configured field -----------
        if (nodes != null && nodes.length > 0) {
            searchViews = new View[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                ConfigNode node = nodes[i];

                // A row is hidden only when visible is set and does not start with a lowercase
                // "t"; "false" hides it, a missing attribute shows it.
                String flag = node.getAttribute("visible");
                if (!StringUtils.isEmpty(flag) && !flag.startsWith("t")) {
                    continue;
                }

                SearchField searchField = new SearchField();
                searchField.label = node.getAttribute("displayString");
                searchField.key = node.getAttribute("key");
                String booleanFlag = node.getAttribute("boolean");
                searchField.defaultSelection = node.getAttribute("defaultselection");
                // The last field with a defaultselection attribute decides the college
                // preselection used by populateOptions.
                if (!StringUtils.isEmpty(searchField.defaultSelection)) {
                    defaultSelection = searchField.defaultSelection;
                }
                searchField.isBoolean = !StringUtils.isEmpty(booleanFlag) && booleanFlag.startsWith("t");

                boolean isBoolean = !StringUtils.isEmpty(booleanFlag) && booleanFlag.startsWith("t");

                String selectFlag = node.getAttribute("type");
                // Only rows whose type attribute starts with "s" are marked selectType, and only
                // those are copied into the request properties in runSearch.
                searchField.selectType = !StringUtils.isEmpty(selectFlag) && selectFlag.startsWith("s");

                String populatedFlag = node.getAttribute("populated");

                // isPopulated is true when the attribute is missing, empty or starts with "f", and
                // false otherwise, so populated="true" gives false.
                boolean isPopulated = !StringUtils.isEmpty(populatedFlag) && !populatedFlag.startsWith("f") ? false : true;

                // An isPopulated field with a label becomes TEXT_NUMBER, one without a label
                // TEXT_SINGLE, and any other field LIST_SINGLE; a boolean attribute starting with
                // "t" then overrides this with CHECK_BOX.
                int type = !StringUtils.isEmpty(searchField.label) && isPopulated ? SearchField.TEXT_NUMBER : isPopulated ? SearchField.TEXT_SINGLE : SearchField.LIST_SINGLE;
                searchField.type = type;
                if (isBoolean)
                    searchField.type = SearchField.CHECK_BOX;

                // scoped field without configured values: a list only when its data is available
                if (isSearchKey(searchField.key) && StringUtils.isEmpty(node.getAttribute("value")) && !isPopulated)
                    if (!isFieldAvailable(searchField.key))
                        searchField.type = SearchField.TEXT_SINGLE;
                    else
                        searchField.type = SearchField.LIST_SINGLE;

                String searchableString = node.getAttribute("searchablefield");
                // Any value containing "true" in any case makes a list searchable, except for the
                // term list, which always stays a spinner or radio group.
                if (!StringUtils.isEmpty(searchableString) && searchableString.toLowerCase().contains("true")) {
                    if (searchField.type == SearchField.LIST_SINGLE && !"termNo".equals(searchField.key))
                        searchField.searchable = true;
                }

                View newSearchView = null;
                // Lists take their items from the value attribute, while the other kinds take the
                // hint attribute.
                String options = node.getAttribute(searchField.type == SearchField.LIST_SINGLE ? "value" : "hint");
                newSearchView = addSearchRow(inflater, container, searchField, searchField.label, options, searchField.type);
                // Stored at the configuration index, so hidden fields leave null slots in
                // searchViews.
                searchViews[i] = newSearchView;

            }


        }

        // The action section is shown in every case, but day and time selection only when full
        // time range search is enabled.
        if (fullTimeRangeEnabled) {
            findViewById(R.id.search_days_container_id).setVisibility(View.VISIBLE);
            findViewById(R.id.search_time_container_id).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.search_action_container_id).setVisibility(View.VISIBLE);
        // Null listeners still make these sections clickable, so taps on their empty areas stay
        // inside them.
        findViewById(R.id.search_days_container_id).setOnClickListener(null);
        findViewById(R.id.search_time_container_id).setOnClickListener(null);
        findViewById(R.id.search_action_container_id).setOnClickListener(null);

        // Returns the form to the top after rows are added, for example after a reset rebuilds
        // them.
        if (scrollPanel != null)
            scrollPanel.smoothScrollTo(0, 0);
    }

    @Override
    protected void configureHeader(String title, String buttonLabel, OnClickListener listener) {
        TextView text = (TextView) findViewById(R.id.header_title_id);
        text.setText(title);
        text.setTextColor(Style.getTextBannerColor(this));

        RelativeLayout nav = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
        Button btn = (Button) findViewById(R.id.header_button_left_id);

        if (nav != null && AppState.useActionHeader) {
            nav.setVisibility(View.VISIBLE);
            nav.setOnClickListener(this);

        } else {
            btn.setText(buttonLabel);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(listener);
        }
    }

    //----------- progress - processing data
    @Override
    public void setProgressVisible(boolean visible) {
        // Counts overlapping tasks and changes visibility only on the transitions to 1 and to 0.
        // Two tasks in a row give 0 to 1 (show), 1 to 2, 2 to 1, then 1 to 0 (hide).
        progressCount += (visible ? 1 : -1);
        if (headerProgress == null) {
            headerProgress = findViewById(R.id.header_progress_id);
        }
        if (progressCount == 1) {
            headerProgress.setVisibility(View.VISIBLE);
        } else if (progressCount == 0) {
            headerProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isLoading() {
        // True while any task counted by setProgressVisible has not finished.
        return progressCount != 0;
    }

    @Override
    public void finish() {
        // On a phone with a host screen, finishing ends the host instead and skips this activity's
        // own finish; tablets and screens without a host finish normally.
        hideKeyboard();
        if (!DeviceUtil.isTablet(this) && AppState.hostScreen != null) {
            AppState.hostScreen.finish();
            return;
        }
        super.finish();
    }

    //-------hide keyboard method------------------------
    @Override
    public void hideKeyboard() {
        // Uses the decor view's window token so the keyboard closes whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = this.getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //------------return from the selector screen------
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only a result code of 1001 is handled and the request code is not checked. A value equal
        // to the all label in any case is rewritten to the exact label, and the chosen text is
        // also stored as a keyed tag so the next selector opens with it as the default.
        if (resultCode == 1001) {
            hideKeyboard();
            String value = data.getStringExtra("newSelection");
            if (!StringUtils.isEmpty(value) && pendingView != null) {

                if (value.equalsIgnoreCase(getString(R.string.all)))
                    value = getString(R.string.all);
                Button btn = (Button) pendingView.findViewById(R.id.searchable_spinner);
                btn.setText(value);
                pendingView.findViewById(R.id.searchable_spinner).setTag(R.id.searchable_spinner, value);

            }
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // On a tablet the current term is remembered as the saved term when it has an id, then the
        // host screen or this screen is finished.
        if (DeviceUtil.isTablet(this) && AppState.currentTerm != null)
            if (!StringUtils.isEmpty(AppState.currentTerm.getId()))
                AppState.savedTerm = AppState.currentTerm;

        if (AppState.hostScreen != null) {
            AppState.hostScreen.finish();
            return;
        }
        // Calls the base finish directly, so the host check in this class's finish is not
        // repeated.
        super.finish();
    }


    /**
     * Forwards a checkbox change to the scope rules, using the tag that addSearchRow set to the
     * field key.
     */
    public void onCheckboxClicked(View view) {

        boolean checked = ((CheckBox) view).isChecked();
        Object tag = view.getTag();
        if (scopeHandler != null) {
            scopeHandler.onValueChanged(this, tag.toString(), checked);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        RadioButton selectedRadioButton = (RadioButton) group.findViewById(checkedId);
        boolean isChecked = selectedRadioButton.isChecked();
        String value = null;
        if (selectedRadioButton.getText() != null)
            value = selectedRadioButton.getText().toString();
        if (scopeHandler != null && !StringUtils.isEmpty(value)) {

            scopeHandler.onValueChanged(this, value, isChecked);
        }

        if (!StringUtils.isEmpty(value)) {
            String termNo = termCodes.get(value.trim());

            if (!StringUtils.isEmpty(termNo)) {
                for (int i = 0; i < AppState.terms.size(); i++) {
                    BannerResponse.Banner banner = AppState.terms.get(i);
                    if (banner.getId().equalsIgnoreCase(termNo)) {
                        AppState.currentTerm = banner;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches taps for every view that registered this activity as its click listener; ids
        // without a case do nothing.
        switch (v.getId()) {
            case R.id.action_header_navigation_id: {
                // On a tablet the current term is kept as the saved term before the screen closes,
                // as in onBackPressed.
                if (DeviceUtil.isTablet(this) && AppState.currentTerm != null) {
                    if (!StringUtils.isEmpty(AppState.currentTerm.getId())) {
                        AppState.savedTerm = AppState.currentTerm;
                    }
                }
                finish();
                break;
            }
            case R.id.endtime_search: {
                showEndTimePickerDialog(v);
                break;
            }
            case R.id.starttime_search: {
                showStartTimePickerDialog(v);
                break;
            }
            case R.id.header_overflow_view_id: {
                if (!isLoading()) {
                    // The reset menu is refused while any background task is running, so a reset
                    // cannot start a second load over an unfinished one.
                    showResetMenu(v);
                }
                break;
            }
            case R.id.header_button_left_id: {
                if (DeviceUtil.isTablet(this) && AppState.currentTerm != null) {
                    if (!StringUtils.isEmpty(AppState.currentTerm.getId()))
                        AppState.savedTerm = AppState.currentTerm;
                }
                finish();
                break;
            }
            case R.id.enrollment_button2_id: {
                if (!isLoading()) {
                    // Searching needs built rows and no running task; before rows exist the tap
                    // does nothing.
                    if (searchViews != null) {
                        runSearch(searchViews);
                    }
                }
                break;
            }
            case R.id.enrollment_button1_id: {
                openPlanner(searchViews);
                break;
            }
            case R.id.tablet_modal_frame: {
                // A tap outside the modal content closes the tablet modal through the base finish,
                // bypassing the host-screen handling.
                super.finish();
                break;
            }
            case R.id.popup_list_item_id: {
                // The reset item clears all rows, days and times, hides the sections, clears
                // subjectMap and reloads terms; the rows come back when the task chain ends in
                // buildSearchFields.
                if (popupMenu.isShowing())
                    popupMenu.dismiss();
                String tag = (String) v.getTag();
                if (getString(R.string.enrollment_search_reset).equals(tag)) {
                    if (searchContainer != null) {
                        searchContainer.removeAllViews();
                    }
                    ((CheckBox) findViewById(R.id.day_checkbox1_id)).setChecked(false);
                    ((CheckBox) findViewById(R.id.day_checkbox2_id)).setChecked(false);
                    ((CheckBox) findViewById(R.id.day_checkbox3_id)).setChecked(false);
                    ((CheckBox) findViewById(R.id.day_checkbox4_id)).setChecked(false);
                    ((CheckBox) findViewById(R.id.day_checkbox5_id)).setChecked(false);
                    ((CheckBox) findViewById(R.id.day_checkbox6_id)).setChecked(false);
                    ((CheckBox) findViewById(R.id.day_checkbox7_id)).setChecked(false);
                    findViewById(R.id.day_checkbox1_id).setEnabled(true);
                    findViewById(R.id.day_checkbox2_id).setEnabled(true);
                    findViewById(R.id.day_checkbox3_id).setEnabled(true);
                    findViewById(R.id.day_checkbox4_id).setEnabled(true);
                    findViewById(R.id.day_checkbox5_id).setEnabled(true);
                    findViewById(R.id.day_checkbox6_id).setEnabled(true);
                    findViewById(R.id.day_checkbox7_id).setEnabled(true);

                    ((Button) findViewById(R.id.starttime_search)).setText("");
                    ((Button) findViewById(R.id.endtime_search)).setText("");
                    findViewById(R.id.starttime_search).setEnabled(true);
                    findViewById(R.id.endtime_search).setEnabled(true);
                    findViewById(R.id.search_days_container_id).setVisibility(View.GONE);
                    findViewById(R.id.search_time_container_id).setVisibility(View.GONE);
                    findViewById(R.id.search_action_container_id).setVisibility(View.GONE);
                    // subjectMap must be cleared before reloading, because CourseDataTask joins
                    // codes for an existing name and would otherwise turn "MA" into "MA~~MA".
                    subjectMap.clear();

                    TermListTask termTask = new TermListTask(this, url);
                    termTask.execute();
                }
                break;
            }
            case R.id.searchable_spinner: {
                if (!isLoading()) {
                    //Click on subject control ,store it in temp View
                    pendingView = v;
                    String key = (String) v.getTag();
                    String defaultValue = (String) v.getTag(R.id.searchable_spinner);

                    String title = null;
                    for (int i = 0; i < searchViews.length; i++) {
                        View searchView = searchViews[i];
                        if (searchView == null)
                            continue;
                        SearchField field = (SearchField) searchView.getTag();
                        if (field.key.equalsIgnoreCase(key)) {
                            title = field.label;
                            // Puts this row's own option list back into the shared
                            // AppState.subjectOptions, which another searchable row may have
                            // overwritten since this row was built.
                            if (field.options != null) {
                                AppState.subjectOptions.clear();
                                for (String opt : field.options)
                                    AppState.subjectOptions.add(opt);
                            }
                            break;
                        }
                    }
                    //go to sub page
                    Intent intent = new Intent(this, SearchSelectorScreen.class);
                    if (!StringUtils.isEmpty(title)) {
                        intent.putExtra("com.dub.app.banner_title", title);
                    }

                    if (!StringUtils.isEmpty(defaultValue)) {
                        intent.putExtra("com.dub.app.refresh", defaultValue);
                    }
                    // Request code 1001 is the same value that onActivityResult checks as the
                    // result code.
                    startActivityForResult(intent, 1001);
                }

                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        EventTracker.getInstance().trackEventName(EventTracker.searchCoursesEvent);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.screen_enrollment_search);

        //--------------get banner title------------
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        if (title == null) {
            title = getString(R.string.enrollment_title);
        }

        String enroll = getIntent().getStringExtra("com.dub.app.class.enroll");
        swsMode = false;
        // Only an enroll extra equal to "SW", in any case, turns swsMode on; runSearch then sends
        // "SWS" instead of "A" to the class list.
        if (enroll != null && enroll.equalsIgnoreCase("SW")) swsMode = true;

        //-------------set prevent events under current page
        findViewById(R.id.top_main_layout).setOnClickListener(null);

        // The labels are set before any task starts, since populateOptions and lookupCode depend
        // on them.
        noneLabel = getString(R.string.none);
        allLabel = getString(R.string.all);

        //--------------tablet change bar title "back" to "close"
        int backIcon = R.string.back;
        // A modal tablet screen shows "close" instead of "back" and reports the modal as open;
        // onDestroy reports it closed.
        if (DeviceUtil.isTablet(this) && DeviceUtil.isModal(getIntent())) {
            DeviceUtil.getInstance().onModalOpened();
            backIcon = R.string.close;
        }
        setHeader(title, getString(backIcon), this);

        //You can turn on scoped listeners
        scopeHandler = new ScopeManager(this, R.raw.enrollment_search);
        // Scope rules are read from a raw resource and later drive applyScopeAction.
        scopeHandler.load();

        //-------------------get schoolCode
        String info = AppCache.getInstance().get("com.dub.app.info_organization");
        // The first space-separated word of the cached organization info becomes the default
        // college match, so "North Campus" would give "North".
        if (!StringUtils.isEmpty(info))
            defaultSelection = info.split(" ")[0];

        inflater = getLayoutInflater();
        searchContainer = (LinearLayout) findViewById(R.id.search_container_id);
        //------------get data and analysis xml.config
        ConfigNode configNode = parseConfigXml(AppState.getConfig("com.dub.app.config"));
        ConfigKeys configKeys = new ConfigKeys(configNode);
        ConfigNode enrollmentNode = configKeys.getEnrollmentNode();

        // The enrollment node must provide scopingFields; the loop below reads its length without
        // a null check.
        scopingFields = enrollmentNode.getChildren("scopingFields");
        fullTimeRangeEnabled = isFullTimeRangeEnabled(enrollmentNode);

        //----------
        findViewById(R.id.enrollment_button2_id).setOnClickListener(this);
        TextView tableText = (TextView) findViewById(R.id.enrollment_button2_id);
        tableText.setText(getString(R.string.enrollment_search));
        findViewById(R.id.enrollment_button2_id).setEnabled(true);

        findViewById(R.id.enrollment_button1_id).setVisibility(View.GONE);

        // New maps are made on every create; since they are static, they replace those of any
        // other instance, and the tasks started below fill them.
        termCodes = new TreeMap<String, String>();
        subjectMap = new TreeMap<String, String>();
        instructionModeMap = new TreeMap<String, String>();


        url = enrollmentNode.getAttribute("url");

        Button startButton = (Button) findViewById(R.id.starttime_search);
        if (startButton != null) {
            // Tinting depends on the style, but the arrow icon and click listener in the following
            // block are set in every case.
            if (Style.hasButtonTint())
                ThemeTintUtils.tintButton(startButton, Style.getButtonTintColor(startButton.getContext()));
            {
                startButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_circle, 0);
                startButton.setOnClickListener(this);
            }
        }
        Button endButton = (Button) findViewById(R.id.endtime_search);
        if (endButton != null) {
            if (Style.hasButtonTint())
                ThemeTintUtils.tintButton(endButton, Style.getButtonTintColor(endButton.getContext()));
            {
                endButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_circle, 0);
                endButton.setOnClickListener(this);
            }
        }

        // On tablets the modal frame and its content both take taps: the frame closes the screen
        // in onClick, and the content has no case there, so its taps stop without closing it.
        View tv = findViewById(R.id.tablet_modal_frame);
        View tc = findViewById(R.id.tablet_modal_content);
        if (tv != null && tc != null) {
            tv.setOnClickListener(this);
            tc.setOnClickListener(this);
        }

        if (AppState.useActionHeader) {
            // The overflow icon is tinted with the action bar overflow color and opens the reset
            // menu through onClick.
            LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
            LinearLayout layout = (LinearLayout) findViewById(R.id.header_overflow_id);
            layout.setVisibility(View.VISIBLE);

            ImageView v = (ImageView) findViewById(R.id.header_overflow_view_id);
            Drawable overflowFg = getResources().getDrawable(R.drawable.icon_action_overflow);

            overflowFg.setColorFilter(colorFilter);
            v.setImageDrawable(overflowFg);

            v.setOnClickListener(this);
            v.setVisibility(View.VISIBLE);
        }

        // Scans the configured fields to decide which extra data must load before the rows are
        // built.
        for (int i = 0; i < scopingFields.length; i++) {
            ConfigNode fieldNode = scopingFields[i];

            String key = fieldNode.getAttribute("key");
            String populatedFlag = fieldNode.getAttribute("populated");

            boolean isPopulated = !StringUtils.isEmpty(populatedFlag) && !populatedFlag.startsWith("f") ? false : true;

            if (isSearchKey(key) && key.equalsIgnoreCase("instructionMode") && StringUtils.isEmpty(fieldNode.getAttribute("value")) && !isPopulated)
                loadInstructionModes = true;

            if (isSearchKey(key) && key.equalsIgnoreCase("acadCareer") && StringUtils.isEmpty(fieldNode.getAttribute("value")) && !isPopulated)
                loadAcadCareers = true;
        }
        scrollPanel = (ScrollView) findViewById(R.id.mainScrollPanel);

        // Starts the load chain: terms, then careers and subjects, then instruction modes if
        // needed, ending in buildSearchFields.
        TermListTask termTask = new TermListTask(this, url);
        termTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared calendars makes pickers on the next screen start from the current
        // time.
        timeCalendars.clear();
        if (DeviceUtil.isTablet(this) && DeviceUtil.isModal(getIntent()))
            DeviceUtil.getInstance().onModalClosed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing a dialog that uses this listener closes the whole screen.
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
        // Only spinners tagged in addSearchRow reach the scope and refill logic; their tag is the
        // field key.
        String value = parentView.getItemAtPosition(position).toString();
        selectedView.getTag();

        Object pTag = parentView.getTag();
        if (pTag != null && scopeHandler != null)
            scopeHandler.onSelectionChanged(this, pTag.toString());

        // Choosing a college refills the campus spinner with that college's campuses, adding the
        // all label first when there is more than one. Choosing none, all or nothing empties the
        // campus list and disables the campus row.
        if (pTag != null && pTag.toString().equals("college")) {
            if (searchViews != null) {
                if (StringUtils.isEmpty(value) || value.equalsIgnoreCase(noneLabel) || value.equalsIgnoreCase(allLabel)) {
                    for (int i = 0; i < searchViews.length; i++) {
                        View searchView = searchViews[i];
                        if (searchView == null)
                            continue;
                        SearchField field = (SearchField) searchView.getTag();
                        if (field.key.equalsIgnoreCase("campus")) {
                            field.adapter.clear();
                            break;
                        }
                    }

                    applyScopeAction("campus", "disable");
                    return;
                } else
                    applyScopeAction("campus", "enable");

                for (int i = 0; i < searchViews.length; i++) {
                    View searchView = searchViews[i];
                    if (searchView == null)
                        continue;
                    SearchField field = (SearchField) searchView.getTag();
                    if (field.key.equalsIgnoreCase("campus")) {
                        field.adapter.clear();
                        if (!AppState.campusesByCollege.isEmpty()) {
                            Set<CampusResponse.Campus> colleges = AppState.campusesByCollege.get(value);
                            if (colleges != null) {
                                if (colleges.size() > 1)
                                    field.adapter.add(allLabel);

                                for (CampusResponse.Campus college : colleges) {
                                    field.adapter.add(college.getName());
                                }
                            }
                        }
                    }
                }
            }
            return;
        } else if (pTag != null && pTag.toString().equals("termNo")) {
            if (searchViews != null) {
                if (!StringUtils.isEmpty(value)) {
                    String termNo = termCodes.get(value);
                    if (!StringUtils.isEmpty(termNo)) {
                        for (int i = 0; i < AppState.terms.size(); i++) {
                            BannerResponse.Banner banner = AppState.terms.get(i);
                            if (banner.getId().equalsIgnoreCase(termNo)) {
                                AppState.currentTerm = banner;
                                break;
                            }
                        }
                    }

                    for (int i = 0; i < searchViews.length; i++) {
                        View searchView = searchViews[i];
                        if (searchView == null)
                            continue;
                        SearchField field = (SearchField) searchView.getTag();
                        if (field.key.equalsIgnoreCase("acadCareer")) {
                            field.adapter.clear();
                            TreeSet<CareerResponse.Career> careers;

                            // The careers for the new term are looked up after currentTerm was
                            // updated above, so the list matches the chosen term.
                            careers = AppState.careersByTerm.get(AppState.currentTerm.getId());

                            if (careers != null) {
                                if (careers.size() > 1)
                                    field.adapter.add(allLabel);

                                for (CareerResponse.Career c : careers) {
                                    field.adapter.add(c.getName());
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        // On resume the term row is reset to the current term, and termCodes and the shared
        // subject options are rebuilt if they were lost.
        super.onResume();
        setScreenActive(true);
        try {
            if (searchViews != null) {
                for (int i = 0; i < searchViews.length; i++) {
                    View searchView = searchViews[i];
                    if (searchView == null)
                        continue;
                    SearchField field = (SearchField) searchView.getTag();
                    if (field.key.equalsIgnoreCase("termNo")) {
                        int index = 0;
                        boolean found = false;
                        // Finds the position of the current term in termOptions; if it is not
                        // listed, the first term is selected. Radio buttons use their position as
                        // id, so the position also finds the button.
                        for (BannerResponse.Banner banner : AppState.termOptions) {

                            String bannerId = banner.getId();
                            if (!StringUtils.isEmpty(bannerId)
                                    && bannerId.equalsIgnoreCase(AppState.currentTerm.getId())) {
                                found = true;
                                break;
                            }
                            index++;
                        }
                        // fall back to the first term when the current one is not listed
                        if (!found)
                            index = 0;

                        RadioGroup rg = (RadioGroup) searchView.findViewById(R.id.search_radio_group);
                        if (rg != null) {
                            RadioButton selectedButton = (RadioButton) rg.findViewById(index);
                            if (selectedButton != null)
                                selectedButton.setChecked(true);
                            else {
                                Spinner spn = (Spinner) searchView.findViewById(R.id.search_request_spinner);
                                if (spn != null)
                                    spn.setSelection(index);
                            }
                            searchView.invalidate();
                        }
                    }
                }
            }

            // Refills termCodes under the same class lock that TermListTask uses while it fills
            // the map in the background.
            if (subjectMap.isEmpty() && !AppState.termOptions.isEmpty()) synchronized (EnrollmentSearchScreen.class) {
                ListSorter.sortWith(AppState.termOptions, new Comparators.TermComparator());

                for (BannerResponse.Banner banner : AppState.termOptions) {
                    String bannerName = banner.getName();
                    termCodes.put(bannerName, banner.getId());
                }
            }

            // Rebuilds the shared selector list in "code - name" form when it was emptied but
            // subjects are known; unlike addSearchRow, duplicates are not skipped here.
            if (AppState.subjectOptions.isEmpty() && !subjectMap.isEmpty()) {
                Set<String> keylist_ = subjectMap.keySet();
                String valuestr_ = "";
                for (String key_ : keylist_) {
                    valuestr_ = subjectMap.get(key_);
                    if (valuestr_.contains("|")) {
                        String[] valueStr_arr = valuestr_.split(multiValueSeparator);
                        for (int i = 0; i < valueStr_arr.length; i++) {
                            String tmpSubject = valueStr_arr[i] + " - " + key_;
                            AppState.subjectOptions.add(tmpSubject);
                        }
                    } else {
                        if (valuestr_.contains("~~")) {
                            String[] valueStr_arr = valuestr_.split("~~");
                            for (int i = 0; i < valueStr_arr.length; i++) {
                                String tmpSubject = valueStr_arr[i] + " - " + key_;
                                AppState.subjectOptions.add(tmpSubject);
                            }
                        } else {
                            String tmpSubject = valuestr_ + " - " + key_;
                            AppState.subjectOptions.add(tmpSubject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while restoring is only logged, so the screen still resumes.
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A selector result that arrives after a restart has no button to write into.
        pendingView = null;
        if (scrollPanel != null)
            scrollPanel.smoothScrollTo(0, 0);

    }

    //end time picker
    public void showEndTimePickerDialog(View v) {
        // The picker is added as a fragment tagged by button; committing with state loss avoids an
        // exception when the activity state has already been saved.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment fMap = TimePickerFragment.newInstance(R.id.endtime_search);
        String dialogName = "EndTimePicker";
        ft.add(fMap, dialogName);
        ft.commitAllowingStateLoss();
    }

    //Start Time picker
    public void showStartTimePickerDialog(View v) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment fMap = TimePickerFragment.newInstance(R.id.starttime_search);
        String dialogName = "StartTimePicker";

        ft.add(fMap, dialogName);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void startActivity(Intent intent) {
        // route through the host screen when there is one
        if (AppState.hostScreen != null) {
            AppState.hostScreen.openScreen(intent);
            return;
        }

        super.startActivity(intent);
    }

    /**
     * Loads instruction modes, copies them into instructionModeMap off the main thread, then
     * builds the form rows. It is the last step of the load chain when loadInstructionModes is
     * set.
     */
    private static class InstructionModeTask extends EnrollmentTasks.FetchInstructionModesTask
    {
        private EnrollmentSearchScreen screen;
        private LinearLayout container;
        LayoutInflater inflater;

        InstructionModeTask(EnrollmentSearchScreen screen, LinearLayout container, LayoutInflater inflater, String url, String institution, boolean bypassCache) {
            super(screen, url, institution, bypassCache);
            this.screen = screen;
            this.container = container;
            this.inflater = inflater;
        }

        @Override
        protected Map<String, String> loadInBackground(Object... params) {
            Map<String, String> modes = super.loadInBackground(params);
            // Copies from AppState.instructionModes rather than from the returned map, so whatever
            // the base load stored there is what the spinner shows.
            if (!AppState.instructionModes.isEmpty()) {
                for (Map.Entry entry : AppState.instructionModes.entrySet()) {
                    ((Map) instructionModeMap).put(entry.getKey(), entry.getValue());
                }
            }
            return modes;
        }

        protected void handleResult(Map<String, String> result) {
            // A finishing screen is left alone; otherwise the progress count taken in onPreExecute
            // is released and the rows are built.
            if (!screen.isFinishing()) {
                screen.setProgressVisible(false);
                screen.buildSearchFields(inflater, container, EnrollmentSearchScreen.scopingFields);

                // The inflater reference is dropped after use, so the task no longer holds it.
                inflater = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Routes the background step through the overridden loadInBackground so the map
            // copying above takes place.
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Hands the result to handleResult on the main thread.
            handleResult((Map) result);
        }

        @Override
        protected void onPreExecute() {
            screen.setProgressVisible(true);
        }
    }

    /**
     * Loads the terms, then sorts AppState.termOptions and rebuilds termCodes under the class lock
     * in the background; on completion it starts loadSearchData.
     */
    private class TermListTask extends EnrollmentTasks.FetchTermsTask
    {
        private EnrollmentSearchScreen owner;

        TermListTask(EnrollmentSearchScreen owner, String url) {
            super(owner, url);
            this.owner = owner;
        }

        @Override
        protected List<BannerResponse.Banner> loadInBackground(Object... arg0)
        {
            List<BannerResponse.Banner> result = super.loadInBackground(arg0);
            if(!AppState.termOptions.isEmpty()) synchronized (EnrollmentSearchScreen.class) {
                ListSorter.sortWith(AppState.termOptions, new Comparators.TermComparator());

                for (BannerResponse.Banner banner : AppState.termOptions) {
                    String bannerName = banner.getName();
                    termCodes.put(bannerName, banner.getId());
                }
            }
            return result;
        }

        protected void handleResult(List<BannerResponse.Banner> result)
        {
            // Skips the follow-up loads when the screen is already finishing.
            if (!owner.isFinishing()) {
                owner.setProgressVisible(false);

                // load subject list to screen
                owner.loadSearchData();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((List) result);
        }

        @Override
        protected void onPreExecute()
        {
            owner.setProgressVisible(true);
        }
    }

    @Override
    public void applyScopeAction(String key, String value) {
        if (key.equalsIgnoreCase("day")) {
            if (value.equalsIgnoreCase("disable")) {
                setDayCheckboxesEnabled(false);
            } else {
                setDayCheckboxesEnabled(true);
            }
            return;
        } else if (key.equalsIgnoreCase("time")) {
            if (value.equalsIgnoreCase("disable")) {
                setTimeButtonsEnabled(false);
            } else {
                setTimeButtonsEnabled(true);
            }
            return;
        }

        // searchViews must already be built when a row key arrives here.
        for (int i = 0; i < searchViews.length; i++) {
            View searchView = searchViews[i];
            if (searchView == null)
                continue;
            SearchField field = (SearchField) searchView.getTag();
            if (field.key.equalsIgnoreCase(key)) {
                if (value.equalsIgnoreCase("disable")) {
                    field.enabled = false;
                    setFieldEnabled(field, searchView, false);
                } else if (value.equalsIgnoreCase("enable")) {
                    field.enabled = true;
                    setFieldEnabled(field, searchView, true);
                }
                break;
            }
        }
    }

    /**
     * Enables or disables the widget that the row actually shows, chosen by field type; unknown
     * types are ignored.
     */
    private void setFieldEnabled(SearchField field, View searchView, boolean enabled) {
        int id = 0;
        switch (field.type) {
            case SearchField.TEXT_NUMBER:
            case SearchField.TEXT_SINGLE:
                id = R.id.search_request_edittext;
                break;
            case SearchField.LIST_SINGLE:
                // A termNo list with 1 to 3 terms sets its radio group and its spinner. With 4 or more
                // terms, or none, it is treated as a spinner or selector button.
                if (field.key.equalsIgnoreCase("termNo") && !termCodes.isEmpty() && termCodes.size() <= 3) {
                    RadioGroup rg = (RadioGroup) searchView.findViewById(R.id.search_radio_group);
                    if (rg != null)
                        rg.setEnabled(enabled);
                    Spinner termSp = (Spinner) searchView.findViewById(R.id.search_request_spinner);
                    if (termSp != null)
                        termSp.setEnabled(enabled);
                    return;
                } else if (!field.searchable) {
                    id = R.id.search_request_spinner;
                    Spinner sp = (Spinner) searchView.findViewById(id);
                    if (sp != null)
                        sp.setEnabled(enabled);
                    return;
                } else
                    id = R.id.searchable_spinner;
                break;
            case SearchField.CHECK_BOX:
                id = R.id.search_request_checkbox;
                break;
            default:
                return;
        }

        // Every case that reaches this line sets an id for a widget present in the row.
        searchView.findViewById(id).setEnabled(enabled);
    }

    /**
     * Gives the spinner a new adapter and fills it for the field's key. Subject and instruction
     * mode lists start with the none label, followed by names in sorted order from their TreeMaps;
     * other lists add the all label only when there is more than one entry.
     */
    private void populateOptions(SearchField searchField, Spinner sp, RadioGroup rg) {
        if (sp != null) {
            searchField.adapter = new ArrayAdapter<CharSequence>(this, R.layout.holo_simple_spinner_item);
            searchField.adapter.setDropDownViewResource(R.layout.widget_spinner_text);

            sp.setAdapter(searchField.adapter);
        }

        if (searchField.key.equalsIgnoreCase("subject")) {
            if (sp != null)
                sp.setPrompt(getString(R.string.select) + " " + searchField.label);
            //add none option for subject field
            searchField.adapter.add(noneLabel);
            Set<String> keyList_ = subjectMap.keySet();
            keyList_.iterator();
            for (String key : keyList_) {
                searchField.adapter.add(key);
            }

        } else if (searchField.key.equalsIgnoreCase("acadCareer")) {
            if (sp != null)
                sp.setPrompt(getString(R.string.select) + " " + searchField.label);

            TreeSet<CareerResponse.Career> careers;
            // Careers come from the current term, so this needs AppState.currentTerm to be set.
            careers = AppState.careersByTerm.get(AppState.currentTerm.getId());

            if (careers != null) {
                if (careers.size() > 1)
                    searchField.adapter.add(allLabel);
                for (CareerResponse.Career c : careers) {
                    searchField.adapter.add(c.getName());
                }
            }
        } else if (searchField.key.equalsIgnoreCase("instructionMode")) {
            if (sp != null)
                sp.setPrompt(getString(R.string.select) + " " + searchField.label);

            //add none option for instruction mode field
            searchField.adapter.add(noneLabel);
            Set<String> keyList_ = instructionModeMap.keySet();
            keyList_.iterator();
            for (String key : keyList_) {
                searchField.adapter.add(key);
            }

        } else if (searchField.key.equalsIgnoreCase("termNo")) {
            // radio buttons when a group is given, otherwise spinner items
            int selIndex_ = 0;
            RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.FILL_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            int index_ = 0;
            for (BannerResponse.Banner tmpb : AppState.termOptions) {
                String bannerId = tmpb.getId();
                if (!StringUtils.isEmpty(bannerId)
                        && bannerId.equalsIgnoreCase(AppState.currentTerm.getId())) {
                    selIndex_ = index_;
                    break;
                }
                index_++;
            }
            index_ = 0;
            for (BannerResponse.Banner banner : AppState.termOptions) {
                if (rg != null) {
                    RadioButton radioBtn = (RadioButton) inflater.inflate(R.layout.widget_radio_button_item, null);
                    if (radioBtn != null) {
                        // Each button's id is its position, which lets onResume find it again with
                        // findViewById(index).
                        radioBtn.setId(index_);
                        if (selIndex_ == index_)
                            radioBtn.setChecked(true);
                        radioBtn.setText(" " + banner.getName());
                        radioBtn.setTextColor(Color.BLACK);
                        rg.addView(radioBtn, index_, rprms);
                        index_++;
                    }
                } else
                    searchField.adapter.add(banner.getName());
            }
            if (rg == null && sp != null) {
                sp.setPrompt(getString(R.string.select) + " " + searchField.label);
                sp.setSelection(selIndex_);
            }
        } else if (searchField.key.equalsIgnoreCase("college")) {
            if (sp != null)
                sp.setPrompt(getString(R.string.select) + " " + searchField.label);

            // A college whose name contains defaultSelection, ignoring case, is preselected.
            // selIndex is the adapter count before adding that college, so with the all label
            // first and keys East and North, a default of "north" selects position 2.
            if (!AppState.campusesByCollege.isEmpty()) {
                if (AppState.campusesByCollege.size() > 1)
                    searchField.adapter.add(allLabel);

                int selIndex = 0;
                for (String key : AppState.campusesByCollege.keySet()) {
                    if (StringUtils.isEmpty(defaultSelection) || selIndex != 0 || !key.toLowerCase().contains(defaultSelection.toLowerCase())) {
                        searchField.adapter.add(key);
                    } else {
                        selIndex = searchField.adapter.getCount();
                        searchField.adapter.add(key);
                    }
                }
                if (sp != null)
                    sp.setSelection(selIndex);
            }
        } else if (searchField.key.equalsIgnoreCase("campus")) {
            if (sp != null)
                sp.setPrompt(getString(R.string.select) + " " + searchField.label);

            // With exactly one college, that college's campuses are listed, preceded by the none
            // label when it has more than one campus. Otherwise every campus by name is listed,
            // preceded by the all label when there are several.
            if (!AppState.campusesByCollege.isEmpty() && AppState.campusesByCollege.size() == 1) {
                for (TreeSet<CampusResponse.Campus> campuses : AppState.campusesByCollege.values()) {
                    if (AppState.campusesByCollege.size() == 1 && campuses.size() > 1)
                        searchField.adapter.add(noneLabel);
                    if (AppState.campusesByCollege.size() > 1)
                        searchField.adapter.add(allLabel);
                    for (CampusResponse.Campus campus : campuses) {
                        searchField.adapter.add(campus.getName());
                    }
                }
            } else if (!AppState.campusesByName.isEmpty()) {
                if (AppState.campusesByName.size() > 1)
                    searchField.adapter.add(allLabel);
                for (CampusResponse.Campus campus : AppState.campusesByName.values()) {
                    searchField.adapter.add(campus.getName());

                }
            }
        }


    }


    /**
     * Opens the planner with the term from a selectType termNo row, if there is one, and with the
     * current term's academic career.
     */
    private void openPlanner(View[] searchViews) {
        String termNo = null;

        for (int i = 0; i < searchViews.length; i++) {
            if (searchViews[i] == null)
                continue;
            SearchField field = (SearchField) searchViews[i].getTag();
            String value = readFieldValue(field, searchViews[i]);

            if (field.selectType && !StringUtils.isEmpty(value) && field.key.equalsIgnoreCase("termNo")) {
                termNo = value;
            }
        }

        // The planner is opened through the overridden startActivity, so it goes through the host
        // screen when present.
        Intent planner = new Intent(this, ca.torvotix.naitmobileprod.ui.EnrollmentPlannerScreen.class);
        if (!StringUtils.isEmpty(termNo)) {
            planner.putExtra("com.dub.app.class.termNo", termNo);
        }

        planner.putExtra("com.dub.app.class.acadCareer", AppState.currentTerm.getAcadCareer());

        planner.putExtra("track", "My Planner");
        startActivity(planner);

        EventTracker.getInstance().trackEventName("My Planner");
    }

    /**
     * Returns the parsed root node, or null for a null or empty string; the stream is closed
     * whether parsing succeeds or throws.
     */
    public static ConfigNode parseConfigXml(String xml) {
        ByteArrayInputStream bais = null;
        if (!StringUtils.isEmpty(xml)) {
            try {
                // getBytes uses the platform default charset.
                bais = new ByteArrayInputStream(xml.getBytes());
                return new DomParser().parseDom(bais);
            } finally {
                AppUtils.closeQuietly(bais);
            }
        }
        return null;
    }

    /**
     * Compares the key with each entry of searchKeys ignoring case; null or empty keys are never
     * search keys.
     */
    public static boolean isSearchKey(String key) {
        if (StringUtils.isEmpty(key))
            return false;
        boolean succ = false;
        for (int i = 0; i < searchKeys.length; i++) {
            if (key.equalsIgnoreCase(searchKeys[i]))
                succ = true;
        }
        return succ;
    }

    /**
     * Reports whether the data behind a scoped key has loaded. acadCareer only needs careers for
     * some term, and keys not listed count as available.
     */
    private boolean isFieldAvailable(String key) {
        if (key.equalsIgnoreCase("termNo") && termCodes.isEmpty())
            return false;
        else if (key.equalsIgnoreCase("college") && AppState.campusesByCollege.isEmpty())
            return false;
        else if (key.equalsIgnoreCase("campus") && AppState.campusesByName.isEmpty())
            return false;
        else if (key.equalsIgnoreCase("subject") && subjectMap.isEmpty())
            return false;
        else if (key.equalsIgnoreCase("instructionMode") && instructionModeMap.isEmpty())
            return false;
        else if (key.equalsIgnoreCase("acadCareer") && AppState.careersByTerm.isEmpty())
            return false;
        return true;
    }

    /**
     * Builds two collections: searchCriteria gets every row's value, including none and all
     * labels, for rule validation, while props gets only meaningful values and becomes
     * AppState.searchParameters under "searchparameters". It then validates when rules exist and
     * opens the results.
     */
    private void runSearch(View[] searchViews) {
        // Clearing the shown classes makes the results screen start from an empty list.
        if (ClassesScreen.displayedClasses != null) {
            ClassesScreen.displayedClasses.clear();
        }

        String termNo = null;
        //Here create the request parameters
        Hashtable<String, String> props = new Hashtable<String, String>();
        JsonDocument searchCriteria = new JsonDocument(new Hashtable());
        if (!StringUtils.isEmpty(EnrollmentScreen.getInstitution())) {
            searchCriteria.put("institution", EnrollmentScreen.getInstitution());
            props.put("institution", EnrollmentScreen.getInstitution());
        }
        String acadCareer = AppState.currentTerm.getAcadCareer();
        // flag stays true only when no row has the acadCareer key; then the current term's career
        // is added to props.
        boolean flag = true;

        //Add the field value into request and cache
        for (int i = 0; i < searchViews.length; i++) {
            if (searchViews[i] == null)
                continue;
            SearchField field = (SearchField) searchViews[i].getTag();
            String value = readFieldValue(field, searchViews[i]);

            searchCriteria.put(field.key, value);
            if (field.key.equalsIgnoreCase("termNo"))
                termNo = value;
            if (field.key.equalsIgnoreCase("acadCareer"))
                flag = false;
            // Only enabled selectType rows with a non-empty value other than the none or all label
            // go into props; a boolean row sends "Y" for "true" and "F" otherwise.
            if (field.selectType && field.enabled && !StringUtils.isEmpty(value) && !value.equalsIgnoreCase(noneLabel) && !value.equals(allLabel)) {
                //Just add specific letter (Y or F) to the request if it is a boolean element
                if (field.isBoolean)
                    value = value.equalsIgnoreCase("true") ? "Y" : "F";
                props.put(field.key, value);
            }
        }
        //----add cached item acadCareer in scoping
        if (flag && !StringUtils.isEmpty(acadCareer))
            props.put("acadCareer", acadCareer);

        // The first day checkbox's enabled state stands for all seven, since
        // setDayCheckboxesEnabled always changes them together.
        boolean state = findViewById(R.id.day_checkbox1_id).isEnabled();

        boolean monStr = ((CheckBox) findViewById(R.id.day_checkbox1_id)).isChecked();
        boolean tuestr = ((CheckBox) findViewById(R.id.day_checkbox2_id)).isChecked();
        boolean wedstr = ((CheckBox) findViewById(R.id.day_checkbox3_id)).isChecked();
        boolean thurstr = ((CheckBox) findViewById(R.id.day_checkbox4_id)).isChecked();
        boolean fristr = ((CheckBox) findViewById(R.id.day_checkbox5_id)).isChecked();
        boolean satstr = ((CheckBox) findViewById(R.id.day_checkbox6_id)).isChecked();
        boolean sunstr = ((CheckBox) findViewById(R.id.day_checkbox7_id)).isChecked();

        //--------------------------------------------Adding the day in the request---
        if (monStr && state) {

            searchCriteria.put("monday", "Y");
            props.put("monday", "Y");
        }
        if (tuestr && state) {
            searchCriteria.put("tuesday", "Y");
            props.put("tuesday", "Y");
        }
        if (wedstr && state) {
            searchCriteria.put("wednesday", "Y");
            props.put("wednesday", "Y");
        }
        if (thurstr && state) {
            searchCriteria.put("thursday", "Y");
            props.put("thursday", "Y");
        }
        if (fristr && state) {
            searchCriteria.put("friday", "Y");
            props.put("friday", "Y");
        }
        if (satstr && state) {
            searchCriteria.put("saturday", "Y");
            props.put("saturday", "Y");
        }
        if (sunstr && state) {
            searchCriteria.put("sunday", "Y");
            props.put("sunday", "Y");
        }
        //--------------------------------------------START Time / end time ---------------------------------------------
        String startTime = null;
        String endTime = null;

        //-------This get start Time value from Time button
        if (findViewById(R.id.starttime_search) != null && findViewById(R.id.starttime_search).isEnabled()) {
            Button stTime = (Button) findViewById(R.id.starttime_search);
            startTime = stTime.getText().toString();

            if (!StringUtils.isEmpty(startTime)) {
                searchCriteria.put("startTime", startTime.trim());
                props.put("startTime", startTime.trim());
            }
        }
        //-------This get end Time value from Time button
        if (findViewById(R.id.endtime_search) != null && findViewById(R.id.endtime_search).isEnabled()) {
            Button etTime = (Button) findViewById(R.id.endtime_search);
            endTime = etTime.getText().toString();

            if (!StringUtils.isEmpty(endTime)) {
                searchCriteria.put("endTime", endTime.trim());
                props.put("endTime", endTime.trim());
            }
        }

        // classType "Y" is added to every request.
        props.put("classType", "Y");
        AppState.searchParameters = new JsonDocument(new Hashtable());
        try {
            AppState.searchParameters.put("searchparameters", props);
        } catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        // The full parameter set is written to the error log on every search.
        Log.e(" Search Criteria == ", AppState.searchParameters.toString());

        String bnTitle = this.getString(R.string.add_enrollment_title);
        // A chosen term becomes the current term; without one, termNo falls back to the current
        // term's name instead of an id.
        if (!StringUtils.isEmpty(termNo)) {
            if (DeviceUtil.isTablet(this))
                bnTitle = this.getString(R.string.search_result_title);

            for (int i = 0; i < AppState.terms.size(); i++) {
                BannerResponse.Banner banner = AppState.terms.get(i);
                if (banner.getId().equalsIgnoreCase(termNo)) {
                    AppState.currentTerm = banner;
                    break;
                }
            }
        } else
            termNo = AppState.currentTerm.getName();

        Log.e(" DoSearch -- ", " mTitle = " + bnTitle);
        Intent result = null;
        // When rules exist the criteria must pass validation, or an error dialog is shown and
        // nothing opens. Otherwise both branches open the same screens: tablets return the intent
        // with result code 1000 and finish, phones open the class list.
        if (scopeHandler.hasRules()) {
            //----------> validate against the scope rules
            if (!scopeHandler.validate(searchCriteria, AppState.searchParameters)) {
                showErrorDialog(scopeHandler.getErrorMessage());
                return;
            }

            if (DeviceUtil.isTablet(this)) {
                result = new Intent(this, TabletEnrollmentScreen.class);
                if (!StringUtils.isEmpty(termNo)) {
                    result.putExtra("com.dub.app.class.termNo", termNo);
                }
                result.putExtra("com.dub.app.banner_title", bnTitle);
                result.putExtra("track", "Course Registration");
                setResult(1000, result);
                hideKeyboard();
                finish();
            } else {
                result = new Intent(this, ClassesScreen.class);
                result.putExtra("com.dub.app.class.enroll", swsMode ? "SWS" : "A");
                result.putExtra("com.dub.app.banner_title", bnTitle);
                if (!StringUtils.isEmpty(termNo)) {
                    result.putExtra("com.dub.app.class.termNo", termNo);
                }
                result.putExtra("track", "Search Courses");
                hideKeyboard();
                startActivity(result);
            }
        } else {
            if (DeviceUtil.isTablet(this)) {
                result = new Intent(this, TabletEnrollmentScreen.class);
                if (!StringUtils.isEmpty(termNo)) {
                    result.putExtra("com.dub.app.class.termNo", termNo);
                }
                result.putExtra("track", "Course Registration");
                result.putExtra("com.dub.app.banner_title", bnTitle);
                setResult(1000, result);
                hideKeyboard();
                finish();
                // This tablet path returns before the tracking call at the end, unlike the tablet
                // path in the rules branch.
                return;
            } else {
                result = new Intent(this, ClassesScreen.class);
                result.putExtra("com.dub.app.class.enroll", swsMode ? "SWS" : "A");
                result.putExtra("com.dub.app.banner_title", bnTitle);
                if (!StringUtils.isEmpty(termNo)) {
                    result.putExtra("com.dub.app.class.termNo", termNo);
                }
                result.putExtra("track", "Search Courses");
                hideKeyboard();
                startActivity(result);
            }
        }

        EventTracker.getInstance().trackEventName("Search Courses");
    }


    /**
     * Shows a one-item menu; onClick's popup_list_item_id case compares the tapped item's tag with
     * this same reset label.
     */
    private void showResetMenu(View anchor) {
        try {
            popupMenu = PopupListMenu.create(this);
            String[] resetLabel = new String[1];
            resetLabel[0] = getString(R.string.enrollment_search_reset);
            popupMenu.setItems(resetLabel);
            popupMenu.show(anchor);
        } catch (Exception e) {
            // Failures while creating or showing the menu are only logged.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void showErrorDialog(String message) {
        // The dialog is stored so dismissListener can check that a click belongs to it.
        dialog = DialogFactory.createAlert(this, message, getString(R.string.ok), null, dismissListener);
        dialog.show();
    }


    /**
     * Enables or disables all seven day checkboxes together, as applyScopeAction requests for the
     * "day" key.
     */
    private void setDayCheckboxesEnabled(boolean enabled) {
        if (enabled) {
            ((CheckBox) findViewById(R.id.day_checkbox1_id)).setEnabled(true);
            ((CheckBox) findViewById(R.id.day_checkbox2_id)).setEnabled(true);
            ((CheckBox) findViewById(R.id.day_checkbox3_id)).setEnabled(true);
            ((CheckBox) findViewById(R.id.day_checkbox4_id)).setEnabled(true);
            ((CheckBox) findViewById(R.id.day_checkbox5_id)).setEnabled(true);
            ((CheckBox) findViewById(R.id.day_checkbox6_id)).setEnabled(true);
            ((CheckBox) findViewById(R.id.day_checkbox7_id)).setEnabled(true);
        } else {
            ((CheckBox) findViewById(R.id.day_checkbox1_id)).setEnabled(false);
            ((CheckBox) findViewById(R.id.day_checkbox2_id)).setEnabled(false);
            ((CheckBox) findViewById(R.id.day_checkbox3_id)).setEnabled(false);
            ((CheckBox) findViewById(R.id.day_checkbox4_id)).setEnabled(false);
            ((CheckBox) findViewById(R.id.day_checkbox5_id)).setEnabled(false);
            ((CheckBox) findViewById(R.id.day_checkbox6_id)).setEnabled(false);
            ((CheckBox) findViewById(R.id.day_checkbox7_id)).setEnabled(false);
        }
    }

    /**
     * Enables or disables both time buttons together; runSearch ignores the text of a disabled
     * button.
     */
    private void setTimeButtonsEnabled(boolean enabled) {
        if (enabled) {
            ((Button) findViewById(R.id.starttime_search)).setEnabled(true);
            ((Button) findViewById(R.id.endtime_search)).setEnabled(true);
        } else {
            ((Button) findViewById(R.id.starttime_search)).setEnabled(false);
            ((Button) findViewById(R.id.endtime_search)).setEnabled(false);
        }
    }

    /**
     * Starts the career load, when configured, and the subject load side by side. Only the subject
     * load continues the chain to the row building, and both need AppState.currentTerm to be set.
     */
    private void loadSearchData() {
        if (loadAcadCareers) {
            AcadCareerTask acadCareerTask = new AcadCareerTask(this, searchContainer, url, EnrollmentScreen.getInstitution(), AppState.currentTerm.getId(), false);
            acadCareerTask.execute();
        }

        CourseDataTask task = new CourseDataTask(this, searchContainer, inflater, url, EnrollmentScreen.getInstitution(), false);
        task.execute();
    }

    /**
     * Loads subjects, merges them into subjectMap in the background, then builds the rows or first
     * loads instruction modes.
     */
    private class CourseDataTask extends EnrollmentTasks.FetchSubjectsTask
    {
        private EnrollmentSearchScreen screen;
        private LinearLayout container;
        LayoutInflater inflater;

        CourseDataTask(EnrollmentSearchScreen screen, LinearLayout container, LayoutInflater inflater, String url, String institution, boolean bypassCache) {
            super(screen, url, institution, bypassCache);
            this.screen = screen;
            this.container = container;
            this.inflater = inflater;
        }

        @Override
        protected List<SubjectResponse.Subject> loadInBackground(Object... params) {
            List<SubjectResponse.Subject> subjectList = super.loadInBackground(params);
            if (!AppState.subjects.isEmpty()) {
                String tmp = null;
                for (SubjectResponse.Subject subject : AppState.subjects) {
                    if (subject == null)
                        continue;
                    tmp = subject.getName();
                    String code = subject.getCode();
                    if (!StringUtils.isEmpty(code) && !StringUtils.isEmpty(tmp)) {
                        // A name seen before gets its code appended with "~~", so two subjects
                        // named Math with codes MA and MB give "MA~~MB".
                        if (subjectMap.containsKey(tmp)) {
                            String tmps = subjectMap.get(tmp);
                            if (!StringUtils.isEmpty(tmps))
                                code = tmps + "~~" + code;
                        }
                        subjectMap.put(tmp, code);
                    }

                }
            }
            return subjectList;
        }

        protected void handleResult(List<SubjectResponse.Subject> result) {
            if (!screen.isFinishing()) {
                screen.setProgressVisible(false);
                // When instruction modes are needed, row building is left to InstructionModeTask
                // so the instruction mode list can be filled.
                if (EnrollmentSearchScreen.this.loadInstructionModes) {
                    InstructionModeTask task = new InstructionModeTask(screen, container, inflater, EnrollmentSearchScreen.this.url, null, false);
                    task.execute();
                } else {
                    screen.buildSearchFields(inflater, container, EnrollmentSearchScreen.scopingFields);
                }
                inflater = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((List) result);
        }

        @Override
        protected void onPreExecute() {
            screen.setProgressVisible(true);
        }
    }

    /**
     * Loads careers for one term and copies them into the career set of every known term, creating
     * empty sets where needed; its result does not rebuild any rows.
     */
    private static class AcadCareerTask extends EnrollmentTasks.FetchCareersTask {
        private String m_Acad = null;

        AcadCareerTask(EnrollmentSearchScreen screen, LinearLayout container, String url, String institution, String bannerId, boolean bypassCache) {
            super(screen, url, institution, bannerId, bypassCache);
            m_Acad = bannerId;
        }

        @Override
        protected Map<String, TreeSet<CareerResponse.Career>> loadInBackground(Object... params) {
            Map<String, TreeSet<CareerResponse.Career>> listCarrer = super.loadInBackground(params);
            if (!AppState.termOptions.isEmpty()) {
                // m_Acad holds the term id given to the constructor; if that term has no careers,
                // every term still gets an empty set.
                TreeSet<CareerResponse.Career> curentAcadCarerr = AppState.careersByTerm.get(m_Acad);
                // copy the careers of the requested term to every term
                for (BannerResponse.Banner _tmpTerm : AppState.termOptions) {
                    String termNo = _tmpTerm.getId();
                    TreeSet<CareerResponse.Career> selectedAcadCareer = AppState.careersByTerm.get(termNo);
                    if (selectedAcadCareer == null) {
                        selectedAcadCareer = new TreeSet<CareerResponse.Career>(new Comparators.CareerComparator());
                        AppState.careersByTerm.put(termNo, selectedAcadCareer);
                    }
                    selectedAcadCareer = AppState.careersByTerm.get(termNo);
                    if (curentAcadCarerr == null)
                        continue;
                    for (CareerResponse.Career cr : curentAcadCarerr) {
                        selectedAcadCareer.add(cr);
                    }
                }
            }
            return listCarrer;
        }

        protected void handleResult(Map<String, TreeSet<CareerResponse.Career>> result) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Map) result);
        }
    }

    /**
     * Shows a time picker for one time button, whose view id travels in the fragment arguments,
     * and writes the chosen time back to that button as 12-hour text.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private int viewId;

        static TimePickerFragment newInstance(int id) {
            TimePickerFragment fragment = new TimePickerFragment();
            Bundle b = new Bundle();
            b.putInt("viewId", id);
            fragment.setArguments(b);
            return fragment;
        }

        /**
         * Pads to two digits: 7 gives "07", 12 gives "12".
         */
        private String padTwoDigits(int num) {
            String st = String.valueOf(num);
            return num >= 10 ? st : "0" + st;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            viewId = this.getArguments().getInt("viewId");
            // Reuses the calendar of this button, creating one at the current time the first time
            // it opens.
            Calendar calendar = timeCalendars.get(viewId);
            if (calendar == null) {
                calendar = Calendar.getInstance();
                timeCalendars.put(viewId, calendar);
            }
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);

            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            view.setCurrentHour(hourOfDay);
            view.setCurrentMinute(minute);

            Calendar calendar = timeCalendars.get(viewId);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            // The hour is shown in 12-hour form, with 0 shown as 12. For example 13:05 gives
            // "01:05 PM" and 0:30 gives "12:30 AM".
            String h = calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

            String intHour = calendar.get(Calendar.HOUR) == 0 ? "12" : "" + (calendar.get(Calendar.HOUR));

            // The button is found in the hosting activity by the stored id; if it is absent, the
            // time is kept only in the calendar.
            Button startTime = (Button) getActivity().findViewById(viewId);
            if (startTime != null) {
                startTime.setText(padTwoDigits(Integer.parseInt(intHour)) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE)) + " " + h);
            }
        }
    }


    //------------view field class-----
    private class SearchField {

        /**
         * Row kinds; addSearchRow, readFieldValue and setFieldEnabled switch on these values.
         */
        public static final int TEXT_SINGLE = 1;
        public static final int LIST_SINGLE = 3;
        public static final int TEXT_NUMBER = 5;
        public static final int CHECK_BOX = 7;
        public int type;
        public String key;
        public String label;
        /**
         * Null for lists filled by populateOptions, which is how readFieldValue knows to use
         * lookupCode.
         */
        public String[] options;// options from the configuration
        /**
         * Set only by populateOptions; onItemSelected clears and refills it for campus and career
         * rows.
         */
        public ArrayAdapter<CharSequence> adapter;
        public String value;
        /**
         * Only rows with this set are copied into the request properties by runSearch, and
         * openPlanner reads the term only from such a row.
         */
        boolean selectType = false;//select type
        boolean isBoolean = false;
        String defaultSelection;

        /**
         * Changed by applyScopeAction; a disabled row is left out of the request properties.
         */
        public boolean enabled = true;
        /**
         * Set only for list rows other than termNo; such rows use the selector button instead of a
         * spinner.
         */
        boolean searchable = false;
    }

}
