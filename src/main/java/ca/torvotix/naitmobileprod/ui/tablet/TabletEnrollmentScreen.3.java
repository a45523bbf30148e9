package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import ca.torvotix.AppState;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.comparators.TermComparator;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;
import com.app.config.tracking.EventTracker;
import com.core.app.model.auth.AuthResult;
import com.framework.sdk.model.course.CourseSection;
import com.c.a.model.Enrollment;
import com.platform.core.util.StringUtils;
import com.platform.core.data.cache.AppCache;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    /**
     * These static fields are shared by every instance of this screen and outlive any single one.
     */
    public static Map<String, CourseSection> selectedClasses;
    public static Dialog activeDialog;
    private static Dialog confirmDialog;
    private static boolean coursesLoaded;
    private static boolean alertShown;
    private static boolean classesChangePending;
    private static boolean enrollmentsLoaded;
    private String termCode;
    private String academicCareer;
    private ListView classesList;
    private TextView termTitleView;
    private ImageView prevButton;
    private ImageView filterIcon;
    private CourseSection selectedClass;
    private String viewMode;
    private LinearLayout classListContainer;
    private LinearLayout emptyContainer;
    private LinearLayout detailsContainer;
    private TextView emptyMessageView;
    private int pageIndex;
    private LinearLayout loadMoreFooter;
    private ListView enrollmentList;
    private BaseAdapter enrolledAdapter;
    private BaseAdapter searchAdapter;
    private int currentPage;
    private boolean loadingMore;

    private DialogInterface.OnClickListener dismissListener;
    private DialogInterface.OnClickListener okListener;

    public class AuthCheckTask extends EnrollmentTasks.AuthBaseTask {

        public AuthCheckTask(Context context, String loadingMessage, String errorMessage) {
            super(context, loadingMessage, errorMessage);
        }

        /**
         * Logs out only when authentication is required and no password is stored in AppCache.
         */
        protected void handleAuthResult(AuthResult[] result) {
            if (authRequired && StringUtils.isEmpty(AppCache.getInstance().getValue("com.dub.app.auth_password"))) {
                runPendingLogout();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleAuthResult((AuthResult[]) result);
        }
    }

    /**
     * Moves the term selection by direction (-1, 0 or +1) over the term keys sorted with
     * TermComparator, then reloads data for the new term. An empty or unknown title starts from
     * the first sorted key.
     */
    private void selectTerm(String termTitle, int direction) {
        Set<String> keys = AppState.termMap.keySet();
        String[] items = keys.toArray(new String[0]);
        Arrays.sort(items, new TermComparator());
        if (items != null && items.length > 0) {
            String current = (StringUtils.isEmpty(termTitle) ? items[0] : termTitle);
            int selIdx = 0;
            for (int i = 0; i < items.length; i++) {
                if (current.equals(items[i])) {
                    selIdx = i;
                }
            }
            // Step by the given direction, staying on the current term when past the end
            int newIdx = selIdx + direction;
            // Past the end, the index clamps back to the current term. With 4 terms at index 3, +1
            // gives 4, so it stays at 3; at index 0, -1 gives -1, and the block below is skipped,
            // leaving the current term and button states as they were.
            if (items.length <= newIdx) {
                newIdx = selIdx;
            }
            if (newIdx > -1) {
                String selectedTerm = items[newIdx];
                // prevButton is enabled only when an earlier term exists, and filterIcon only when
                // a later one exists; this runs before updateNavIcons so that it sees these
                // states.
                prevButton.setEnabled(newIdx > 0);
                filterIcon.setEnabled(newIdx < (items.length - 1));
                AppState.currentTerm = AppState.termMap.get(selectedTerm);
                if (AppState.currentTerm != null && !StringUtils.isEmpty(AppState.currentTerm.getTermCode())) {
                    termCode = AppState.currentTerm.getTermCode();
                }
                if (AppState.currentTerm != null) {
                    String name = AppState.currentTerm.getTermName();
                    termTitleView.setText(name == null ? selectedTerm : name);
                    termTitleView.setTag(selectedTerm);
                    refreshTermData();
                }
            }
        } else {
            prevButton.setEnabled(false);
            filterIcon.setEnabled(false);
        }
        updateNavIcons();
    }

    /**
     * Starts loading the next page only while count is below pageIndex, and returns true when a
     * load was started. On failure, loadingMore is cleared so that a later scroll can try again.
     */
    private boolean loadMoreClasses(int selectionIndex, int count) {
        try {
            if (count < this.pageIndex) {
                new TermLoadTask(this, this.academicCareer, this.termCode, true, selectionIndex).execute();
                return true;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            loadingMore = false;
        }
        return false;
    }

    /**
     * Fills the details pane for section. In "E" mode the waitlist flag comes from the selected
     * enrollment's status "W"; in other modes it comes from the section, and only when a class is
     * selected.
     */
    private void showEnrollmentDetails(CourseSection section) {
        try {
            TextView header;
            boolean isWaitlisted = false;
            if (viewMode.equalsIgnoreCase("E")) {
                if (AppState.selectedEnrollment != null) {
                    String enrollmentStatus = AppState.selectedEnrollment.getAttribute((Object) "enrollmentStatus");
                    isWaitlisted = (!StringUtils.isEmpty(enrollmentStatus) && enrollmentStatus.equalsIgnoreCase("W"));
                }
            } else if (this.selectedClass != null) {
                isWaitlisted = EnrollmentTasks.isWaitlisted(section);
            }
            // All three indicators are hidden first so that a waitlist state from the previously
            // shown class does not carry over.
            findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
            findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
            findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.GONE);
            if (isWaitlisted) {
                findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.waitlist_separator_id).setVisibility(View.VISIBLE);
                findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.VISIBLE);
            }
            String htmlBody = "<html><head></head><body><font color=\"#616161\"><br/>";
            Map<Integer, ArrayList<ClassDataHelper.DetailField>> uiFields = ClassDataHelper.loadFields(this, R.raw.enrollment_details);
            for (Map.Entry<Integer, ArrayList<ClassDataHelper.DetailField>> entry : uiFields.entrySet()) {
                ArrayList<ClassDataHelper.DetailField> lineFields = entry.getValue();
                if (lineFields != null) {
                    for (ClassDataHelper.DetailField d : lineFields) {
                        String displayValue = ClassDataHelper.formatValue(this, new Enrollment(section.getData()), d, false);
                        if (!StringUtils.isEmpty(displayValue)) {
                            if (d.kind.equalsIgnoreCase("note")) {
                                // HTML ignores raw newlines, so note text needs <br> to keep its
                                // line breaks.
                                displayValue = displayValue.replace("\n", "<br>");
                            }
                            // Type 1 fields go to the underlined title view, not to the HTML body.
                            if (d.type == 1) {
                                header = (TextView) findViewById(R.id.news_detail_title_id);
                                header.setPaintFlags(header.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                header.setTextSize(16);
                                header.setText((Html.fromHtml(displayValue)));
                            } else if (displayValue.contains("||")) {
                                String[] values = displayValue.split("\\|\\|");
                                String val = null;
                                for (int i = 0; i < values.length; i++) {
                                    String v = values[i];
                                    if (v != null) {
                                        if (StringUtils.isEmpty(val)) {
                                            val = "<font color=\"#000000\"><u><b>" + (StringUtils.isEmpty(d.label) ? " " : d.label + ":") + "</b></u></font><br/>" + v + "<br/>";
                                        } else {
                                            val += "<br/>" + v + "<br/>";
                                        }
                                    }
                                }
                                if (!StringUtils.isEmpty(val)) {
                                    htmlBody += val + "<br/>";
                                }
                            } else {
                                htmlBody += "<font color=\"#000000\"><u><b>" + (StringUtils.isEmpty(d.label) ? " " : d.label + ":") + "</b></u></font> " + displayValue + "<br/><br/>";
                            }
                        }
                    }
                }
            }
            htmlBody += ("</font></body></html>");

            WebView data = (WebView) findViewById(R.id.news_detail_description_id);
            data.getSettings().setDefaultFontSize(14);
            data.getSettings().setJavaScriptEnabled(false);
            data.setFocusableInTouchMode(false);
            data.setOnLongClickListener(this);
            // With a null base URL, the page is loaded from the built string alone; JavaScript is
            // turned off before loading.
            data.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Same term stepping as selectTerm, but it marks alertShown and refreshes through
     * CartRefreshTask on the shared thread pool instead of refreshTermData.
     */
    private void loadTermDetails(String termTitle, int direction) {
        String[] keys = AppState.termMap.keySet().toArray(new String[0]);
        Arrays.sort(keys, new TermComparator());
        if (keys != null && keys.length > 0) {
            String current = (StringUtils.isEmpty(termTitle) ? keys[0] : termTitle);
            int selIdx = 0;
            for (int i = 0; i < keys.length; i++) {
                if (current.equals(keys[i])) {
                    selIdx = i;
                }
            }
            int newIdx = selIdx + direction;
            if (keys.length <= newIdx) {
                newIdx = selIdx;
            }
            if (newIdx > -1) {
                String selectedTerm = keys[newIdx];
                prevButton.setEnabled(newIdx > 0);
                filterIcon.setEnabled(newIdx < (keys.length - 1));
                alertShown = true;
                AppState.currentTerm = AppState.termMap.get(selectedTerm);
                if (AppState.currentTerm != null && !StringUtils.isEmpty(AppState.currentTerm.getTermCode())) {
                    termCode = AppState.currentTerm.getTermCode();
                }
                if (AppState.currentTerm != null) {
                    String name = AppState.currentTerm.getTermName();
                    termTitleView.setText(name == null ? selectedTerm : name);
                    termTitleView.setTag(selectedTerm);
                    CartRefreshTask task = new CartRefreshTask(this, academicCareer, termCode, true);
                    task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            }
        } else {
            prevButton.setEnabled(false);
            filterIcon.setEnabled(false);
        }
        updateNavIcons();
    }

    /**
     * Finds the enrollment whose course id or unique id matches, ignoring case. item is reset
     * after each miss, so it is null when nothing matches. Only in "E" mode does a match become
     * the selection and load its details.
     */
    private void selectEnrollment(String courseID, String uniqueID) {
        Enrollment item = null;
        Enrollment[] enrollments = AppState.enrollments.toArray(new Enrollment[0]);
        for (int i = 0; i < enrollments.length; i++) {
            item = enrollments[i];
            String cID = item.getCourseId();
            String uID = item.getAttribute((Object) "uniqueId");
            if ((!StringUtils.isEmpty(courseID) && courseID.equalsIgnoreCase(cID)) || (!StringUtils.isEmpty(uniqueID) && uniqueID.equalsIgnoreCase(uID))) {
                break;
            }
            item = null;
        }
        if (item != null && viewMode.equalsIgnoreCase("E")) {
            AppState.selectedEnrollment = item;
            if (enrolledAdapter != null) {
                enrolledAdapter.notifyDataSetChanged();
            }
            if (AppState.selectedEnrollment != null && AppState.currentTerm != null) {
                ClassDetailTask task = new ClassDetailTask(TabletEnrollmentScreen.this, false);
                task.execute();
            }
        }
    }

    /**
     * Shows one confirmation for the last add or drop. lastActionClass is cleared afterwards, so
     * each result is shown only once; an unknown action shows nothing but still clears it.
     */
    private void showActionResult(String action, boolean warning) {
        if(AppState.lastActionClass != null) {
            if(action.equalsIgnoreCase("drop")) {
                EventTracker.getInstance().trackEventName("Dropped Course");
                String msg = getString(R.string.drop_success_msg) + "\n" + AppState.lastActionClass.getDescription();
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, msg, getString(R.string.ok), null, okListener);
                confirmDialog.show();
            } else if(action.equalsIgnoreCase("addsc")) {
                String msg = getString(R.string.add_shoppingcart_success_msg) + "\n" + AppState.lastActionClass.getDescription();
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, msg, getString(R.string.ok), null, okListener);
                confirmDialog.show();
            } else if(action.equalsIgnoreCase("dropsc")) {
                String msg = getString(R.string.drop_shoppingcart_success_msg) + "\n" + AppState.lastActionClass.getDescription();
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, msg, getString(R.string.ok), null, okListener);
                confirmDialog.show();
            } else if(action.equalsIgnoreCase("add")) {
                EventTracker.getInstance().trackEventName("Added Course");
                String msg = getString(R.string.add_success_msg);
                // The waitlist text replaces the success text before the description is appended;
                // the warning note goes at the very end.
                msg = EnrollmentTasks.isWaitlisted(AppState.lastActionClass) ? getString(R.string.add_success_wailist_msg) : msg;
                msg += "\n" + AppState.lastActionClass.getDescription();
                msg = warning ? msg + ". " + getString(R.string.added_with_warning_msg) : msg;
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, msg, getString(R.string.ok), null, okListener);
                confirmDialog.show();
            }
            AppState.lastActionClass = null;
        }
    }

    private void loadClassDetail(CourseSection selAssignment) {
        Enrollment section = new Enrollment(selAssignment.getData());
        ClassDetailTask task = new ClassDetailTask(TabletEnrollmentScreen.this, section, false, false);
        task.execute();
    }

    private void selectTermByName(String term) {
        selectTerm(term, 0);
    }

    /**
     * Same term stepping, but it reloads search results through ClassSearchTask. classCache is
     * cleared first, even when there are no terms, so results from the previous term never stay
     * cached.
     */
    private void loadTermClasses(String termTitle, int direction) {
        String[] keys = AppState.termMap.keySet().toArray(new String[0]);
        Arrays.sort(keys, new TermComparator());
        AppState.classCache.clear();
        if (keys != null && keys.length > 0) {
            String current = (StringUtils.isEmpty(termTitle) ? keys[0] : termTitle);
            int selIdx = 0;
            for (int i = 0; i < keys.length; i++) {
                if (current.equals(keys[i])) {
                    selIdx = i;
                }
            }
            int newIdx = selIdx + direction;
            if (keys.length <= newIdx) {
                newIdx = selIdx;
            }
            if (newIdx > -1) {
                String selectedTerm = keys[newIdx];
                prevButton.setEnabled(newIdx > 0);
                filterIcon.setEnabled(newIdx < (keys.length - 1));
                // Set before the search task starts, so the flag is already true when the task
                // finishes.
                classesChangePending = true;
                AppState.currentTerm = AppState.termMap.get(selectedTerm);
                if (AppState.currentTerm != null && !StringUtils.isEmpty(AppState.currentTerm.getTermCode())) {
                    termCode = AppState.currentTerm.getTermCode();
                }
                if (AppState.currentTerm != null) {
                    String name = AppState.currentTerm.getTermName();
                    termTitleView.setText(name == null ? selectedTerm : name);
                    termTitleView.setTag(selectedTerm);
                    ClassSearchTask task = new ClassSearchTask(this, academicCareer, getEnrollmentInstitution(), AppState.currentTerm.getCatalogCode(), termCode, true);
                    task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            }
        } else {
            prevButton.setEnabled(false);
            filterIcon.setEnabled(false);
        }
        updateNavIcons();
    }

    /**
     * Returns the enrollment whose class number matches the section's relatedClassNo, ignoring
     * case, or null when there is none or the lookup throws.
     */
    private CourseSection findRelatedClass(CourseSection section) {
        try {
            String relatedClassNo = (String) section.getValue("relatedClassNo");
            if(!StringUtils.isEmpty(relatedClassNo)) {
                for(Enrollment enrollment : AppState.enrollments) {
                    String classNo = enrollment.getClassNo();
                    if(!StringUtils.isEmpty(classNo) && classNo.equalsIgnoreCase(relatedClassNo)) {
                        return new CourseSection(enrollment.getData());
                    }
                }
            }
        }  catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Updates the title and button states for the given term without moving and without starting
     * any load.
     */
    private void refreshTermSelection(String termTitle) {
        Set<String> keys = AppState.termMap.keySet();
        String[] items = keys.toArray(new String[0]);
        Arrays.sort(items, new TermComparator());
        if (items != null && items.length > 0) {
            String current = (StringUtils.isEmpty(termTitle) ? items[0] : termTitle);
            int selIdx = 0;
            for (int i = 0; i < items.length; i++) {
                if (current.equals(items[i])) {
                    selIdx = i;
                }
            }
            if (selIdx > -1) {
                String selectedTerm = items[selIdx];
                prevButton.setEnabled(selIdx > 0);
                filterIcon.setEnabled(selIdx < (items.length - 1));
                AppState.currentTerm = AppState.termMap.get(selectedTerm);
                if (AppState.currentTerm != null && !StringUtils.isEmpty(AppState.currentTerm.getTermCode())) {
                    termCode = AppState.currentTerm.getTermCode();
                }
                if (AppState.currentTerm != null) {
                    String name = AppState.currentTerm.getTermName();
                    termTitleView.setText(name == null ? selectedTerm : name);
                    termTitleView.setTag(selectedTerm);
                }
            }
        } else {
            prevButton.setEnabled(false);
            filterIcon.setEnabled(false);
        }
        updateNavIcons();
    }

    private void showMessageDialog(String message) {
        confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, message, getString(R.string.ok), null, dismissListener);
        confirmDialog.show();
    }

    /**
     * Switches to the enrolled-classes tab. Paging resets to the first page so that a later
     * load-more starts from the beginning.
     */
    private void showEnrollmentTab(boolean enroll) {
        this.currentPage = 1;
        this.pageIndex = 0;
        this.loadingMore = false;
        classesList.setVisibility(View.VISIBLE);
        this.setHeaderButtonsVisible(true, true, true);
        this.classListContainer.setVisibility(View.GONE);
        this.detailsContainer.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        this.emptyContainer.setVisibility(View.GONE);
        ((ListView)findViewById(R.id.enrollment_planner_classes_list_id)).setVisibility(View.GONE);
        ((ListView)findViewById(R.id.enrollment_search_classes_list_id)).setVisibility(View.GONE);
        ((ListView)findViewById(R.id.enrollment_shoppingcart_classes_list_id)).setVisibility(View.GONE);
        // This test must run before viewMode is set to "E" below; coming from search or planner
        // mode, the planner term becomes the current term.
        if ((viewMode.equalsIgnoreCase("S") || viewMode.equalsIgnoreCase("P")) && AppState.plannerTerm != null) {
            AppState.currentTerm = AppState.plannerTerm;
            termCode = AppState.currentTerm.getTermCode();
            String name = AppState.currentTerm.getTermName();
            termTitleView.setText(name == null ? "" : name);
            termTitleView.setTag(termCode);
        }
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(true);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(false);
        viewMode = "E";
        AppState.selectedEnrollment = null;
        selectedClass = null;
        // Notified after the selection is cleared so that no row stays highlighted.
        enrolledAdapter.notifyDataSetChanged();
        if(enroll) {
            // With rows present, the first enrollment is selected and its details load; otherwise
            // the empty message names the current term, or the default text when there is no term.
            if(enrolledAdapter.getCount() > 0) {
                AppState.selectedEnrollment = (Enrollment) enrolledAdapter.getItem(0);
                if(AppState.selectedEnrollment != null && AppState.currentTerm != null) {
                    ClassDetailTask task = new ClassDetailTask(TabletEnrollmentScreen.this, false);
                    task.execute();
                }
            } else {
                enrolledAdapter.notifyDataSetChanged();
                if(this.emptyMessageView != null) {
                    String defaultMsg = getString(R.string.msg_no_enrollment_term);
                    String msg = AppState.currentTerm != null ? AppState.currentTerm.getTermName() : defaultMsg;
                    this.emptyMessageView.setText(getString(R.string.msg_no_enrollment_classes) + " " + msg);
                }
                this.emptyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog closes itself after 4.5 seconds. The timer is cancelled inside its task so that
     * its thread ends after this single run.
     */
    private void showTimedMessage(String message) {
        confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, message, R.drawable.action_information);
        confirmDialog.show();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                confirmDialog.dismiss();
                timer.cancel();
            }
        }, 4500);
    }

    /**
     * Skipped while the activity is finishing. While loading, the detail container is hidden and
     * the progress view and loading text are shown; otherwise the no-courses text is set but
     * hidden.
     */
    private void setCourseLoading(boolean isLoading) {
        if (!isFinishing()) {
            try {
                findViewById(R.id.class_detail_container_id).setVisibility(isLoading ? View.GONE : View.VISIBLE);
                findViewById(R.id.detailsProgress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
                TextView tView = (TextView) findViewById(R.id.infoMsg);
                tView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                tView.setText(getString(isLoading ? R.string.courses_loading_msg : R.string.msg_no_courses));
                findViewById(R.id.empty_container).setVisibility(isLoading ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * Filled from AppCache the first time and kept in AppState; while it is still empty, the cache
     * is read again on every call.
     */
    public static String getEnrollmentInstitution() {
        if (StringUtils.isEmpty(AppState.enrollmentInstitution)) {
            AppState.enrollmentInstitution = AppCache.getInstance().getValue("com.dub.app.vanilla.enrollment_institution");
        }
        return AppState.enrollmentInstitution;
    }

    /**
     * Does nothing before enrollmentList exists.
     */
    private void setFooterVisible(boolean isVisible) {
        if (enrollmentList != null) {
            if (isVisible) {
                enrollmentList.addFooterView(loadMoreFooter);
            } else {
                enrollmentList.removeFooterView(loadMoreFooter);
            }
        }
    }

    /**
     * Returns the descriptions of selectedClasses joined by ",\n"; an empty map leaves
     * descriptions null, the endsWith call throws, the catch absorbs it and null is returned.
     */
    private static String joinClassDescriptions() {
        String descriptions = null;
        try {
            Iterator<?> iterator = selectedClasses.entrySet().iterator();
            while (iterator.hasNext()) {
                @SuppressWarnings("unchecked") Map.Entry<String, CourseSection> entry = (Map.Entry<String, CourseSection>) iterator.next();
                descriptions = (descriptions == null ? entry.getValue().getDescription() : (descriptions + ",\n" + entry.getValue().getDescription()));
            }
            if(descriptions.endsWith(",\n")) {
                descriptions = descriptions.substring(0, descriptions.length() - 3);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return descriptions;
    }

}
