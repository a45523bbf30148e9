/*
 * Shows the student's enrolled classes for one term and runs a chain of background loads that fill
 * shared AppState lists. onCreate reads config flags and intent extras, then starts AuthCheckTask
 * when no institution is known, or TermListLoadTask otherwise. The term list fills the spinner and
 * picks a term, and loadEnrollmentTerm checks the term's appointment window before starting
 * ClassListLoadTask. When the class list arrives, the chain continues through loadPlanner,
 * loadShoppingCart and loadCourseSections, unless a push-notification class is waiting to open.
 * The tasks share the static loadingDialog and termLoading flag, so only one modal progress dialog
 * exists at a time.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.enrollment.EnrolmentActionsPopUpWindow;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationDetailFragment;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.UrlFetchTask;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.ListPopupMenu;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.BannerResponse.Banner;
import com.c.a.model.ConfigNode;
import com.c.a.model.EnrollmentList;
import com.c.a.model.ResultData;
import com.mobile.core.model.TermDescriptions;
import com.framework.sdk.model.course.CourseSection;
import com.mobile.core.model.enrollment.EnrollmentClass;
import com.mobile.core.model.planner.PlannerCourse;
import com.platform.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Serves as the click listener for the header buttons and list rows, the term spinner's selection
 * listener, and the dismiss listener for every error dialog the tasks create, so closing such a
 * dialog calls finish().
 */
public class EnrollmentScreen extends AbstractListScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * When true, tasks show the in-screen progress indicator (showProgress) instead of the modal
     * loadingDialog. onCreate sets it when terms are already cached and no refresh was asked for.
     * ClassListLoadTask clears it when the class list arrives, and it is also cleared when no term
     * can be used.
     */
    private static boolean              termLoading         = false;
    /**
     * Static modal progress dialog shared by every task. A task creates it only when it is null.
     * It is dismissed and set back to null when the class list arrives, in onPause, when no term
     * exists, and on a null auth result.
     */
    public static Dialog                    loadingDialog       = null;
    /**
     * Static so the nested tasks can enable, disable and reposition it. Its selection callbacks
     * arrive in onItemSelected.
     */
    private static Spinner              termSpinner         = null;

    //caching descriptions mapping with Key=code, Value=display text
    public static Map<String, String> termDescriptions;
    /**
     * Rebuilt on each term-list load so a spinner entry, which holds only the display name, can be
     * turned back into a term id. If two terms share a name, the later one wins.
     */
    public static Map<String, String> termIdsByName;
    /**
     * Static and reset to true by refresh and loadEnrollmentTerm. While it is false, the search
     * button gets zero width, and detail screens are not opened in drop mode "D".
     */
    public static boolean enrollmentEnabled = true;
    /**
     * One-shot flag that other code can set before this screen starts. onCreate consumes it and
     * resets it, so it forces only one refreshed load.
     */
    public static boolean forceRefresh = false;
    /**
     * Id of the term being shown. It is resolved from AppState.selectedTerm first, then from the
     * default term, and later replaced by spinner choices and onTermsLoaded.
     */
    private String                      termId              = null;
    private BaseAdapter                 adapter             = null;
    private ArrayAdapter<CharSequence>  termAdapter         = null;

    /**
     * Static, so a later launch without a title extra reuses the title from the previous launch
     * before falling back to the resource string.
     */
    private static String               bannerTitle         = null;
    private String                      serviceUrl          = null;
    /**
     * Filled from push-notification extras. If either this or pushUniqueKey is set when the class
     * list arrives, the matching class detail opens instead of the planner chain continuing.
     */
    private String                      pushCourseId        = null;
    private String                      pushUniqueKey       = null;
    private EnrolmentActionsPopUpWindow actionsPopup;
    private LinearLayout                emptySectionLayout;
    private TextView                    emptySectionText;
    private boolean                     launchedFromHome    = false;
    private TextView                    emptyView           = null;
    private static boolean              privateModule       = false;
    /**
     * The first onItemSelected callback is ignored while this is false. This stops the spinner's
     * initial selection from triggering a second load.
     */
    private boolean                     spinnerInitialized  = false;
    /**
     * Passed to the load tasks to ask for fresh data rather than cached data. It comes from the
     * intent's refresh extra or from forceRefresh.
     */
    private boolean                     refreshRequested    = false;
    private boolean                     plannerEnabled      = false;
    private boolean                     swapEnabled         = false;
    private boolean                     collegeSchedulerEnabled     = false;
    private static boolean              shoppingCartEnabled = false;
    /**
     * 120 × 24 × 60 × 60000 = 10,368,000,000 ms, which exceeds the int range, hence the long
     * literals. It is used as the window length when a term's appointment has no end time.
     */
    private final long                  defaultTermLengthMillis = 120L * 24L * 60L * 60000L; //120 days

    /**
     * Builds the views, reads config flags, resolves the term and starts the load chain. The flags
     * must be set before updateLayoutWeights runs, because the button widths depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_enrollments);
        // Reset on each create because the field is static. Otherwise a value from an earlier
        // instance would survive when the config no longer enables the cart.
        shoppingCartEnabled = false;
        ConfigNode settings = ConfigManager.getConfig();
        Intent intent = getIntent();

        //Get the banner title
        String firstBannerTitle = intent.getStringExtra("com.dub.app.banner_title");
        // The stored static title is replaced only by a non-empty extra. A missing or empty extra
        // keeps whatever title an earlier launch left.
        if(!StringUtils.isEmpty(firstBannerTitle)) {
            bannerTitle = firstBannerTitle;
        }

        bannerTitle = (bannerTitle == null) ? getString(R.string.enrollment_title) : bannerTitle;
        String backLabel = intent.getStringExtra("com.dub.app.banner_button_label");
        // A refresh is asked for either by the intent extra or by the static forceRefresh flag.
        // The flag is cleared here so it applies to this one creation only.
        refreshRequested = intent.getBooleanExtra("com.dub.app.refresh", false);
        if (forceRefresh) {
            refreshRequested = true;
            forceRefresh = false;
        }
        privateModule = intent.getBooleanExtra("com.dub.app.vanilla.module_private", false);
        backLabel = (backLabel == null) ? getString(R.string.enrollment_back_label_button) : backLabel;
        // Phones routed through the side bar get only a title. Every other case also gets a back
        // button with the given or default label.
        if(isPhone() && intent.getBooleanExtra("routeViaSideBar", false)) {
            setBannerTitle(bannerTitle, this);
        } else {
            setTitleAndSubtitle(bannerTitle, backLabel, this);
        }
        pushCourseId = null;
        pushUniqueKey = null;
        Bundle inputs = intent.getExtras();

        if (inputs != null) {
            pushCourseId = inputs.getString("com.dub.app.vanilla.push_service_course_id");
            pushUniqueKey = inputs.getString("com.dub.app.vanilla.push_notification_unique_key");
        }

        // Preloads the same raw resource that ClassListAdapter later reads its column map from.
        ClassDataHelper.preloadLayout(this, R.raw.enrollment_list);
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);
        termSpinner = (Spinner) findViewById(R.id.enrollment_spinner_id);
        termSpinner.setOnItemSelectedListener(this);
        // Starts empty. TermListLoadTask.onTermsLoaded adds one name per term, and spinner
        // positions match the order in which they were added.
        termAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.holo_simple_spinner_item);
        termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        termSpinner.setAdapter(termAdapter);
        termSpinner.setPrompt(getString(R.string.select_enrollment_term));
        emptySectionLayout = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        emptySectionLayout.setVisibility(View.GONE);
        emptySectionText = (TextView) findViewById(R.id.empty_section_details_id);
        emptySectionText.setOnClickListener(null);

        // Created once and kept across instances. DescriptionLoadTask runs only while the map is
        // empty, and onTermsLoaded seeds it only in that state.
        if (termDescriptions == null) {
            termDescriptions = new HashMap<>();
        }

        // The adapter's snapshot array is null until its first notifyDataSetChanged, so getCount
        // returns 0 and no rows are built.
        adapter = new ClassListAdapter();
        setListAdapter(adapter);
        findViewById(R.id.enrollment_search_container_id).setOnClickListener(this);
        findViewById(R.id.enrollment_planner_container_id).setOnClickListener(this);
        findViewById(R.id.enrollment_shoppingcart_container_id).setOnClickListener(this);
        findViewById(R.id.enrollment_cscheduler_container_id).setOnClickListener(this);
        findViewById(R.id.enrollment_drop_container_id).setOnClickListener(this);

        // A LightingColorFilter with add 0 multiplies each colour channel of the icon by the
        // overflow colour, tinting all five button icons the same way.
        LightingColorFilter lcf = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        ImageView dropIcon = (ImageView)findViewById(R.id.enrollment_drop_view_id);
        Drawable drawable = getResources().getDrawable(R.drawable.dropicon);
        drawable.setColorFilter(lcf);
        dropIcon.setImageDrawable(drawable);

        ImageView shoppingCartIcon = (ImageView)findViewById(R.id.enrollment_shoppingcart_view_id);
        drawable = getResources().getDrawable(R.drawable.shoppingcart);
        drawable.setColorFilter(lcf);
        shoppingCartIcon.setImageDrawable(drawable);

        ImageView plannerIcon = (ImageView)findViewById(R.id.enrollment_planner_view_id);
        drawable = getResources().getDrawable(R.drawable.myplannericon);
        drawable.setColorFilter(lcf);
        plannerIcon.setImageDrawable(drawable);

        ImageView searchIcon = (ImageView)findViewById(R.id.enrollment_search_view_id);
        drawable = getResources().getDrawable(R.drawable.searchicon);
        drawable.setColorFilter(lcf);
        searchIcon.setImageDrawable(drawable);

        ImageView collegeSchedulerIcon = (ImageView)findViewById(R.id.enrollment_cscheduler_view_id);
        drawable = getResources().getDrawable(R.drawable.college_scheduler);
        drawable.setColorFilter(lcf);
        collegeSchedulerIcon.setImageDrawable(drawable);

        // Content descriptions let screen readers announce the icon-only buttons.
        findViewById(R.id.enrollment_drop_container_id).setContentDescription(getString(R.string.enrollment_drop_button_content_desc));
        findViewById(R.id.enrollment_shoppingcart_container_id).setContentDescription(getString(R.string.enrollment_shopping_cart_button_content_desc));
        findViewById(R.id.enrollment_planner_container_id).setContentDescription(getString(R.string.enrollment_planner_button_content_desc));
        findViewById(R.id.enrollment_search_container_id).setContentDescription(getString(R.string.enrollment_search_button_content_desc));
        findViewById(R.id.enrollment_cscheduler_container_id).setContentDescription(getString(R.string.enrollment_cscheduler_button_content_desc));
        spinnerInitialized = false;
        serviceUrl = settings.get("url");
        // Only the exact text "true", in any case, enables a feature. A missing key or any other
        // value leaves the flag false.
        String scartSetting = settings.get("shoppingCart");
        if (!StringUtils.isEmpty(scartSetting) && scartSetting.equalsIgnoreCase("true"))
            shoppingCartEnabled = true;
        plannerEnabled = false;
        String plannerSetting = settings.get("enablePlanner");
        if (!StringUtils.isEmpty(plannerSetting) && plannerSetting.equalsIgnoreCase("true"))
            plannerEnabled = true;
        getInstitutionSetup();
        swapEnabled = false;
        String swapSetting = settings.get("enableSwapClass");
        if (!StringUtils.isEmpty(swapSetting) && swapSetting.equalsIgnoreCase("true"))
            swapEnabled = true;
        collegeSchedulerEnabled = false;
        String colledgeSchedulerSetting = settings.get("enableCollegeScheduler");
        if (!StringUtils.isEmpty(colledgeSchedulerSetting) && colledgeSchedulerSetting.equalsIgnoreCase("true"))
            collegeSchedulerEnabled = true;

        // The same term resolution runs again in onStart. If neither a selected nor a default term
        // exists, termId stays null and onTermsLoaded picks one.
        if(AppState.selectedTerm != null && !StringUtils.isEmpty(AppState.selectedTerm.getId())) {
            termId = AppState.selectedTerm.getId();
        } else {
            if((AppState.defaultTerm != null && !StringUtils.isEmpty(AppState.defaultTerm.getId()))) {
                termId = AppState.defaultTerm.getId();
                AppState.selectedTerm = AppState.defaultTerm;
            }
        }

        updateLayoutWeights();

        // Without a known institution the auth check runs first and starts the term load itself.
        // Otherwise the term list loads directly.
        if (StringUtils.isEmpty(getInstitution())) {
            new AuthCheckTask(this, serviceUrl, false, refreshRequested).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            // With terms already cached and no refresh, the term load uses the inline progress
            // indicator instead of the blocking dialog.
            if (!AppState.terms.isEmpty() && !refreshRequested) {
                termLoading = true;
            }
            new TermListLoadTask(this, serviceUrl, false, refreshRequested).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Gives each visible header button an equal share of the row and gives hidden ones zero width.
     * For example, with the cart on, the planner off and the scheduler on, the count is 4 − 1 = 3
     * and each shown button gets weight .33.
     */
    private void updateLayoutWeights() {
        LinearLayout.LayoutParams hide = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
        // The count starts at 3 for search, planner and scheduler, adds the cart when enabled, and
        // then subtracts each disabled button. With everything but search off it reaches 1, which
        // no case matches, so the weight stays 1f.
        int weightSum = 3;
        if (!shoppingCartEnabled) weightSum = 3;
        else weightSum = 4;
        if (!plannerEnabled) weightSum--;
        if (!collegeSchedulerEnabled) weightSum--;

        float weight = 1f;
        switch (weightSum) {
            case 2:
                weight = .5f;
                break;
            case 3:
                weight = .33f;
                break;
            case 4:
                weight = .25f;
                break;
        }
        LinearLayout.LayoutParams show = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        // When enrollment is disabled, the search button, and any other button given the same
        // params, collapses to zero width.
        if (!enrollmentEnabled) {
            show = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
        }
        findViewById(R.id.enrollment_search_container_id).setLayoutParams(show);
        if (!shoppingCartEnabled)
            findViewById(R.id.enrollment_shoppingcart_container_id).setLayoutParams(hide);
        else
            findViewById(R.id.enrollment_shoppingcart_container_id).setLayoutParams(show);
        if (!plannerEnabled)
            findViewById(R.id.enrollment_planner_container_id).setLayoutParams(hide);
        else
            findViewById(R.id.enrollment_planner_container_id).setLayoutParams(show);
        if (!collegeSchedulerEnabled)
            findViewById(R.id.enrollment_cscheduler_container_id).setLayoutParams(hide);
        else
            findViewById(R.id.enrollment_cscheduler_container_id).setLayoutParams(show);
        // The drop button always gets zero width here. Dropping is reached through the actions
        // popup instead.
        findViewById(R.id.enrollment_drop_container_id).setLayoutParams(hide);
        // The first header flag is true only when enrollment is enabled and at least one
        // enrollment is loaded.
        if (!enrollmentEnabled || AppState.enrollments.size() <= 0) {
            enableHeaderViews(false, true, false);
        } else {
            enableHeaderViews(true, true, false);
        }
        findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
    }
    /**
     * Called once the term list is known. It either shows the "no term" message or decides from
     * the term's appointment window whether to load the class list.
     */
    private void loadEnrollmentTerm() {
        // Reset each time a term is loaded, so a previous disabled state does not carry over.
        enrollmentEnabled = true;
        //Check if the term ID is set
        if(StringUtils.isEmpty(termId) &&
                (AppState.defaultTerm == null || StringUtils.isEmpty(AppState.defaultTerm.getId()))) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
            termLoading = false;
            emptyView.setVisibility(View.GONE);
            if (emptySectionText != null) {
                String msg = getString(R.string.msg_no_enrollment_term);
                Banner term = AppState.selectedTerm;
                if (term != null)
                    msg = AppState.selectedTerm.getName();
                emptySectionText.setText(getString(R.string.msg_no_enrollment_classes) + " " + msg);
            }
            emptySectionLayout.setVisibility(View.VISIBLE);
            return;
        } else {
            // A null termId falls back to the default term's id, which is known to be non-empty at
            // this point.
            if (StringUtils.isEmpty(termId)) {
                termId = (termId == null) ? AppState.defaultTerm.getId() : termId;
            }
        }
        // Later steps read AppState.selectedTerm directly, so it must be set before they run.
        if (AppState.selectedTerm == null) {
            AppState.selectedTerm = AppState.defaultTerm;
        }

        // Term descriptions are fetched only on the first load. Once the static map holds entries,
        // they are reused for every term.
        if (termDescriptions.isEmpty()) {
            new EnrollmentScreen.DescriptionLoadTask(this, serviceUrl, getInstitution(), termId, false).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
        // The appointment window runs from "startEnable" to "end", both parsed by
        // CommonUtil.parseTime. For example, with start = 1,000,000 ms and end = 0, end becomes
        // 1,000,000 + 10,368,000,000 = 10,369,000,000 ms.
        Hashtable term = (Hashtable) AppState.selectedTerm.getField("Appointment");
        long start = 0;
        long end = 0;
        if (term != null) {
            String startText = (String) term.get("startEnable");
            start = CommonUtil.parseTime(startText);
            String endText = (String) term.get("end");
            end = CommonUtil.parseTime(endText);
            if (end == 0)
                end = start + defaultTermLengthMillis;

            // Classes load when now is after start and no later than end, or after the window has
            // passed. Before start, no load happens, and the opening date and time are shown
            // instead.
            if (System.currentTimeMillis() > start && System.currentTimeMillis() <= end)
                new ClassListLoadTask(this, serviceUrl, termId, refreshRequested).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            else {
                if (System.currentTimeMillis() <= start) {
                    SimpleDateFormat df = new SimpleDateFormat();
                    df.applyPattern("MM/dd/yyyy");
                    String date = df.format(new Date(start));
                    // The final time text uses "hh:mm a" (12-hour) unless the device is set to
                    // 24-hour time, in which case "HH:mm a" is used.
                    df.applyPattern("HH:mm a");
                    String tf = df.format(new Date(start));
                    boolean is24 = DateFormat.is24HourFormat(this);
                    df.applyPattern("hh:mm a");
                    if (is24)
                        df.applyPattern("HH:mm a");
                    tf = df.format(new Date(start));
                    // The message resource's {0} and {1} placeholders are replaced literally with
                    // the date and time strings.
                    emptyView.setText(getString(R.string.msg_enrollment_date).replace("{0}", date).replace("{1}", tf));
                    enrollmentEnabled = true;
                    updateLayoutWeights();
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    loadingDialog = null;
                } else
                    new ClassListLoadTask(this, serviceUrl, termId, refreshRequested).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        } else
            new ClassListLoadTask(this, serviceUrl, termId, refreshRequested).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * First step of the chain that follows the class list. With the planner enabled and a term
     * selected, it loads the planner, whose callback then calls loadShoppingCart. Otherwise it
     * moves straight to the cart step.
     */
    private void loadPlanner()
    {
        if (StringUtils.isEmpty(termId))
            return;
        if ( plannerEnabled && AppState.selectedTerm != null ) {
            new PlannerLoadTask(this,serviceUrl, getInstitution(), AppState.selectedTerm.getAcadCareer(), termId, true).execute();
        }
        else
           loadShoppingCart();
    }

    /**
     * Second chain step. When the cart is enabled, it loads the cart, whose callback calls
     * loadCourseSections. Otherwise it goes directly to that step.
     */
    private void loadShoppingCart()
    {
        if (StringUtils.isEmpty(termId))
            return;
        if ( shoppingCartEnabled )
            new ShoppingCartLoadTask(this,serviceUrl, termId, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        else
           loadCourseSections();
    }

    /**
     * Last chain step. Like the two before it, it stops silently when no term id is known.
     */
    private void loadCourseSections() {
        if (StringUtils.isEmpty(termId))
            return;
       new CourseSectionTask(this, serviceUrl, getInstitution()).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Copies every loaded enrollment into AppState.classList and clears the previous selection,
     * then opens the class picker in drop mode "D" titled with the term name. It does nothing when
     * there are no enrollments. Any exception, such as a null selected term, is printed and
     * swallowed.
     */
    private void openDropScreen() {
        try {
            if (!AppState.enrollments.isEmpty()) {
                AppState.classList.clear();
                for (EnrollmentList.Enrollment e : AppState.enrollments) {
                    EnrollmentClass classInfo = new EnrollmentClass(e.getData());
                    AppState.classList.add(classInfo);
                }
                if (EnrollmentClassesScreen.selectedClasses != null)
                    EnrollmentClassesScreen.selectedClasses.clear();
                Intent courseIntent = new Intent(this, EnrollmentClassesScreen.class);
                courseIntent.putExtra("com.dub.app.class.enroll", "D");
                courseIntent.putExtra("track", "Enrollment Classes");
                courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.drop_enrollment_title) + " - " + AppState.selectedTerm.getName());
                startActivity(courseIntent);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Clears the stored password, then either lets the navigator route back to this screen's track
     * or hands the intent to HomeScreen to replay.
     */
    private void handleAuthFailure() {
        try {
            AppState.putSetting(this, "com.dub.app.auth_password", (String) null);
            if (null != AppState.navigator)
                AppState.navigator.navigate(getIntent().getStringExtra("track"));
            else {
                HomeScreen.pendingIntent = getIntent();
                // finish() is overridden below, so on a phone this call leaves the screen open.
                finish();
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Runs on every return to the screen. It re-resolves the term, rebuilds the list from
     * AppState.enrollments, and refreshes both badges, picking up changes made by screens opened
     * from here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        termSpinner.setEnabled(true);
        if(AppState.selectedTerm != null && !StringUtils.isEmpty(AppState.selectedTerm.getId())) {
            termId = AppState.selectedTerm.getId();
        } else {
            if((AppState.defaultTerm != null && !StringUtils.isEmpty(AppState.defaultTerm.getId()))) {
                termId = AppState.defaultTerm.getId();
                AppState.selectedTerm = AppState.defaultTerm;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updatePlannerCount();
        updateShoppingCartCount();
    }

    /**
     * Sets the empty-section text while enrollments are missing outside private mode, without
     * changing that layout's visibility. When enrollments exist, or in private mode, the layout is
     * hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState.resumeData = null;
        if (!isPrivateMode() && AppState.enrollments.isEmpty()) {
            getString(R.string.msg_no_enrollment_term);
            if (AppState.selectedTerm != null) {
                String termName = AppState.selectedTerm.getName();
                emptySectionText.setText(getString(R.string.msg_no_enrollment_classes) + " " + termName);
            } else {
                emptySectionText.setText(getString(R.string.enrollment_no_term_msg));
            }
        } else {
            emptySectionLayout.setVisibility(View.GONE);
        }
        initActionsPopup();
    }

    /**
     * The dialog is dismissed and set to null so that no dialog stays attached while paused. The
     * next task then builds a new one.
     */
    @Override
    protected void onPause() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        super.onPause();
    }

    /**
     * Runs on every resume, re-binding the actions popup's delegate and its header button.
     */
    private void initActionsPopup() {
        actionsPopup = (EnrolmentActionsPopUpWindow) findViewById(R.id.actionsView);
        actionsPopup.setDelegate(this);
        BackgroundLayout.CustomButton actionButton = (BackgroundLayout.CustomButton) findViewById(R.id.actions);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsPopup.open();
            }
        });
        findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
    }
    /**
     * Looks for the enrollment whose class number matches the given enrollment's "relatedClassNo"
     * field, ignoring case, and wraps the first match. It returns null when the field is empty,
     * nothing matches, or an exception occurs.
     */
    private EnrollmentClass findClassByRelatedNo(EnrollmentList.Enrollment curr) {
        EnrollmentClass result = null;
        try {
            String relatedClassNo = (String)curr.getField("relatedClassNo");
            if (!StringUtils.isEmpty(relatedClassNo)) {
                for (EnrollmentList.Enrollment enrollment : AppState.enrollments) {
                    String classNo = enrollment.getClassNo();
                    if (!StringUtils.isEmpty(classNo) && classNo.equalsIgnoreCase(relatedClassNo)) {
                        result = new EnrollmentClass(enrollment.getData());
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return result;
    }
    /**
     * Opens the detail screen for a push-notification class. The first enrollment whose course id
     * matches courseId, or whose "uniqueId" attribute matches uniqueKey, is chosen, ignoring case
     * in both. For example, with courseId null and uniqueKey set, only the uniqueId comparison can
     * match. Nothing happens when no enrollment matches.
     */
    public void openClassDetail(String courseId, String uniqueKey) {
        EnrollmentList.Enrollment findEnrollment = null;

        List<EnrollmentList.Enrollment> list = AppState.enrollments;
        int size = list.size();
        // Iterates a copy of the list, so changes to AppState.enrollments during the loop do not
        // affect the search.
        EnrollmentList.Enrollment[] elist = list.toArray(new EnrollmentList.Enrollment[size]);
        for (EnrollmentList.Enrollment curr : elist) {
            String cid = curr.getCourseId();
            String ckey = curr.getAttribute((Object) "uniqueId");
            if (!StringUtils.isEmpty(courseId) && courseId.equalsIgnoreCase(cid) ||
                    !StringUtils.isEmpty(uniqueKey) && uniqueKey.equalsIgnoreCase(ckey)) {
                findEnrollment = curr;
                break;
            }
        }
        if (findEnrollment != null) {
            //Add a reference of the selected enrollment to AppState.
            AppState.selectedEnrollment = findEnrollment;
            AppState.selectedEnrollmentDetail = null;
            if (AppState.selectedEnrollment != null && AppState.selectedTerm != null) {
                Intent courseIntent = new Intent(this, EnrollmentDetailScreen.class);
                if (enrollmentEnabled) {
                    courseIntent.putExtra("com.dub.app.class.enroll", "D");
                }
                EnrollmentClass clazz = findClassByRelatedNo(AppState.selectedEnrollment);
                if (clazz != null) {
                    courseIntent.putExtra("com.dub.app.class.object", clazz.getPayload());
                }
                // The push keys are cleared in both the fields and the intent, so a later
                // class-list load continues the planner chain instead of reopening this detail.
                pushCourseId = null;
                pushUniqueKey = null;
                getIntent().removeExtra("com.dub.app.vanilla.push_service_course_id");
                getIntent().removeExtra("com.dub.app.vanilla.push_notification_unique_key");

                courseIntent.putExtra("track", "Enrollment Detail");
                startActivity(courseIntent);
                EventTracker.getInstance().trackEventName("Enrollment Detail");
            }
        }
    }
    /**
     * Records the selected term as the current term before any branch runs, then dispatches on the
     * clicked view's id.
     */
    @Override
    public void onClick(View view) {
        AppState.currentTerm = AppState.selectedTerm;
        switch (view.getId()) {
            case R.id.header_refresh_view_id:
                if (!isPrivateMode()) refresh();
                break;
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                if (launchedFromHome) super.startActivity(new Intent(this, HomeScreen.class));
                NotificationDetailFragment.postReloadEvent();
                // Calls the superclass finish directly, so the screen closes on phones as well,
                // bypassing the override below.
                super.finish();
                break;
            case R.id.courses_list_item_id:
                //Get Enrollment object tied to the clicked view
                AppState.selectedEnrollment = (EnrollmentList.Enrollment) view.getTag();
                AppState.selectedEnrollmentDetail = null;
                if (AppState.selectedEnrollment != null && AppState.selectedTerm != null) {
                    Intent courseIntent = new Intent(this, EnrollmentDetailScreen.class);
                    if (enrollmentEnabled) {
                        courseIntent.putExtra("com.dub.app.class.enroll", "D");
                    }
                    EnrollmentClass clazz = findClassByRelatedNo(AppState.selectedEnrollment);
                    if (clazz != null) {
                        courseIntent.putExtra("com.dub.app.class.object", clazz.getPayload());
                    }
                    courseIntent.putExtra("track", "Enrollment Detail");
                    startActivity(courseIntent);
                    EventTracker.getInstance().trackEventName("Enrollment Detail");
                }
                break;
            case R.id.header_overflow_view_id:
                if (enrollmentEnabled) {
                    showOverflowMenu(view);
                }
                break;
            case R.id.enrollment_planner_container_id:
                if (AppState.selectedTerm != null) {
                    Intent planIntent = new Intent(this, EnrollmentPlannerScreen.class);
                    planIntent.putExtra("com.dub.app.class.acadCareer", AppState.selectedTerm.getAcadCareer());
                    planIntent.putExtra("track", "My Planner");
                    startActivity(planIntent);
                    EventTracker.getInstance().trackEventName("My Planner");
                }
                break;
            case R.id.enrollment_shoppingcart_container_id:
                // The cart is ignored in private mode. Otherwise its classes are copied into
                // AppState.classList and the picker opens in cart mode "SC".
                if (isPrivateMode()) return;
                if (AppState.selectedTerm != null) {
                    AppState.classList.clear();
                    for (EnrollmentClass e : AppState.shoppingCart) {
                        EnrollmentClass c = new EnrollmentClass(e.getData());
                        AppState.classList.add(c);
                    }
                    if (EnrollmentClassesScreen.selectedClasses != null)
                        EnrollmentClassesScreen.selectedClasses.clear();
                    Intent courseIntent = new Intent(this, EnrollmentClassesScreen.class);
                    courseIntent.putExtra("com.dub.app.class.enroll", "SC");
                    courseIntent.putExtra("track", "Enrollment ShoppingCart");
                    courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.shopping_car_enrollment_title));
                    startActivity(courseIntent);
                }
                break;
            case R.id.enrollment_drop_container_id:
                openDropScreen();
                break;
            case R.id.enrollment_search_container_id:
                if (AppState.selectedTerm != null) {
                    Intent searchIntent = new Intent(this, EnrollmentSearchScreen.class);
                    searchIntent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
                    searchIntent.putExtra("track", "Enrollment Search");
                    searchIntent.putExtra("cleartop", false);
                    startActivity(searchIntent);
                }
                break;
            // Opens the scheduler web page with request code 4647. returningFromScheduler makes
            // the next updateShoppingCartCount reload the cart, because the schedule may have
            // changed it.
            case R.id.enrollment_cscheduler_container_id:
                if (AppState.selectedTerm != null && collegeSchedulerEnabled) {
                    Intent intent = new Intent(this, WebScreen.class);
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_college_scheduler));
                    intent.putExtra("com.dub.app.web_url", serviceUrl);
                    intent.putExtra("com.dub.app.web_load_custom_url", true);
                    intent.putExtra("track", "College Scheduler");
                    intent.putExtra("com.dub.app.mobile_ready", true);
                    startActivityForResult(intent, 4647);
                    EventTracker.getInstance().trackEventName("CollegeScheduler");
                    AppState.returningFromScheduler = true;
                }
                break;
            // Popup entries carry their label text as the tag, so the action is chosen by
            // comparing against the same localized strings.
            case R.id.popup_list_item_id:
                if (actionsPopup.isOpen()) {
                    actionsPopup.close();
                }
                String actionName = (String)view.getTag();
                if (getString(R.string.drop_class_enrollment).equals(actionName)) {
                    openDropScreen();
                } else if (getString(R.string.swap_class_enrollment).equals(actionName)) {
                    if (!AppState.enrollments.isEmpty()) {
                        AppState.swapClasses.clear();
                        for (EnrollmentList.Enrollment e : AppState.enrollments) {
                            EnrollmentClass classInfo = new EnrollmentClass(e.getData());
                            AppState.swapClasses.add(classInfo);
                        }
                        Intent courseIntent = new Intent(this, SwapClassesScreen.class);
                        courseIntent.putExtra("com.dub.app.class.enroll", "S");
                        courseIntent.putExtra("track", "Swap Classes");
                        courseIntent.putExtra("com.dub.app.banner_title", getString(R.string.swap_enrollment_title));
                        startActivity(courseIntent);
                    }
                }
                break;
        }
    }
    /**
     * Drop is always the first entry, and swap is added only when the swap feature is enabled.
     */
    private void showOverflowMenu(View anchor) {
        popupMenu = ListPopupMenu.create(this);
        List<String> menulist = new ArrayList<String>();
        menulist.add(getString(R.string.drop_class_enrollment));
        if (swapEnabled) menulist.add(getString(R.string.swap_class_enrollment));
        String[] menuItems = menulist.toArray(new String[0]);
        popupMenu.setItems(menuItems);
        popupMenu.show(anchor);
    }
    /**
     * Adds a refresh item with id 100 unless refresh is hidden app-wide. onMenuItemSelected
     * applies the same check.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (! AppState.refreshMenuHidden) {
            menu.add(Menu.NONE, 100, Menu.NONE, R.string.refresh)
                    .setIcon(android.R.drawable.ic_popup_sync);
        }
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (! AppState.refreshMenuHidden) {
            switch (item.getItemId()) {
                case 100:
                    refresh();
                    break;
            }
        }
        return true;
    }

    /**
     * Unlike onCreate, a missing refresh extra defaults to true here, so a new intent reloads
     * fresh data unless told otherwise.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.refreshRequested = intent.getBooleanExtra("com.dub.app.refresh", true);
        refresh();
    }
    /**
     * Every error dialog the tasks show registers this screen as its dismiss listener, so closing
     * the error closes the screen, subject to the finish override.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
    /**
     * A long press of the menu key is swallowed. All other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * On phones this does nothing. Code paths that must close the screen call super.finish()
     * directly.
     */
    @Override
    public void finish() {
        if (!isPhone())
            super.finish();
    }

    /**
     * Request code 4647 is the one the scheduler launch uses. Settings are reloaded and the cart
     * badge is updated, which reloads the cart when returningFromScheduler is still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4647) {
            SettingsScreen.reloadSettings();
            AppState.reloadRequired = true;
            updateShoppingCartCount();
        }
    }

    /**
     * An open actions popup takes the first back press. A later back press closes the screen
     * through super.finish(), bypassing the phone override.
     */
    @Override
    public void onBackPressed() {
        if (actionsPopup.isOpen()) {
            actionsPopup.close();
            return;
        }
        NotificationDetailFragment.postReloadEvent();
        super.finish();
    }

    /**
     * When a navigator exists, every startActivity call in this class is routed through it,
     * including the calls from onClick. Otherwise the normal launch runs.
     */
    @Override
    public void startActivity(Intent intent) {
        if (AppState.navigator != null) {
            AppState.navigator.launch(intent);
            return;
        }
        super.startActivity(intent);
    }

    /**
     * Reloads from the term step. It clears the list, re-finds the selected term by id among the
     * cached terms, ignoring case, and falls back to the default term when none matches. The class
     * list always loads with refresh set, and the appointment window is applied as in
     * loadEnrollmentTerm.
     */
    public void refresh() {
        enrollmentEnabled = true;
        termSpinner.setEnabled(true);
        emptySectionLayout.setVisibility(View.GONE);
        AppState.enrollments.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // With no cached terms, the whole term list reloads, and its callback then continues into
        // loadEnrollmentTerm.
        if (AppState.terms.isEmpty()) {
            new TermListLoadTask(this, serviceUrl, false, true).execute();
        } else {
            if (!StringUtils.isEmpty(termId)) {
                AppState.selectedTerm = null;
                for (int i = 0; i < AppState.terms.size(); i++) {
                    Banner term = AppState.terms.get(i);
                    if (term.getId().equalsIgnoreCase(termId)) {
                        AppState.selectedTerm = term;
                        break;
                    }
                }
                if (AppState.selectedTerm == null)
                    AppState.selectedTerm = AppState.defaultTerm;
            } else {
                AppState.selectedTerm = AppState.defaultTerm;
                termId = AppState.defaultTerm.getId();
            }
            // If no term could be resolved, nothing is loaded and the cleared list stays empty.
            if (AppState.selectedTerm != null) {
                Hashtable term = (Hashtable) AppState.selectedTerm.getField("Appointment");
                long start = 0;
                long end = 0;
                if (term != null) {
                    String startText = (String) term.get("startEnable");
                    start = CommonUtil.parseTime(startText);
                    String endText = (String) term.get("end");
                    end = CommonUtil.parseTime(endText);
                    if (end == 0)
                        end = start + defaultTermLengthMillis;

                    if (System.currentTimeMillis() > start && System.currentTimeMillis() <= end)
                        new ClassListLoadTask(this, serviceUrl, termId, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    else {
                        if (System.currentTimeMillis() <= start) {
                            SimpleDateFormat df = new SimpleDateFormat();
                            df.applyPattern("MM/dd/yyyy");
                            String date = df.format(new Date(start));
                            df.applyPattern("HH:mm a");
                            String tf = df.format(new Date(start));
                            boolean is24 = DateFormat.is24HourFormat(this);
                            df.applyPattern("hh:mm a");
                            if (is24)
                                df.applyPattern("HH:mm a");
                            tf = df.format(new Date(start));
                            emptyView.setText(getString(R.string.msg_enrollment_date).replace("{0}", date).replace("{1}", tf));
                            enrollmentEnabled = true;
                            updateLayoutWeights();
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            loadingDialog = null;
                        } else
                            new ClassListLoadTask(this, serviceUrl, termId, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                } else
                    new ClassListLoadTask(this, serviceUrl, termId, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }
    /**
     * The planner badge shows the number of planner courses and is hidden at 0.
     */
    void updatePlannerCount() {
        int count = AppState.planner.size();
        if (count == 0) {
            ((TextView) findViewById(R.id.plannerCount)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.plannerCount)).setText("" + count);
            ((TextView) findViewById(R.id.plannerCount)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a scheduler visit, the flag is consumed and the badge hidden while the cart reloads.
     * That reload's callback calls this method again with the flag now false, so the new count is
     * shown. If the cart is disabled, the flag is only cleared.
     */
    void updateShoppingCartCount() {
        if (AppState.returningFromScheduler) {
            AppState.returningFromScheduler = false;
            if (shoppingCartEnabled) {
                ((TextView) findViewById(R.id.shoppingcartCount)).setVisibility(View.GONE);
                new ShoppingCartLoadTask(this, serviceUrl, termId, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                return;
            }
        } else {
            int count = AppState.shoppingCart.size();
            if (count == 0) {
                ((TextView) findViewById(R.id.shoppingcartCount)).setVisibility(View.GONE);
                return;
            }
            ((TextView) findViewById(R.id.shoppingcartCount)).setText("" + count);
            ((TextView) findViewById(R.id.shoppingcartCount)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazily fills AppState.institution from the app cache. The result may still be empty, which
     * makes onCreate run the auth check first.
     */
    public static String getInstitution() {
        if (StringUtils.isEmpty(AppState.institution))
            AppState.institution = AppCache.getInstance().getValue("com.dub.app.vanilla.enrollment_institution");
        return AppState.institution;
    }

    public static boolean getShoppingCartEnabled()
    {
        return shoppingCartEnabled;
    }

    /**
     * The first callback is skipped through spinnerInitialized. Each later one maps the chosen
     * name to its id and reloads. A name missing from termIdsByName leaves termId null, so refresh
     * falls back to the default term.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (spinnerInitialized) {
            String term = parent.getItemAtPosition(position).toString();
            if (!StringUtils.isEmpty(term)) {
                termId = termIdsByName.get(term);
                refresh();
            }
        }
        spinnerInitialized = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows the shared progress dialog, then checks the result. In a private module with no stored
     * password, control goes to handleAuthFailure. A null result stops loading and disables the
     * spinner. Any other result starts the term load, passing showLoading through as its
     * forceRefresh argument.
     */
    public class AuthCheckTask extends UrlFetchTask.BaseAsyncTask {
        private EnrollmentScreen    screen = null;
        private String              url;
        private boolean             refresh;
        private boolean             showLoading;

        public AuthCheckTask(EnrollmentScreen screen, String url, boolean showLoading, boolean refresh) {
            super(screen, url);
            this.screen = screen;
            this.url = url;
            this.refresh = refresh;
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            if (loadingDialog == null) {
                String title = screen.getString(R.string.please_wait);
                String msg = screen.getString(R.string.enrollment_loading_msg);
                loadingDialog = DialogFactory.createProgress(EnrollmentScreen.this,title, msg);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
        }

        protected void onAuthChecked(ResultData resultData) {
            if (privateModule && StringUtils.isEmpty(AppCache.getInstance().getValue("com.dub.app.auth_password"))) {
                screen.handleAuthFailure();
            } else if(resultData == null) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
                termSpinner.setEnabled(false);
            } else {
                TermListLoadTask task = new TermListLoadTask(screen, url, showLoading, refresh);
                task.execute();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onAuthChecked((ResultData)result);
        }
    }

    /**
     * Loads the term list into AppState.terms and the spinner, chooses a default term when none is
     * known, and then calls loadEnrollmentTerm. A null argument array passed to onProgressUpdate
     * is treated as a failure and shows one closing error dialog.
     */
    public class TermListLoadTask extends UrlFetchTask {
        private EnrollmentScreen    screen  = null;
        private Dialog              progressDialog;
        private boolean             refresh;

        TermListLoadTask(EnrollmentScreen screen, String url, boolean forceRefresh, boolean refresh)
        {
            super(screen, url, forceRefresh);
            this.screen = screen;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            screen.emptyView.setVisibility(View.GONE);
            // The cached terms are cleared up front and rebuilt entry by entry in onTermsLoaded.
            AppState.terms.clear();
            if(termLoading) {
                screen.showProgress(true);
                return;
            } else {
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    if (loadingDialog == null) {
                        String title = screen.getString(R.string.please_wait);
                        String msg = screen.getString(R.string.enrollment_loading_msg);
                        loadingDialog = DialogFactory.createProgress(EnrollmentScreen.this, title, msg);
                    }
                    if (!loadingDialog.isShowing())
                        loadingDialog.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            if(objects == null && !screen.isFinishing() && (progressDialog == null || !progressDialog.isShowing())) {
                String title = screen.getString(R.string.unable_enrollment_msg);
                progressDialog = DialogFactory.create(screen, title, screen.getString(R.string.close), null, null);
                progressDialog.setOnDismissListener(screen);
                progressDialog.show();
            }
        }
        protected void onTermsLoaded(Banner[] terms) {
            if(screen.isFinishing())
                return;
            if (termLoading) {
                screen.showProgress(false);
            }
            if (terms != null && terms.length > 0) {
                termIdsByName = new HashMap<>();
                boolean descriptionsEmpty = termDescriptions.isEmpty();
                // Only when neither a term id nor a default term exists, the default becomes the
                // first term whose window contains now (start < now ≤ end), otherwise index 0. For
                // example, with three terms where only the second is running, index 1 is chosen.
                if ((StringUtils.isEmpty(termId) && AppState.defaultTerm == null)) {
                    int defaultIndex = 0;
                    for (int ndx = 0; ndx < terms.length; ndx++) {
                        Banner term = terms[ndx];
                        long start = term.getStartTime();
                        long end = term.getEndTime();
                        long now = System.currentTimeMillis();
                        if(start < now && end >= now) {
                            defaultIndex = ndx;
                            break;
                        }
                    }
                    AppState.defaultTerm = terms[defaultIndex];
                    AppState.selectedTerm = AppState.defaultTerm;
                    termId = AppState.defaultTerm.getId();
                }
                int spinnerSelection = 0;
                for (Banner entry : terms) {
                    //Check the offset of the selected term and select it in the spinner
                    String name  = entry.getName();
                    String catName  = entry.getAcadCareer();
                    termIdsByName.put(name, entry.getId());
                    // The term's spinner position is the adapter count just before its name is
                    // added. For example, with an empty adapter and termId matching the second of
                    // three terms, the count is 1 at that point, so the selection is 1.
                    if(spinnerSelection == 0 && entry.getId().equals(termId)) {
                        spinnerSelection = termAdapter.getCount();
                    }
                    termAdapter.add(name);
                    // While no descriptions are loaded yet, each academic career is stored as its
                    // own description so that a lookup still finds text.
                    if(descriptionsEmpty && !StringUtils.isEmpty(catName)) {
                        termDescriptions.put(catName, catName);
                    }
                    AppState.terms.add(entry);
                }
                termSpinner.setSelection(spinnerSelection);
                screen.loadEnrollmentTerm();
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
                termLoading = false;
                termSpinner.setEnabled(false);
                screen.emptyView.setVisibility(View.GONE);
                if (screen.emptySectionText != null) {
                    getString(R.string.msg_no_enrollment_term);
                    screen.emptySectionText.setText(getString(R.string.enrollment_no_term_msg));
                }
                screen.emptySectionLayout.setVisibility(View.VISIBLE);
                if (privateModule && StringUtils.isEmpty(AppCache.getInstance().getValue("com.dub.app.auth_password"))) {
                    screen.handleAuthFailure();
                }
            }
        }
        @Override
        protected void onPostExecute(Object result) {
            onTermsLoaded((Banner[])result);
        }
    }

    /**
     * Copies the descriptions for the screen's current term, or for the default term when termId
     * is null, from AppState.descriptionsByTerm into the static map. Keys already present are
     * overwritten.
     */
    public static class DescriptionLoadTask extends EnrollmentTasks.DescriptionTask {
        private EnrollmentScreen    screen      = null;
        private String              termId      = null;

        public DescriptionLoadTask(EnrollmentScreen screen, String url, String institution, String term, boolean resourceRefresh)
        {
            super(screen, url, institution, term, resourceRefresh);
            this.screen = screen;
            this.termId = term;
        }

        protected void applyDescriptions(Map<String, TreeSet<TermDescriptions.Description>> descriptions) {
            if (!AppState.descriptionsByTerm.isEmpty()) {
                String acadTerm = (screen.termId != null) ? screen.termId : AppState.defaultTerm.getId();
                TreeSet<TermDescriptions.Description> descs = AppState.descriptionsByTerm.get(acadTerm);
                if(descs != null) {
                    for (TermDescriptions.Description entry : descs) {
                        termDescriptions.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        @Override
        protected void onPostExecute(Object result) {
            applyDescriptions((Map) result);
        }
    }

    /**
     * Clears and refills AppState.planner, updates the badge, and always continues to the cart
     * step, even when the result is empty or null. The error dialog is static, so at most one
     * planner error shows at a time across instances.
     */
    private static class PlannerLoadTask extends EnrollmentTasks.PlannerTask {
        private EnrollmentScreen    screen      = null;
        private static Dialog       errorDialog = null;
        private boolean             refresh     = false;

        public PlannerLoadTask(EnrollmentScreen screen, String url, String institution, String acadCareer, String term, boolean resourceRefresh)
        {
            super(screen, url, institution, acadCareer, term, resourceRefresh);
            this.screen = screen;
            this.refresh = resourceRefresh;
        }

        @Override
        protected void onPreExecute() {
            AppState.planner.clear();
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            if(objects == null && !screen.isFinishing() && (errorDialog == null || !errorDialog.isShowing())) {
                String title = screen.getString(R.string.unable_course_msg);
                errorDialog = DialogFactory.create(screen, title, screen.getString(R.string.close), null, null);
                errorDialog.setOnDismissListener(screen);
                errorDialog.show();
            }
        }
        protected void onPlannerLoaded(PlannerCourse[] result) {
            if(screen.isFinishing())
                return;
            PlannerCourse course;
            if (result != null && result.length > 0) {
                for (int i = 0; i < result.length; i++) {
                    course = result[i];
                    AppState.planner.add(course);
                }
            }
            screen.updatePlannerCount();
            screen.loadShoppingCart();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlannerLoaded((PlannerCourse[]) result);
        }
    }

    /**
     * Shows the inline progress indicator and clears the cart. On success, the cart is replaced by
     * a copy of the result only when the result is non-empty, so an empty or failed load leaves
     * the cleared list in place. It then updates the badge and starts the course-section step.
     */
    public static class ShoppingCartLoadTask extends EnrollmentTasks.SectionTask {
        private EnrollmentScreen    screen      = null;
        private static Dialog       errorDialog = null;
        private boolean             refresh     = false;

        public ShoppingCartLoadTask(EnrollmentScreen screen, String url, String term, boolean resourceRefresh)
        {
            super(screen, url, term, resourceRefresh);
            this.screen = screen;
            this.refresh = resourceRefresh;
        }

        @Override
        protected void onPreExecute() {
            screen.showProgress(true);
            AppState.shoppingCart.clear();
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            if(objects == null && !screen.isFinishing() && (errorDialog == null || !errorDialog.isShowing())) {
                String title = screen.getString(R.string.unable_class_msg);
                errorDialog = DialogFactory.create(screen, title, screen.getString(R.string.close), null, null);
                errorDialog.setOnDismissListener(screen);
                errorDialog.show();
            }
        }
        protected void onShoppingCartLoaded(List<EnrollmentClass> result) {
            if(screen.isFinishing())
                return;
            screen.showProgress(false);
            if (result != null && result.size() > 0) {
                AppState.shoppingCart = new ArrayList<EnrollmentClass>(result);
            }
            screen.updateShoppingCartCount();
            screen.loadCourseSections();
        }

        @Override
        protected void onPostExecute(Object result) {
            onShoppingCartLoaded((List<EnrollmentClass>)result);
        }
    }

    /**
     * Final link of the load chain. Its progress and result callbacks leave the screen unchanged.
     */
    public class CourseSectionTask extends EnrollmentTasks.CourseTask {
        public CourseSectionTask(Context context, String url, String institution) {
            super(context, url, institution);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }
        protected void onCoursesLoaded(CourseSection[] result) {
        }

        @Override
        protected void onPostExecute(Object value) {
            onCoursesLoaded((CourseSection[]) value);
        }
    }

    /**
     * Draws one row per enrollment from a snapshot array. The column layout is read once from the
     * raw enrollment_list resource.
     */
    private class ClassListAdapter extends BaseAdapter {
        private EnrollmentList.Enrollment[] classes;
        private Map<Integer, ArrayList<ClassDataHelper.Entry>> gridColumns;

        @Override
        public int getCount() {
            if (classes == null) return 0;
            else return classes.length;
        }

        @Override
        public Object getItem(int position) {
            if ( classes == null )
                return null;
            else
                return classes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflated rows get this screen as their click listener, and recycled rows keep the
            // listener from when they were inflated.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_courses, null);
                v.setOnClickListener(EnrollmentScreen.this);
            }
            if ( classes.length < 1)
                return v;
            View subv = v.findViewById(R.id.courses_list_item_id);
            subv.setOnClickListener(EnrollmentScreen.this);
            TextView t1 = (TextView) subv.findViewById(R.id.courses_list_item_text1_id);
            GridLayout grid = (GridLayout) subv.findViewById(R.id.courses_list_grid_id);
            if ( grid != null ) {
                grid.removeAllViews();
                // Without a column map, only the class title is shown.
                if (gridColumns == null) {
                    t1.setText(classes[position].getClassTitle());
                } else {
                    if ( !gridColumns.isEmpty() ) {
                        // Each map entry becomes one grid row of two columns. A two-item entry
                        // gives a label/value pair, a one-item entry gives a single cell, and an
                        // entry whose first item has kind 1 sets the row title instead of adding a
                        // grid cell.
                        grid.setRowCount(gridColumns.size());
                        grid.setColumnCount(2);
                        for ( Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> entry : gridColumns.entrySet() ) {
                            ArrayList<ClassDataHelper.Entry> list = entry.getValue();
                            if ( list.size() > 1) {
                                String key = ClassDataHelper.buildLabel(EnrollmentScreen.this, classes[position], list.get(0), true);
                                String value = ClassDataHelper.buildLabel(EnrollmentScreen.this, classes[position], list.get(1), true);
                                if ( list.get(0).kind == 1 )
                                    t1.setText(key);
                                else
                                    ClassDataHelper.addGridItem(EnrollmentScreen.this, grid, R.layout.widget_flex_list_grid_item, classes[position], key, value, list.get(0), list.get(1));
                            }
                            else if ( list.size() == 1) {
                                String key = ClassDataHelper.buildLabel(EnrollmentScreen.this, classes[position], list.get(0), true);
                                if ( list.get(0).kind == 1 )
                                    t1.setText(key);
                                else
                                    ClassDataHelper.addSingleGridItem(EnrollmentScreen.this, grid, R.layout.widget_flex_list_grid_item, classes[position], key, list.get(0) );
                            }
                        }
                    }
                }
            }
            ImageView waitingView = (ImageView)v.findViewById(R.id.waiting_image_id);
            waitingView.setVisibility(View.GONE);
            EnrollmentClass curr = new EnrollmentClass(classes[position].getData());
            // The waitlist icon is hidden first, so a recycled row does not keep the icon from a
            // previous class.
            if (EnrollmentTasks.isWaitListed(curr))
                waitingView.setVisibility(View.VISIBLE);
            // The tag lets onClick find the enrollment behind the tapped row.
            subv.setTag(classes[position]);
            return v;
        }

        /**
         * Each call re-copies AppState.enrollments into the snapshot. getView reads only the
         * snapshot, so callers must call this after changing the shared list.
         */
        @Override
        public void notifyDataSetChanged() {
            int size = AppState.enrollments.size();
            classes = AppState.enrollments.toArray(new EnrollmentList.Enrollment[size]);
            if(gridColumns == null) {
                gridColumns = ClassDataHelper.loadColumnMap(EnrollmentScreen.this, R.raw.enrollment_list);
            }
            super.notifyDataSetChanged();
        }
    }
    // just a wrapper for the worker thread that updates the UI
    private class ClassListLoadTask extends EnrollmentTasks {
        private EnrollmentScreen    screen      = null;
        private Dialog              errorDialog = null;
        private boolean             refresh     = false;

        public ClassListLoadTask(EnrollmentScreen screen, String url, String term, boolean resourceRefresh)
        {
            super(screen, url, term, resourceRefresh);
            this.screen = screen;
            this.refresh = resourceRefresh;
        }

        /**
         * Clears the shared enrollment list before loading and hides both empty views. Progress is
         * shown inline when termLoading is set, otherwise as the shared modal dialog.
         */
        @Override
        protected void onPreExecute()
        {
            AppState.enrollments.clear();
            screen.emptyView.setVisibility(View.GONE);
            screen.emptySectionLayout.setVisibility(View.GONE);
            if (termLoading) {
                screen.showProgress(true);
            } else {
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    if (loadingDialog == null) {
                        String title = screen.getString(R.string.please_wait);
                        String msg = screen.getString(R.string.enrollment_loading_msg);
                        loadingDialog = DialogFactory.createProgress(EnrollmentScreen.this, title, msg);
                    }
                    if (!loadingDialog.isShowing())
                        loadingDialog.show();
                }
            }
        }

        /**
         * A null values array is treated as a failed load, and one closing error dialog is shown
         * per task instance.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            if ( values == null && ! screen.isFinishing() && (errorDialog == null || !errorDialog.isShowing())) {
                String title = screen.getString(R.string.unable_course_msg);
                errorDialog = DialogFactory.create(screen, title, screen.getString(R.string.close), null, null);
                errorDialog.setOnDismissListener(screen);
                errorDialog.show();
            }
        }

        /**
         * The passed list is used only to decide between showing rows and showing the empty
         * message. The adapter itself re-reads AppState.enrollments.
         */
        protected void onClassListLoaded(List<EnrollmentList.Enrollment> enrollments)
        {
            if(screen.isFinishing()) return;

            //Hide the progress dialog
            if (termLoading) {
                screen.showProgress(false);
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            // The dialog reference and termLoading are both reset, so any later load uses the
            // modal dialog.
            loadingDialog = null;
            //Also make sure to disable the term loading progress bar here
            termLoading = false;

            // Re-run because the header flags depend on whether enrollments are now present.
            updateLayoutWeights();

            if (enrollments != null && enrollments.size() > 0) {
                screen.adapter.notifyDataSetChanged();
            } else {
                screen.emptyView.setVisibility(View.GONE);
                if (screen.emptySectionText != null) {
                    String msg = getString(R.string.msg_no_enrollment_term);
                    Banner term = AppState.selectedTerm;
                    if (term != null)
                        msg = AppState.selectedTerm.getName();
                    screen.emptySectionText.setText(getString(R.string.msg_no_enrollment_classes) + " " + msg);
                }
                screen.emptySectionLayout.setVisibility(View.VISIBLE);
            }
            // A private module with no stored password goes to the auth failure path. A pending
            // push class opens its detail. Otherwise the planner, cart and course-section chain
            // starts.
            if ( privateModule && StringUtils.isEmpty(AppCache.getInstance().getValue("com.dub.app.auth_password"))) {
                screen.handleAuthFailure();
            } else if ( StringUtils.isEmpty(pushCourseId) && StringUtils.isEmpty(pushUniqueKey)) {
                screen.loadPlanner();
            }
            else
                openClassDetail(pushCourseId, pushUniqueKey);
        }

        @Override
        protected void onPostExecute(Object value)
        {
            onClassListLoaded((List<EnrollmentList.Enrollment>)value);
        }
    }
}
