/*
 * Shows the student's planned course sections for one enrollment term and lets them switch terms
 * or open a class search for a chosen section. A spinner of enrollment terms drives
 * PlannerLoadTask, which fills the shared AppState.plannedClasses list. CourseListAdapter copies
 * that list into its own array whenever it is notified. Tapping a row reads the section stored in
 * the row's tag, writes search parameters into AppState.searchParameters and starts ClassesScreen.
 * Navigation is sent through AppState.activityGroup when one is set, otherwise through the normal
 * Activity methods.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.c.a.model.BannerResponse;
import com.campus.core.model.CourseModel;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Hashtable;

public class EnrollmentPlannerScreen extends AbstractListScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Term selector, filled in onCreate from the names in AppState.enrollmentTerms in list order.
     */
    static private Spinner plannerSpinner;
    private BaseAdapter courseAdapter = null;
    private TextView emptyView = null;
    private boolean refresh = false;
    private LinearLayout emptyLayout;
    private TextView emptySectionText;
    /**
     * Section taken from the tapped row's tag and read by startCourseSearch; null until a row is
     * clicked.
     */
    private CourseModel.CourseSection selectedCourse;
    /**
     * The newest load task; handleResults only applies results from the task stored here.
     */
    private PlannerLoadTask currentTask = null;


    String acadCareer = null;
    String termNo = null;
    private String selectedTerm;
    private ArrayAdapter<String> termAdapter = null;
    /**
     * False until the spinner's first onItemSelected callback, which is ignored because onCreate
     * has already started a load for the initial term.
     */
    private boolean spinnerReady = false;
    private ArrayList<String> termNames = new ArrayList<String>();
    private String url;

    /**
     * Builds a search from the selected section and hands it to ClassesScreen; selectedCourse must
     * be non-null. Each optional key is added only when its value is non-empty, so blank fields
     * are left out of the search rather than sent as empty strings.
     */
    private void startCourseSearch() {
        // build the JSON search parameter
        Hashtable searchParams = new Hashtable();
        String institution = EnrollmentScreen.getInstitution();
        searchParams.put("institution", institution);


        if (!StringUtils.isEmpty(this.acadCareer)) {
            searchParams.put("acadCareer", this.acadCareer);
        }

        // The section's own termNo wins; the screen's term is the fallback, and with neither the
        // search has no termNo key.
        String thisTerm = this.selectedCourse.getField("termNo");
        if (!StringUtils.isEmpty(thisTerm)) {
            searchParams.put("termNo", thisTerm);
        } else if (!StringUtils.isEmpty(termNo)) {
            searchParams.put("termNo", termNo);
        }

        String courseId = selectedCourse.getCourseId();
        if (!StringUtils.isEmpty(courseId)) {
            searchParams.put("courseId", courseId);
        }

        String catalogNo = selectedCourse.getCatalogNo();
        if (!StringUtils.isEmpty(catalogNo)) {
            searchParams.put("catalogNo", catalogNo);
        }

        String subject = selectedCourse.getSubject();
        if (!StringUtils.isEmpty(subject)) {
            searchParams.put("subject", subject);
        }

        searchParams.put("classType", "Y");

        // The parameters are nested under a single "searchparameters" key of a fresh document in
        // shared state, replacing any earlier search.
        AppState.searchParameters = new JsonDocument(new Hashtable());
        try {
            AppState.searchParameters.put("searchparameters", searchParams);
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
        }

        Log.e(" Planner Search Criteria == ", AppState.searchParameters.toString());

        // pass on to the next activity
        Intent classViewIntent = new Intent(this, ClassesScreen.class);
        classViewIntent.putExtra("com.dub.app.class.enroll", "A");
        classViewIntent.putExtra("track", "Search Courses");
        // Goes through the startActivity override below, so inside an activity group ClassesScreen
        // opens as a child activity.
        this.startActivity(classViewIntent);
        EventTracker.getInstance().trackEventName("Search Courses");
    }

    @Override
    public void finish() {
        // When hosted in an activity group, the whole group is closed instead of only this screen.
        if (AppState.activityGroup != null) {
            AppState.activityGroup.finish();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (AppState.activityGroup != null) {
            AppState.activityGroup.finish();
        } else {
            super.finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Inside an activity group the new screen is started as the group's child, keeping it in
        // the same container.
        if (AppState.activityGroup != null) {
            AppState.activityGroup.startChildActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                this.finish();
                break;
            // Only the inner row container carries a tag; the outer row shares this listener but
            // has a different id and falls through.
            case R.id.courses_list_item_id:
                // tag was set to the selected Course Section
                Object tag = view.getTag();
                // The cast relies on getView tagging each container with a CourseSection.
                this.selectedCourse = (CourseModel.CourseSection) tag;
                if (this.selectedCourse != null) {
                    this.startCourseSearch();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.screen_enrollments_planner);
        String buttonTitle = null;
        String screenTitle = this.getString(R.string.enrollment_planner_title);

        Intent intent = getIntent();
        String bannerButtonInfo = intent.getStringExtra("com.dub.app.banner_button_label");
        // Passed on to every PlannerLoadTask created by this screen.
        refresh = intent.getBooleanExtra("com.dub.app.refresh", false);
        termNo = intent.getStringExtra("com.dub.app.class.termNo");
        acadCareer = intent.getStringExtra("com.dub.app.class.acadCareer");

        int launchFlags = intent.getFlags();
        selectedTerm = termNo;
        // Without a termNo extra, both the load term and the spinner target fall back to the
        // app-wide current term.
        if (StringUtils.isEmpty(termNo)) {
            selectedTerm = AppState.currentTerm.getId();
            termNo = AppState.currentTerm.getId();
        }
        if (null == bannerButtonInfo) {
            buttonTitle = this.getString(R.string.back);
        } else {
            buttonTitle = bannerButtonInfo;
        }
        this.setupHeader(screenTitle, buttonTitle, this);

        emptyView = (TextView) findViewById(R.id.planner_empty);
        emptyView.setText(getString(R.string.msg_no_planner));
        emptyView.setVisibility(View.GONE);
        spinnerReady = false;
        plannerSpinner = (Spinner) findViewById(R.id.planner_spinner_id);
        // Only the term list and listener are set up when the layout has a spinner; the first load
        // below runs either way.
        if (plannerSpinner != null) {
            for (BannerResponse.Banner n : AppState.enrollmentTerms) {

                String name = n.getName();
                termNames.add(name);
            }
            termAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.holo_simple_spinner_item, termNames);
            termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            plannerSpinner.setAdapter(termAdapter);
            plannerSpinner.setPrompt(getString(R.string.select_enrollment_term));
            plannerSpinner.setOnItemSelectedListener(this);
        }
        courseAdapter = new CourseListAdapter();
        setListAdapter(courseAdapter);
        url = ConfigManager.getInstance().getValue("url");
        emptyLayout = (LinearLayout) findViewById(R.id.enrollment_planner_empty_id);
        emptyLayout.setVisibility(View.GONE);
        emptySectionText = (TextView) findViewById(R.id.empty_section_details_id);
        // Initial load for termNo; registering it as currentTask lets its results pass the check
        // in handleResults.
        PlannerLoadTask classTask = new PlannerLoadTask(this, url, EnrollmentScreen.getInstitution(), acadCareer, termNo, refresh);
        currentTask = classTask;
        classTask.execute();

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // callback from the error dialog of the load task
        this.finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

        if (spinnerReady) {
            String sn = adapterView.getItemAtPosition(pos).toString();
            if (!StringUtils.isEmpty(sn)) {
                // Maps the spinner's display name back to a term id. If no enrollment term has
                // that id (compared ignoring case), AppState.currentTerm and termNo stay unchanged
                // and the old term is reloaded.
                selectedTerm = EnrollmentScreen.termIdsByName.get(sn);
                for (int i = 0; i < AppState.enrollmentTerms.size(); i++) {
                    BannerResponse.Banner bv = AppState.enrollmentTerms.get(i);

                    if (bv.getId().equalsIgnoreCase(selectedTerm)) {
                        AppState.currentTerm = bv;
                        termNo = AppState.currentTerm.getId();
                        break;
                    }

                }

                // Emptying the shared list and notifying the adapter blanks the visible list
                // before the new load starts.
                AppState.plannedClasses.clear();
                if (courseAdapter != null)
                    courseAdapter.notifyDataSetChanged();
                PlannerLoadTask plannerTask = new PlannerLoadTask(this, url, EnrollmentScreen.getInstitution(), acadCareer, termNo, refresh);
                // Replacing currentTask makes any earlier task's late results be ignored.
                currentTask = plannerTask;
                plannerTask.execute();
            }
        }
        spinnerReady = true;

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the Menu key is consumed; other keys follow the default handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * task to fetch the planned classes selected for enrollment, for a particular enrollment term
     */
    private static class PlannerLoadTask extends EnrollmentTasks.PlannedClassesTask {
        /**
         * Kept strongly for the task's lifetime; every callback below reads this screen's views
         * and fields.
         */
        private EnrollmentPlannerScreen screen; // the display | UI

        /**
         * Static, so all tasks share one error dialog and a new one is created only when none is
         * showing.
         */
        private static Dialog errorDialog; // handle to the error dialog
        private boolean refresh = false;

        public PlannerLoadTask(EnrollmentPlannerScreen screen, String controllerURL, String institution, String acadCareer, String termNo, boolean refresh) {
            super(screen, controllerURL, institution, acadCareer, termNo, refresh);
            this.screen = screen;
            this.refresh = refresh;

        }

        /**
         * Each section is appended to AppState.plannedClasses and the adapter is then notified to
         * take a new copy; null or empty results instead show the empty-planner message.
         */
        protected void handleResults(CourseModel.CourseSection[] pairedClasses) {
            // Results that arrive after the screen has started finishing, or from a load that a
            // newer one replaced, are dropped.
            if (!screen.isFinishing() && screen.currentTask == this) {
                screen.setProgressVisible(false);
                if (pairedClasses == null || pairedClasses.length <= 0) {
                    if (screen.emptySectionText != null) {
                        screen.emptySectionText.setText(screen.getString(R.string.enrollment_no_planner_msg));

                    }
                    screen.emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < pairedClasses.length; i++) {
                        CourseModel.CourseSection section = pairedClasses[i];

                        AppState.plannedClasses.add(section);
                    }
                    screen.courseAdapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is expected to be a CourseSection array or null; both are handled by
            // handleResults.
            handleResults((CourseModel.CourseSection[]) result);

        }

        @Override
        protected void onPreExecute() {
            // Clears the shared list before loading so results are not appended to the previous
            // term's sections.
            AppState.plannedClasses.clear();
            screen.emptyView.setVisibility(View.GONE);
            screen.emptyLayout.setVisibility(View.GONE);
            screen.setProgressVisible(true);
        }

        @Override
        protected void onProgressUpdate(Object... obj) {
            // A null progress value is treated as a load failure and shows the error dialog.
            if (obj == null && !screen.isFinishing()) {
                if (errorDialog == null || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createAlertDialog(screen, screen.getString(R.string.unable_course_msg), screen.getString(R.string.close), null, null);
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Selects the spinner entry for selectedTerm: the index comes from the adapter position of
        // the first enrollment term whose id matches, and stays 0 when none matches.
        if (termAdapter != null) {
            int spinnerIndex = 0;
            for (BannerResponse.Banner b : AppState.enrollmentTerms) {
                if (spinnerIndex == 0 && b.getId().equals(selectedTerm)) {
                    spinnerIndex = termAdapter.getPosition(b.getName());
                }
            }
            if (spinnerIndex < termNames.size())
                plannerSpinner.setSelection(spinnerIndex);
        }

        // With no load running and no planned classes the empty message is shown; while a load
        // runs, handleResults decides later.
        if (!this.isLoading() && AppState.plannedClasses.isEmpty()) {

            emptySectionText.setText(getString(R.string.enrollment_no_planner_msg));
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);

        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the adapter's copy in case the shared list changed while this screen was
        // stopped.
        if (courseAdapter != null) {
            courseAdapter.notifyDataSetChanged();
        }
    }


    /**
     * adapter that manages the list of planned course sections
     */
    private class CourseListAdapter extends BaseAdapter {

        /**
         * Copy of AppState.plannedClasses made in notifyDataSetChanged; null until the first
         * notification, which gives a count of 0.
         */
        private CourseModel.CourseSection[] courses;

        @Override
        public int getCount() {
            return (null == courses) ? 0 : courses.length;
        }

        @Override
        public Object getItem(int index) {
            if (null == courses) {
                return null;
            }
            else {
                return courses[index];
            }
        }
        // could be item's row index, or a database key identifying the object
        @Override
        public long getItemId(int rowIndex) {
            // Row index doubles as the id; rows have no other key.
            return rowIndex;
        }


        @Override
        public View getView(int rowIndex, View row, ViewGroup parent) {
            // Recycled rows are reused as they are; only new rows are inflated and given the click
            // listener.
            if (null == row) {
                LayoutInflater inflater = EnrollmentPlannerScreen.this.getLayoutInflater();
                row = inflater.inflate(R.layout.widget_list_item_courses, null);
                row.setOnClickListener(EnrollmentPlannerScreen.this);

            }
            if (courses.length < 1) {
                return row;
            }

            View tcontainer = row.findViewById(R.id.courses_list_item_id);
            tcontainer.setOnClickListener(EnrollmentPlannerScreen.this); //tag represents the tag section selected


            // Title line, e.g. subject "MATH" and title "Calculus" give "MATH - Calculus".
            String topLeftString = courses[rowIndex].getSubject() + " - " + courses[rowIndex].getCourseTitle();
            String catalogNo = courses[rowIndex].getCatalogNo();
            String bottomLeftString = null;
            String bottomRightString = null;

            // Bottom left shows the labelled catalog number when there is one, otherwise the
            // subject description.
            if (!StringUtils.isEmpty(catalogNo)) {
                bottomLeftString = EnrollmentPlannerScreen.this.getString(R.string.catalogNo) + " : " + catalogNo;
            } else {
                 bottomLeftString =courses[rowIndex].getField("subjectDescr");
            }

            bottomRightString=courses[rowIndex].getField("termShortDesc");

            ((TextView) tcontainer.findViewById(R.id.courses_list_item_text1_id)).setText(topLeftString);
            tcontainer.findViewById(R.id.courses_list_item_text2_id).setVisibility(View.GONE);
            tcontainer.findViewById(R.id.courses_list_item_text2a_id).setVisibility(View.VISIBLE);
            tcontainer.findViewById(R.id.courses_list_item_text2b_id).setVisibility(View.VISIBLE);
            tcontainer.findViewById(R.id.courses_list_item_text3a_id).setVisibility(View.GONE);
            tcontainer.findViewById(R.id.courses_list_item_text3b_id).setVisibility(View.GONE);
            // An empty bottom-left text is made INVISIBLE, so it still takes space and bottom
            // right keeps its position.
            if (!StringUtils.isEmpty(bottomLeftString)) {
                ((TextView) tcontainer.findViewById(R.id.courses_list_item_text2a_id)).setText(bottomLeftString);
            } else {
                ((TextView) tcontainer.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.INVISIBLE);
            }

                ((TextView) tcontainer.findViewById(R.id.courses_list_item_text2b_id)).setText(bottomRightString);


                // Only when both bottom texts are empty are both removed entirely, collapsing that
                // line.
                if (StringUtils.isEmpty(bottomLeftString) &&StringUtils.isEmpty(bottomRightString)) {
                    ((TextView) tcontainer.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.GONE);
                    ((TextView) tcontainer.findViewById(R.id.courses_list_item_text2b_id)).setVisibility(View.GONE);
               }

            // The tag is what onClick reads to find the tapped section.
            tcontainer.setTag(courses[rowIndex]);

            return row;
        }
        @Override
        public void notifyDataSetChanged() {
            // update the local array
            this.courses = AppState.plannedClasses.toArray(new CourseModel.CourseSection[0]);
            // notify the adapter
            super.notifyDataSetChanged();
        }


    }
}
