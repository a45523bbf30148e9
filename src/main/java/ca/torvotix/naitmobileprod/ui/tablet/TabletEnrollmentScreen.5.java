package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.naitmobileprod.ui.EnrollmentSearchScreen;
import ca.torvotix.naitmobileprod.ui.WebScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.UrlFetchTask;
import ca.torvotix.widgets.DialogFactory;
import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.core.app.model.CatalogIndex;
import com.c.a.model.ResultData;
import com.core.app.model.auth.AuthResult;
import com.core.app.model.classes.ClassItem;
import com.c.a.model.Enrollment;
import com.core.app.model.planner.PlanItem;
import com.platform.core.util.StringUtils;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Tablet enrollment screen. Clicks are routed by view id, and most actions branch on viewMode
 * ("E", "SC", "P" or "S"). Any viewMode value outside these falls through without action in the
 * list-item handler.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    public static Dialog loadingDialog;
    /**
     * Static, so the multi-selection is shared by every instance of this screen. The drop, enroll
     * and cart actions treat it as having none, one or many entries.
     */
    public static Map<String, ClassItem> selectedClasses;

    private static boolean classesChangePending;
    private static boolean authRequired;
    private static boolean coursesLoaded;
    private static boolean clearOnLoad;

    /**
     * Static and replaced each time a confirmation is built. The same instance is handed to
     * AddToCartTask and ShoppingCartDropTask.
     */
    private static Dialog confirmDialog;

    private String academicCareer;
    private String viewMode;
    private boolean isCoReqOnly;
    private boolean busy2;
    private boolean collegeSchedulerEnabled;

    private TextView termLabel;
    private BaseAdapter enrolledAdapter;
    private BaseAdapter planAdapter;
    private BaseAdapter shoppingCartAdapter;
    private BaseAdapter searchAdapter;

    private ClassListAdapter classesAdapter;

    private ClassItem selectedClass;
    private ClassItem currentClass;
    private PlanItem selectedPlan;

    private int selectedPosition;
    private final long serialId;

    private DialogInterface.OnClickListener swapClickListener;
    private DialogInterface.OnClickListener dropClickListener;

    public class AuthCheckTask extends EnrollmentTasks.AuthTask {

        public AuthCheckTask(Context ctx, String un, String pd) {
            super(ctx, un, pd);
        }

        /**
         * Only acts when authRequired is set. If no password is cached after the auth call, the
         * pending logout runs instead of leaving the screen in a half-signed-in state.
         */
        protected void handleAuthResult(AuthResult[] result) {
            if (!authRequired) {
                return;
            }
            String pass = AppCache.getInstance().get("com.dub.app.auth_password");
            if (StringUtils.isEmpty(pass)) {
                TabletEnrollmentScreen.this.runPendingLogout();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleAuthResult((AuthResult[]) result);
        }
    }

    public class EnrollmentLoadTask2 extends UrlFetchTask.BaseAsyncTask {

        private TabletEnrollmentScreen screen;
        private boolean includeAll;
        private boolean autoSelect;
        private String termCode;

        public EnrollmentLoadTask2(TabletEnrollmentScreen screen, String termCode, boolean autoSelect, boolean includeAll) {
            super(screen, termCode);

            this.screen = screen;
            this.termCode = termCode;
            this.includeAll = includeAll;
            this.autoSelect = autoSelect;
        }

        /**
         * Applies the same password check as AuthCheckTask before going further. The fetched
         * result is not read here. On success it only chains the section load for the same term
         * with the same flags.
         */
        protected void loadCourses(ResultData result) {
            if (authRequired) {
                String pass = AppCache.getInstance().get("com.dub.app.auth_password");
                if (StringUtils.isEmpty(pass)) {
                    TabletEnrollmentScreen.this.runPendingLogout();
                    return;
                }
            }
            new EnrollmentSectionsLoadTask(screen, termCode, autoSelect, includeAll).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        /**
         * Left empty on purpose so progress updates are ignored.
         */
        @Override
        protected void onProgressUpdate(Object... progress) {
        }

        @Override
        protected void onPostExecute(Object result) {
            loadCourses((ResultData) result);
        }
    }


    public static class ClassAttributesTask extends EnrollmentTasks.AttributesTask {

        private TabletEnrollmentScreen screen;
        private String termId;

        public ClassAttributesTask(TabletEnrollmentScreen screen, String key, String value, String termId, boolean forceUpdate) {
            super(screen, key, value, termId, forceUpdate);

            this.screen = screen;
            this.termId = termId;
        }

        /**
         * Entries come from AppState.catalogEntries, keyed by the screen's term code, or by the
         * institution code when that is null. A missing key adds nothing. Keys already in
         * attributeMap are overwritten.
         */
        protected void fillClassMap(Map<String, TreeSet<CatalogIndex.Entry>> map) {

            if (!AppState.catalogEntries.isEmpty()) {
                String key = screen.termCode == null ? AppState.enrollmentInstitution.getCode() : screen.termCode;
                TreeSet<CatalogIndex.Entry> entries = AppState.catalogEntries.get(key);
                if (entries != null) {
                    for (CatalogIndex.Entry entry : entries) {
                        attributeMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            fillClassMap((Map) result);
        }
    }


    @Override
    public void onClick(View v) {
        // Falls back to the institution as the enrollment term, but only when it has a non-empty
        // code. Every case below that checks enrollmentTerm sees this fallback.
        if (AppState.enrollmentTerm == null &&
                AppState.enrollmentInstitution != null &&
                !StringUtils.isEmpty(AppState.enrollmentInstitution.getCode())) {
            AppState.enrollmentTerm = AppState.enrollmentInstitution;
        }

        switch (v.getId()) {
            case R.id.header_button_left_id:
                TabletEnrollmentScreen.super.finish();
                return;

            case R.id.header_overflow_view_id:
                // In "E" mode the action menu opens only for a single non-parent selection. The
                // click is swallowed otherwise.
                if (viewMode.equalsIgnoreCase("E")) {
                    if (isSingleNonParent()) {
                        showActionMenu(v);
                    }
                    return;
                }


                showActionMenu(v);
                return;

            case R.id.header_refresh_view_id:
                // Refresh is ignored while busy2 is set, while loading, or without a term. The
                // selection is cleared first so stale checkmarks do not survive the reload.
                if (!busy2 && !isLoading() && AppState.enrollmentTerm != null) {
                    selectedClasses.clear();
                    showEnrollmentTab(false);
                    refreshEnrollment();
                    return;
                }
                return;

            case R.id.header_title_prev_button_id:
            case R.id.sidebar_header_prev_view_id:
                // Changing term invalidates the cart selections, pending search and cached class
                // details. They must be cleared before the new term loads.
                AppState.shoppingCartSelections.clear();
                AppState.pendingSearch.clear();
                AppState.classDetailsCache.clear();
                if (classesAdapter != null) {
                    classesAdapter.clear();
                }

                if (viewMode.equalsIgnoreCase("SC")) {
                    if (shoppingCartAdapter != null) {
                        shoppingCartAdapter.notifyDataSetChanged();
                    }
                    // The label's tag holds the current term. The -1 offset asks for the previous
                    // term; the next-term case below passes 1.
                    loadTermDetails((String) termLabel.getTag(), -1);
                    return;
                }

                if (viewMode.equalsIgnoreCase("P")) {
                    if (planAdapter != null) {
                        planAdapter.notifyDataSetChanged();
                    }
                    loadTermClasses((String) termLabel.getTag(), -1);
                    return;
                }

                if (enrolledAdapter != null) {
                    enrolledAdapter.notifyDataSetChanged();
                }
                showEnrollmentTab(false);

                // "E" and any other mode fall through to selectTerm. The enrollment tab is reset
                // first.
                selectTerm((String) termLabel.getTag(), -1);
                return;

            case R.id.header_title_next_button_id:
            case R.id.sidebar_header_next_view_id:
                AppState.shoppingCartSelections.clear();
                AppState.pendingSearch.clear();
                AppState.classDetailsCache.clear();
                if (classesAdapter != null) {
                    classesAdapter.clear();
                }

                if (viewMode.equalsIgnoreCase("SC")) {
                    if (shoppingCartAdapter != null) {
                        shoppingCartAdapter.notifyDataSetChanged();
                    }
                    loadTermDetails((String) termLabel.getTag(), 1);
                    return;
                }

                if (viewMode.equalsIgnoreCase("P")) {
                    if (planAdapter != null) {
                        planAdapter.notifyDataSetChanged();
                    }
                    loadTermClasses((String) termLabel.getTag(), 1);
                    return;
                }

                if (enrolledAdapter != null) {
                    enrolledAdapter.notifyDataSetChanged();
                }
                showEnrollmentTab(false);

                selectTerm((String) termLabel.getTag(), 1);
                return;

            case R.id.popup_list_item_id:
                // Menu actions are ignored during a load so that two tasks cannot act on the same
                // selection.
                if (isLoading()) {
                    return;
                }

                if (widget.isShowing()) {
                    widget.dismiss();
                }

                // The tag carries the menu label text. The branches below match it against literal
                // strings, so a label changed elsewhere silently stops matching.
                String text = (String) v.getTag();
                String message = null;
                String btn1 = null;
                String btn2 = null;
                DialogInterface.OnClickListener listener = null;


                if ("Drop Class".equals(text)) {
                    // Dropping is allowed only from "E" mode.
                    if (!viewMode.equalsIgnoreCase("E")) {
                        return;
                    }

                    // With nothing checked, the tapped class is used. If none was tapped, one is
                    // built from the selected enrollment's class key.
                    if (selectedClasses.isEmpty()) {
                        if (selectedClass == null && AppState.selectedEnrollment != null) {
                            selectedClass = new ClassItem(AppState.selectedEnrollment.getClassKey());
                        }

                        if (selectedClass == null) {
                            return;
                        }
                        AppState.activeClass = selectedClass;
                        showDropConfirmation();
                        return;

                    } else {
                        // One checked class takes the single-drop confirmation. Two or more share
                        // one dialog listing every class, answered by dropClickListener.
                        if (selectedClasses.size() == 1) {
                            Iterator<Map.Entry<String, ClassItem>> iterator =
                                    selectedClasses.entrySet().iterator();
                            selectedClass = iterator.next().getValue();
                            if (selectedClass == null) {
                                return;
                            }
                            AppState.activeClass = selectedClass;
                            showDropConfirmation();
                            return;
                        } else {
                            message = getString(R.string.multi_drop_warning_msg)
                                    + "\n " + TabletEnrollmentScreen.joinClassDescriptions();
                            btn1 = getString(R.string.yes);
                            btn2 = getString(R.string.no);
                            listener = dropClickListener;
                        }
                    }
                } else if ("Enroll".equals(text)) {
                    // Several checked classes enroll together. Exactly one becomes both
                    // currentClass and selectedClass. With none checked, a tapped class is
                    // promoted to currentClass only in "P" mode.
                    if (!selectedClasses.isEmpty()) {
                        if (selectedClasses.size() != 1) {
                            enrollSelectedClasses();
                            return;
                        }
                        Iterator<Map.Entry<String, ClassItem>> iterator =
                                selectedClasses.entrySet().iterator();
                        currentClass = selectedClass = iterator.next().getValue();
                    } else {
                        if (currentClass == null) {
                            if (selectedClass == null) {
                                return;
                            }
                            if (!viewMode.equalsIgnoreCase("P")) {
                                return;
                            }
                            currentClass = selectedClass;
                        }
                    }

                    // Every single-class enroll passes through the co-requisite check first.
                    startCoReqCheck();
                    return;
                } else if ("Add To Shopping Cart".equals(text)) {
                    if (selectedClass != null) {
                        AppState.activeClass = selectedClass;
                        // Falls back to the term's academic career when the class has none.
                        String career = (String) selectedClass.getAttribute("acadCareer");
                        if (StringUtils.isEmpty(career)) {
                            career = AppState.enrollmentTerm.getAcademicCareer();
                        }
                        String relatedCount = AppState.activeClass.getAttributeText((Object) "relatedCount");
                        boolean isTwo = false;

                        // A relatedCount above 1 blocks the add. For example, "2" shows the
                        // restriction message, while "1" proceeds. Text that does not parse leaves
                        // isTwo false and is also allowed through.
                        if (!StringUtils.isEmpty(relatedCount)) {
                            try {
                                int num = Integer.parseInt(relatedCount);
                                isTwo = num > 1;
                            } catch (NumberFormatException e) {
                            }
                        }

                        if (isTwo) {
                            showMessageDialog(getString(R.string.two_coreq_restriction_msg));
                            return;
                        }
                        new AddToCartTask(TabletEnrollmentScreen.this, confirmDialog, academicCareer, selectedClass, career).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                        return;
                    }
                    return;
                } else if ("Remove From Shopping Cart".equals(text)) {
                    // Two or more checked classes are removed in one call. Exactly one checked
                    // class, or else the tapped class, goes through ShoppingCartDropTask with the
                    // same career fallback as adding.
                    if (!selectedClasses.isEmpty()) {
                        if (selectedClasses.size() != 1) {
                            removeSelectedFromCart();
                            return;
                        }

                        Iterator iter = selectedClasses.entrySet().iterator();
                        selectedClass = (ClassItem) ((Map.Entry) iter.next()).getValue();

                        if (selectedClass == null) {
                            return;
                        }
                        AppState.activeClass = selectedClass;
                        String career = (String) selectedClass.getAttribute("acadCareer");
                        if (StringUtils.isEmpty(career)) {
                            career = AppState.enrollmentTerm.getAcademicCareer();
                        }

                        new ShoppingCartDropTask(TabletEnrollmentScreen.this, confirmDialog, academicCareer, selectedClass, career).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                        return;
                    } else if (selectedClass != null) {
                        AppState.activeClass = selectedClass;
                        String career = (String) selectedClass.getAttribute("acadCareer");
                        if (StringUtils.isEmpty(career)) {
                            career = AppState.enrollmentTerm.getAcademicCareer();
                        }

                        new ShoppingCartDropTask(TabletEnrollmentScreen.this, confirmDialog, academicCareer, selectedClass, career).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                        return;
                    } else {
                        return;
                    }

                } else if (getString(R.string.swap_class_enrollment).equals(text)) {
                    // Swap uses the same fallback to the selected enrollment as a single drop.
                    if (selectedClass == null && AppState.selectedEnrollment != null) {
                        selectedClass = new ClassItem(AppState.selectedEnrollment.getClassKey());
                    }
                    if (selectedClass == null) {
                        return;
                    }
                    message = getString(R.string.replace_swapping_msg);
                    btn1 = getString(R.string.swap_replace_shoppingcart_title);
                    btn2 = getString(R.string.swap_replace_classsearch_title);
                    listener = swapClickListener;
                } else {
                    return;
                }
                // Reached only from the multi-drop and swap branches, which are the only ones that
                // set message, both buttons and listener.
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, message, btn1, btn2, listener);
                confirmDialog.show();
                return;
            case R.id.enrollment_shoppingcart_buttom_id:
                // The selection is cleared before the term check, so it is dropped even when the
                // cart cannot open.
                selectedClasses.clear();
                if (shoppingCartAdapter != null) {
                    shoppingCartAdapter.notifyDataSetChanged();
                }

                if (AppState.enrollmentTerm == null) {
                    return;
                }

                busy2 = false;
                showShoppingCart();
                return;

            case R.id.enrollment_classes_buttom_id:
                // Does nothing until there are pending classes to show.
                if (AppState.pendingClasses.isEmpty()) {
                    return;
                }

                busy2 = false;
                selectedClasses.clear();
                if (viewMode.equalsIgnoreCase("SC") || viewMode.equalsIgnoreCase("P")) {
                    AppState.shoppingCartSelections.clear();
                    if (enrolledAdapter != null) {
                        enrolledAdapter.notifyDataSetChanged();
                    }
                    // Both flags are raised only while switching away from "SC" or "P".
                    // isCoReqOnly holds only for the duration of selectTermByName and is reset
                    // right after.
                    isCoReqOnly = true;
                    classesChangePending = true;
                }

                showEnrollmentTab(false);

                if (AppState.enrollmentTerm != null) {
                    selectTermByName(AppState.enrollmentTerm.getCode());
                }
                isCoReqOnly = false;
                return;

            case R.id.enrollment_planner_buttom_id:
                selectedClasses.clear();
                if (planAdapter != null) {
                    planAdapter.notifyDataSetChanged();
                }

                if (AppState.enrollmentTerm == null) {
                    return;
                }

                busy2 = false;
                showPlannerView();
                return;

            case R.id.enrollment_cscheduler_button_id:
                if (AppState.enrollmentTerm == null || !collegeSchedulerEnabled) {
                    return;
                }

                Intent intent = new Intent(this, WebScreen.class);
                intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_college_scheduler));
                // academicCareer is passed as the web URL extra, and the load-custom-URL flag is
                // set alongside it.
                intent.putExtra("com.dub.app.web_url", academicCareer);
                intent.putExtra("com.dub.app.web_load_custom_url", true);
                intent.putExtra("track", "College Scheduler");
                intent.putExtra("com.dub.app.mobile_ready", true);

                // Results come back under request code 4647. The search screen uses 2003.
                startActivityForResult(intent, 4647);

                EventTracker.getInstance().trackEventName("CollegeScheduler");
                AppState.collegeSchedulerOpened = true;
                return;

            case R.id.enrollment_search_container_id:
            case R.id.header_search_view_id:
                if (AppState.enrollmentTerm != null) {
                    intent = new Intent(this, EnrollmentSearchScreen.class);

                    intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
                    intent.putExtra("track", "Enrollment Search");
                    intent.putExtra("cleartop", false);

                    startActivityForResult(intent, 2003);
                    return;
                }
                return;

            case R.id.classes_list_item_id:
                setHeaderButtonsVisible(true, false, true);
                selectedClass = (ClassItem) v.getTag();
                // enrollmentDetail is set before the web view starts so that it can read the
                // tapped class.
                AppState.enrollmentDetail = new Enrollment(selectedClass.getClassKey());

                classesAdapter.notifyDataSetChanged();

                Intent webscreenIntent = new Intent(this, TabletClassesWebViewScreen.class);
                webscreenIntent.putExtra("com.dub.app.web_url", academicCareer);
                webscreenIntent.putExtra("com.dub.app.banner_title", selectedClass.getTitle());
                // CLEAR_TOP with SINGLE_TOP reuses a web view already on the stack instead of
                // stacking another copy.
                webscreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                super.startActivity(webscreenIntent);
                return;

            case R.id.courses_list_item_id:
                // The tag type depends on the mode: an Enrollment in "E", a PlanItem in "P", and a
                // ClassItem in "SC" and "S". Casting for the wrong mode throws.
                if (viewMode.equalsIgnoreCase("E")) {
                    AppState.selectedEnrollment = (Enrollment) v.getTag();
                    if (enrolledAdapter != null) {
                        enrolledAdapter.notifyDataSetChanged();
                    }
                    if (AppState.selectedEnrollment != null &&
                            AppState.enrollmentTerm != null) {
                        // show class details:
                        new ClassDetailTask(this, false).execute();
                    }

                } else if (viewMode.equalsIgnoreCase("SC")) {

                    selectedClass = (ClassItem) v.getTag();
                    if (shoppingCartAdapter != null) {
                        shoppingCartAdapter.notifyDataSetChanged();
                    }

                    Enrollment enroll =
                            new Enrollment(selectedClass.getClassKey());

                    new ClassDetailTask(this, enroll, false, false).execute();

                } else if (viewMode.equalsIgnoreCase("P")) {
                    // Opening a plan item resets the row position. The adapter is then refreshed
                    // before the details show so the highlight follows the tap.
                    selectedPosition = -1;
                    selectedPlan = (PlanItem) v.getTag();
                    if (planAdapter != null) {
                        planAdapter.notifyDataSetChanged();
                    }
                    showPlanDetails(selectedPlan);

                } else if (viewMode.equalsIgnoreCase("S")) {
                    selectedClass = (ClassItem) v.getTag();

                    Enrollment enrollment = new Enrollment(selectedClass.getClassKey());
                    if (searchAdapter != null) {
                        searchAdapter.notifyDataSetChanged();
                    }
                    new ClassDetailTask(this, enrollment, false, false).execute();
                }
                return;

            case R.id.selected_checkbox_id:
                onCheckboxClicked(v);
                return;

            case R.id.radio_selected_id:
                setHeaderButtonsVisible(true, false, true);
                // A radio pick replaces the tapped class without touching the checked
                // multi-selection.
                selectedClass = (ClassItem) v.getTag();
                classesAdapter.notifyDataSetChanged();
                return;
        }
    }
}
