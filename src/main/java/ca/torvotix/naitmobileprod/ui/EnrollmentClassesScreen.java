/*
 * Runs a class list activity in one of three modes chosen by the launching intent's enroll extra:
 * drop mode for "D", shopping cart mode for "SC", and a plain mode for anything else. An inner
 * adapter draws rows from the static displayedClasses list. Ticking a row's radio button adds or
 * removes that section in the static selectedClasses map, which is keyed by class number. The
 * enroll, drop and delete-from-cart buttons act on that map. With one entry they go through a
 * confirmation or detail step and a single-class task; with several they send one comma-joined
 * class number string. Each task reports through the static currentDialog or a Toast, clears the
 * selection on success (the multi-class tasks clear it on any status), and reloads AppState's
 * lists, so the screen, its nested tasks and the detail screens share state mainly through static
 * fields.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.common.ClassDataHelper.Entry;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.EnrollmentTasks.ClassActionTask;
import ca.torvotix.tasks.EnrollmentTasks.DropTask;
import ca.torvotix.tasks.EnrollmentTasks.EnrollTask;
import ca.torvotix.tasks.EnrollmentTasks.ShoppingCartTask;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.c.a.model.BannerResponse.Banner;
import com.c.a.model.ConfigNode;
import com.c.a.model.EnrollmentList;
import com.c.a.model.EnrollmentList.Enrollment;
import com.core.config.model.ClassInfo;
import com.core.config.model.ServiceResponse;
import com.sdk.core.model.course.ClassSection;
import com.campus.app.util.HashtableList;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for view clicks, dialog dismissal and spinner selection.
 * onClick therefore dispatches on the clicked view's id, onDismiss ends the screen, and
 * onItemSelected reloads the list for a newly picked term.
 */
public class EnrollmentClassesScreen extends AbstractListScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private String url;
    private BaseAdapter adapter = null;
    private TextView emptySearchView = null;

    /**
     * Static so the static ClassListTask can read it. It is set just before a reload that should
     * show progress, and ClassListTask.onPreExecute consumes it and resets it to false. That makes
     * it a one-shot request: a later quiet reload without it shows no progress indicator. onResume
     * also resets it.
     */
    private static boolean reloadRequested = false;
    private boolean dropMode = false;
    private boolean pendingFlag = false;
    /**
     * Set to true by RemoveFromShoppingCartTask after a successful removal, so the following
     * openDetailScreen call sends the "SDSC" registration type instead of "SA".
     */
    private boolean shoppingCartAction = false;
    private boolean shoppingCartMode = false;
    /**
     * Copied in onCreate from EnrollmentScreen.getShoppingCartEnabled(). When false,
     * updateShoppingCart, reloadClassList and reloadClassListQuietly all return without starting a
     * task.
     */
    private boolean enrollmentOpen = false;

    /**
     * Keyed by class number, with the ticked section as the value. It is static so the static
     * tasks and selectedClassNames can read and clear it. It outlives a single screen instance:
     * onCreate creates it only when null and clears it only when ClassesScreen.forceReload is set.
     */
    public static Map<String, ClassSection> selectedClasses;
    /**
     * The single section an action button is working on when exactly one class is ticked.
     * confirmDrop's plain message, startEnrollment's AddClassTask and updateShoppingCart all read
     * it. onStart resets it to null.
     */
    private ClassSection selectedClass;
    /**
     * Backs the adapter. Several methods replace it with a new ArrayList instead of refilling it,
     * so code must read the field each time rather than keep a reference. The adapter only sees
     * changes after notifyDataSetChanged copies it into an array.
     */
    public static List<ClassSection> displayedClasses;
    private String bannerTitle;
    private String termNo;
    private TextView titleView;
    private TextView emptySectionText;
    private LinearLayout emptySectionLayout;
    private ArrayAdapter<String> termAdapter = null;
    private static Spinner termSpinner;
    /**
     * Guards against the spinner's first selection callback. Android delivers onItemSelected for
     * the initial selection after the adapter is set, and that call only flips this flag to true
     * instead of reloading.
     */
    private boolean spinnerReady = false;
    /**
     * Filled from AppState.termBanners in the same order, so a label's position in the spinner
     * matches its banner's index. onResume uses its size as the upper bound for setSelection.
     */
    private ArrayList<String> termLabels = new ArrayList<String>();

    /**
     * The one dialog the listeners below answer to. Each listener acts only if the dialog that
     * fired is this same object, and then sets it to null. Anything that shows a new confirmation
     * must assign it here first, or the listener will ignore the click.
     */
    private static Dialog currentDialog;
    /**
     * Static because the static AddClassTask reads it in onPreExecute to choose the waitlist
     * progress text. confirmEnroll sets it from EnrollmentTasks.isWaitlisted and forces it to
     * false when no waitlist confirmation is shown.
     */
    private static boolean waitlistNeeded;

    /**
     * Attached to the single OK button by showMessageDialog. On OK, drop mode refreshes the
     * enrolled course list with progress, shopping cart mode reloads the class list, and plain
     * mode only closes the dialog.
     */
    private DialogInterface.OnClickListener reloadListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
            // A click from a dialog that is no longer currentDialog, for example one replaced by a
            // newer dialog, falls through and does nothing.
            if (dialog.equals(currentDialog)) {
                currentDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (dropMode) {
                        refreshCourseSelection();
                    } else if (shoppingCartMode) {
                        reloadClassList();
                    }
                }
                // Cleared after handling, so a second click event from the same dialog fails the
                // identity check above.
                currentDialog = null;
            }
        }
    };

    /**
     * Answers the plain single-class drop confirmation from confirmDrop, used when the section has
     * no related class number. On yes it wraps the section's data as an Enrollment and drops it
     * with no related class.
     */
    private DialogInterface.OnClickListener dropClassListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
                currentDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (AppState.selectedSection != null) {
                        // remove selected class.
                        AppState.selectedEnrollment = new EnrollmentList.Enrollment(AppState.selectedSection.getData());

                        // The dismissed confirmation dialog is passed in as iprogress, but
                        // DropClassTask.onPreExecute replaces it with a new progress dialog before
                        // using it.
                        DropClassTask task = new DropClassTask(EnrollmentClassesScreen.this, currentDialog, url, AppState.selectedEnrollment, null);
                        task.execute();
                    }
                }
                currentDialog = null;
            }
        }
    };

    // Dropping Multiple courses
    private DialogInterface.OnClickListener dropMultipleListener = new DialogInterface.OnClickListener() {
        // Answers the multi-drop confirmation that onClick builds when two or more classes are
        // ticked. On yes, dropSelectedClasses sends every selected class number in one request.
        public void onClick(final DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
                currentDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dropSelectedClasses();
                }
                currentDialog = null;
            }
        }
    };
    /**
     * Answers confirmEnroll's waitlist question. On yes, startEnrollment runs with waitlistNeeded
     * still true, so the add request and its progress text use the waitlist form.
     */
    private DialogInterface.OnClickListener addCourseListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
                currentDialog.dismiss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // start enrollment.
                    startEnrollment();
                }
                currentDialog = null;
            }
        }
    };

    /**
     * Answers confirmDrop's co-requisite warning, shown when the selected section carries a
     * relatedClassNo. One DropClassTask receives both the section and its related class, so both
     * class numbers go in the same request.
     */
    private DialogInterface.OnClickListener coreqDropListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
                currentDialog.dismiss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // drop the selected class together with its co-requisite.
                    EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment(AppState.selectedSection.getData());
                    // If no related section is found in AppState.classList, this is null and the
                    // task sends no related class number.
                    ClassSection relatedClass = findRelatedClass(AppState.selectedSection);
                    DropClassTask task = new DropClassTask(EnrollmentClassesScreen.this, currentDialog, url, enrollment, relatedClass);
                    task.execute();
                }
                currentDialog = null;
            }
        }
    };

    /**
     * Builds a multi-line error text. It starts with failmsg and a newline, then appends each
     * non-empty entry of the status "responseMessage" list on its own line. For example, failmsg
     * "Failed" and the list ["A", "", "B"] give "Failed\nA\nB\n". If the value is not a
     * HashtableList, such as a plain String, the cast throws and the whole result becomes
     * innerfail.
     */
    private String buildErrorMessage(Hashtable status, String failmsg, String innerfail) {
        String msg = failmsg + "\n";
        try {
            // A missing "responseMessage" leaves only the failmsg line.
            Object responseMessages = status.get("responseMessage");
            if (responseMessages != null) {
                HashtableList retmsg = (HashtableList) responseMessages;
                if (retmsg != null) {
                    for (int ret = 0; ret < retmsg.size(); ret++) {
                        String strMsg = (String) retmsg.get(ret);
                        if (!StringUtils.isEmpty(strMsg)) {
                            msg += strMsg + "\n";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            msg = innerfail;
        }
        return msg;
    }

    /**
     * Shows an information dialog that closes itself after 4500 ms. The new dialog becomes
     * currentDialog, so it replaces whatever was stored there before.
     */
    private void showTimedMessage(String msg) {
        currentDialog = DialogFactory.createIconDialog(this, msg, R.drawable.action_information);
        currentDialog.show();
        // Held here, so the timer closes this dialog even after currentDialog is replaced.
        final Dialog timedDialog = currentDialog;

        // Each call gets its own Timer. Its one task dismisses the dialog and then cancels the
        // timer, so the Timer's thread ends after that single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timedDialog != null) {
                    timedDialog.dismiss();
                }
                timer.cancel();
            }
        }, 4500);
    }

    /**
     * Finds the section in AppState.classList whose class number equals this section's
     * "relatedClassNo" attribute, ignoring case, and returns the first match. For example,
     * relatedClassNo "1234" matches a listed class "1234". It returns null when the attribute is
     * empty, nothing matches, or any exception is thrown, for instance when the attribute is not a
     * String.
     */
    private ClassSection findRelatedClass(ClassSection currentClass) {
        ClassSection relatedClass = null;
        ClassSection classSection;
        try {
            String relatedClassNo = (String) currentClass.getAttribute("relatedClassNo");
            if (!StringUtils.isEmpty(relatedClassNo)) {
                // Only AppState.classList is searched, so a related class that is not in the
                // currently loaded list is not found.
                List<? extends ClassSection> collection = AppState.classList;
                Iterator<? extends ClassSection> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    String classNo;
                    classSection = iterator.next();
                    classNo = classSection.getClassNo();
                    if (!StringUtils.isEmpty(classNo)) {
                        if (classNo.equalsIgnoreCase(relatedClassNo)) {
                            relatedClass = classSection;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return relatedClass;
    }

    /**
     * The single OK button uses reloadListener, so closing a result message through OK also
     * triggers the reload for the current mode.
     */
    private void showMessageDialog(String msg) {
        currentDialog = DialogFactory.createConfirmDialog(this, msg, getString(R.string.ok), null, reloadListener);
        currentDialog.show();
    }

    /**
     * Opens EnrollmentDetailScreen for AppState.selectedSection after an action has finished,
     * marking which action was done. The parameter shadows the pendingFlag field. Nothing happens
     * when no section is selected.
     */
    private void openDetailScreen(final boolean pendingFlag) {
        if (AppState.selectedSection != null) {
            AppState.selectedEnrollment = new EnrollmentList.Enrollment(AppState.selectedSection.getData());
            // get selected class detail
            Intent intent = new Intent(this, EnrollmentDetailScreen.class);
            // Drop mode wins over shoppingCartAction. A drop gives "SD", a cart removal in a
            // non-drop mode gives "SDSC", and an add gives "SA".
            String regType = "SA";
            if (dropMode) {
                regType = "SD";
            } else if (shoppingCartAction) {
                regType = "SDSC";
            }
            intent.putExtra("com.dub.app.class.enroll", regType);
            intent.putExtra("track", "Enrollment Detail");
            // Set only when AddClassTask received response code "201", which it treats as pending
            // approval.
            if (pendingFlag) {
                intent.putExtra("com.dub.app.html_text", pendingFlag);
            }
            startActivity(intent);
            EventTracker.getInstance().trackEventName("Enrollment Detail");
        }
    }

    /**
     * Sizes the three action containers with layout weights according to the mode. Drop mode gives
     * one visible button. Otherwise there are three, minus one in shopping cart mode. That count
     * picks the weight: 3 gives 0.33, 2 gives 0.5, and anything else gives 1.0.
     */
    private void layoutActionButtons() {
        LinearLayout.LayoutParams noWeightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        int visibleCount;
        float actionWeight;
        LinearLayout.LayoutParams actionParams;

        // Worked cases: drop mode gives a count of 1 and weight 1.0 for the drop container;
        // shopping cart mode gives 3 - 1 = 2 and weight 0.5 for both the delete and enroll
        // containers; plain mode gives 3 and weight 0.33 for the enroll container alone.
        if (dropMode) {
            visibleCount = 1; // Just drop
        } else {
            visibleCount = 3; // delete from shopping cart, enroll, drop
        }
        if (shoppingCartMode) {
            visibleCount--;
        }
        // The drop and shopping cart flags come from the same extra matched against "D" and "SC",
        // so both are never true together and a count of 0 cannot occur.
        switch (visibleCount) {
            case 3:
                actionWeight = .33f;
                break;
            case 2:
                actionWeight = .5f;
                break;
            default:
                actionWeight = 1.0f;
                break;
        }
        // Width 0 with a weight lets the parent LinearLayout share its width among the weighted
        // containers. Containers given noWeightParams get width 0 and weight 0, which collapses
        // them.
        actionParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, actionWeight);

        // Adjust for drop mode
        if (dropMode) {
            // In drop mode the navigator row is hidden and the separate "actions" button is shown
            // with the drop label in its place.
            findViewById(R.id.classes_navigator_id).setVisibility(View.GONE);
            BackgroundLayout.CustomButton dropButton = (BackgroundLayout.CustomButton) findViewById(R.id.actions);
            dropButton.setText(R.string.drop_action);
            dropButton.setVisibility(View.VISIBLE);
            dropButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View target) {
                    // A throwaway View carrying the drop container's id lets onClick's id switch
                    // run the drop branch, so this button and the drop container share the same
                    // logic.
                    View classesDropActionView = new View(getApplicationContext());
                    classesDropActionView.setId(R.id.classes_drop_action_container_id);
                    EnrollmentClassesScreen.this.onClick(classesDropActionView);
                }
            });
            View dropContainer = findViewById(R.id.classes_drop_action_container_id);
            dropContainer.setLayoutParams(actionParams);
            // Hide other options.
            View enrollContainer = findViewById(R.id.enrollment_action_container_id);
            enrollContainer.setLayoutParams(noWeightParams);
            View delCartContainer = findViewById(R.id.classes_delete_shoppingcart_container_id);
            delCartContainer.setLayoutParams(noWeightParams);
            return;
        }

        // Shopping Cart - controls, Enroll | delete from shopping cart; not drop.
        if (shoppingCartMode) {
            View dropContainer = findViewById(R.id.classes_drop_action_container_id);
            dropContainer.setLayoutParams(noWeightParams);
            View delCartContainer = findViewById(R.id.classes_delete_shoppingcart_container_id);
            delCartContainer.setLayoutParams(actionParams);
        } else {
            // Just enroll.
            View dropContainer = findViewById(R.id.classes_drop_action_container_id);
            dropContainer.setLayoutParams(noWeightParams);
            View delCartContainer = findViewById(R.id.classes_delete_shoppingcart_container_id);
            delCartContainer.setLayoutParams(noWeightParams);
        }
        View enrollContainer = findViewById(R.id.enrollment_action_container_id);
        enrollContainer.setLayoutParams(actionParams);
    }

    /**
     * Fetches full details for AppState.selectedSection and then continues with a confirmation
     * step: action 1 leads to confirmEnroll and action 2 to confirmDrop. The constructor reads
     * AppState.selectedSection, so that must be set before the task is built, as onClick does.
     */
    private class ClassDetailTask extends ClassActionTask {
        private EnrollmentClassesScreen screen;
        private int action = 0;

        public ClassDetailTask(EnrollmentClassesScreen screen, int action) {
            // The career code comes from the current term when it has one. Otherwise it falls back
            // to the section's "acadCareer" attribute.
            super(screen, url, AppState.selectedSection.getInstitution(), AppState.selectedSection.getTermNo(), AppState.selectedSection.getClassNo(), (AppState.currentTerm.getCareerCode() == null) ? AppState.selectedSection.getAttributeString((Object) "acadCareer") : AppState.currentTerm.getCareerCode(), false);
            this.screen = screen;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            screen.showProgress(true);
        }

        /**
         * Does nothing if the screen is finishing, which also leaves the progress indicator up.
         * When details come back they replace AppState.selectedSection. A null result keeps the
         * previously selected section, and the confirmation still runs.
         */
        protected void handleClassDetails(ClassSection classDetails) {
            if (!screen.isFinishing()) {
                screen.showProgress(false);
                // Only AppState.selectedSection is replaced here. The selectedClass field keeps
                // the original section, and confirmDrop's plain message and startEnrollment's add
                // request both use that field.
                if (classDetails != null) {
                    AppState.selectedSection = classDetails;
                }
                if (action == 2) {
                    screen.confirmDrop();
                }
                if (action == 1) {
                    screen.confirmEnroll();
                }

            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleClassDetails((ClassSection) o);
        }
    }

    /**
     * Reloads the enrolled courses for a term, as used in drop mode, and rebuilds
     * AppState.classList and displayedClasses from them. If the course list is unavailable, a
     * dialog whose dismissal finishes the screen is shown.
     */
    private class CourseListTask extends EnrollmentTasks {
        private Dialog unavailableDialog;
        private boolean showProgress = false;
        private EnrollmentClassesScreen screen;
        private boolean forceRefresh;

        public CourseListTask(EnrollmentClassesScreen parent, String url, String termNo, boolean forceReload, boolean displayWaitIcon) {
            super(parent, url, termNo, forceReload);
            screen = parent;
            forceRefresh = forceReload;
            showProgress = displayWaitIcon;
        }

        @Override
        protected void onPreExecute() {
            // Emptied before the request, so entries left from an earlier load cannot mix into the
            // rebuilt class list.
            AppState.enrollmentList.clear();
            if (showProgress) {
                screen.showProgress(true);
            }
        }

        /**
         * The returned list only decides whether to copy. The entries are rebuilt from
         * AppState.enrollmentList, each wrapped as a ClassInfo.Entry over the same data. A null or
         * empty result leaves AppState.classList empty and the screen shows no rows.
         */
        protected void handleCourseList(List<EnrollmentList.Enrollment> enrollList) {
            if (!screen.isFinishing()) {
                if (showProgress) {
                    screen.showProgress(false);
                }
                // Cleared even when the result is empty, so a failed load removes the previously
                // shown classes.
                AppState.classList.clear();
                if (enrollList != null && enrollList.size() > 0) {
                    Iterator<EnrollmentList.Enrollment> it = AppState.enrollmentList.iterator();
                    while (it.hasNext()) {
                        EnrollmentList.Enrollment enrollment = it.next();
                        ClassInfo.Entry classSection = new ClassInfo.Entry(enrollment.getData());
                        AppState.classList.add(classSection);
                    }
                }
                displayedClasses.clear();
                displayedClasses = new ArrayList<ClassSection>(AppState.classList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleCourseList((List) o);
        }

        /**
         * A null values array signals that courses are unavailable. At most one such dialog is
         * shown at a time. Because the screen is its dismiss listener, closing it closes the
         * screen.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            if (values == null) {
                if (!screen.isFinishing() && (unavailableDialog == null || !unavailableDialog.isShowing())) {
                    unavailableDialog = DialogFactory.createConfirmDialog(screen, screen.getString(R.string.unable_course_msg), screen.getString(R.string.close), null, null);
                    unavailableDialog.setOnDismissListener(screen);
                    unavailableDialog.show();
                }
            }
        }
    }

    /**
     * Drops one enrolled class, optionally together with a related class whose number is sent
     * alongside. It is static, so it reaches the activity only through the screen field.
     */
    private static class DropClassTask extends DropTask {
        private EnrollmentClassesScreen screen;
        private Dialog progressDialog;
        private Enrollment classSection;

        public DropClassTask(EnrollmentClassesScreen parent, Dialog iprogress, String url, Enrollment section, ClassSection related) {
            super(parent, url, section.getInstitution(), section.getTermNo(), section.getClassNo(), (related == null) ? null : related.getClassNo());
            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the dialog passed to the constructor. Its message appends the class title
            // to the dropping text.
            progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_dropping_msg) + " " + classSection.getClassTitle());
            progressDialog.show();
        }

        /**
         * A null response means the request failed and only a network Toast is shown. Response
         * code "0" clears the selection, reloads the enrolled courses in the background and opens
         * the detail screen. Any other code shows the raw responseMessage in a message dialog. A
         * response without a "status" table shows nothing.
         */
        protected void handleResult(ServiceResponse reqResponse) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (reqResponse == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            Hashtable result = (Hashtable) reqResponse.getValue("status");
            if (result != null) {
                String respCode = (String) result.get("responseCode");
                Object respMsg = result.get("responseMessage");

                // The background reload and the detail screen both start here. The reload runs
                // through reloadCourseList without a progress indicator.
                if (respCode.equalsIgnoreCase("0")) {
                    selectedClasses.clear();
                    screen.reloadCourseList();
                    screen.openDetailScreen(false);
                } else {
                    screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " " + classSection.getClassTitle() + " : " + respMsg);
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }

    }

    /**
     * Adds a single class, passing the waitlist flag through to the enroll request. It is started
     * from startEnrollment with the selectedClass field.
     */
    private static class AddClassTask extends EnrollTask {
        private EnrollmentClassesScreen screen;
        private Dialog progressDialog;
        ClassSection classSection;

        public AddClassTask(EnrollmentClassesScreen parent, Dialog iprogress, String iurl, ClassSection section, boolean waitlist) {
            super(parent, iurl, section.getInstitution(), section.getTermNo(), section.getClassNo(), waitlist, null);

            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        @Override
        protected void onPreExecute() {
            String msg = screen.getString(R.string.enrollment_adding_msg) + " " + classSection.getDisplayName();
            // The static waitlistNeeded flag, set by confirmEnroll before the task is built,
            // switches the progress text to the waitlist form.
            if (EnrollmentClassesScreen.waitlistNeeded) {
                msg = screen.getString(R.string.waiting_adding_msg) + " " + classSection.getDisplayName() + " waitlist";
            }
            progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), msg);
            progressDialog.show();
        }

        /**
         * Success is code "0", or "201", which is treated as pending approval. Either way the
         * selection is cleared, the shopping cart is updated, and the detail screen opens with the
         * pending flag passed through. Other codes show a message dialog only when a response
         * message could be read, so an error without a message ends with the progress dialog
         * closed and nothing else shown.
         */
        protected void handleResult(ServiceResponse reqResponse) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String respMsg = null;
            progressDialog = null;
            if (reqResponse == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            Hashtable result = (Hashtable) reqResponse.getValue("status");
            if (result != null) {
                String respCode = (String) result.get("responseCode");
                // The two attempts cover both response shapes. A String passes the first cast and
                // fails the second, keeping the String. A list fails the first cast, and the
                // second takes its first element.
                try {    // API can return a string
                    respMsg = (String) result.get("responseMessage");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {   // Or an array
                    HashtableList responseMessages = (HashtableList) result.get("responseMessage");
                    respMsg = (String) responseMessages.get(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // For example, code "201" makes pendingApproval true, and openDetailScreen(true)
                // then adds the html_text extra.
                Boolean pendingApproval = respCode.equalsIgnoreCase("201");
                if (respCode.equalsIgnoreCase("0") || pendingApproval) {
                    selectedClasses.clear();
                    // Runs before the selection is read again, using the selectedClass field. It
                    // does nothing unless selectedClass is set and enrollment is open.
                    screen.updateShoppingCart();
                    screen.openDetailScreen(pendingApproval);
                } else if (respMsg != null) {
                    screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " " + classSection.getDisplayName() + " : " + respMsg);
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }

    }

    /**
     * Posts the enrolled class to the shopping cart request without a progress dialog. On code "0"
     * it reloads the class list without a progress indicator. Any other outcome, including a null
     * response, is ignored.
     */
    private static class ShoppingCartUpdateTask extends ShoppingCartTask {

        private EnrollmentClassesScreen screen;
        private ClassSection classSection;
        private String termNo;
        private String careerCode;
        private Dialog progressDialog;

        public ShoppingCartUpdateTask(EnrollmentClassesScreen parent, Dialog iprogress, String url, ClassSection section, String career) {
            super(parent, url, section.getInstitution(), section.getTermNo(), section.getClassNo(), career);
            termNo = url;
            careerCode = career;
            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        protected void handleResult(ServiceResponse reqResponse) {
            if (reqResponse != null) {
                Hashtable result = (Hashtable) reqResponse.getValue("status");
                if (result != null) {
                    String respCode = (String) result.get("responseCode");
                    Object respMsg = result.get("responseMessage");

                    // A quiet reload still empties displayedClasses in ClassListTask.onPreExecute.
                    // The adapter keeps showing its earlier array until the next refresh.
                    if (respCode.equalsIgnoreCase("0")) {
                        // Shopping Cart updated, reload to add the new item.
                        screen.reloadClassListQuietly();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }
    }

    /**
     * Removes one class from the shopping cart. On success it marks the action as a cart removal,
     * reloads the list quietly and opens the detail screen.
     */
    private static class RemoveFromShoppingCartTask extends ShoppingCartTask {
        private EnrollmentClassesScreen screen;
        private ClassSection classSection;
        private String termNo;
        private String careerCode;
        private Dialog progressDialog;

        public RemoveFromShoppingCartTask(EnrollmentClassesScreen parent, Dialog iprogress, String url, ClassSection section, String career) {
            super(parent, url, section.getInstitution(), section.getTermNo(), section.getClassNo(), career);
            termNo = url;
            careerCode = career;
            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                    screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " " + classSection.getDisplayName() + " from Shopping Cart");
            progressDialog.show();
        }

        /**
         * After the request returns, the background thread sleeps for two seconds before handing
         * back the response, so the result and the end of the progress dialog come at least that
         * much later. Only InterruptedException is caught here.
         */
        @Override
        protected ServiceResponse executeRequest(Object... params) {
            ServiceResponse resp = null;
            try {
                resp = super.executeRequest(params);
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return resp;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeRequest(params);
        }

        /**
         * A null response gives the network Toast. Code "0" counts as success. Any other code
         * shows the drop error text with the class name and raw response message.
         */
        protected void handleResult(ServiceResponse reqResponse) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (reqResponse == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            Hashtable result = (Hashtable) reqResponse.getValue("status");
            if (result != null) {
                String respCode = (String) result.get("responseCode");
                Object respMsg = result.get("responseMessage");

                if (respCode.equalsIgnoreCase("0")) {
                    // Item removed from Shopping Cart.
                    selectedClasses.clear();
                    // Must be set before openDetailScreen so the registration type becomes "SDSC".
                    // It is never reset in this class.
                    screen.shoppingCartAction = true;
                    screen.reloadClassListQuietly();
                    screen.openDetailScreen(false);

                } else {
                    screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " " + classSection.getDisplayName() + " : " + respMsg);
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }
    }

    // Enroll Task
    private static class AddEnrollTask extends EnrollTask {
        private EnrollmentClassesScreen screen;
        private Dialog progressDialog;
        ClassSection classSection;

        public AddEnrollTask(EnrollmentClassesScreen parent, Dialog iprogress, String iurl, ClassSection section, String classNo, boolean waitlist) {
            super(parent, iurl, section.getInstitution(), section.getTermNo(), classNo, waitlist, null);
            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        @Override
        protected void onPreExecute() {
            String msg = screen.getString(R.string.multi_enrollment_adding_msg);
            progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), msg);
            progressDialog.show();
        }

        /**
         * Whenever a status comes back, EnrollmentScreen.forceRefresh is set, the selection is
         * cleared and one summary dialog is shown. Code "0" or "201" lists the class names. Other
         * codes list the server messages through buildErrorMessage.
         */
        protected void handleResult(ServiceResponse reqResponse) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (reqResponse == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            Hashtable result = (Hashtable) reqResponse.getValue("status");
            if (result != null) {
                EnrollmentScreen.forceRefresh = true;
                String respCode = (String) result.get("responseCode");
                String msg = null;
                Boolean pendingApproval = respCode.equalsIgnoreCase("201");
                if (respCode.equalsIgnoreCase("0") || pendingApproval) {
                    // selectedClassNames reads the static map, so this has to run before the clear
                    // below.
                    msg = screen.getString(R.string.multi_add_success_msg) + "\n" + selectedClassNames();
                } else {
                    msg = screen.buildErrorMessage(result, screen.getString(R.string.multi_add_error_msg), screen.getString(R.string.add_error_msg));
                }

                // Clearing happens on failure too, so after an error the user must tick the
                // classes again.
                selectedClasses.clear();
                screen.showMessageDialog(msg);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }

    }

    /**
     * Removes several classes from the shopping cart in one request, with iids carrying the
     * comma-joined class numbers. Like the single-class removal, it sleeps two seconds after the
     * request. Any returned status clears the selection and shows one summary dialog.
     */
    private static class RemoveSelectedFromCartTask extends ShoppingCartTask {
        private EnrollmentClassesScreen screen;
        private ClassSection classSection;
        private String termNo;
        private String careerCode;
        private Dialog progressDialog;

        public RemoveSelectedFromCartTask(EnrollmentClassesScreen parent, Dialog iprogress, String url, ClassSection section, String iids, String career) {
            // The comma-joined ids take the class number slot of the cart request, and section
            // only supplies the institution and term.
            super(parent, url, section.getInstitution(), section.getTermNo(), iids, career);
            termNo = url;
            careerCode = career;
            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                    screen.getString(R.string.multi_remove_shoppingcart_msg));
            progressDialog.show();
        }

        @Override
        protected ServiceResponse executeRequest(Object... params) {
            ServiceResponse resp = null;
            try {
                resp = super.executeRequest(params);
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return resp;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeRequest(params);
        }

        /**
         * Code "0" lists the removed class names. Other codes list the server messages, falling
         * back to the drop error text if they cannot be read.
         */
        protected void handleResult(ServiceResponse reqResponse) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (reqResponse == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            Hashtable result = (Hashtable) reqResponse.getValue("status");
            if (result != null) {
                String respCode = (String) result.get("responseCode");
                String msg = null;
                if (respCode.equalsIgnoreCase("0")) {
                    msg = screen.getString(R.string.multi_drop_shoppingcart_success_msg) + "\n" + selectedClassNames();
                } else {
                    msg = screen.buildErrorMessage(result, screen.getString(R.string.multi_remove_error_msg), screen.getString(R.string.drop_error_msg));
                }
                selectedClasses.clear();
                screen.showMessageDialog(msg);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }
    }

    /**
     * Drops several enrolled classes in one request, with classNo holding the comma-joined class
     * numbers. dropSelectedClasses passes null for the related section, so no related class number
     * is sent.
     */
    private static class DropEnrollTask extends DropTask {
        private EnrollmentClassesScreen screen;
        private Dialog progressDialog;
        private Enrollment classSection;

        public DropEnrollTask(EnrollmentClassesScreen parent, Dialog iprogress, String url, Enrollment section, String classNo, ClassSection relatedSection) {
            super(parent, url, section.getInstitution(), section.getTermNo(), classNo, (relatedSection == null) ? null : relatedSection.getClassNo());
            screen = parent;
            classSection = section;
            progressDialog = iprogress;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.multi_enrollment_drop_msg));
            progressDialog.show();
        }

        /**
         * Same flow as the multi-enroll result. A status sets EnrollmentScreen.forceRefresh,
         * builds a success or error summary, clears the selection, and shows the summary with the
         * reloading OK button.
         */
        protected void handleResult(ServiceResponse reqResponse) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (reqResponse == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            Hashtable result = (Hashtable) reqResponse.getValue("status");
            if (result != null) {
                EnrollmentScreen.forceRefresh = true;
                String respCode = (String) result.get("responseCode");
                String msg = null;
                if (respCode.equalsIgnoreCase("0")) {
                    msg = screen.getString(R.string.multi_drop_success_msg) + "\n" + selectedClassNames();

                } else {
                    msg = screen.buildErrorMessage(result, screen.getString(R.string.multi_drop_error_msg), screen.getString(R.string.drop_error_msg));
                }

                selectedClasses.clear();
                screen.showMessageDialog(msg);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ServiceResponse) o);
        }

    }

    /**
     * When the screen runs inside AppState.hostContainer, finishing ends the host instead of only
     * this activity.
     */
    @Override
    public void finish() {
        if (AppState.hostContainer != null) {
            AppState.hostContainer.finish();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back follows the same rule as finish: close the host container if there is one, otherwise
     * this activity.
     */
    @Override
    public void onBackPressed() {
        if (AppState.hostContainer != null) {
            AppState.hostContainer.finish();
        } else {
            super.finish();
        }
    }

    /**
     * Returns true when the "classAutoEnrollList" attribute exists, even as an empty array, or
     * when "hasAutoEnroll" or "hasRelatedEnrollClasses" contains "Y". For example, hasAutoEnroll
     * "N" with no list still returns true if hasRelatedEnrollClasses is "Y".
     */
    protected boolean hasCoRequisites(ClassSection classSection) {
        Object[] autoEnrollArray = classSection.getAttributeArray("classAutoEnrollList");
        String hasAutoEnroll = classSection.getAttributeString((Object) "hasAutoEnroll");
        String hasRelatedEnrollClasses = classSection.getAttributeString((Object) "hasRelatedEnrollClasses");

        // && binds tighter than ||, so each "contains Y" test runs only after its own non-empty
        // check.
        if (autoEnrollArray != null || !StringUtils.isEmpty(hasAutoEnroll) && hasAutoEnroll.contains("Y") || !StringUtils.isEmpty(hasRelatedEnrollClasses) && hasRelatedEnrollClasses.contains("Y")) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the clicked view's id. The radio button's and the row's tags hold the row's
     * ClassSection, set in the adapter's getView.
     */
    @Override
    public void onClick(View v) {
        ClassSection classSection;

        switch (v.getId()) {
            // Toggles a class in the selection. It is ignored while isBusy() is true, and the
            // warning text depends on the mode.
            case R.id.radio_selected_id:
                if (isBusy()) {
                    return;
                }
                String warnMultiAddMessage = getString(R.string.multi_enroll_warning_statement);
                if (dropMode) {
                    warnMultiAddMessage = getString(R.string.multi_drop_warning_statement);
                }
                classSection = (ClassSection) v.getTag();
                // Selection rules: tapping a selected class removes it. A class with co-requisites
                // is added only to an empty map. A class without them is refused when the only
                // selected class has co-requisites. Example: with {A} where A has none, tapping
                // coreq class B warns, while tapping plain C gives {A, C}.
                if (classSection.getClassNo() != null) {
                    if (selectedClasses.containsKey(classSection.getClassNo())) {
                        selectedClasses.remove(classSection.getClassNo());
                    } else {
                        if (hasCoRequisites(classSection)) {
                            if (!selectedClasses.isEmpty()) {
                                showTimedMessage(warnMultiAddMessage);
                            } else {
                                selectedClasses.put(classSection.getClassNo(), classSection);
                            }
                        } else if (selectedClasses.size() == 1) {
                            // assume all other selected items have corequsites as well.
                            ClassSection candidateClass = selectedClasses.entrySet().iterator().next().getValue();
                            // Only the single-entry case is checked. With two or more entries
                            // already selected, a class without co-requisites is added without
                            // further checks.
                            if (hasCoRequisites(candidateClass)) {
                                String warnCoReqMultiAdd = getString(R.string.multi_coreq_enroll_warning_statement);
                                if (dropMode) {
                                    warnCoReqMultiAdd = getString(R.string.multi_coreq_drop_warning_statement);
                                }
                                showTimedMessage(warnCoReqMultiAdd);
                            } else {
                                selectedClasses.put(classSection.getClassNo(), classSection);
                            }
                        } else {
                            selectedClasses.put(classSection.getClassNo(), classSection);
                        }
                    }
                }
                // Redraws the rows so each radio button's checked state matches the map, including
                // after a refused add.
                adapter.notifyDataSetChanged();
                break;

            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;

            // Opens the detail screen for the tapped row without running an action. The
            // registration type is "D" in drop mode, "SCA" in shopping cart mode and "A"
            // otherwise.
            case R.id.classes_list_item_id:
                AppState.selectedSection = (ClassSection) v.getTag();
                if (AppState.selectedSection != null) {
                    AppState.selectedEnrollment = new EnrollmentList.Enrollment(AppState.selectedSection.getData());
                    // get selected class detail
                    Intent intent = new Intent(this, EnrollmentDetailScreen.class);
                    // In drop mode the related class's details object is also passed when
                    // findRelatedClass finds one in the current list.
                    if (dropMode) {
                        String regType = "D";
                        intent.putExtra("com.dub.app.class.enroll", regType);
                        ClassSection relatedSection = findRelatedClass(AppState.selectedSection);

                        if (relatedSection != null) {
                            intent.putExtra("com.dub.app.class.object", relatedSection.getDetailsObject());
                        }
                    } else {
                        String regType = "A";
                        if (shoppingCartMode) {
                            regType = "SCA";
                        }
                        intent.putExtra("com.dub.app.class.enroll", regType);
                    }

                    intent.putExtra("track", "Enrollment Detail");
                    startActivity(intent);
                    EventTracker.getInstance().trackEventName("Enrollment Detail");
                }
                break;

            // The enroll button does nothing while busy or with nothing selected.
            case R.id.enrollment_action_container_id:
                if (isBusy()) {
                    return;
                }
                if (selectedClasses.isEmpty()) {
                    return;
                }

                // One class fetches its details first through ClassDetailTask (action 1), which
                // then calls confirmEnroll. Two or more go straight to enrollSelectedClasses
                // without a confirmation.
                if (selectedClasses.size() == 1) {
                    // perform single class task.
                    selectedClass = selectedClasses.entrySet().iterator().next().getValue();
                    AppState.selectedSection = selectedClass;
                    ClassDetailTask task = new ClassDetailTask(this, 1);
                    task.execute();
                } else {
                    enrollSelectedClasses();
                }

                break;

            // The drop button follows the same guards. One class goes straight to confirmDrop
            // without fetching details. Several classes first get a yes/no dialog listing their
            // names.
            case R.id.classes_drop_action_container_id:
                if (isBusy()) {
                    return;
                }
                if (selectedClasses.isEmpty()) {
                    return;
                }
                // AppState.selectedSection and selectedClass both have to be set, because
                // confirmDrop reads the first for the related class number and the second for its
                // plain message.
                if (selectedClasses.size() == 1) {
                    // perform single class task.

                    selectedClass = selectedClasses.entrySet().iterator().next().getValue();
                    AppState.selectedSection = selectedClass;
                    confirmDrop();
                } else {
                    currentDialog = DialogFactory.createConfirmDialog(this, getString(R.string.multi_drop_warning_msg) + "\n" + selectedClassNames(), getString(R.string.yes), getString(R.string.no), dropMultipleListener);
                    currentDialog.show();
                }
                break;

            // The delete-from-cart button removes one class directly with no confirmation, or
            // several through removeSelectedFromCart.
            case R.id.classes_delete_shoppingcart_container_id:
                if (isBusy()) {
                    return;
                }
                if (selectedClasses.isEmpty()) {
                    return;
                }
                if (selectedClasses.size() == 1) {
                    // perform single class task.
                    selectedClass = selectedClasses.entrySet().iterator().next().getValue();
                    AppState.selectedSection = selectedClass;
                    // The career code comes from the section's "acadCareer" attribute, falling
                    // back to the current term's career code when the attribute is empty.
                    String careerCode = (String) selectedClass.getAttribute("acadCareer");
                    if (StringUtils.isEmpty(careerCode)) {
                        careerCode = (AppState.currentTerm).getCareerCode();
                    }
                    RemoveFromShoppingCartTask task = new RemoveFromShoppingCartTask(this, currentDialog, url, selectedClass, careerCode);
                    task.execute();
                } else {
                    removeSelectedFromCart();
                }

                break;
        }
    }

    /**
     * Builds the screen in order. Mode flags come from the intent, then the header, grid layout,
     * adapter and button styling are set up, then the term spinner and the selection map. Last,
     * the class list is loaded or reused depending on the mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_enrollment_classes);
        findViewById(R.id.top_main_layout).setOnClickListener(null);

        // Created once because it is static. It must exist before the adapter's
        // notifyDataSetChanged copies it.
        if (displayedClasses == null) {
            displayedClasses = new ArrayList<ClassSection>();
        }

        // Read once here. Later changes to the shopping cart setting are not seen by this
        // instance.
        enrollmentOpen = EnrollmentScreen.getShoppingCartEnabled();
        ConfigNode node = ConfigManager.getConfig();
        getIntent().getFlags();
        String enrolltype = getIntent().getStringExtra("com.dub.app.class.enroll");

        // The extra is compared ignoring case, so "d" also selects drop mode. A missing extra
        // leaves both flags false, giving plain mode.
        dropMode = (enrolltype == null ? false : enrolltype.equalsIgnoreCase("D"));
        shoppingCartMode = (enrolltype == null) ? false : enrolltype.equalsIgnoreCase("SC");
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = (bannerTitle == null) ? getString(R.string.enrollment_title) : bannerTitle;
        termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        // Without a term number in the intent, AppState.currentTerm supplies it, so it must be set
        // whenever the extra is absent.
        if (StringUtils.isEmpty(termNo)) {
            termNo = (AppState.currentTerm).getTermNo();
        }

        setHeader(bannerTitle, "", this);

        // The same "enrollment_sc_list" key is used by the adapter to load its grid entries, so
        // the layout and the row contents stay in step.
        ClassDataHelper.initGridLayout(this, "enrollment_sc_list");

        emptySearchView = (TextView) findViewById(R.id.empty_search);
        emptySearchView.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.search_title_id).findViewById(R.id.detail_header_text_id);
        titleView.setTextColor(Style.getTextColor(this));
        titleView.setVisibility(View.VISIBLE);

        View headerView = findViewById(R.id.search_title_id);
        headerView.setOnClickListener(null);

        // Set before any load starts, so the task callbacks that call adapter.notifyDataSetChanged
        // have an adapter to refresh.
        adapter = new ClassListAdapter();
        setListAdapter(adapter);

        // The service URL from the configuration is stored before any task is built, since every
        // task here receives it.
        url = node.getValue("url");

        setupList();

        // Action buttons
        View enrollLayout = findViewById(R.id.classes_delete_shoppingcart_container_id);
        enrollLayout.setOnClickListener(this);

        enrollLayout = findViewById(R.id.enrollment_action_container_id);
        enrollLayout.setOnClickListener(this);

        enrollLayout = findViewById(R.id.classes_drop_action_container_id);
        enrollLayout.setOnClickListener(this);

        // Set button content descriptions
        enrollLayout.setContentDescription(getString(R.string.enrollment_drop_button_content_desc));
        enrollLayout = findViewById(R.id.enrollment_action_container_id);
        enrollLayout.setContentDescription(getString(R.string.enrollment_enroll_button_content_desc));
        enrollLayout = findViewById(R.id.classes_delete_shoppingcart_container_id);
        enrollLayout.setContentDescription(getString(R.string.enrollment_delete_shopping_cart_item_button_content_desc));

        // Tint the button icons with the action bar overflow color.
        LightingColorFilter list_clorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        ImageView buttonImage = (ImageView) findViewById(R.id.classes_drop_action_image_id);
        Drawable buttonDrawable = getResources().getDrawable(R.drawable.drop_icon);
        buttonDrawable.setColorFilter(list_clorFilter);
        //noinspection deprecation
        buttonImage.setImageDrawable(buttonDrawable);

        buttonImage = (ImageView) findViewById(R.id.enrollment_action_image_id);
        buttonDrawable = getResources().getDrawable(R.drawable.enroll_icon);
        buttonDrawable.setColorFilter(list_clorFilter);
        //noinspection deprecation
        buttonImage.setImageDrawable(buttonDrawable);

        buttonImage = (ImageView) findViewById(R.id.classes_delete_shoppingcart_image_id);
        buttonDrawable = getResources().getDrawable(R.drawable.delete_shoppingcart);
        buttonDrawable.setColorFilter(list_clorFilter);
        //noinspection deprecation
        buttonImage.setImageDrawable(buttonDrawable);

        // Set text color
        TextView buttonText = (TextView) findViewById(R.id.classes_delete_shoppingcart_text_id);
        buttonText.setTextColor(Style.getTextColor(this));
        buttonText = (TextView) findViewById(R.id.enrollment_action_text_id);
        buttonText.setTextColor(Style.getTextColor(this));
        buttonText = (TextView) findViewById(R.id.classes_drop_action_text_id);
        buttonText.setTextColor(Style.getTextColor(this));

        ((LinearLayout) findViewById(R.id.classes_navigator_id)).setVisibility(View.VISIBLE);

        // Runs after the click listeners are set, and it may replace the drop button's listener
        // and the container layout params in drop mode.
        layoutActionButtons();

        emptySectionLayout = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        emptySectionLayout.setVisibility(View.GONE);

        emptySectionText = (TextView) findViewById(R.id.empty_section_details_id);
        // Setup term dropdown.
        spinnerReady = false;
        // Filled only when the layout has a spinner. Its label order follows AppState.termBanners,
        // and this screen handles its selections.
        termSpinner = (Spinner) findViewById(R.id.shoppingcart_spinner_id);
        if (termSpinner != null) {
            Iterator<Banner> it = AppState.termBanners.iterator();
            while (it.hasNext()) {
                Banner banner = it.next();
                String termLabel = banner.getTermLabel();
                termLabels.add(termLabel);
            }
            termAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.holo_simple_spinner_item, termLabels);
            termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            termSpinner.setAdapter(termAdapter);
            termSpinner.setPrompt(getString(R.string.select_enrollment_term));

            termSpinner.setOnItemSelectedListener(this);
        }
        // Created lazily because it is static and may already hold a selection from an earlier
        // screen.
        if (selectedClasses == null) {
            selectedClasses = new HashMap<String, ClassSection>();
        }
        // A forced reload starts with an empty selection so stale class numbers do not stay
        // ticked.
        if (ClassesScreen.forceReload) {
            selectedClasses.clear();
        }

        // Drop mode shows the enrolled courses. It fetches them when a reload is forced or
        // AppState.classList is empty, and only if a current term exists. Otherwise it shows the
        // cached list and sets ClassesScreen.forceReload, so the next creation fetches fresh data.
        if (dropMode) {
            titleView.setText(getString(R.string.multi_drop_statement));
            // The fetch runs without a progress indicator, and the adapter is refreshed when
            // CourseListTask finishes.
            if (ClassesScreen.forceReload || AppState.classList.isEmpty()) {
                if (AppState.currentTerm != null) {
                    CourseListTask task = new CourseListTask(this, url, (AppState.currentTerm).getTermNo(), false, false);
                    task.execute();
                }
            } else {
                displayedClasses.clear();
                displayedClasses = new ArrayList<ClassSection>(AppState.classList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                ClassesScreen.forceReload = true;
            }
        } else if (shoppingCartMode) {
            // Shopping cart mode shows AppState.classList as it already is and starts no fetch
            // here. A later term change or reload fetches new data.
            titleView.setText(getString(R.string.multi_add_shoppingcart_statement));
            displayedClasses.clear();
            displayedClasses = new ArrayList<ClassSection>(AppState.classList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * CourseListTask registers this on its unavailable dialog, so closing that dialog closes the
     * screen or its host.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * A long press of the menu key is consumed and does nothing. Other keys keep their default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * Asks for confirmation before a single drop. A section with a related class number gets a
     * warning naming both classes. If the related class is not in the current list, it returns
     * without showing anything. Exceptions are printed and swallowed, so a failure shows no
     * dialog.
     */
    private void confirmDrop() {
        try {
            // Read from AppState.selectedSection, while the plain-drop branch builds its message
            // from the selectedClass field.
            String relatedClassNo = AppState.selectedSection.getAttributeString((Object) "relatedClassNo");
            if (!StringUtils.isEmpty(relatedClassNo)) {
                // drop both.
                ClassSection relatedClass = findRelatedClass(AppState.selectedSection);
                // The co-requisite drop needs both sections, so an unknown related class stops the
                // drop at this point.
                if (relatedClass == null) {
                    return;
                }

                // Long names are shortened to their first three words plus the class title, or the
                // fourth word when the title is null. For example, "ABC 101 L01 Intro Lab" with
                // title "Intro" becomes "ABC 101 L01 Intro". Names of three words or fewer are
                // kept whole.
                String[] longName1 = AppState.selectedSection.getDisplayName().split(" ");
                String classTitle1 = AppState.selectedSection.getClassTitle();
                String selectedClassTitle = (longName1.length > 3) ? longName1[0] + " " + longName1[1] + " " + longName1[2] + " " + ((classTitle1 == null) ? longName1[3] : classTitle1) : AppState.selectedSection.getDisplayName();

                String[] longName2 = relatedClass.getDisplayName().split(" ");
                String classTitle2 = relatedClass.getClassTitle();
                String relatedClassTitle = (longName2.length > 3) ? longName2[0] + " " + longName2[1] + " " + longName2[2] + " " + ((classTitle2 == null) ? longName2[3] : classTitle2) : relatedClass.getDisplayName();

                String warnCoreqMessage = getString(R.string.coreq_drop_warning_msg) + "    " + selectedClassTitle + "\n    " + relatedClassTitle;
                currentDialog = DialogFactory.createConfirmDialog(this, warnCoreqMessage, getString(R.string.yes), getString(R.string.no), coreqDropListener);
            } else {
                // Uses the selectedClass field, so it depends on onClick having set it. If it is
                // null, the exception is caught and no dialog appears.
                String warnDropMessage = getString(R.string.drop_warning_msg) + " " + selectedClass.getDisplayName();
                currentDialog = DialogFactory.createConfirmDialog(this, warnDropMessage + "?", getString(R.string.yes), getString(R.string.no), dropClassListener);
            }
            currentDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides how a single add proceeds. A section whose "relatedCount" is above 1 is refused with
     * a message. A waitlisted section that may join the waitlist gets a yes/no question.
     * Everything else goes straight to startEnrollment with waitlistNeeded false.
     */
    private void confirmEnroll() {
        waitlistNeeded = EnrollmentTasks.isWaitlisted(AppState.selectedSection);
        String relatedCount = AppState.selectedSection.getAttributeString((Object) "relatedCount");
        boolean hasTwoCoreq = false;

        // A value that is not a number counts as a single co-requisite. For example, "2" blocks
        // the add, while "1" or "x" lets it continue.
        if (!StringUtils.isEmpty(relatedCount)) {
            try {
                int relatedCnt = Integer.parseInt(relatedCount);
                if (relatedCnt > 1) {
                    hasTwoCoreq = true;
                }
            } catch (NumberFormatException ex) {
                // treat as a single co-requisite
            }
        }

        // The restriction message uses showMessageDialog, so its OK button also triggers the
        // mode's reload.
        if (hasTwoCoreq) {
            showMessageDialog(getString(R.string.two_coreq_restriction_msg));
            return;
        }

        // Only when both checks pass is the user asked. A waitlisted section that cannot join
        // falls to the else branch and is added without the waitlist flag.
        if (waitlistNeeded && EnrollmentTasks.canJoinWaitlist(AppState.selectedSection)) {
            //confirm 'Add course' if needed.
            currentDialog = DialogFactory.createConfirmDialog(this, AppState.selectedSection.getDisplayName() + " " + getString(R.string.waiting_confirmation_msg) + "?", getString(R.string.yes), getString(R.string.no), addCourseListener);
            currentDialog.show();
        } else {
            // Reset so AddClassTask's progress text and request do not use the waitlist form.
            waitlistNeeded = false;
            startEnrollment();
        }
    }

    /**
     * Decides whether a single add needs the co-requisite screen. If any auto, course, class or
     * related flag is found, CoReqClassesScreen opens. Otherwise the add request is sent directly
     * with the selectedClass field and the waitlist flag.
     */
    private void startEnrollment() {
        Intent intent;

        try {
            if (AppState.selectedSection != null) {
                // check to see if we need to further progess WRT Co-Requisites.
                String hasRelEnroll = AppState.selectedSection.getAttributeString((Object) "hasRelatedEnrollClasses");
                String hasAutoEnroll = AppState.selectedSection.getAttributeString((Object) "autoEnrollEnabled");
                boolean autoEnroll = false;
                boolean relatedEnroll = false;
                boolean courseFlag = false;
                boolean classFlag = false;

                // With a related class number and a non-empty "autoEnrollEnabled" or
                // "hasRelatedEnrollClasses", only those two attributes decide, and auto-enroll
                // wins when both contain "Y". In that case the "classAutoEnrollList" array is not
                // read at all.
                boolean hasRelatedClassNo = !StringUtils.isEmpty(AppState.selectedSection.getAttributeString((Object) "relatedClassNo"));
                // For example, relatedClassNo set with both attributes "N" leaves every flag
                // false, so the class is added directly.
                if (hasRelatedClassNo && (!StringUtils.isEmpty(hasAutoEnroll) || !StringUtils.isEmpty(hasRelEnroll))) {
                    if (!StringUtils.isEmpty(hasAutoEnroll) && hasAutoEnroll.contains("Y")) {
                        autoEnroll = true;
                    } else if (!StringUtils.isEmpty(hasRelEnroll) && hasRelEnroll.contains("Y")) {
                        relatedEnroll = true;
                    }
                } else {
                    // Without that combination, each non-null entry's "recordType" sets one flag,
                    // ignoring case. For example, an entry with "COURSE" sets courseFlag. Unknown
                    // or empty types set nothing.
                    Object[] classAutoEnrollList = AppState.selectedSection.getAttributeArray("classAutoEnrollList");
                    if (classAutoEnrollList != null) {
                        for (int index = 0; index < classAutoEnrollList.length; index++) {
                            Hashtable classInfo = (Hashtable) classAutoEnrollList[index];
                            if (classInfo == null) {
                                continue;
                            }
                            String preRqrt = (String) classInfo.get("recordType");
                            if (!StringUtils.isEmpty(preRqrt)) {
                                if (preRqrt.equalsIgnoreCase("AUTO")) {
                                    autoEnroll = true;
                                } else if (preRqrt.equalsIgnoreCase("COURSE")) {
                                    courseFlag = true;
                                } else if (preRqrt.equalsIgnoreCase("CLASS")) {
                                    classFlag = true;
                                } else if (preRqrt.equalsIgnoreCase("RELATED")) {
                                    relatedEnroll = true;
                                }
                            }
                        }
                    }
                }

                // The co-requisite screen's state is reset before it opens, so an earlier
                // co-requisite selection does not carry over.
                if (courseFlag || classFlag || relatedEnroll || autoEnroll) {
                    CoReqClassesScreen.resetState();
                    intent = new Intent(this, CoReqClassesScreen.class);
                    intent.putExtra("com.dub.app.class.enroll", "A");
                    String instructString = getString(R.string.coreq_search_result_statement);
                    // Related or auto-enroll flags use the multi-component texts. Course or class
                    // flags alone use the all-co-requisites text.
                    if (relatedEnroll || autoEnroll) {
                        instructString = getString(R.string.enroll_low_msg_course_mcomponents);
                        intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
                        intent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_course_mcomponents));
                    } else {
                        intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
                        intent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_all_corequisites));
                    }
                    intent.putExtra("com.dub.app.banner_thirdtitle", instructString);
                    if (!StringUtils.isEmpty(termNo)) {
                        intent.putExtra("com.dub.app.class.termNo", termNo);
                    }
                    intent.putExtra("track", "CoRequisite");
                    startActivity(intent);
                    EventTracker.getInstance().trackEventName("CoRequisite");

                } else {
                    // start enrollment task.
                    AddClassTask task = new AddClassTask(this, currentDialog, url, selectedClass, waitlistNeeded);
                    // A failure building or starting the task, like any other exception in this
                    // method, is printed and swallowed.
                    task.execute();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Handles a term change from the spinner. The label is mapped to a term number through
     * EnrollmentScreen.termIdsByName, the matching banner becomes AppState.currentTerm, the rows
     * are cleared, and the class list is reloaded with a progress indicator.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first callback after onCreate, Android's report of the initial selection, only sets
        // spinnerReady and does not reload.
        if (spinnerReady) {
            String selItem;
            selItem = parent.getItemAtPosition(position).toString();
            if (!StringUtils.isEmpty(selItem)) {
                // The spinner shows labels, and this lookup turns the chosen label back into the
                // term number the services expect.
                termNo = EnrollmentScreen.termIdsByName.get(selItem);
                for (int i = 0; i < AppState.termBanners.size(); i++) {
                    Banner banner = AppState.termBanners.get(i);
                    if (banner.getTermNo().equalsIgnoreCase(termNo)) {
                        AppState.currentTerm = banner;
                        break;
                    }
                }
                // reloading classes for new term information.
                displayedClasses.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Makes the following ClassListTask show progress, because its onPreExecute reads
                // and clears this flag.
                reloadRequested = true;
                ClassListTask task = new ClassListTask(this, url, termNo, true);
                task.execute();
            }
        }
        // Set after the check, so every call after the first is handled as a real term change.
        spinnerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Resets the per-visit state and view visibility. In shopping cart mode it also shows either
     * the class prompt or the empty message, points the spinner at the current term, and shows the
     * term row only when there is more than one term.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LinearLayout termLayout;

        // Clears AppState.pendingSectionA and pendingSectionB each time the screen returns to the
        // foreground.
        AppState.pendingSectionA = null;
        AppState.pendingSectionB = null;

        emptySectionLayout.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        // The term row and its separator start hidden in every mode, and only the shopping cart
        // branch below can show them again.
        termLayout = (LinearLayout) findViewById(R.id.shoppingcart_term_id);
        reloadRequested = false;
        if (termLayout != null) {
            termLayout.setVisibility(View.GONE);
            findViewById(R.id.spinner_separator_id).setVisibility(View.GONE);
        }
        // termSpinner is static and found in onCreate, so this branch expects the layout to
        // contain it.
        if (shoppingCartMode) {
            termSpinner.setEnabled(true);
            if (displayedClasses.isEmpty()) {
                titleView.setVisibility(View.GONE);
                titleView.setText(getString(R.string.empty_msg));
                emptySectionLayout.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(getString(R.string.multi_add_shoppingcart_statement));
            }

            if (termAdapter != null) {
                // Finds the label position of the banner whose term number equals termNo. With no
                // match it stays 0, which selects the first term.
                int termPosition = 0;
                Iterator<Banner> bannersIt = AppState.termBanners.iterator();
                while (bannersIt.hasNext()) {
                    Banner banner = bannersIt.next();
                    if (termPosition == 0) {
                        if (banner.getTermNo().equals(termNo)) {
                            termPosition = termAdapter.getPosition(banner.getTermLabel());
                        }
                    }
                }
                // set dropdown term source
                if (termPosition < termLabels.size()) {
                    termSpinner.setSelection(termPosition);
                }
            }
            // A single term gives nothing to choose, so the spinner row stays hidden.
            if (AppState.termBanners.size() > 1) {
                termLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.spinner_separator_id).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Clears the single-class target each time the screen starts, so an action after returning
     * must pick it again. It also refreshes the adapter snapshot from displayedClasses.
     */
    @Override
    protected void onStart() {
        super.onStart();
        selectedClass = null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called after a successful single add. It posts the enrolled class to the shopping cart
     * request. It needs selectedClass and an open enrollment, and on success the task reloads the
     * list quietly.
     */
    private void updateShoppingCart() {
        if (selectedClass == null) {
            return;
        }
        if (!enrollmentOpen) {
            return;
        }
        AppState.selectedSection = selectedClass;
        String careerCode = (String) selectedClass.getAttribute("acadCareer");
        if (StringUtils.isEmpty(careerCode)) {
            careerCode = (AppState.currentTerm).getCareerCode();
        }
        ShoppingCartUpdateTask task = new ShoppingCartUpdateTask(this, currentDialog, url, selectedClass, careerCode);
        task.execute();
    }

    /**
     * Forced reload of the enrolled courses without clearing the rows or showing progress, used
     * after a successful single drop.
     */
    private void reloadCourseList() {
        CourseListTask task = new CourseListTask(this, url, (AppState.currentTerm).getTermNo(), true, false);
        task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Unlike reloadCourseList, it empties the rows first and shows a progress indicator, which is
     * why the OK of a drop-mode result dialog uses it.
     */
    private void refreshCourseSelection() {
        displayedClasses.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        CourseListTask task = new CourseListTask(this, url, (AppState.currentTerm).getTermNo(), true, true);
        task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Shopping cart reload that empties the rows, sets reloadRequested so the task shows progress,
     * and uses the current term. It does nothing when enrollment is closed.
     */
    private void reloadClassList() {
        if (enrollmentOpen) {
            displayedClasses.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            reloadRequested = true;
            ClassListTask task = new ClassListTask(this, url, (AppState.currentTerm).getTermNo(), true);
            task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Does not set reloadRequested, so no progress is shown. ClassListTask.onPreExecute still
     * empties displayedClasses, though the adapter keeps its old array until the next refresh.
     */
    private void reloadClassListQuietly() {
        if (enrollmentOpen) {
            ClassListTask task = new ClassListTask(this, url, (AppState.currentTerm).getTermNo(), true);
            task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Loads the shopping cart class list for a term. It passes true as the parent's fourth
     * constructor argument whatever the caller wants.
     */
    private static class ClassListTask extends EnrollmentTasks.ClassListTask {
        private EnrollmentClassesScreen screen;
        private boolean showLoading;

        public ClassListTask(EnrollmentClassesScreen parent, String url, String termNo, boolean note) {
            super(parent, url, termNo, true);
            screen = parent;
            showLoading = note;
        }

        /**
         * Empties the pending and displayed lists and hides the empty-state layout before the
         * request runs.
         */
        @Override
        protected void onPreExecute() {
            AppState.pendingClassList.clear();
            displayedClasses.clear();
            screen.emptySectionLayout.setVisibility(View.GONE);
            // The constructor's note argument is replaced here, so the shared reloadRequested flag
            // alone decides whether progress is shown and later hidden.
            showLoading = reloadRequested;
            if (reloadRequested) {
                screen.showProgress(true);
                reloadRequested = false;
            }
        }

        /**
         * Ignored if the screen is finishing. A null or empty result shows the empty-state layout,
         * leaves AppState.classList unchanged and leaves displayedClasses as emptied in
         * onPreExecute. Otherwise the result is copied into AppState.pendingClassList, which then
         * becomes AppState.classList, and displayedClasses gets its own copy.
         */
        protected void handleClassList(List<ClassInfo.Entry> classList) {
            if (screen.isFinishing()) return;

            if (showLoading) {
                screen.showProgress(false);
            }
            // This return skips the adapter refresh, so rows already drawn stay until the next
            // notifyDataSetChanged.
            if (classList == null || classList.size() <= 0) {
                screen.emptySectionLayout.setVisibility(View.VISIBLE);
                return;
            }
            AppState.pendingClassList = new ArrayList<ClassInfo.Entry>(classList);
            // The old list object is emptied before the field points at the new one, so any other
            // holder of the old reference sees it empty.
            AppState.classList.clear();
            AppState.classList = AppState.pendingClassList;
            displayedClasses = new ArrayList<ClassSection>(AppState.pendingClassList);
            screen.emptySectionLayout.setVisibility(View.GONE);
            if (screen.adapter != null) {
                screen.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleClassList((List) o);
        }
    }

    /**
     * Inside a host container, child screens open through the host's startChildActivity, so the
     * detail and co-requisite screens stay within it.
     */
    @Override
    public void startActivity(Intent intent) {
        if (AppState.hostContainer != null) {
            AppState.hostContainer.startChildActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Draws each class as a flexible grid row with a selection radio button and a waitlist icon.
     * It works from an array snapshot of displayedClasses taken in notifyDataSetChanged, and its
     * grid layout entries are loaded once on the first refresh.
     */
    private class ClassListAdapter extends BaseAdapter {
        private Map<Integer, ArrayList<Entry>> gridEntries;
        private ClassSection[] classes;

        @Override
        public int getCount() {
            if ( classes == null ) return 0;
            return classes.length;
        }

        @Override
        public Object getItem(int position) {
            if ( classes == null ) return null;
            return classes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every refresh copies displayedClasses. Before the first call, classes is null and the
         * list shows zero rows.
         */
        @Override
        public void notifyDataSetChanged() {
            classes = displayedClasses.toArray(new ClassSection[0]);
            if (gridEntries == null) {
                gridEntries = ClassDataHelper.loadGridEntries(EnrollmentClassesScreen.this, "enrollment_sc_list");
            }
            super.notifyDataSetChanged();
        }

        /**
         * Reuses convertView when given. It fills the title and grid from the configured entries,
         * then sets the radio state from selectedClasses. In drop mode it hides the radio for
         * child rows. It tags both clickable views with the row's ClassSection for onClick.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_classes, null);
                view.setOnClickListener(EnrollmentClassesScreen.this);
            } else {
                view = convertView;
            }
            // Guards against drawing when the snapshot is empty.
            if (classes.length < 1) {
                return view;
            }

            // Class information
            View listClass = view.findViewById(R.id.classes_list_item_id);
            listClass.setOnClickListener(EnrollmentClassesScreen.this);
            TextView titleView = (TextView) listClass.findViewById(R.id.courses_list_item_text1_id);
            GridLayout gridView = (GridLayout) listClass.findViewById(R.id.courses_list_grid_id);

            if (gridView != null) {
                gridView.removeAllViews();

                // Without grid configuration, the title shows only the display name.
                if (gridEntries == null) {
                    titleView.setText(classes[position].getDisplayName());
                } else if (!gridEntries.isEmpty()) {
                    gridView.setRowCount(gridEntries.size());
                    gridView.setColumnCount(2);

                    // Each configured row holds one or two entries and is formatted against an
                    // Enrollment view of the same class data. The grid has two columns and one row
                    // per configured row.
                    for (Map.Entry<Integer, ArrayList<Entry>> listEntry : gridEntries.entrySet()) {
                        ArrayList<Entry> rowEntries = listEntry.getValue();
                        EnrollmentList.Enrollment selected = new Enrollment(classes[position].getData());

                        // When the first entry's kind is 1, its value becomes the title instead of
                        // a grid cell, and in a pair the second value is then not shown.
                        if (rowEntries.size() > 1) {
                            String value1 = ClassDataHelper.formatEntry(EnrollmentClassesScreen.this, selected, rowEntries.get(0), true);
                            String value2 = ClassDataHelper.formatEntry(EnrollmentClassesScreen.this, selected, rowEntries.get(1), true);
                            if (rowEntries.get(0).kind == 1) {
                                titleView.setText(value1);
                            } else {
                                // display as pair
                                ClassDataHelper.addGridEntries(EnrollmentClassesScreen.this, gridView, R.layout.widget_flex_list_grid_item, selected, value1, value2, rowEntries.get(0), rowEntries.get(1));
                            }
                        } else if (rowEntries.size() == 1) {
                            String value1 = ClassDataHelper.formatEntry(EnrollmentClassesScreen.this, selected, rowEntries.get(0), true);
                            if (rowEntries.get(0).kind == 1) {
                                titleView.setText(value1);
                            } else {
                                // display as single
                                ClassDataHelper.addGridEntry(EnrollmentClassesScreen.this, gridView, R.layout.widget_flex_list_grid_item, selected, value1, rowEntries.get(0));
                            }
                        }
                    }
                }
            }

            String classType = classes[position].getAttributeString((Object) "isParent");

            RadioButton enrollChkBox = (RadioButton) view.findViewById(R.id.radio_selected_id);
            enrollChkBox.setVisibility(View.VISIBLE);
            enrollChkBox.setOnClickListener(EnrollmentClassesScreen.this);
            // Reset first because recycled views keep the previous row's checked state.
            enrollChkBox.setChecked(false);
            if (selectedClasses.containsKey(classes[position].getClassNo())) {
                enrollChkBox.setChecked(true);
            }

            // Rows whose "isParent" attribute is "N" lose their radio button in drop mode, so they
            // cannot be selected for a drop, but tapping the row still opens its details.
            if (dropMode) {
                if (!StringUtils.isEmpty(classType)) {
                    if (classType.equals("N")) {
                        // this is a child of another class use.
                        enrollChkBox.setVisibility(View.GONE);
                        listClass.setOnClickListener(EnrollmentClassesScreen.this);
                    }
                }
            }

            ImageView waitingImage = (ImageView) view.findViewById(R.id.waiting_image_id);
            waitingImage.setVisibility(View.GONE);
            if (EnrollmentTasks.isWaitlisted(classes[position])) {
                waitingImage.setVisibility(View.VISIBLE);
            }
            // Tags are set on every call, so a recycled view always points at the class it
            // currently shows.
            listClass.setTag(classes[position]);
            enrollChkBox.setTag(classes[position]);
            return view;
        }
    }

    /**
     * Joins the selected class numbers with commas in the map's iteration order, which a HashMap
     * does not fix. For example, keys "1001" and "1002" give "1001,1002". The request is
     * waitlisted if any selected class is waitlisted. An empty map makes classIds null, and the
     * exception is caught, so no task starts.
     */
    private void enrollSelectedClasses() {
        try {
            String classIds = null;
            ClassSection section = null;
            boolean waitlistStatus = false;

            // retrieve classids from selected classes.
            Set classSet = selectedClasses.entrySet();
            Iterator iter = classSet.iterator();
            while (iter.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                // Keys are joined as they come, and the last entry seen becomes the section passed
                // to the task.
                if (classIds == null) {
                    classIds = (String) mapEntry.getKey();
                } else {
                    classIds += "," + (String) mapEntry.getKey();
                }
                section = (ClassSection) mapEntry.getValue();
                if (EnrollmentTasks.isWaitlisted(section)) {
                    waitlistStatus = true;
                }
            }

            // Only a key that itself ends in a comma leaves a trailing comma to remove here.
            if (classIds.endsWith(",")) {
                classIds = classIds.substring(0, classIds.length() - 1);
            }
            // section is the last iterated entry, so its institution and term stand for every
            // selected class.
            AddEnrollTask task = new AddEnrollTask(this, currentDialog, url, section, classIds, waitlistStatus);
            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists the selected classes' display names, one per line and separated by commas, in the
     * map's iteration order. It is static so the static tasks can use it. An empty map returns
     * null because the exception is caught.
     */
    private static String selectedClassNames() {
        String classNames = null;
        try {
            Set classSet = selectedClasses.entrySet();
            Iterator iter = classSet.iterator();
            while (iter.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                if (classNames == null) {
                    classNames = ((ClassSection) mapEntry.getValue()).getDisplayName();
                } else {
                    classNames += ",\n" + ((ClassSection) mapEntry.getValue()).getDisplayName();
                }
            }

            if (classNames.endsWith(",\n")) {
                classNames = classNames.substring(0, classNames.length() - 3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return classNames;
    }

    /**
     * Removes every selected class from the shopping cart in one request using the comma-joined
     * class numbers. The career code comes from the last iterated section's "acadCareer", or the
     * current term when that is empty.
     */
    private void removeSelectedFromCart() {
        try {
            String classIds = null;
            String careerCode = null;
            String acadCareer = null;
            ClassSection section = null;

            // retrieve classids from selected classes.
            Set classSet = selectedClasses.entrySet();
            Iterator iter = classSet.iterator();
            while (iter.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                if (classIds == null) {
                    classIds = (String) mapEntry.getKey();
                } else {
                    classIds += "," + (String) mapEntry.getKey();
                }
                section = (ClassSection) mapEntry.getValue();
            }

            if (classIds.endsWith(",")) {
                classIds = classIds.substring(0, classIds.length() - 1);
            }
            // Only the last section's career is used, so mixed careers in one selection are all
            // sent with that one code.
            acadCareer = (String) section.getAttribute("acadCareer");
            careerCode = (StringUtils.isEmpty(acadCareer)) ? (AppState.currentTerm).getCareerCode() : acadCareer;
            RemoveSelectedFromCartTask task = new RemoveSelectedFromCartTask(this, currentDialog, url, section, classIds, careerCode);
            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops every selected class in one request. The class numbers are joined with commas, and the
     * last iterated section, wrapped as an Enrollment, supplies the institution and term.
     */
    private void dropSelectedClasses() {
        try {
            String classIds = null;
            ClassSection section = null;

            // retrieve classids from selected classes.
            Set classSet = selectedClasses.entrySet();
            Iterator iter = classSet.iterator();
            while (iter.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                if (classIds == null) {
                    classIds = (String) mapEntry.getKey();
                } else {
                    classIds += "," + (String) mapEntry.getKey();
                }
                section = (ClassSection) mapEntry.getValue();
            }
            if (classIds.endsWith(",")) {
                classIds = classIds.substring(0, classIds.length() - 1);
            }
            // The Enrollment wrapper matches DropEnrollTask's constructor. No related section is
            // passed, so no co-requisite class number is added to a multi-drop.
            Enrollment enroll = new Enrollment(section.getData());
            DropEnrollTask task = new DropEnrollTask(this, currentDialog, url, enroll, classIds, null);
            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
