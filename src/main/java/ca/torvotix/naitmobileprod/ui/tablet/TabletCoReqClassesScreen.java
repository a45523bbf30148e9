/*
 * Shows, in a tablet modal screen, the classes linked to one current class through its
 * "classAutoEnrollList" records, and lets the user pick one and confirm an enroll, drop or swap.
 * onCreate reads the mode and titles from the intent and takes the current class from AppState. It
 * then calls loadCoReqLists, which sorts the records into four lists and builds a pipe-joined
 * class-number string. Drop mode then preselects a matching enrolled class, while other modes
 * start LoadCoReqClassesTask or SearchClassesTask. Their results replace the static
 * selectedClasses list, which ClassListAdapter snapshots and filters by the campus name stored as
 * a tag on campusSpinner. Confirm dialogs, tracked through the static activeDialog, run
 * EnrollClassTask, whose success message is followed by returnToEnrollment.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.DeviceUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.Style;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractListScreen;
import ca.torvotix.naitmobileprod.ui.SearchSelectorScreen;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;

import com.c.config.Constants;
import com.framework.app.model.CampusList;
import com.framework.app.model.ClassList;
import com.c.a.model.ConfigNode;
import com.c.a.model.Credentials;
import com.c.a.model.EnrollmentList;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.JsonDocument;
import com.core.config.model.ServiceResponse;
import com.platform.core.util.StringUtils;
import com.c.a.util.AppUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own click listener for the header, list rows, radio buttons, action
 * containers and modal frame, all routed through one switch in onClick. It is also the dismiss
 * listener for the load-failure alerts, so closing one of them finishes the screen. onItemClick is
 * empty, so row taps are handled by each row's own click listener.
 */
public class TabletCoReqClassesScreen extends AbstractListScreen
        implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Records whose recordType is AUTO. A non-empty list switches both action buttons to the
     * auto-enroll dialogs and makes EnrollClassTask send no co-requisite class number.
     */
    private List<ClassList.ClassItem> autoEnrollList;
    /**
     * Records of type COURSE. When non-empty, campus is copied from the current class, and
     * onCreate prefers the subject search over the class-number load.
     */
    private List<ClassList.ClassItem> courseList;
    /**
     * Records of type CLASS. Together with courseList it decides, in refreshList, whether a search
     * or a load runs.
     */
    private List<ClassList.ClassItem> classList;
    /**
     * Records of type RELATED. When any of them has a class number, those numbers alone become
     * classNumbers for the load task.
     */
    private List<ClassList.ClassItem> relatedClassList;
    private ClassList.ClassItem currentClass; // the class whose co-requisites are shown
    /**
     * Static, so it outlives this activity instance: a recreated screen finds the earlier results
     * and skips the network task in onCreate. Tasks replace it with their results, drop mode fills
     * it with at most one enrolled class, and clearState empties it.
     */
    private static List<ClassList.ClassItem> selectedClasses;

    /**
     * Created in onCreate before any task starts, because the tasks' showResults call its
     * notifyDataSetChanged.
     */
    private ClassListAdapter cAdapter;
    private TextView emptySearchText;
    private ImageView filterIcon;
    private TextView campusSpinner;

    /**
     * isDropMode and isAddMode both come from the same "enroll" extra, compared to "D" and "A", so
     * at most one of them is true.
     */
    private boolean isDropMode;
    private boolean isAddMode;
    /**
     * Static and reset to false at each onCreate. It is set when the current class is waitlisted,
     * changes the enroll label and confirm wording, and is passed to EnrollClassTask.
     */
    private static boolean waitlisted;
    private boolean isSwapMode;

    /**
     * Taken from the intent, or from AppState.currentTerm when the extra is missing or empty. Both
     * the load and the search tasks use it.
     */
    private String termNo;
    private String webUrl;
    /**
     * Pipe-separated class numbers built by loadCoReqLists, for example "1234|5678". They are
     * passed to LoadCoReqClassesTask.
     */
    private String classNumbers;

    /**
     * subject and catalogNo hold the values of the last COURSE or CLASS record read.
     * loadCoReqLists does not reset them, and the search runs only when both are non-empty.
     */
    private String subject;
    private String catalogNo;
    /**
     * Set from the current class only when courseList is non-empty. When set, the search adds a
     * campus parameter to its body and "?fill=1" to its URL.
     */
    private String campus;
    /**
     * The row the user picked, or the single row the adapter auto-checked. onStart clears it, and
     * both action buttons do nothing while it is null.
     */
    private ClassList.ClassItem chosenClass;

    private TextView emptySectionDetails;
    private TextView detailHeaderText;
    private LinearLayout emptySection;

    /**
     * Static campus name used when the spinner tag is empty. onCreate reads it as a fallback,
     * onStart copies it into the tag and then clears it, and clearState nulls it.
     */
    static String savedCampusTag;
    private String bannerTitle;
    private String secondBannerTitle;
    private String thirdBannerTitle;

    /**
     * Static reference to the dialog on screen. Each dialog listener acts only when the clicked
     * dialog equals this one and then nulls it, so clicks on an outdated dialog are ignored.
     */
    private static Dialog activeDialog;

    /**
     * Set when onCreate starts a search or load. onWindowFocusChanged then asks
     * showPositionedToast for one positioned toast, and that method clears the flag once it is
     * shown.
     */
    boolean showSearchToast;
    boolean showLoadToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_coreq_classes);

        // Created once and kept afterwards, so results from an earlier instance of this screen
        // survive into this one.
        if (selectedClasses == null) {
            selectedClasses = new ArrayList<ClassList.ClassItem>();
        }

        final ConfigNode config = AppState2.ConfigManager.getConfig();

        autoEnrollList = new ArrayList<ClassList.ClassItem>();
        courseList = new ArrayList<ClassList.ClassItem>();
        classList = new ArrayList<ClassList.ClassItem>();
        relatedClassList = new ArrayList<ClassList.ClassItem>();
        showSearchToast = false;
        showLoadToast = false;

        String bannerLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        int intentFlags = getIntent().getFlags();


        String enrollMode1 = getIntent().getStringExtra("com.dub.app.class.enroll");


        // Example: an extra of "sw" gives isSwapMode true and the other two false. A missing extra
        // leaves all three false, which the code below treats as enroll mode.
        isDropMode = (enrollMode1 != null && enrollMode1.equalsIgnoreCase("D"));
        isAddMode = (enrollMode1 != null && enrollMode1.equalsIgnoreCase("A"));
        isSwapMode = (enrollMode1 != null && enrollMode1.equalsIgnoreCase("SW"));

        // Reset here because the field is static and may still hold the previous class's state.
        waitlisted = false;

        if (bannerLabel==null) {
            bannerLabel=getString(R.string.enrollment_back_label_button);
        }
        // Each of the three titles falls back to coreq_title when its extra is missing.
        // bannerTitle heads the screen, secondBannerTitle is the toast text, and thirdBannerTitle
        // is the detail header.
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = (bannerTitle == null) ? getString(R.string.coreq_title) : bannerTitle;

        secondBannerTitle = getIntent().getStringExtra("com.dub.app.banner_secondtitle");
        secondBannerTitle = (secondBannerTitle == null) ? getString(R.string.coreq_title) : secondBannerTitle;

        thirdBannerTitle = getIntent().getStringExtra("com.dub.app.banner_thirdtitle");
        thirdBannerTitle = (thirdBannerTitle == null) ? getString(R.string.coreq_title) : thirdBannerTitle;

        // Term should come from the intent if possible.
        termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        // An empty or missing extra falls back to the app's current term.
        if (StringUtils.isEmpty(termNo)) {
            termNo = AppState.currentTerm.getTermNo();
        }

        // Device utilities start only when they are available and requested by the intent.
        // onDestroy stops them under the same two tests.
        DeviceUtil devUtil = null;
        if (DeviceUtil.isAvailable(this)) {
            if (DeviceUtil.isRequested(getIntent())) {
                devUtil = DeviceUtil.getInstance();
                devUtil.start();
            }
        }


        setupHeader(bannerTitle, getString(R.string.back), this);
        ClassDataHelper.loadGroupMap(this, "enrollment_coreq_list");


        setHeaderButtonsVisible(false, true, false);

        emptySearchText=(TextView)findViewById(R.id.empty_search);
        emptySearchText.setVisibility(View.GONE);
        campusSpinner=(TextView)findViewById(R.id.searchable_spinner);

        //main title
        final View coreqHeader = findViewById(R.id.coreq_title_id);
        TextView headerText1 = (TextView) coreqHeader.findViewById(R.id.coreq_warning_header_text_id);

        // Both header texts take the highlight color from Style, as do the action labels and icons
        // below.
        headerText1.setTextColor(Style.getHighlightColor(this));

        headerText1.setText(getString(R.string.coreq_main_drop_statement));

        TextView headerText2 = (TextView) coreqHeader.findViewById(R.id.coreq_detail_header_text_id);

        headerText2.setTextColor(Style.getHighlightColor(this));

        headerText2.setVisibility(View.VISIBLE);
        // Drop mode shows the "selected" statement; every other mode shows the main statement.
        headerText2.setText((isDropMode? getString(R.string.coreq_selected_statement) : getString(R.string.coreq_main_statement)));

        final View searchHeader = findViewById(R.id.search_title_id);
        // The search header strip gets a solid red background, the same red the positioned toast
        // uses.
        searchHeader.setBackgroundColor(Color.RED);
        detailHeaderText = (TextView) searchHeader.findViewById(R.id.detail_header_text_id);
        detailHeaderText.setTextColor(Style.getHighlightColor(this));

        detailHeaderText.setVisibility(View.VISIBLE);

        // The adapter starts empty; its notifyDataSetChanged rebuilds the rows from
        // selectedClasses.
        cAdapter = new ClassListAdapter();
        setListAdapter(cAdapter);

        // The base service URL from config. It is passed to every task and to the class web view.
        webUrl = config.getString("url");

        // set our action buttons
        findViewById(R.id.enrollment_action_container_id).setOnClickListener(this);
        // Both action containers are handled in onClick. applyButtonWeights decides which of them
        // takes room in the row.
        findViewById(R.id.classes_drop_action_container_id).setOnClickListener(this);

        // LightingColorFilter multiplies each pixel's RGB by the highlight color and adds zero, so
        // a white icon takes the highlight color and a black one stays black.
        LightingColorFilter highlight = new LightingColorFilter(Style.getHighlightColor(this), 0);

        ImageView dropImg = (ImageView) findViewById(R.id.classes_drop_action_image_id);
        Drawable dropImgDrawable = getResources().getDrawable(R.drawable.drop_icon);
        dropImgDrawable.setColorFilter(highlight);
        dropImg.setImageDrawable(dropImgDrawable);

        ImageView addImg = (ImageView) findViewById(R.id.enrollment_action_image_id);
        Drawable addImgDrawable = getResources().getDrawable(R.drawable.enroll_icon);
        addImgDrawable.setColorFilter(highlight);
        addImg.setImageDrawable(addImgDrawable);

        // Same tinting for the filter icon, using the action bar overflow color instead.
        LightingColorFilter filterhighlight = new LightingColorFilter(Style.getActionbarOverflowColor(TabletCoReqClassesScreen.this), 0x000000);
        filterIcon = (ImageView) findViewById(R.id.header_optional_view_id);
        Drawable filterImageDrawable = getResources().getDrawable(R.drawable.icon_filter);
        filterImageDrawable.setColorFilter(filterhighlight);
        filterIcon.setImageDrawable(filterImageDrawable);

        // Shown here first. onResume and the tasks hide it again unless more than one campus name
        // is known.
        filterIcon.setVisibility(View.VISIBLE);
        filterIcon.setOnClickListener(this);

        ((TextView) findViewById(R.id.enrollment_action_text_id)).setTextColor(Style.getHighlightColor(this));
        ((TextView) findViewById(R.id.classes_drop_action_text_id)).setTextColor(Style.getHighlightColor(this));



        // Needs the mode flags parsed above.
        applyButtonWeights();

        emptySection = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        emptySection.setVisibility(View.GONE);

        emptySectionDetails = (TextView) findViewById(R.id.empty_section_details_id);

        // Cleared so that any swap class the caller sees comes from a swap pick made on this
        // screen. The current class then comes from AppState.coReqClass, otherwise from a copy of
        // pendingClass's data, otherwise from selectedClass.
        AppState.swapClass = null;

        // pick the class from app state
        currentClass = (AppState.coReqClass != null) ? AppState.coReqClass :
                ((AppState.pendingClass != null) ? new ClassList.ClassItem(AppState.pendingClass.getData()) : AppState.selectedClass);

        // A waitlisted current class switches the enroll label to the waitlist wording and sets
        // the shared waitlisted flag.
        if (EnrollmentTasks.isWaitlisted(currentClass)) {
            waitlisted = true;
            ((TextView) findViewById(R.id.enrollment_action_text_id)).setText(getString(R.string.coreq_enroll_wailist_label));
        }

        // Must run before the mode branch below, which reads autoEnrollList, courseList, subject
        // and catalogNo as filled here.
        loadCoReqLists();

        ClassDataHelper.loadGroupMap(this, "enrollment_coreq");
        // The group map decides how the current class is drawn at the top. Each entry holds one or
        // two field entries: a first entry of kind 1 supplies the title text, and other entries
        // add one or two labelled rows to the table. ClassListAdapter.getView draws list rows the
        // same way.
        Map<Integer,  ArrayList<ClassDataHelper.Entry>> map = ClassDataHelper.loadGroupMap(this, "enrollment_coreq");
        RelativeLayout coreq_classes_list_item = (RelativeLayout) findViewById(R.id.coreq_classes_list_item_id);
        final View classesListItem = coreq_classes_list_item.findViewById(R.id.classes_list_item_id);

        TextView itemText1 = (TextView) classesListItem.findViewById(R.id.courses_list_item_text1_id);
        final TableLayout tableLayout = (TableLayout) classesListItem.findViewById(R.id.courses_list_table_id);

        if (tableLayout != null) {
            // Cleared first, so rows from the layout or an earlier pass are not duplicated.
            tableLayout.removeAllViews();

            // Without a group map, the title falls back to the class description and no rows are
            // added.
            if (map==null){
                itemText1.setText(currentClass.getDescription());
            }else {

                Set<Map.Entry<Integer,  ArrayList<ClassDataHelper.Entry>>> set = map.entrySet();

                for (Map.Entry<Integer,  ArrayList<ClassDataHelper.Entry>> entry: set){

                    ArrayList<ClassDataHelper.Entry> pair = entry.getValue();
                    // Wraps the class data as an enrollment, the type the label builder takes.
                    EnrollmentList.Enrollment e= new EnrollmentList.Enrollment(currentClass.getData());
                    if (pair.size()>1) {
                        String row1=ClassDataHelper.buildLabel(this, e, pair.get(0), true);
                        String row2= ClassDataHelper.buildLabel(this,e, pair.get(1),true);
                        // With two entries and a first entry of kind 1, only row1 becomes the
                        // title and row2 is not shown.
                        if (pair.get(0).kind ==1){
                            itemText1.setText(row1);
                        }else {
                            ClassDataHelper.addFieldRows(this, tableLayout, R.layout.widget_flex_list_item, e, row1 , row2, pair.get(0), pair.get(1));
                        }

                    }else if(pair.size() == 1){
                        // A single entry yields one label: it becomes the title for kind 1, and a
                        // single table row otherwise.
                        String row1 = ClassDataHelper.buildLabel(this, e, pair.get(0), true);
                        if (pair.get(0).kind ==1){
                            itemText1.setText(row1);
                        }else {
                            ClassDataHelper.addFieldRow(this, tableLayout, R.layout.widget_flex_list_item, e, row1, pair.get(0));
                        }
                    }
                }
            }

        }
        // The waiting icon appears only when the current class is waitlisted.
        final ImageView img = (ImageView) classesListItem.findViewById(R.id.waiting_image_id);
        if (img != null) {
            img.setVisibility(View.GONE);
            if (waitlisted) {
                img.setVisibility(View.VISIBLE);
            }
        }

        // The header item only displays the current class, so its radio button is hidden.
        RadioButton radioBtn = (RadioButton) coreq_classes_list_item.findViewById(R.id.radio_selected_id);

        if (radioBtn != null) {
            radioBtn.setVisibility(View.GONE);
        }


        // update list UI
        if (isDropMode) {
            // Drop mode reveals the main drop statement and the drop wording in the detail header.
            headerText1.setVisibility(View.VISIBLE);
            detailHeaderText.setText(getString(R.string.coreq_drop_statement));
            // Drop mode lists only the enrolled class found by findDefaultClass, or nothing if
            // none matches. The adapter auto-checks that class when it is the only row.
            selectedClasses.clear();
            ClassList.ClassItem aClass = findDefaultClass();
            if (aClass != null) {
                selectedClasses.add(aClass);
            }

            if (cAdapter != null) {
                cAdapter.notifyDataSetChanged();
            }
        } else {//enroll mode

            // thirdBannerTitle cannot be null here because it was defaulted above, so the string
            // resources are used only when the extra was an empty string. Those fallbacks also
            // differ by whether any AUTO records exist.
            detailHeaderText.setText(!autoEnrollList.isEmpty() ?
                    ((StringUtils.isEmpty(thirdBannerTitle)? getString(R.string.coreq_autoenroll_result_statement): thirdBannerTitle))
                    : (StringUtils.isEmpty(thirdBannerTitle)? getString(R.string.coreq_search_result_statement): thirdBannerTitle) );

            String cAcadCareer = (String) currentClass.get("acadCareer");


            // The class's own academic career, or the current term's when the class has none.
            String cAcadCareer1 = StringUtils.isEmpty(cAcadCareer) ? AppState.currentTerm.getAcadCareer() : cAcadCareer;

            // An empty list means there are no earlier results, so a task is started. A non-empty
            // list was left by an earlier instance and is reused without a network call.
            if (selectedClasses.isEmpty()) {

                // The search needs a COURSE record plus both subject and catalogNo; otherwise the
                // load by classNumbers runs.
                if (!courseList.isEmpty() && (!StringUtils.isEmpty(subject)) && (!StringUtils.isEmpty(catalogNo))) {

                    new SearchClassesTask(TabletCoReqClassesScreen.this, webUrl,
                            termNo, true).execute();

                    showSearchToast = true;
                } else {

                    new LoadCoReqClassesTask(TabletCoReqClassesScreen.this, webUrl,
                            termNo, currentClass, classNumbers, cAcadCareer1).execute();
                    showLoadToast = true;
                }
            } else {
                // Campus names are rebuilt from the kept results only when AppState holds none.
                if (AppState.campusNames.isEmpty()) {

                    ClassList.ClassItem[] modelArray = selectedClasses.toArray(new ClassList.ClassItem[]{});
                    for (ClassList.ClassItem auto : modelArray) {
                        String campus1 = auto.getString((Object) "campus");
                        String campusCode= null;

                        // Campus codes become names through a linear scan of
                        // AppState.campusesByName, case-insensitive on the code, and the first
                        // match wins. An item with no campus or no matching code adds nothing.
                        // Example: code "n1" and a campus coded "N1" named "North" add "North"
                        // once.
                        if (!StringUtils.isEmpty(campus1)) {
                            Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                            Iterator<CampusList.Campus> it = cc.iterator();
                            while (it.hasNext()) {
                                CampusList.Campus each = it.next();
                                String code = each.getCode();
                                String name = each.getName();
                                if (campus1.equalsIgnoreCase(code)) {
                                    campusCode = name;
                                    break;
                                }
                            }
                        }

                        if (!StringUtils.isEmpty(campusCode) && !AppState.campusNames.contains(campusCode)) {
                            AppState.campusNames.add(campusCode);
                        }
                    }

                    // Sorted, so the selector order and the adapter's default of the first name
                    // are stable.
                    ListSorter.sortNatural(AppState.campusNames);

                }
                if (campusSpinner != null) {


                    // The tag holds the selected campus name. The fallbacks are savedCampusTag,
                    // then the name of the current class's campus.
                    String currentselection = (String) campusSpinner.getTag(R.id.searchable_spinner);
                    if (StringUtils.isEmpty(currentselection) && !StringUtils.isEmpty(savedCampusTag)) {
                        currentselection = savedCampusTag;
                    }

                    if (StringUtils.isEmpty(currentselection)) {
                        String campus1 = currentClass.getString((Object) "campus");

                        Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                        Iterator<CampusList.Campus> it = cc.iterator();

                        while (it.hasNext()) {
                            CampusList.Campus each = it.next();
                            String code = each.getCode();
                            String name = each.getName();
                            if (campus1.equalsIgnoreCase(code)) {
                                currentselection = name;
                                break;
                            }
                        }

                        // Only a found name is stored; an empty tag lets the adapter choose a
                        // default.
                        if (!StringUtils.isEmpty(currentselection)) {
                            campusSpinner.setTag(R.id.searchable_spinner, currentselection);
                        }
                    }

                    if (StringUtils.isEmpty(currentselection)) {
                        // No campus matched; the adapter below picks the default and sets the text.
                    } else if (currentselection.equalsIgnoreCase(getString(R.string.all))) {
                        // The spinner text is the campus name plus the count of known campuses,
                        // for example "North (3)". The "all" choice shows the all-campuses label
                        // with the count instead.
                        campusSpinner.setText(getString(R.string.enrollment_all_campuses) + " (" + AppState.campusNames.size() + ")");
                    } else {
                        campusSpinner.setText(currentselection + " (" + AppState.campusNames.size() + ")");
                    }

                }

                // Rebuilds the adapter arrays from selectedClasses and filters them by the tag
                // just settled.
                if (cAdapter != null) {
                    cAdapter.notifyDataSetChanged();
                }
            }
        }

        // Setup background
        final View frame = findViewById(R.id.tablet_modal_frame);
        // A click on the modal frame closes the screen in onClick. The content gets a listener
        // too, so taps inside it are taken by the content view and reach the no-op default branch
        // instead of closing.
        final View content = findViewById(R.id.tablet_modal_content);
        if (frame != null && content != null) {
            // Setup click listeners
            frame.setOnClickListener(this);
            content.setOnClickListener(this);
        }
    }

    /**
     * Alert with a single OK button. dismissDialogListener only closes it, so the screen stays
     * open after a failed enroll.
     */
    private void showMessage(String errMsg) {
        activeDialog = DialogFactory.createAlert(this, errMsg, getString(R.string.ok), null, dismissDialogListener);
        activeDialog.show();
    }

    /**
     * Shows a notice, then after 4500 ms on the main thread closes it and leaves through
     * returnToEnrollment.
     */
    private void showTimedMessage(String warMsg) {

        activeDialog = DialogFactory.createNotice(this, warMsg,  R.drawable.action_information);
        activeDialog.show();

        // The handler is bound to the main looper, so the delayed runnable touches the dialog and
        // finishes the activity on the UI thread.
        Handler handler=new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run(){

                // The null check covers a listener having cleared activeDialog in the meantime.
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }

                returnToEnrollment();
            }
        }, 4500);

    }

    /**
     * Static, so other screens can reset the shared selection, campus names and saved campus
     * before this screen is opened again.
     */
    public static void clearState() {

        if (selectedClasses != null) {
            selectedClasses.clear();
        }

        AppState.campusNames.clear();
        savedCampusTag = null;
    }

    /**
     * Anchors the toast near the navigator view. If that view's window x is greater than zero, the
     * toast's top-left goes 5 px right of it and 80 px above it; otherwise the toast is centred
     * vertically, 25 px in from the right edge. Example: a view at (300, 400) puts the toast at
     * (305, 320).
     */
    private void showPositionedToast() {

        try {

            final FrameLayout modalFrame = (FrameLayout) findViewById(R.id.tablet_modal_frame);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            width = modalFrame.getMeasuredWidth();
            int height = metrics.heightPixels;
            height = modalFrame.getMeasuredHeight();

            // Without the navigator view nothing is shown and the flags stay set, so a later focus
            // change tries again.
            View responsiveView = findViewById(R.id.coreq_classes_navigator_id);
            if (responsiveView != null) {

                int[] managedTargetWindowLocation = new int[2];
                responsiveView.getLocationInWindow(managedTargetWindowLocation);
                int[] managedTargetScreenLocation = new int[2];
                responsiveView.getLocationOnScreen(managedTargetScreenLocation);

                // The toast text is the second banner title, on a red background, centred, at text
                // size 16.
                String message_toDisplay = secondBannerTitle;

                Toast toast = Toast.makeText(TabletCoReqClassesScreen.this, message_toDisplay, Toast.LENGTH_LONG);
                View toastView = toast.getView();
                toastView.setBackgroundColor(Color.RED);

                TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(16);
                }
                // The search flag takes precedence. Each flag is cleared once its toast is shown,
                // so one toast appears per task started in onCreate.
                if (showSearchToast) {

                    if (managedTargetWindowLocation[0] > 0) {
                        toast.setGravity(Gravity.TOP | Gravity.LEFT, managedTargetWindowLocation[0] + 5, managedTargetWindowLocation[1] - 80);
                        toastView.setPadding(7, 7, 7, 7);
                    } else {
                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 25, 0);
                    }

                    toast.show();
                    showSearchToast = false;
                } else if (showLoadToast) {

                    if (managedTargetWindowLocation[0] > 0) {
                        toast.setGravity(Gravity.TOP | Gravity.LEFT, managedTargetWindowLocation[0] + 5, managedTargetWindowLocation[1] - 80);
                        toastView.setPadding(7, 7, 7, 7);
                    } else {
                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 25, 0);
                    }

                    toast.show();
                    showLoadToast = false;
                }
            }

        } catch (Exception e) {
            // Any failure, such as a toast without a view, is printed and the toast is skipped.
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus arrives after layout, so the view locations read in showPositionedToast are
        // real. The callback fires on both gain and loss of focus; the flags keep it from
        // repeating.
        if (showSearchToast || showLoadToast) {
            showPositionedToast();
        }
    }

    @Override
    public void startActivity(Intent intent) {

        // Opens go through AppState.navigator when one exists. The row click calls
        // super.startActivity to bypass this.
        if (AppState.navigator != null) {
            AppState.navigator.open(intent);
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Adjust button weight based on what's shown
     */
    private void applyButtonWeights() {
        // calculate the weights for the buttons
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);

        float weight = 0.0f;
        // Starts at 2 and loses one for drop mode and one for add mode. Example: drop mode gives 1
        // and weight 1.0, while swap or plain enroll mode gives 2 and weight 0.5.
        int weightcount = 2;
        weightcount = isDropMode ? weightcount - 1 : weightcount;
        weightcount = isAddMode ? weightcount - 1 : weightcount;

        switch (weightcount) {
            case 1:
                weight = 1.00f;
                break;

            case 2:
                weight = .5f;
                break;

            case 3:
                weight = .33f;
                break;

            case 4:
                weight = 0.25f;
                break;

            default:
                weight = 1.0f;
                break;
        }
        // The params built at the top are replaced here with the chosen weight.
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);


        // The action for the current mode gets the weight. The other gets weight 0 with zero
        // width, which takes it out of the row.
        if (isDropMode) {
            findViewById(R.id.classes_drop_action_container_id).setLayoutParams(params);
            findViewById(R.id.enrollment_action_container_id).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        } else {
            findViewById(R.id.classes_drop_action_container_id).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

            findViewById(R.id.enrollment_action_container_id).setLayoutParams(params);
        }

    }

    /**
     * Clears the state associated with a multi-section add.
     */
    private void clearSelectionState() {
        // Called before leaving for enrollment so the caller reloads: the course cache and section
        // selections are emptied, and enrollmentChanged is set.
        CourseCache.clear();
        AppState.sectionSelections.clear();
        AppState.enrollmentChanged = true;
    }

    /**
     * Re-reads the current class's "classAutoEnrollList" and routes each Hashtable record by
     * recordType, case-insensitive, into one of the four lists. Every type adds its class number
     * to a pipe-joined string, and RELATED numbers also go to a separate string that wins when
     * non-empty. Example: AUTO 1234 and RELATED 0 with courseId 5555 give "1234|5555" overall and
     * "5555" related, so classNumbers becomes "5555".
     */
    private void loadCoReqLists() {

        // The local classnumbers collects numbers of all types. The field classNumbers is reset,
        // so a class without records leaves it null.
        String classnumbers = null;
        classNumbers = null;

        // Clearing first means a repeated call does not duplicate entries.
        autoEnrollList.clear();
        courseList.clear();
        classList.clear();
        relatedClassList.clear();
        campus = null;

        try {

            // A missing array leaves all four lists empty and campus null.
            Object[] autoclasses = currentClass.getArray("classAutoEnrollList");
            if (autoclasses != null) {

                String ClassNumbers = null;

                for (int i = 0; i < autoclasses.length; i++) {
                    // Each element is cast to Hashtable. An element of another type throws, and
                    // the catch below keeps whatever was gathered until then.
                    Hashtable each = (Hashtable) autoclasses[i];
                    if (each != null) {

                        String recordType = (String) each.get("recordType");
                        // Logs each record type at error level.
                        Log.e(" CoReqClassesScreen ", " itemRecordType = " + recordType);

                        if (!StringUtils.isEmpty(recordType)) {

                            // Records with an empty or unknown recordType are skipped entirely and
                            // add no class number.
                            if (recordType.equalsIgnoreCase("AUTO")) {

                                autoEnrollList.add(new ClassList.ClassItem(each));

                                String classNumber = (String) each.get("classNo");
                                String courseId = (String) each.get("courseId");

                                if (!StringUtils.isEmpty(classNumber)) {

                                    // Course-level records carry classNo "0", so the courseId
                                    // stands in for it. Example: classNo "0" with courseId
                                    // "012345" adds "012345", while classNo "0" without a courseId
                                    // keeps "0".
                                    if (classNumber.equalsIgnoreCase("0") && !StringUtils.isEmpty(courseId)) {
                                        classNumber = courseId;
                                    }

                                    // Joined with "|", so three records a, b and c give "a|b|c".
                                    if (!StringUtils.isEmpty(classnumbers)) {
                                        classnumbers = classnumbers + "|" + classNumber;
                                    } else {
                                        classnumbers = classNumber;
                                    }
                                }
                            } else if (recordType.equalsIgnoreCase("COURSE")) {

                                courseList.add(new ClassList.ClassItem(each));

                                // Each COURSE or CLASS record overwrites subject and catalogNo, so
                                // the search uses the last one read.
                                subject = (String) each.get("subject");
                                catalogNo = (String) each.get("catalogNo");

                                String classNumber = (String) each.get("classNo");
                                String courseId = (String) each.get("courseId");

                                if (!StringUtils.isEmpty(classNumber)) {

                                    if (classNumber.equalsIgnoreCase("0") && !StringUtils.isEmpty(courseId)) {
                                        classNumber = courseId;
                                    }

                                    if (!StringUtils.isEmpty(classnumbers)) {
                                        classnumbers = classnumbers + "|" + classNumber;
                                    } else {
                                        classnumbers = classNumber;
                                    }
                                }
                            }
                            else if (recordType.equalsIgnoreCase("CLASS")) {

                                classList.add(new ClassList.ClassItem(each));

                                subject = (String) each.get("subject");
                                catalogNo = (String) each.get("catalogNo");

                                String classNumber = (String) each.get("classNo");
                                String courseId = (String) each.get("courseId");

                                if (!StringUtils.isEmpty(classNumber)) {

                                    if (classNumber.equalsIgnoreCase("0") && !StringUtils.isEmpty(courseId)) {
                                        classNumber = courseId;
                                    }

                                    if (!StringUtils.isEmpty(classnumbers)) {
                                        classnumbers = classnumbers + "|" + classNumber;
                                    } else {
                                        classnumbers = classNumber;
                                    }
                                }
                            }else if (recordType.equalsIgnoreCase("RELATED")) {

                            // RELATED records leave subject and catalogNo untouched.
                            relatedClassList.add(new ClassList.ClassItem(each));


                                String classNumber = (String) each.get("classNo");
                                String courseId = (String) each.get("courseId");

                                if (!StringUtils.isEmpty(classNumber)) {

                                    if (classNumber.equalsIgnoreCase("0") && !StringUtils.isEmpty(courseId)) {
                                        classNumber = courseId;
                                    }

                                    // This second string collects only RELATED numbers, in record
                                    // order.
                                    if (!StringUtils.isEmpty(ClassNumbers)) {
                                        ClassNumbers = ClassNumbers + "|" + classNumber;
                                    } else {
                                        ClassNumbers = classNumber;
                                    }
                                }

                                // The same number also joins the all-types string.
                                if (!StringUtils.isEmpty(classNumber)) {

                                    if (!StringUtils.isEmpty(classnumbers)) {
                                        classnumbers = classnumbers + "|" + classNumber;
                                    } else {
                                        classnumbers = classNumber;
                                    }
                                }
                            }



                            // Recomputed after each record, so the final value reflects all
                            // records: the RELATED string when any related number exists,
                            // otherwise the all-types string.
                            if (!StringUtils.isEmpty(ClassNumbers)) {
                                classNumbers = ClassNumbers;
                            } else if (!StringUtils.isEmpty(classnumbers)) {
                                classNumbers = classnumbers;
                            }
                        }
                    }
                }

                // campus is filled only when a COURSE record exists, which adds the campus filter
                // to the search.
                if (!courseList.isEmpty()) {
                    campus = currentClass.getString((Object) "campus");
                }
            }

        } catch (Exception e) {
            // Exceptions, such as a failed cast, are printed and loading stops; the lists keep
            // what was added before the failure.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Finds the enrolled class the drop screen should show. Only the first non-empty list is
     * searched, in the order auto, course, class, related. AUTO entries need both classNo and
     * courseId to match one enrolled class, while the other lists use only entries whose classNo
     * is "0" and match on courseId alone. The first match wins, and the result is null when
     * nothing matches.
     */
    private ClassList.ClassItem findDefaultClass() {

        ClassList.ClassItem aClass = null;

        try {

            if (!autoEnrollList.isEmpty()) {
                Iterator<ClassList.ClassItem> it = autoEnrollList.iterator();
                while (it.hasNext()) {
                    ClassList.ClassItem each = it.next();

                    String each_classNo = (String) each.get("classNo");
                    String each_courseId = (String) each.get("courseId");

                    if (!StringUtils.isEmpty(each_classNo) && (!StringUtils.isEmpty(each_courseId))) {

                        // Scans AppState.enrolledClasses, case-insensitive on both fields.
                        // Example: an auto entry with courseId "C1" and classNo "22" matches an
                        // enrolled class with courseId "c1" and classNo "22".
                        Iterator<ClassList.ClassItem> cit = AppState.enrolledClasses.iterator();
                        while (cit.hasNext()) {
                            ClassList.ClassItem innerEach = cit.next();

                            String current_courseId = innerEach.getCourseId();
                            String current_classNo = innerEach.getClassNo();

                            if (!StringUtils.isEmpty(current_courseId)) {
                                if (current_courseId.equalsIgnoreCase(each_courseId)
                                        && !StringUtils.isEmpty(current_classNo)
                                        && current_classNo.equalsIgnoreCase(each_classNo)) {
                                    aClass = innerEach;
                                    break;
                                }
                            }
                        }

                        // Stops the outer loop once the inner loop matched.
                        if (aClass != null) {
                            break;
                        }
                    }
                }
            } else if (!courseList.isEmpty()) {
                Iterator<ClassList.ClassItem> it = courseList.iterator();
                while (it.hasNext()) {
                    ClassList.ClassItem each = it.next();

                    String each_classNo = (String) each.get("classNo");
                    String each_courseId = (String) each.get("courseId");

                    // Only course-level entries, marked by classNo "0", are matched. Entries with
                    // a real class number are passed over in this list.
                    if (!StringUtils.isEmpty(each_classNo) && each_classNo.equalsIgnoreCase("0")) {

                        if (!StringUtils.isEmpty(each_courseId)) {

                            Iterator<ClassList.ClassItem> cit = AppState.enrolledClasses.iterator();
                            while (cit.hasNext()) {
                                ClassList.ClassItem innerEach = cit.next();

                                String current_courseId = innerEach.getCourseId();

                                if (!StringUtils.isEmpty(current_courseId) && current_courseId.equalsIgnoreCase(each_courseId)) {
                                    aClass = innerEach;
                                    break;
                                }
                            }

                            if (aClass != null) {
                                break;
                            }
                        }
                    }
                }
            } else if (!classList.isEmpty()) {

                Iterator<ClassList.ClassItem> classit = classList.iterator();
                while (classit.hasNext()) {
                    ClassList.ClassItem each = classit.next();

                    String each_classNo = (String) each.get("classNo");
                    String each_courseId = (String) each.get("courseId");

                    if (!StringUtils.isEmpty(each_classNo) && each_classNo.equalsIgnoreCase("0")) {

                        if (!StringUtils.isEmpty(each_courseId)) {

                            Iterator<ClassList.ClassItem> cit = AppState.enrolledClasses.iterator();
                            while (cit.hasNext()) {
                                ClassList.ClassItem innerEach = cit.next();

                                String current_courseId = innerEach.getCourseId();

                                if (!StringUtils.isEmpty(current_courseId) && current_courseId.equalsIgnoreCase(each_courseId)) {
                                    aClass = innerEach;
                                    break;
                                }
                            }

                            if (aClass != null) {
                                break;
                            }
                        }
                    }
                }
            }else if (!relatedClassList.isEmpty()) {


                Iterator<ClassList.ClassItem> relatedit = relatedClassList.iterator();
                while (relatedit.hasNext()) {
                    ClassList.ClassItem each = relatedit.next();

                    String each_classNo = (String) each.get("classNo");
                    String each_courseId = (String) each.get("courseId");

                    if (!StringUtils.isEmpty(each_classNo) && each_classNo.equalsIgnoreCase("0")) {

                        if (!StringUtils.isEmpty(each_courseId)) {

                            Iterator<ClassList.ClassItem> cit = AppState.enrolledClasses.iterator();
                            while (cit.hasNext()) {
                                ClassList.ClassItem innerEach = cit.next();

                                String current_courseId = innerEach.getCourseId();

                                if (!StringUtils.isEmpty(current_courseId) && current_courseId.equalsIgnoreCase(each_courseId)) {
                                    aClass = innerEach;
                                    break;
                                }
                            }

                            if (aClass != null) {
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Also reached after a caught exception, returning any match found before it.
        return aClass;
    }

    /**
     * Empties the shown list at once, then refetches. onCreate tests courseList alone, but this
     * method runs the subject search when either courseList or classList is non-empty and both
     * subject and catalogNo are set.
     */
    public void refreshList() {


        selectedClasses.clear();

        if(cAdapter != null) {
            cAdapter.notifyDataSetChanged();
        }

        if((courseList.isEmpty() && classList.isEmpty()) || StringUtils.isEmpty(subject) || StringUtils.isEmpty(catalogNo)){

            String cAcadCareer = (String) currentClass.get("acadCareer");

            String cAcadCareer1 = StringUtils.isEmpty(cAcadCareer) ? AppState.currentTerm.getAcadCareer() : cAcadCareer;

            new LoadCoReqClassesTask(TabletCoReqClassesScreen.this, webUrl,
                    termNo, currentClass, classNumbers, cAcadCareer1).execute();
        }else {

            new SearchClassesTask(TabletCoReqClassesScreen.this, webUrl,
                    termNo, true).execute();
        }
    }


    /**
     * Hides the on-screen keyboard.
     */
    public void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever view holds
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Leaves with result code 1000 and an intent carrying "track" and a true
     * "com.dub.app.refresh". The cart and the multi-section selection state are cleared first.
     */
    public void returnToEnrollment() {
        // This intent is not started here; it only carries extras back to the caller through
        // setResult.
        Intent intent = new Intent(this, TabletEnrollmentScreen.class);
        AppState.enrollmentCart.clear();
        clearSelectionState();
        final String desc = "Course Registration";
        intent.putExtra("track", desc);
        intent.putExtra("com.dub.app.refresh", true);
        setResult(1000,intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {

        // Only result code 1001 is handled; it is also the request code used when the campus
        // selector is opened. The new selection becomes the tag and spinner text, and it filters
        // the list.
        if (resultcode == 1001) {
            hideKeyboard();  // Dismiss any on-screen keyboard
            String newselection = data.getStringExtra("newSelection");

            // An empty selection, or a missing spinner, leaves the current filter as it is.
            if (!StringUtils.isEmpty(newselection) && campusSpinner != null) {
                if (newselection.equalsIgnoreCase(getString(R.string.all))) {
                    campusSpinner.setText(getString(R.string.enrollment_all_campuses) + " (" + AppState.campusNames.size() + ")");
                } else {
                    campusSpinner.setText(newselection + " (" + AppState.campusNames.size() + ")");
                }
                // Stored so later rebuilds in notifyDataSetChanged keep the same campus.
                campusSpinner.setTag(R.id.searchable_spinner, newselection);
                 // filterByCampus calls the base notify, so this filter is not recomputed from
                 // scratch.
                 cAdapter.filterByCampus(newselection);

            }



        }
    }

    @Override
    public void onBackPressed() {
        // Back clears the selected enrollment and the campus names, so the next open rebuilds
        // them.
        AppState.selectedEnrollment = null;
        AppState.campusNames.clear();
        finish();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        String dialogMessage;
        String trueButtonLabel;
        String falseButtonLabel;
        DialogInterface.OnClickListener dialogListener;

        switch (viewId) {
            // The row's tag is the ClassItem set in getView. A click opens that class's web page,
            // and the enrollment is stored as both selected and viewed.
            case R.id.classes_list_item_id: {
                chosenClass = (ClassList.ClassItem) view.getTag();
                if (chosenClass != null) {
                    AppState.selectedEnrollment = new EnrollmentList.Enrollment(chosenClass.getData());
                    if (AppState.selectedEnrollment != null && AppState.currentTerm != null) {
                        AppState.viewedEnrollment = AppState.selectedEnrollment;
                        Intent intent = new Intent(this, TabletClassesWebViewScreen.class);
                        intent.putExtra("com.dub.app.web_url", webUrl);
                        intent.putExtra("com.dub.app.banner_title", chosenClass.getDescription());
                        intent.putExtra("com.dub.app.screen_tall", true);
                        // SINGLE_TOP with CLEAR_TOP reuses an existing web view instance, clearing
                        // anything above it, rather than stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The super call bypasses the navigator routing in the overridden
                        // startActivity.
                        super.startActivity(intent);
                    }
                }
                break;
            }


            // Header back and navigation act like the back key.
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id: {
                AppState.selectedEnrollment = null;
                AppState.campusNames.clear();
                finish();
                break;
            }

            case R.id.header_optional_view_id:
            case R.id.header_search_view_id: {

                // The current campus name is passed to the selector under the
                // "com.dub.app.refresh" extra. The reply arrives in onActivityResult with result
                // code 1001.
                String previous_selection= (String) campusSpinner.getTag(R.id.searchable_spinner);

                Intent search = new Intent(this, SearchSelectorScreen.class);
                if (!StringUtils.isEmpty((String) null)) {
                    search.putExtra("com.dub.app.banner_title", getString(R.string.select_stmt));
                }
                if (!StringUtils.isEmpty(previous_selection)) {
                    search.putExtra("com.dub.app.refresh", previous_selection);
                }
                // Returns from onClick directly, as the refresh case does.
                startActivityForResult(search, 1001);
                return ;
            }//search

            case R.id.header_refresh_view_id: {

                // The tasks show the overflow in onPreExecute and hide it in showResults, so a
                // refresh is refused while a fetch is running.
                if (!isOverflowVisible()) {
                    refreshList();
                }
                return ;
            }//refresh




            // Tapping outside the content closes the screen without setting a result.
            case R.id.tablet_modal_frame: {
                AppState.selectedEnrollment = null;
                AppState.campusNames.clear();
                super.finish();
                return;
            }

            case R.id.classes_drop_action_container_id: {
                // Nothing happens until a class is chosen.
                if (chosenClass != null) {

                    // The auto-enroll case applies when the current class's hasAutoEnroll flag
                    // contains "Y" or any AUTO record exists. Its confirm goes to
                    // dropWaitlistConfirmListener, which acts only for a waitlisted current class.
                    String campusAutoEnroll = (String) currentClass.getString((Object) "hasAutoEnroll");

                    // && binds tighter than ||, so this reads: flag non-empty and containing "Y",
                    // or the auto list non-empty.
                    if ((!StringUtils.isEmpty(campusAutoEnroll) && campusAutoEnroll.contains("Y")
                            || !autoEnrollList.isEmpty())) {

                        String main_class_description = currentClass.getDescription();
                        String drop_class_description = chosenClass.getDescription();
                        String main_class_description_new = "";
                        String drop_class_description_new = "";

                        // keep the first four words of each description
                        String[] attrs = main_class_description.split(" ");
                        // Keeps up to four non-empty words, each followed by a space; empty tokens
                        // from repeated spaces are skipped without counting. Example: "ENGL  1100
                        // Intro to Writing" gives "ENGL 1100 Intro to ".
                        int wordsLeft = 4;

                        for (int i = 0; i < attrs.length; i++) {

                            if (!StringUtils.isEmpty(attrs[i])) {
                                main_class_description_new = main_class_description_new + attrs[i] + " ";
                                wordsLeft--;
                            }
                            if (wordsLeft < 1) {
                                break;
                            }
                        }

                        // A description made only of spaces yields nothing, so the full text is
                        // used.
                        if (StringUtils.isEmpty(main_class_description_new)) {
                            main_class_description_new = main_class_description;
                        }

                        attrs = drop_class_description.split(" ");
                        wordsLeft = 4;

                        for (int i = 0; i < attrs.length; i++) {

                            if (!StringUtils.isEmpty(attrs[i])) {
                                drop_class_description_new = drop_class_description_new + attrs[i] + " ";
                                wordsLeft--;
                            }
                            if (wordsLeft < 1) {
                                break;
                            }
                        }

                        if (StringUtils.isEmpty(drop_class_description_new)) {
                            drop_class_description_new = drop_class_description;
                        }

                        // The message is the warning text, four spaces, the main class, a newline,
                        // four spaces, the dropped class, then "?".
                        dialogMessage = getString(R.string.coreq_drop_warning_msg) + "    " + main_class_description_new + '\n' + "    " + drop_class_description_new;
                        dialogMessage += "?";

                        trueButtonLabel = getString(R.string.yes);
                        falseButtonLabel = getString(R.string.no);

                        dialogListener = dropWaitlistConfirmListener;

                        activeDialog = DialogFactory.createAlert(this, dialogMessage, trueButtonLabel, falseButtonLabel, dialogListener);
                        activeDialog.show();
                    } else {
                        // Otherwise a dialog appears only when the related flag contains "Y",
                        // related records exist, or COURSE or CLASS records exist; with none of
                        // these the click does nothing. This dialog confirms through
                        // enrollConfirmListener and has no trailing "?".
                        String campusRelatedEnroll = (String) currentClass.getString((Object) "hasRelatedEnrollClasses");

                        if ((!StringUtils.isEmpty(campusRelatedEnroll) && campusRelatedEnroll.contains("Y")
                                || !relatedClassList.isEmpty())
                                ||(!(courseList.isEmpty() && classList.isEmpty()))) {

                            String main_class_description = currentClass.getDescription();
                            String drop_class_description = chosenClass.getDescription();
                            String main_class_description_new = "";
                            String drop_class_description_new = "";

                            String[] attrs = main_class_description.split(" ");
                            int wordsLeft = 4;

                            for (int i = 0; i < attrs.length; i++) {

                                if (!StringUtils.isEmpty(attrs[i])) {
                                    main_class_description_new = main_class_description_new + attrs[i] + " ";
                                    wordsLeft--;
                                }
                                if (wordsLeft < 1) {
                                    break;
                                }
                            }

                            if (StringUtils.isEmpty(main_class_description_new)) {
                                main_class_description_new = main_class_description;
                            }

                            attrs = drop_class_description.split(" ");
                            wordsLeft = 4;

                            for (int i = 0; i < attrs.length; i++) {

                                if (!StringUtils.isEmpty(attrs[i])) {
                                    drop_class_description_new = drop_class_description_new + attrs[i] + " ";
                                    wordsLeft--;
                                }
                                if (wordsLeft < 1) {
                                    break;
                                }
                            }

                            if (StringUtils.isEmpty(drop_class_description_new)) {
                                drop_class_description_new = drop_class_description;
                            }

                            dialogMessage = getString(R.string.coreq_drop_warning_msg) + "    " + main_class_description_new + '\n' + "    " + drop_class_description_new;
                            trueButtonLabel = getString(R.string.yes);
                            falseButtonLabel = getString(R.string.no);

                            dialogListener = enrollConfirmListener;

                            activeDialog = DialogFactory.createAlert(this, dialogMessage, trueButtonLabel, falseButtonLabel, dialogListener);
                            activeDialog.show();
                        }
                    }
                }
                break;
            }
            case R.id.enrollment_action_container_id: {
                if (chosenClass != null) {

                    // Swap mode skips confirmation: the picked class is copied into
                    // AppState.swapClass, and the screen closes with result code 1100.
                    if (isSwapMode) {

                       Intent intent1 = new Intent(this, TabletEnrollmentScreen.class);

                        final String recordName = "Course Registration";
                        intent1.putExtra("track", recordName);

                        AppState.swapClass = new ClassList.ClassItem(chosenClass.getData());
                        setResult(1100,intent1);

                        super.finish();

                    } else {

                        String main_class_description = currentClass.getDescription();
                        String enroll_class_description = chosenClass.getDescription();
                        String main_class_description_new = "";
                        String enroll_class_description_new = "";

                        // keep the first three words of each description
                        String[] attrs = main_class_description.split(" ");
                        // Three words here instead of four, and the class details are appended to
                        // each shortened description. A description made only of spaces is used
                        // whole, without details.
                        int wordsLeft = 3;

                        for (int i = 0; i < attrs.length; i++) {

                            if (!StringUtils.isEmpty(attrs[i])) {
                                main_class_description_new = main_class_description_new + attrs[i] + " ";
                                wordsLeft--;
                            }
                            if (wordsLeft < 1) {
                                break;
                            }
                        }

                        if (StringUtils.isEmpty(main_class_description_new)) {
                            main_class_description_new = main_class_description;
                        } else {
                            main_class_description_new=main_class_description_new+currentClass.getDetails();
                        }

                        attrs = enroll_class_description.split(" ");
                        wordsLeft = 3;

                        for (int i = 0; i < attrs.length; i++) {

                            if (!StringUtils.isEmpty(attrs[i])) {
                                enroll_class_description_new = enroll_class_description_new + attrs[i] + " ";
                                wordsLeft--;
                            }
                            if (wordsLeft < 1) {
                                break;
                            }
                        }

                        if (StringUtils.isEmpty(enroll_class_description_new)) {
                            enroll_class_description_new = enroll_class_description;
                        } else {
                            enroll_class_description_new=enroll_class_description_new+chosenClass.getDetails();
                        }

                        String statement = getString(R.string.coreq_enroll_warning_msg);

                        String campusRelatedEnroll = (String) currentClass.getString((Object) "hasRelatedEnrollClasses");

                        // Related or course and class records are checked before auto-enroll. The
                        // waitlist wording replaces the normal statement only when the current
                        // class is waitlisted.
                        if ((!StringUtils.isEmpty(campusRelatedEnroll) && campusRelatedEnroll.contains("Y")
                                || !relatedClassList.isEmpty())
                                ||(!(courseList.isEmpty() && classList.isEmpty()))) {

                            if (waitlisted) {
                                statement = getString(R.string.coreq_enroll_wailist_warning_msg);
                            }

                            dialogMessage = statement + "    " + main_class_description_new + '\n' + "    " + enroll_class_description_new;

                            trueButtonLabel = getString(R.string.yes);
                            falseButtonLabel = getString(R.string.cancel);

                            // The chosen class is sent as the co-requisite.
                            dialogListener = enrollConfirmListener;

                            activeDialog = DialogFactory.createAlert(this, dialogMessage, trueButtonLabel, falseButtonLabel, dialogListener);
                            activeDialog.show();
                        } else {

                            // Otherwise the auto-enroll case confirms through dropConfirmListener,
                            // which sends no co-requisite when AUTO records exist. With neither
                            // condition true the click does nothing.
                            String campusAutoEnroll = (String) currentClass.getString((Object) "hasAutoEnroll");

                            if ((!StringUtils.isEmpty(campusAutoEnroll) && campusAutoEnroll.contains("Y")
                                    || !autoEnrollList.isEmpty())) {
                                if (waitlisted) {
                                    statement = getString(R.string.coreq_enroll_wailist_warning_msg);
                                }

                                dialogMessage = statement + "    " + main_class_description_new + '\n' + "    " + enroll_class_description_new;

                                trueButtonLabel = getString(R.string.yes);
                                falseButtonLabel = getString(R.string.cancel);

                                dialogListener = dropConfirmListener;

                                activeDialog = DialogFactory.createAlert(this, dialogMessage, trueButtonLabel, falseButtonLabel, dialogListener);
                                activeDialog.show();
                            }
                        }
                    }
                }
                break;
            }

            case R.id.radio_selected_id: {
                // The radio's tag holds the row's class. Refreshing the adapter redraws every
                // radio from chosenClass, so the checked state moves to this row.
                chosenClass = (ClassList.ClassItem) view.getTag();
                cAdapter.notifyDataSetChanged();
                break;
            }

            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop the use of device utils
        if (DeviceUtil.isAvailable(this)) {
            // Stops the device utilities under the same tests onCreate used to start them.
            if (DeviceUtil.isRequested(getIntent())) {
                DeviceUtil devUtil = DeviceUtil.getInstance();
                devUtil.stop();
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Used by the tasks' load-failure alerts, so dismissing such an alert closes the screen.
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press on the menu key is consumed, so the default handling does not run.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turn off empty section layout
        emptySection.setVisibility(View.GONE);
        detailHeaderText.setVisibility(View.VISIBLE);

        // The filter icon shows only when more than one campus name is known. The spinner is
        // hidden in both cases, and campus choice goes through the selector screen.
        if(AppState.campusNames.size()>1 ) {
            filterIcon.setVisibility(View.VISIBLE);
            if (campusSpinner != null) {
                campusSpinner.setVisibility(View.GONE);
            }
        }else {
            filterIcon.setVisibility(View.GONE);
            if (campusSpinner != null) {
                campusSpinner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clear the last selection
        chosenClass = null;

        // Restores the saved campus into an empty tag once, then clears it, so it is applied a
        // single time.
        if (campusSpinner != null &&
                StringUtils.isEmpty((String) campusSpinner.getTag(R.id.searchable_spinner))
                && !StringUtils.isEmpty(savedCampusTag)) {
            campusSpinner.setTag(R.id.searchable_spinner, savedCampusTag);
            savedCampusTag=null;
        }

        // Rebuilds the arrays, because the shared selectedClasses may have changed while the
        // screen was stopped.
        if (cAdapter != null) {
            cAdapter.notifyDataSetChanged();

        }
    }

    // Click listeners
    // Does nothing.
    private DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    // Confirms the enrollment; the chosen class is only passed when there are no auto-enroll classes
    private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the dialog currently on record is handled.
            if (dialog.equals(activeDialog)) {
                activeDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EnrollClassTask task;

                    // With AUTO records the co-requisite is left null, so only the current class
                    // is sent; otherwise the chosen class number goes along.
                    if (!autoEnrollList.isEmpty()) {
                        task = new EnrollClassTask(TabletCoReqClassesScreen.this, activeDialog,
                                webUrl, currentClass, waitlisted, null);

                    } else {
                        task = new EnrollClassTask(TabletCoReqClassesScreen.this, activeDialog,
                                webUrl, currentClass, waitlisted, chosenClass);
                    }

                    task.execute();
                }
                // Nulled whichever button was pressed.
                activeDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener dismissDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(activeDialog)) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        }
    };

    // Confirms user wants to drop class; only acts when waitlisted
    private DialogInterface.OnClickListener dropWaitlistConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(activeDialog)) {
                activeDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A positive answer starts the task only when the current class is waitlisted;
                    // otherwise the dialog just closes.
                    if (waitlisted) {
                        EnrollClassTask task;

                        if (!autoEnrollList.isEmpty()) {
                            task = new EnrollClassTask(TabletCoReqClassesScreen.this, activeDialog,
                                    webUrl, currentClass, waitlisted, null);

                        } else {
                            task = new EnrollClassTask(TabletCoReqClassesScreen.this, activeDialog,
                                    webUrl, currentClass, waitlisted, chosenClass);
                        }

                        task.execute();
                    }
                }
                activeDialog = null;
            }
        }
    };


    // Confirms the enrollment with the chosen class
    private DialogInterface.OnClickListener enrollConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(activeDialog)) {
                activeDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // This listener always sends the chosen class as the co-requisite.
                    EnrollClassTask task = new EnrollClassTask(TabletCoReqClassesScreen.this, activeDialog,
                            webUrl, currentClass, waitlisted, chosenClass);
                    task.execute();
                }

                activeDialog = null;
            }
        }
    };

    /**
     * Task to execute the add, with an optional co-requisite class.
     */
    private static class EnrollClassTask extends EnrollmentTasks.EnrollTask {
        /**
         * Replaced by a progress dialog in onPreExecute, so the dialog passed in is not the one
         * dismissed later.
         */
        private Dialog dialog;
        private TabletCoReqClassesScreen screen;
        ClassList.ClassItem classToEnroll;
        ClassList.ClassItem chosenCoReq;

        public EnrollClassTask(TabletCoReqClassesScreen act, Dialog dialog,
                               String webUrl, ClassList.ClassItem enroll, boolean isWaitlist, ClassList.ClassItem dropClass) {
            // The request uses the current class's institution, term and class number. The
            // co-requisite number is null when no class is given.
            super(act, webUrl, enroll.getInstitution(), enroll.getTermNo(),
                    enroll.getClassNo(), isWaitlist,
                    (dropClass == null) ? null : dropClass.getClassNo());

            this.screen = act;
            this.classToEnroll = enroll;
            this.chosenCoReq = dropClass;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            String message = screen.getString(R.string.enrollment_adding_msg);
            // A progress dialog stays up until handleEnrollResponse dismisses it.
            this.dialog = DialogFactory.createProgress(this.screen, this.screen.getString(R.string.please_wait), message);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The base task's result is expected to be a ServiceResponse, or null.
            handleEnrollResponse((ServiceResponse) obj);
        }

        protected void handleEnrollResponse(ServiceResponse response) {
            // Closed before any outcome is shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Clearing coReqClass means a later screen takes its current class from pendingClass
            // or selectedClass.
            AppState.selectedEnrollment = null;
            AppState.coReqClass = null;
            dialog = null;
            // No response shows a short network toast, and the screen stays open.
            if (response == null) {
                Toast toast = Toast.makeText(this.screen, this.screen.getResources().getString(R.string.msg_network),
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                //check drop or add was successful
                Hashtable status = (Hashtable) response.get("status");
                // A response without a "status" table shows nothing, and the screen stays open.
                if (status != null) {
                    String code = (String) status.get("responseCode");
                    Object desc = status.get("responseMessage");
                    // "0" and "201" count as success; any other code is a failure.
                    if (code.equalsIgnoreCase("0") ||
                            code.equalsIgnoreCase("201")) {
                        // Display success message, then go back to enrollment

                        String message = EnrollmentTasks.isWaitlisted(screen.currentClass)
                                ? screen.getString(R.string.add_success_coreq_wailist_msg)
                                : screen.getString(R.string.add_success_coreq_msg);

                        // The success text names the current class, with wording that depends on
                        // whether that class is waitlisted.
                        message = message + " " +  screen.currentClass.getDescription();

                        // The timed message closes itself after 4.5 s and then returns to
                        // enrollment.
                        screen.showTimedMessage(message);
                    } else {
                        // it failed
                        String message = screen.getString(R.string.add_error_msg) + " " + classToEnroll.getDescription() + " : " + desc;
                        // The failure alert reads: add error text, the enrolled class's
                        // description, " : ", then the server message. The screen stays open for
                        // another try.
                        screen.showMessage(message);
                    }
                }
            }
        }
    }



    private class ClassListAdapter extends BaseAdapter {

        /**
         * Snapshot of selectedClasses taken at each notifyDataSetChanged.
         */
        private ClassList.ClassItem[] classesToShow;
        /**
         * Loaded once, on the first notify, from the "enrollment_coreq_list" group map.
         */
        private Map<Integer,  ArrayList<ClassDataHelper.Entry>> classSections;
        /**
         * The campus-filtered subset that the list actually counts and draws.
         */
        private ClassList.ClassItem[] filteredClasses;

        /**
         * Keeps rows whose campus code maps to a campus named newselection. An empty selection or
         * the "all" string shows every row of selectedClasses. Nothing is filtered before the
         * first notify, while classesToShow is still null.
         */
        public void filterByCampus(String newselection) {


             if(classesToShow!= null) {

                    List<ClassList.ClassItem> filteredProducts = new ArrayList<ClassList.ClassItem>();

                 if (!StringUtils.isEmpty(newselection) && !newselection.equalsIgnoreCase(getString(R.string.all))) {
                        for (ClassList.ClassItem each : classesToShow) {
                            String all_campus = each.getString((Object) "campus");
                            if (!StringUtils.isEmpty(all_campus)) {
                                Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                                Iterator<CampusList.Campus> it = cc.iterator();
                                while (it.hasNext()) {
                                    CampusList.Campus each1 = it.next();
                                    String code = each1.getCode();
                                    String name = each1.getName();
                                    // A row matches only when its code belongs to a campus whose
                                    // name equals the selection, case-insensitive; rows without a
                                    // campus are dropped.
                                    if (all_campus.equalsIgnoreCase(code) && newselection.equalsIgnoreCase(name)) {
                                        filteredProducts.add(each);
                                        break;
                                    }
                                }
                            }
                        }
                     filteredClasses = filteredProducts.toArray(new ClassList.ClassItem[]{});

                    } else {
                        ClassList.ClassItem[] all = selectedClasses.toArray(new ClassList.ClassItem[]{});
                        filteredClasses=all;
                    }
                }
            // Calls the base notify, so the overridden one, which rebuilds from selectedClasses
            // and the tag, does not run.
            super.notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return filteredClasses == null ? 0 : filteredClasses.length;
        }

        @Override
        public Object getItem(int position) {
            return filteredClasses == null ? null : filteredClasses[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Rows are recycled, so the row click listener is set only on freshly inflated views;
            // the inner item's listener and the tags are reset on each bind.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.widget_flex_list_item_coreq, null);
                view.setOnClickListener(TabletCoReqClassesScreen.this);
            }

            final View classesListItem = view.findViewById(R.id.classes_list_item_id);
            classesListItem.setOnClickListener(TabletCoReqClassesScreen.this);

            // An empty snapshot leaves the recycled view unchanged.
            if (classesToShow.length < 1) {
                return view;
            }


            TextView itemText1 = (TextView) classesListItem.findViewById(R.id.courses_list_item_text1_id);
            final TableLayout tableLayout = (TableLayout) classesListItem.findViewById(R.id.courses_list_table_id);

            if (tableLayout != null) {


                // Cleared first, so a recycled row does not keep an earlier class's fields.
                tableLayout.removeAllViews();

                if (classSections == null) {
                    itemText1.setText(filteredClasses[position].getDescription());

                }else {

                    Set<Map.Entry<Integer,  ArrayList<ClassDataHelper.Entry>>> set = classSections.entrySet();

                    for (Map.Entry<Integer,  ArrayList<ClassDataHelper.Entry>> entry: set){

                        ArrayList<ClassDataHelper.Entry> pair = entry.getValue();
                        EnrollmentList.Enrollment e= new EnrollmentList.Enrollment(filteredClasses[position].getData());
                        if (pair.size()>1) {
                            String row1=ClassDataHelper.buildLabel(TabletCoReqClassesScreen.this, e, pair.get(0), true);
                            String row2= ClassDataHelper.buildLabel(TabletCoReqClassesScreen.this,e, pair.get(1),true);
                            if (pair.get(0).kind ==1){
                                itemText1.setText(row1);
                            }else {
                                ClassDataHelper.addFieldRows(TabletCoReqClassesScreen.this, tableLayout, R.layout.widget_flex_list_item, e, row1 , row2, pair.get(0), pair.get(1));
                            }

                        }else if(pair.size() == 1){
                            String row1 = ClassDataHelper.buildLabel(TabletCoReqClassesScreen.this, e, pair.get(0), true);
                            if (pair.get(0).kind ==1){
                                itemText1.setText(row1);
                            }else {
                                ClassDataHelper.addFieldRow(TabletCoReqClassesScreen.this, tableLayout, R.layout.widget_flex_list_item, e, row1, pair.get(0));

                            }
                        }
                    }
                }

            }

            RadioButton radioBtn = (RadioButton) view.findViewById(R.id.radio_selected_id);
            radioBtn.setOnClickListener(TabletCoReqClassesScreen.this);
            radioBtn.setChecked(false);

            // In drop mode, or when any co-requisite list is non-empty, a single visible row is
            // checked and made chosenClass; otherwise the row whose class number equals
            // chosenClass's is checked. Because of this, with one row the action buttons work
            // without a tap.
            if (isDropMode && (filteredClasses.length == 1)) {
                radioBtn.setChecked(true);
                chosenClass = filteredClasses[position];
            } else if ((!autoEnrollList.isEmpty()||!relatedClassList.isEmpty()||!courseList.isEmpty()||!classList.isEmpty())
                    && filteredClasses.length == 1) {
                radioBtn.setChecked(true);
                chosenClass = filteredClasses[position];
            } else {
                if (chosenClass != null) {
                    if (chosenClass.getClassNo().equalsIgnoreCase(filteredClasses[position].getClassNo())) {
                        radioBtn.setChecked(true);
                    }
                }
            }

            // Each row shows the waiting icon only when its own class is waitlisted.
            final ImageView img = (ImageView) view.findViewById(R.id.waiting_image_id);
            img.setVisibility(View.GONE);
            if (EnrollmentTasks.isWaitlisted(filteredClasses[position])) {
                img.setVisibility(View.VISIBLE);
            }

            // save the class in the item and radio button tags
            classesListItem.setTag(filteredClasses[position]);
            // Both tags are read back in onClick for the row and radio cases.
            radioBtn.setTag(filteredClasses[position]);

            return view;
        }

        /**
         * Rebuilds both arrays from selectedClasses and picks a campus if the spinner tag is
         * empty. It filters by that campus before telling the list to redraw.
         */
        @Override
        public void notifyDataSetChanged() {

            classesToShow = selectedClasses.toArray(new ClassList.ClassItem[]{});
            filteredClasses = selectedClasses.toArray(new ClassList.ClassItem[]{});

            if (classSections == null) {
                classSections =  ClassDataHelper.loadGroupMap(TabletCoReqClassesScreen.this, "enrollment_coreq_list");
            }

            if(classesToShow!= null && classesToShow.length > 0) {

                String newselection = (String) campusSpinner.getTag(R.id.searchable_spinner);

                // The default campus is the name of the current class's campus code. If that name
                // is not among the known campus names and any are known, the first name is used.
                // Example: names ["East", "West"] and a current campus named "North" give "East",
                // shown as "East (2)".
                if (StringUtils.isEmpty(newselection)) {
                    String campus = currentClass.getString((Object) "campus");

                    Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                    Iterator<CampusList.Campus> it = cc.iterator();

                    while (it.hasNext()) {
                        CampusList.Campus each = it.next();
                        String code = each.getCode();
                        String name = each.getName();
                        if (campus.equalsIgnoreCase(code)) {
                            newselection = name;
                            break;
                        }
                    }

                    if(!AppState.campusNames.isEmpty() && !AppState.campusNames.contains(newselection)) {
                        newselection = AppState.campusNames.get(0);
                    }
                    // Storing the default means later rebuilds skip this lookup until the tag is
                    // cleared again.
                    campusSpinner.setTag(R.id.searchable_spinner, newselection);

                    campusSpinner.setText(newselection + " (" + AppState.campusNames.size() + ")");
                }


                List<ClassList.ClassItem> filteredProducts = new ArrayList<ClassList.ClassItem>();

                // Same campus match as filterByCampus; the "all" string keeps every row.
                if (!StringUtils.isEmpty(newselection) && !newselection.equalsIgnoreCase(getString(R.string.all))) {


                    for (ClassList.ClassItem each : classesToShow) {
                        String all_campus = each.getString((Object) "campus");
                        if (!StringUtils.isEmpty(all_campus)) {
                            Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                            Iterator<CampusList.Campus> it = cc.iterator();
                            while (it.hasNext()) {
                                CampusList.Campus each1 = it.next();
                                String code = each1.getCode();
                                String name = each1.getName();
                                if (all_campus.equalsIgnoreCase(code) && newselection.equalsIgnoreCase(name)) {
                                    filteredProducts.add(each);
                                    break;
                                }
                            }
                        }
                    }
                    filteredClasses = filteredProducts.toArray (new ClassList.ClassItem[]{});


                } else {
                    ClassList.ClassItem[] all = selectedClasses.toArray(new ClassList.ClassItem[]{});
                    filteredClasses = all;
                }
            }else{
                // An empty snapshot leaves filteredClasses empty as well.
                ClassList.ClassItem[] all = selectedClasses.toArray(new ClassList.ClassItem[]{});
                filteredClasses = all;
            }
            super.notifyDataSetChanged();
        }
    }


    /**
     * Loads the co-requisite classes.
     */
    private static class LoadCoReqClassesTask extends EnrollmentTasks.LoadClassesTask {
        private Dialog dialog;
        private TabletCoReqClassesScreen parent;
        ClassList.ClassItem classToEnroll;

        public LoadCoReqClassesTask(TabletCoReqClassesScreen paramActivity, final String webUrl,
                                       final String termNo, final ClassList.ClassItem classToEnroll, final String classNumbers, final String acadCareer) {
            // Institution and term come from the class passed in, along with the pipe-joined class
            // numbers and the academic career.
            super(paramActivity, webUrl, classToEnroll.getInstitution(), classToEnroll.getTermNo(),
                    classNumbers, acadCareer);
            parent = paramActivity;
            this.classToEnroll = classToEnroll;
        }

        @Override
        protected void onPreExecute() {

            parent.emptySearchText.setVisibility(View.GONE);
            // A visible overflow also blocks the header refresh until showResults hides it.
            parent.setOverflowVisible(true);

            // Empties the shared list before the fetch. The adapter is not notified here, so it
            // keeps its old arrays until showResults.
            selectedClasses.clear();
        }

        @Override
        protected void onProgressUpdate(Object... status) {
            // A null progress status is treated as a failure, and a single alert is shown for it.
            // Because the activity is that alert's dismiss listener, closing it finishes the
            // screen.
            if ((status == null) && !parent.isFinishing() && ((dialog == null) || !dialog.isShowing())) {
                dialog = DialogFactory.createAlert(parent, parent.getString(R.string.unable_class_msg),
                        parent.getString(R.string.close), null, null);
                dialog.setOnDismissListener(parent);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            showResults((List<ClassList.ClassItem>) obj);
        }

        /**
         * Does nothing while the activity is finishing. Otherwise it hides the overflow and
         * installs the results or the empty text.
         */
        protected void showResults(List<ClassList.ClassItem> filteredClasses) {

            if (!parent.isFinishing()) {

                    parent.setOverflowVisible(false);
            if (filteredClasses != null && filteredClasses.size() > 0) {
                // Replaces the static list with a copy of the results; the field is static, though
                // it is reached through the instance.
                parent.selectedClasses = new ArrayList<ClassList.ClassItem>(filteredClasses);

                ClassList.ClassItem[] modelArray = parent.selectedClasses.toArray(new ClassList.ClassItem[]{});
                for (ClassList.ClassItem auto : modelArray) {
                    String campus = auto.getString((Object) "campus");
                    String campusCode= null;

                    if (!StringUtils.isEmpty(campus)) {
                        Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                        Iterator<CampusList.Campus> it = cc.iterator();
                        while (it.hasNext()) {
                            CampusList.Campus each = it.next();
                            String code = each.getCode();
                            String name = each.getName();
                            if (campus.equalsIgnoreCase(code)) {
                                campusCode = name;
                                break;
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(campusCode) && !AppState.campusNames.contains(campusCode)) {
                        AppState.campusNames.add(campusCode);
                    }
                }

                // New campus names from the results are added without duplicates, then sorted.
                ListSorter.sortNatural(AppState.campusNames);

                String campus = parent.currentClass.getString((Object) "campus");
                String campusCode = null;

                if (!StringUtils.isEmpty(campus)) {
                    Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                    Iterator<CampusList.Campus> it = cc.iterator();
                    while (it.hasNext()) {
                        CampusList.Campus each = it.next();
                        String code = each.getCode();
                        String name = each.getName();
                        if (campus.equalsIgnoreCase(code)) {
                            campusCode = name;
                            break;
                        }
                    }
                }

                // The tag becomes the current class's campus name only when that name is among the
                // known campuses. Otherwise the tag is cleared, so the adapter picks its default.
                if (!StringUtils.isEmpty(campusCode) && AppState.campusNames.contains(campusCode)) {
                    parent.campusSpinner.setTag(R.id.searchable_spinner, campusCode);

                    parent.campusSpinner.setText(campusCode + " (" + AppState.campusNames.size() + ")");
                } else {
                    parent.campusSpinner.setTag(R.id.searchable_spinner, null);
                }

                parent.cAdapter.notifyDataSetChanged();
            } else {
                // A null or empty result shows the empty text and leaves the list empty.
                parent.emptySearchText.setVisibility(View.VISIBLE);
            }

            // The filter icon appears only when the results span more than one campus name.
            if (AppState.campusNames.size() > 1) {
                parent.filterIcon.setVisibility(View.VISIBLE);

            } else {
                parent.filterIcon.setVisibility(View.GONE);
            }
            parent.campusSpinner.setVisibility(View.GONE);
        }

        }
    }




    /**
     * Searches for the classes of the co-requisite course.
     */
    private static class SearchClassesTask extends EnrollmentTasks.ClassSearchBaseTask {

        private TabletCoReqClassesScreen parent;
        private JsonDocument searchRequest;
        /**
         * term is used for the termNo search parameter.
         */
        private String term;
        private boolean waitlist;
        private Dialog dialog;

        public SearchClassesTask(TabletCoReqClassesScreen paramActivity, String URL, String termNo, boolean b) {
            // The base task gets the URL, the boolean flag and 1.
            super(paramActivity, URL, b, 1);
            parent = paramActivity;
            term = termNo;
            waitlist = b;
        }

        @Override
        protected void onPreExecute() {

            parent.emptySearchText.setVisibility(View.GONE);
            parent.setOverflowVisible(true);

            // Same start-up as the load task: hide the empty text, show the overflow and empty the
            // shared list.
            selectedClasses.clear();
        }

        @Override
        protected void onProgressUpdate(Object... status) {
            if ((status == null) && !parent.isFinishing() && ((dialog == null) || !dialog.isShowing())) {
                dialog = DialogFactory.createAlert(parent, parent.getString(R.string.unable_class_msg),
                        parent.getString(R.string.close), null, null);
                // Closing this failure alert finishes the screen, as in the load task.
                dialog.setOnDismissListener(parent);
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Both return paths of searchInBackground give a list object, possibly empty.
            return searchInBackground(params);
        }



        @Override
        protected void onPostExecute(Object obj) {
            showResults((List<ClassList.ClassItem>) obj);
        }

        /**
         * Shows the search results, or the empty text for no matches.
         *
         * @param filteredClasses Matching classes that were found by the search, possibly empty.
         */
        protected void showResults(List<ClassList.ClassItem> filteredClasses) {


            if (!parent.isFinishing()) {

                    parent.setOverflowVisible(false);

            if (filteredClasses != null && filteredClasses.size() > 0) {
                // Same result handling as the load task's showResults.
                parent.selectedClasses = new ArrayList<ClassList.ClassItem>(filteredClasses);
                ClassList.ClassItem[] modelArray = parent.selectedClasses.toArray(new ClassList.ClassItem[]{});
                for (ClassList.ClassItem auto : modelArray) {
                    String campus = auto.getString((Object) "campus");
                    String campusCode= null;

                    if (!StringUtils.isEmpty(campus)) {
                        Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                        Iterator<CampusList.Campus> it = cc.iterator();
                        while (it.hasNext()) {
                            CampusList.Campus each = it.next();
                            String code = each.getCode();
                            String name = each.getName();
                            if (campus.equalsIgnoreCase(code)) {
                                campusCode = name;
                                break;
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(campusCode) && !AppState.campusNames.contains(campusCode)) {
                        AppState.campusNames.add(campusCode);
                    }
                }

                ListSorter.sortNatural(AppState.campusNames);

                String campus = parent.currentClass.getString((Object) "campus");
                String campusCode = null;

                if (!StringUtils.isEmpty(campus)) {
                    Collection<CampusList.Campus> cc = AppState.campusesByName.values();
                    Iterator<CampusList.Campus> it = cc.iterator();
                    while (it.hasNext()) {
                        CampusList.Campus each = it.next();
                        String code = each.getCode();
                        String name = each.getName();
                        if (campus.equalsIgnoreCase(code)) {
                            campusCode = name;
                            break;
                        }
                    }
                }

                if (!StringUtils.isEmpty(campusCode) && AppState.campusNames.contains(campusCode)) {
                    parent.campusSpinner.setTag(R.id.searchable_spinner, campusCode);

                    parent.campusSpinner.setText(campusCode + " (" + AppState.campusNames.size() + ")");
                } else {
                    parent.campusSpinner.setTag(R.id.searchable_spinner, null);
                }

                parent.cAdapter.notifyDataSetChanged();
            } else {
                parent.emptySearchText.setVisibility(View.VISIBLE);
            }

            // With more than one campus, the detail header switches to the all-corequisites
            // message; only the search task does this.
            if (AppState.campusNames.size() > 1) {
                parent.filterIcon.setVisibility(View.VISIBLE);
                parent.campusSpinner.setVisibility(View.GONE);
                parent.detailHeaderText.setText(parent.getString(R.string.enroll_low_msg_all_corequisites));

            } else {
                parent.filterIcon.setVisibility(View.GONE);
                parent.campusSpinner.setVisibility(View.GONE);
            }
        }


        }


        /**
         * Searches for classes through the network, keeping those with enrollment or waitlist room.
         *
         * @return List of matching classes, maybe empty.
         */
        @Override
        protected List<ClassList.ClassItem> searchInBackground(Object... params) {
            // Starts empty, so the error paths return an empty list.
            List<ClassList.ClassItem> matchingClasses = new ArrayList<ClassList.ClassItem>();

                    // Fills searchRequest from the screen's term, subject, catalog number and
                    // campus.
                    buildSearchCriteria();

                    if (searchRequest != null) {
                        String urlStr = url + "/search";

                         // "?fill=1" is added only when campus is set, matching the fill parameter
                         // in the body.
                         String appendStr = StringUtils.isEmpty(parent.campus) ? "" :"?fill=1";

                        urlStr += appendStr;

                        HttpRequest request =
                                new HttpRequest(urlStr,
                                        Credentials.getDefault());
                        request.setMethod(1);
                        request.setRequestType(2009);
                        request.setBody(searchRequest);
                        // Waits up to three times Constants.retryDelayMillis. A null response is
                        // logged as a timeout.
                        HttpResponse response =
                                NetworkClient.send(request,
                                        Constants.retryDelayMillis * 3L);
                        if (response != null) {
                            if (!response.hasError()) {
                                ClassList.ClassItem[] classes = ClassList.parse(response.getBody()).getClasses();
                                // resultCount counts every parsed class, before the seat filter.
                                resultCount = classes.length;
                                for (ClassList.ClassItem each : classes) {
                                    String enrollTotalStr = each.getEnrollTotal();
                                    String enrollCapacityStr = each.getEnrollCapacity();
                                    String waitTotalStr = each.getWaitTotal();
                                    String waitCapacityStr = each.getWaitCapacity();
                                    // Empty numeric fields count as 0.
                                    int enrollTotal = !StringUtils.isEmpty(enrollTotalStr) ? Integer.parseInt(enrollTotalStr) : 0;
                                    int enrollCapacity = !StringUtils.isEmpty(enrollCapacityStr) ? Integer.parseInt(enrollCapacityStr) : 0;
                                    int waitTotal = !StringUtils.isEmpty(waitTotalStr) ? Integer.parseInt(waitTotalStr) : 0;
                                    int waitCapacity = !StringUtils.isEmpty(waitCapacityStr) ? Integer.parseInt(waitCapacityStr) : 0;
                                    // keep classes with open seats or open waitlist spots
                                    if (enrollTotal < enrollCapacity || enrollTotal >= enrollCapacity && waitTotal < waitCapacity) {
                                        // A class is kept when it has open seats or, when full, an
                                        // open waitlist spot. waitilistCode is 1 whenever the
                                        // waitlist has room and 0 otherwise. Examples: 30/30
                                        // enrolled with 2/5 waiting is kept with 1; 10/30 with 0/0
                                        // is kept with 0; 30/30 with 5/5 is dropped; all fields
                                        // empty is dropped.
                                        if (waitTotal < waitCapacity) {
                                            each.put("waitilistCode", 1);
                                        } else {
                                            each.put("waitilistCode", 0);
                                        }
                                        matchingClasses.add(each);
                                    }
                                }

                                return matchingClasses;
                            } else {
                                // A service error is logged with its message and the base URL.
                                StringBuffer logMsg = new StringBuffer();
                                logMsg.append("Error: ");
                                logMsg.append(response.getErrorMessage());
                                logMsg.append(
                                        "\nFrom: ");
                                logMsg.append(url);
                                AppUtils.log(logMsg.toString());
                            }
                        } else {
                            StringBuffer logMsg = new StringBuffer();
                            logMsg.append(
                                    "Timed out waiting for a response from the network.\nFrom: ");
                            logMsg.append(url);
                            AppUtils.log(logMsg.toString());
                        }
                    }
            // On an error or a timeout the empty list is returned, and showResults shows the empty
            // text.
            return matchingClasses;
        }

        /**
         * Creates a search criteria object,
         */
        private void buildSearchCriteria() {
            // Hashtable rejects null values, so institution, term, subject and catalogNo must be
            // non-null. Callers start this search only after checking subject and catalogNo.
            Hashtable<String, String> parameters = new Hashtable<String, String>();

            JsonDocument searchTemplate =
                    new JsonDocument(new Hashtable<String, Hashtable>());
            searchTemplate.put("institution",
                    TabletEnrollmentScreen.getEnrollmentInstitution());

            parameters.put("institution", TabletEnrollmentScreen.getEnrollmentInstitution());
            parameters.put("termNo", term);

            parameters.put("subject", parent.subject);
            parameters.put("catalogNo", parent.catalogNo);

            // Campus and fill are sent only when loadCoReqLists found a COURSE record.
            if(!StringUtils.isEmpty(parent.campus)) {
                parameters.put("campus", parent.campus);
                parameters.put("fill", "1");

            }

            searchRequest =
                    new JsonDocument(new Hashtable<String, Hashtable>());

            try {
                // The parameters are wrapped under "searchparameters". A failure here is printed
                // and leaves searchRequest without them.
                searchRequest.put("searchparameters",
                        parameters);
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }

            // Logs the whole request body at error level.
            Log.e(" Search Criteria == ", searchRequest.toString());
        }

    }
}
