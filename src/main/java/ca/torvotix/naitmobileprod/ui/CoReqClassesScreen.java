/*
 * Lists co-requisite classes and enrolls or swaps with the one the user picks. The state is
 * static: classToEnroll and chosenClass are shared by every instance and by the nested tasks, so
 * reset or resetState must run before the screen starts. onCreate collects the co-requisite
 * numbers and starts CoReqLoadTask, which fills the list through showClasses. A tap sets
 * chosenClass. The enroll button then either hands both classes to SwapScreen or runs
 * EnrollCoReqTask, whose result onEnrolled turns into the detail screen or an error dialog.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.EnrollmentList;
import com.campus.app.model.classes.ClassRecord;
import com.core.config.model.ClassInfo;
import com.core.config.model.ServiceResponse;
import com.platform.core.util.StringUtils;
import com.sdk.core.model.course.ClassSection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The co-requisites of a class being enrolled: the classes named by its relatedClassNo and its
 * classAutoEnrollList, one of which must be taken with it. Mode "A" enrolls in the class with the
 * chosen one; mode "SW" makes them the classes to add in a swap (SwapScreen). The class comes from
 * the search list (reset(): AppState.currentClass) or the cart list (resetState():
 * AppState.selectedSection).
 */
public class CoReqClassesScreen extends AbstractListScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static so the static reset methods and static task classes can reach it. It keeps its value
     * across screens until reset is called again.
     */
    private static ClassSection classToEnroll;
    /**
     * Null until a row is tapped. The enroll button does nothing while it is null, which also
     * keeps EnrollCoReqTask from reading a null choice.
     */
    private static ClassInfo.Entry chosenClass;

    /**
     * Parallel to the adapter's rows, so a list position indexes both.
     */
    private final List<ClassInfo.Entry> classes = new ArrayList<ClassInfo.Entry>();
    private ArrayAdapter<String> adapter;
    private String url;
    private String mode;

    /** Starts over for the class picked in the class search (AppState.currentClass). */
    public static void reset() {
        classToEnroll = AppState.currentClass;
        chosenClass = null;
    }

    /** Starts over for the class picked in the shopping cart (AppState.selectedSection). */
    public static void resetState() {
        classToEnroll = AppState.selectedSection;
        chosenClass = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_coreq);
        Intent intent = getIntent();
        String title = intent.getStringExtra("com.dub.app.banner_title");
        setupHeader(title == null ? getString(R.string.enrollment_add_course) : title, getString(R.string.back), this);
        setHeaderButtonsVisible(false, false, false);
        ((TextView) findViewById(R.id.coreq_top_text_id)).setText(intent.getStringExtra("com.dub.app.banner_secondtitle"));
        ((TextView) findViewById(R.id.coreq_low_text_id)).setText(intent.getStringExtra("com.dub.app.banner_thirdtitle"));
        findViewById(R.id.coreq_enroll_button_id).setOnClickListener(this);
        mode = intent.getStringExtra("com.dub.app.class.enroll");
        url = ConfigManager.getConfig().get("url");

        // A single-choice row layout. It stays empty until the load task delivers.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        setListAdapter(adapter);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemClickListener(this);
        setupList();

        // Checked after the list setup, so the screen closes with an empty layout when reset was
        // never called.
        if (classToEnroll == null) {
            super.finish();
            return;
        }
        // A term number passed in the extra wins over the class's own.
        String termNo = intent.getStringExtra("com.dub.app.class.termNo");
        if (StringUtils.isEmpty(termNo)) {
            termNo = classToEnroll.getTermNo();
        }
        String career = classToEnroll.getText("acadCareer");
        // The current term's career is used only when the class has none.
        if (StringUtils.isEmpty(career) && AppState.currentTerm != null) {
            career = AppState.currentTerm.getCareer();
        }
        String numbers = coRequisiteNumbers(classToEnroll);
        // No co-requisite numbers means no load is started and the list is never filled.
        if (numbers != null) {
            new CoReqLoadTask(this, url, classToEnroll.getInstitution(), termNo, numbers, career).execute();
        }
    }

    /** The class numbers of the co-requisites, joined by commas; null when there are none. */
    private static String coRequisiteNumbers(ClassSection section) {
        // Example: relatedClassNo "1234" and an auto-enroll list with classNo 1234, 5678 and the
        // section's own 9999 give "1234,5678". The duplicate and the class itself are dropped.
        List<String> numbers = new ArrayList<String>();
        String related = section.getText("relatedClassNo");
        if (!StringUtils.isEmpty(related)) {
            numbers.add(related);
        }
        Object[] list = section.getArray("classAutoEnrollList");
        if (list != null) {
            for (Object item : list) {
                // Items that are not Hashtables, or lack classNo, are skipped. Values are compared
                // as strings, so an Integer 1234 matches "1234".
                Object classNo = (item instanceof Hashtable) ? ((Hashtable) item).get("classNo") : null;
                if (classNo != null && !numbers.contains(String.valueOf(classNo))
                        && !String.valueOf(classNo).equals(section.getClassNo())) {
                    numbers.add(String.valueOf(classNo));
                }
            }
        }
        return numbers.isEmpty() ? null : android.text.TextUtils.join(",", numbers);
    }

    private void showClasses(List<ClassInfo.Entry> loaded) {
        classes.clear();
        adapter.clear();
        // When the row layout map is null, each row shows only the description. Otherwise every
        // cell of every layout row is joined by newlines and empty parts are skipped.
        Map<Integer, ArrayList<ClassDataHelper.Entry>> rows = ClassDataHelper.loadGroupMap(this, "enrollment_classes_list");
        for (ClassInfo.Entry entry : loaded) {
            classes.add(entry);
            EnrollmentList.Enrollment record = new EnrollmentList.Enrollment(entry.getData());
            StringBuilder text = new StringBuilder();
            if (rows == null) {
                text.append(entry.getDescription());
            } else {
                for (ArrayList<ClassDataHelper.Entry> row : rows.values()) {
                    for (ClassDataHelper.Entry cell : row) {
                        // The last argument is true for every cell kind except 1.
                        String part = ClassDataHelper.buildLabel(this, record, cell, cell.kind != 1);
                        if (!StringUtils.isEmpty(part)) {
                            text.append(text.length() > 0 ? "\n" : "").append(part);
                        }
                    }
                }
            }
            adapter.add(text.toString());
        }
        // Shows the empty view when the load gave nothing, including when the task passed a null
        // result.
        findViewById(android.R.id.empty).setVisibility(classes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        chosenClass = classes.get(position);
        // Enables the button once a choice exists. onClick still checks chosenClass.
        findViewById(R.id.coreq_enroll_button_id).setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            case R.id.coreq_enroll_button_id:
                if (chosenClass == null) {
                    break;
                }
                // Compared ignoring case. Any other mode, null included, takes the enroll path.
                if ("SW".equalsIgnoreCase(mode)) {
                    // SwapScreen reads both classes from AppState, wrapped as ClassRecord items.
                    AppState.classToAdd = new ClassRecord.Item(classToEnroll.getData());
                    AppState.coreqClassToAdd = new ClassRecord.Item(chosenClass.getData());
                    Intent swap = new Intent(this, SwapScreen.class);
                    swap.putExtra("track", "Swap Summary");
                    startActivity(swap);
                } else {
                    // Waitlists only when the class is waitlisted and waitlisting is allowed.
                    boolean waitlist = EnrollmentTasks.isWaitlisted(classToEnroll) && EnrollmentTasks.canWaitlist(classToEnroll);
                    new EnrollCoReqTask(this, waitlist).execute();
                }
                break;
        }
    }

    private void onEnrolled(ServiceResponse response) {
        // A result that arrives after the screen began finishing is dropped.
        if (isFinishing()) {
            return;
        }
        Object status = (response == null) ? null : response.getValue("status");
        // A null response, or a status that is not a Hashtable, shows the network message.
        if (!(status instanceof Hashtable)) {
            DialogFactory.createDialog(this, getString(R.string.msg_network), getString(R.string.ok), null, null).show();
            return;
        }
        // A missing code becomes "null" and falls to the error dialog.
        String code = String.valueOf(((Hashtable) status).get("responseCode"));
        Object message = ((Hashtable) status).get("responseMessage");
        // A list message is reduced to its first entry. An empty list is shown as it stands.
        if (message instanceof List && !((List) message).isEmpty()) {
            message = ((List) message).get(0);
        }
        // Codes 0 and 201 count as success. Only 201 also asks the detail screen to show its text
        // as HTML.
        if ("0".equals(code) || "201".equals(code)) {
            // Stores the enrolled class for EnrollmentDetailScreen to read.
            AppState.enrollRequest = new EnrollmentList.Enrollment(classToEnroll.getData());
            Intent detail = new Intent(this, EnrollmentDetailScreen.class);
            detail.putExtra("com.dub.app.class.enroll", "SA");
            detail.putExtra("track", "Enrollment Detail");
            if ("201".equals(code)) {
                detail.putExtra("com.dub.app.html_text", true);
            }
            startActivity(detail);
            // Closes this screen so back from the detail screen skips it.
            finish();
        } else {
            DialogFactory.createDialog(this, getString(R.string.add_error_msg) + " " + classToEnroll.getDescription() + " : " + message,
                    getString(R.string.ok), null, null).show();
        }
    }

    private static class CoReqLoadTask extends EnrollmentTasks.LoadClassesTask {
        private final CoReqClassesScreen screen;

        CoReqLoadTask(CoReqClassesScreen screen, String url, String institution, String termNo, String classNumbers, String career) {
            super(screen, url, institution, termNo, classNumbers, career);
            this.screen = screen;
        }

        @Override
        protected void onPreExecute() {
            screen.setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!screen.isFinishing()) {
                screen.setProgressVisible(false);
                // A null result becomes an empty list, so the empty view appears.
                screen.showClasses(result == null ? new ArrayList<ClassInfo.Entry>() : (List<ClassInfo.Entry>) result);
            }
        }
    }

    /** Enrolls in the class together with the chosen co-requisite. */
    private static class EnrollCoReqTask extends EnrollmentTasks.EnrollTask {
        private final CoReqClassesScreen screen;
        private Dialog progress;

        EnrollCoReqTask(CoReqClassesScreen screen, boolean waitlist) {
            // Reads the static class and choice when the task is built. chosenClass is non-null
            // here because onClick returns early without one.
            super(screen, screen.url, classToEnroll.getInstitution(), classToEnroll.getTermNo(), classToEnroll.getClassNo(),
                    waitlist, chosenClass.getClassNo());
            this.screen = screen;
        }

        @Override
        protected void onPreExecute() {
            progress = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                    screen.getString(R.string.enrollment_adding_msg) + " " + classToEnroll.getDescription());
            progress.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismisses the dialog only if it is still showing, then hands the result to the
            // screen, which checks whether it is finishing.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            screen.onEnrolled((ServiceResponse) result);
        }
    }
}
