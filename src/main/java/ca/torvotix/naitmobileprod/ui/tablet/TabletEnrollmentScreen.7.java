package ca.torvotix.naitmobileprod.ui.tablet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import ca.torvotix.AppState;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.tasks.CompatAsyncTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.SectionsTask;

import com.platform.core.data.cache.AppCache;
import com.core.lib.model.ClassAttributes;
import com.c.a.model.ResultData;
import com.core.app.model.auth.AuthResult;
import com.core.app.model.classes.ClassItem;
import com.c.a.model.Enrollment;
import com.core.app.model.planner.PlanItem;
import com.platform.core.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Tablet enrollment screen. It backs lists of enrollments, planned sections, cart items and all
 * courses. The viewMode value ("E", "P", "SC" or "S") decides which list highlights its selected
 * row.
 */
public class TabletEnrollmentScreen extends AbstractScreen
        implements DialogInterface.OnDismissListener, View.OnClickListener,
                   View.OnLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so the selection, dialog state and refresh flag are shared across instances of this
     * screen.
     */
    public static Map<String, ClassItem> selectedClasses;
    private static boolean dialogShowing;
    private static Dialog activeDialog;
    private static boolean needsRefresh;
    private TextView headerView;
    private ClassItem selectedClass;
    private PlanItem selectedPlan;
    private String viewMode;
    private List<ClassItem> allCourses;
    private boolean busy2;
    private int displayWidth;

    private class EnrollmentListAdapter extends BaseAdapter {
        private Enrollment[] enrollments;
        private Map<Integer, ArrayList<ClassDataHelper.FieldSpec>> groupedItems;

        public EnrollmentListAdapter() {
            super();
        }

        public int getCount() {
            return enrollments == null ? 0 : enrollments.length;
        }

        public Object getItem(int position) {
            // Returns null until the first refresh has loaded the array.
            return enrollments == null ? null : enrollments[position];
        }

        public long getItemId(int position) {
            // The id is just the position, so it is not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (convertView == null) {
                // Inflated with no parent, so the root layout's layout parameters are not applied.
                retView = getLayoutInflater().inflate(
                        R.layout.widget_flex_grid_item_courses, null);
                // The click listener is attached only when the view is first inflated. Recycled
                // views keep it.
                retView.setOnClickListener(TabletEnrollmentScreen.this);
            }

            if (enrollments.length < 1) {
                return retView;
            }

            View courseListItemView = retView.findViewById(R.id.courses_list_item_id);
            courseListItemView.setOnClickListener(TabletEnrollmentScreen.this);
            TextView textView1 = (TextView) courseListItemView.findViewById(
                    R.id.courses_list_item_text1_id);
            GridLayout gridLayout = (GridLayout) courseListItemView.findViewById(
                    R.id.courses_list_grid_id);
            if (gridLayout != null) {
                // Rows are recycled, so the grid must be emptied before refilling or the previous
                // row's fields would pile up under this one.
                gridLayout.removeAllViews();
                if (groupedItems == null) {
                    textView1.setText(enrollments[position].getTitle());
                }
                else if (!groupedItems.isEmpty()) {
                    // One grid row per field group, each with a label and a value column. For
                    // example, 3 groups give a 3 x 2 grid. A group whose first spec has type 1
                    // fills the title text instead of a grid row.
                    gridLayout.setRowCount(groupedItems.size());
                    gridLayout.setColumnCount(2);
                    for (Map.Entry<Integer, ArrayList<ClassDataHelper.FieldSpec>> e :
                            groupedItems.entrySet()) {
                        ArrayList<ClassDataHelper.FieldSpec> items = e.getValue();
                        // Only the first two specs of a group are used. A group with no specs adds
                        // nothing.
                        if (items.size() > 1) {
                            String leftHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this, enrollments[position],
                                    items.get(0), true);
                            String rightHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this, enrollments[position],
                                    items.get(1), true);
                            // A type 1 spec supplies the row title rather than a grid cell, and
                            // the group's second value is not shown.
                            if (items.get(0).type == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridRow(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollments[position],
                                                  leftHandSide,
                                                  rightHandSide,
                                                  items.get(0),
                                                  items.get(1));
                            }
                        }
                        else if (items.size() == 1) {
                            String leftHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this, enrollments[position],
                                    items.get(0), true);
                            if (items.get(0).type == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridRow(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollments[position],
                                                  leftHandSide,
                                                  items.get(0));
                            }
                        }
                    }
                }
            }

            CheckBox checkBox = (CheckBox) retView.findViewById(R.id.selected_checkbox_id);
            // A recycled row keeps its old checkbox state, visibility and listener, so all three
            // are reset before this row's rules are applied.
            checkBox.setChecked(false);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(TabletEnrollmentScreen.this);

            String isParent = enrollments[position].getValue((Object) "isParent");
            // A row is checked when its id is a key in the static selectedClasses map, so the
            // selection is shared by all instances of this screen.
            if (selectedClasses.containsKey(enrollments[position].getId())) {
                checkBox.setChecked(true);
            }

            // In "E" mode a row whose isParent is exactly "N" gets a hidden checkbox with no
            // listener, so it cannot be toggled. A row with a null or empty isParent keeps its
            // checkbox.
            if (viewMode.equalsIgnoreCase("E") &&
                !StringUtils.isEmpty(isParent) && isParent.equals("N")) {
                checkBox.setVisibility(View.INVISIBLE);
                checkBox.setOnClickListener(null);
            }

            ImageView waitingImage = (ImageView) retView.findViewById(R.id.waiting_image_id);
            // Hidden first so a recycled row never keeps a previous row's waiting marker.
            waitingImage.setVisibility(View.GONE);
            // The waiting check takes a ClassItem, so the enrollment's data is wrapped as one.
            if (EnrollmentTasks.isWaiting(new ClassItem(enrollments[position].getData()))) {
                waitingImage.setVisibility(View.VISIBLE);
            }

            // Every row is reset to white first. Only the row whose id matches the current
            // selection, compared case-insensitively, is then shaded grey.
            retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            String selectedEnrollmentId = null;
            if (AppState.selectedEnrollment != null && AppState.selectedEnrollment.getId() != null) {
                selectedEnrollmentId = AppState.selectedEnrollment.getId();
            }
            // Highlighting applies only in "E" mode. An empty selected id never matches any row.
            if (viewMode.equalsIgnoreCase("E") &&
                !StringUtils.isEmpty(selectedEnrollmentId) && enrollments[position].getId() != null &&
                enrollments[position].getId().equalsIgnoreCase(selectedEnrollmentId)) {
                retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }

            // The row's item is stored on both the row and its checkbox. The click handlers
            // receive only the view, so this tag is how they find the item.
            retView.setTag(enrollments[position]);
            checkBox.setTag(enrollments[position]);
            return retView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Takes a fresh snapshot of AppState.enrollments on every refresh. Later changes to
            // that list show only after the next notifyDataSetChanged call.
            enrollments = AppState.enrollments.toArray(new Enrollment[0]);

            // The field layout is parsed once, on the first refresh, and then cached for the life
            // of this adapter.
            if (groupedItems == null) {
                groupedItems = ClassDataHelper.loadLayout(
                        TabletEnrollmentScreen.this, R.raw.enrollment_list);
            }

            super.notifyDataSetChanged();
        }
    }

    private class SectionListAdapter extends BaseAdapter {
        private PlanItem[] sections;

        public SectionListAdapter() {
            super();
        }

        public int getCount() {
            return sections == null ? 0 : sections.length;
        }

        public Object getItem(int position) {
            return sections == null ? null : sections[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (retView == null) {
                retView = getLayoutInflater().inflate(
                        R.layout.widget_list_item_courses, null);
                retView.setOnClickListener(TabletEnrollmentScreen.this);
            }
            if (sections.length > 0) {
                // String concatenation prints "null" for a missing subject or description.
                String line1 = sections[position].getSubject() + " - " + sections[position].getDescription();
                String line2a = sections[position].getCatalogNumber();
                String line2b = null;
                // A non-empty catalog number is shown as "label : number". Otherwise the subject
                // description is used.
                if (!StringUtils.isEmpty(line2a)) {
                    line2b = getString(R.string.catalogNo) + " : " + line2a;
                }
                else {
                    line2b = sections[position].getValue((Object) "subjectDescr");
                }

                String line3 = sections[position].getValue((Object) "termShortDesc");

                ((TextView) retView.findViewById(R.id.courses_list_item_text1_id))
                        .setTextColor(Color.BLACK);
                ((TextView) retView.findViewById(R.id.courses_list_item_text1_id))
                        .setText(line1);
                // All secondary lines are reset on each bind because the row view may be recycled.
                retView.findViewById(R.id.courses_list_item_text2_id)
                        .setVisibility(View.GONE);
                retView.findViewById(R.id.courses_list_item_text2a_id)
                        .setVisibility(View.VISIBLE);
                retView.findViewById(R.id.courses_list_item_text2b_id)
                        .setVisibility(View.VISIBLE);
                retView.findViewById(R.id.courses_list_item_text3a_id)
                        .setVisibility(View.GONE);
                retView.findViewById(R.id.courses_list_item_text3b_id)
                        .setVisibility(View.GONE);
                // An empty second line is made INVISIBLE, so it still takes up space.
                if (!StringUtils.isEmpty(line2b)) {
                    ((TextView) retView.findViewById(R.id.courses_list_item_text2a_id))
                            .setText(line2b);
                }
                else {
                    retView.findViewById(R.id.courses_list_item_text2a_id)
                            .setVisibility(View.INVISIBLE);
                }
                ((TextView) retView.findViewById(R.id.courses_list_item_text2b_id))
                        .setText(line3);
                // When both secondary lines are empty, both are collapsed with GONE and the row
                // shrinks to the title.
                if (StringUtils.isEmpty(line2b) && StringUtils.isEmpty(line3)) {
                    retView.findViewById(R.id.courses_list_item_text2a_id)
                            .setVisibility(View.GONE);
                    retView.findViewById(R.id.courses_list_item_text2b_id)
                            .setVisibility(View.GONE);
                }

                ImageView waitingImage = (ImageView) retView.findViewById(R.id.waiting_image_id);
                // The waiting image is looked up with a null check in case the layout has no view
                // with this id.
                if (waitingImage != null) {
                    waitingImage.setVisibility(View.GONE);
                }

                retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                String selectedPlanCode = null;
                if (selectedPlan != null && selectedPlan.getId() != null) {
                    selectedPlanCode = selectedPlan.getId();
                }
                // Same highlight rule for the planned list, active only in "P" mode and matched
                // against selectedPlan's id.
                if (viewMode.equalsIgnoreCase("P") &&
                    !StringUtils.isEmpty(selectedPlanCode) && sections[position].getId() != null &&
                    sections[position].getId().equalsIgnoreCase(selectedPlanCode)) {
                    retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
                }

                retView.setTag(sections[position]);
            }
            return retView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The planned sections are reloaded only once displayWidth is nonzero. Until then the
            // last snapshot is kept, and while none exists getCount reports 0.
            if (displayWidth != 0) {
                sections = AppState.plannedCourses.toArray(new PlanItem[0]);
            }
            super.notifyDataSetChanged();
        }
    }

    private class ScListAdapter extends BaseAdapter {
        private ClassItem[] courses;
        private Map<Integer, ArrayList<ClassDataHelper.FieldSpec>> groupedItems;

        public ScListAdapter() {
            super();
        }

        public int getCount() {
            return courses == null ? 0 : courses.length;
        }

        public Object getItem(int position) {
            return courses == null ? null : courses[position];
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (convertView == null) {
                retView = getLayoutInflater().inflate(
                        R.layout.widget_flex_grid_item_courses, null);
                retView.setOnClickListener(TabletEnrollmentScreen.this);
            }

            if (courses.length < 1) {
                return retView;
            }

            View courseListItemView = retView.findViewById(R.id.courses_list_item_id);
            courseListItemView.setOnClickListener(TabletEnrollmentScreen.this);
            TextView textView1 = (TextView) courseListItemView.findViewById(
                    R.id.courses_list_item_text1_id);
            GridLayout gridLayout = (GridLayout) courseListItemView.findViewById(
                    R.id.courses_list_grid_id);
            if (gridLayout != null) {
                gridLayout.removeAllViews();
                if (groupedItems == null) {
                    textView1.setText(courses[position].getTitle());
                }
                else if (!groupedItems.isEmpty()) {
                    gridLayout.setRowCount(groupedItems.size());
                    gridLayout.setColumnCount(2);
                    for (Map.Entry<Integer, ArrayList<ClassDataHelper.FieldSpec>> e :
                            groupedItems.entrySet()) {
                        ArrayList<ClassDataHelper.FieldSpec> items = e.getValue();
                        // The cart item's data is wrapped as an Enrollment so the same formatValue
                        // and addGridRow calls can be used. A new wrapper is built for each group.
                        Enrollment enrollment = new Enrollment(courses[position].getData());
                        if (items.size() > 1) {
                            String leftHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            String rightHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(1), true);
                            if (items.get(0).type == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridRow(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollment,
                                                  leftHandSide,
                                                  rightHandSide,
                                                  items.get(0), items.get(1));
                            }
                        }
                        else if (items.size() == 1) {
                            String leftHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            if (items.get(0).type == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridRow(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollment,
                                                  leftHandSide,
                                                  items.get(0));
                            }
                        }
                    }
                }
            }

            courses[position].getValue((Object) "isParent");
            CheckBox checkBox = (CheckBox) retView.findViewById(R.id.selected_checkbox_id);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(TabletEnrollmentScreen.this);
            if (selectedClasses.containsKey(courses[position].getId())) {
                checkBox.setChecked(true);
            }

            ImageView waitingImage = (ImageView) retView.findViewById(R.id.waiting_image_id);
            if (waitingImage != null) {
                waitingImage.setVisibility(View.GONE);
                if (EnrollmentTasks.isWaiting(courses[position])) {
                    waitingImage.setVisibility(View.VISIBLE);
                }
            }

            retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            String selectedClassNo = null;
            if (selectedClass != null && selectedClass.getId() != null) {
                selectedClassNo = selectedClass.getId();
            }
            // Highlight in "SC" mode only, matched against selectedClass's id.
            if (viewMode.equalsIgnoreCase("SC") &&
                !StringUtils.isEmpty(selectedClassNo) && courses[position].getId() != null &&
                courses[position].getId().equalsIgnoreCase(selectedClassNo)) {
                retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }

            retView.setTag(courses[position]);
            checkBox.setTag(courses[position]);
            return retView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Same displayWidth guard as the sections list. Both the cart snapshot and the layout
            // load are skipped while the width is 0.
            if (displayWidth != 0) {
                courses = AppState.shoppingCart.toArray(new ClassItem[0]);

                if (groupedItems == null) {
                    groupedItems = ClassDataHelper.loadLayout(
                            TabletEnrollmentScreen.this, "enrollment_sc_list");
                }

            }
            super.notifyDataSetChanged();
        }
    }

    public class EnrollmentLoadTask2 extends SectionsTask.BaseAsyncTask {
        private boolean autoSelect;
        private boolean includeAll;
        private TabletEnrollmentScreen screen;
        private String termCode;

        public EnrollmentLoadTask2(TabletEnrollmentScreen screen, String termCode,
                                   boolean autoSelect, boolean includeAll) {
            super(screen, termCode);
            this.screen = screen;
            this.termCode = termCode;
            this.includeAll = includeAll;
            this.autoSelect = autoSelect;
        }

        protected void loadCourses(ResultData resultData) {
            // When authRequired is set and no password is cached, the pending logout runs and the
            // sections load is skipped.
            if (authRequired && StringUtils.isEmpty(
                    AppCache.getInstance().get("com.dub.app.auth_password"))) {
                runPendingLogout();
                return;
            }
            // Chains to the sections load on the thread-pool executor, passing the same term and
            // flags through.
            new EnrollmentSectionsLoadTask(screen, termCode, autoSelect, includeAll)
                    .executeOnExecutor(CompatAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        @Override
        protected void onPostExecute(Object obj) {
            loadCourses((ResultData) obj);
        }

        /**
         * Progress updates cause no UI change.
         */
        @Override
        protected void onProgressUpdate(Object... progress) {
        }
    }

    public static class ClassAttributesTask extends EnrollmentTasks.AttributesTask {
        private TabletEnrollmentScreen screen;
        private String termId;

        public ClassAttributesTask(TabletEnrollmentScreen screen,
                                   String str, String str2, String str3,
                                   boolean z) {
            super(screen, str, str2, str3, z);
            this.screen = screen;
            this.termId = str3;
        }

        protected void fillClassMap(Map<String, TreeSet<ClassAttributes.Attribute>> classAttrib) {
            if (!AppState.classAttributes.isEmpty()) {
                // Uses the screen's term code when set and falls back to the current term's code.
                String classAttribCode = screen.termCode != null
                        ? screen.termCode
                        : AppState.currentTerm.getCode();
                // When no attributes are stored for that term, attributeMap is left unchanged.
                TreeSet<ClassAttributes.Attribute> attribList = AppState.classAttributes.get(classAttribCode);
                if (attribList != null) {
                    for (ClassAttributes.Attribute attribs : attribList) {
                        // put overwrites an existing key, so for duplicate keys the last attribute
                        // in the set's sorted order wins.
                        attributeMap.put(attribs.getKey(), attribs.getValue());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            fillClassMap((Map) obj);
        }
    }

    private class ClassListAdapter2 extends BaseAdapter {
        private ClassItem[] courses;
        private Map<Integer, ArrayList<ClassDataHelper.FieldSpec>> groupedItems;

        public ClassListAdapter2() {
            super();
        }

        public int getCount() {
            return courses == null ? 0 : courses.length;
        }

        public Object getItem(int position) {
            return courses == null ? null : courses[position];
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (convertView == null) {
                retView = getLayoutInflater().inflate(
                        R.layout.widget_flex_grid_item_courses, null);
                retView.setOnClickListener(TabletEnrollmentScreen.this);
            }

            if (courses.length < 1) {
                return retView;
            }

            View courseListItemView = retView.findViewById(R.id.courses_list_item_id);
            courseListItemView.setOnClickListener(TabletEnrollmentScreen.this);
            TextView textView1 = (TextView) courseListItemView.findViewById(
                    R.id.courses_list_item_text1_id);
            GridLayout gridLayout = (GridLayout) courseListItemView.findViewById(
                    R.id.courses_list_grid_id);
            if (gridLayout != null) {
                gridLayout.removeAllViews();
                if (groupedItems == null) {
                    textView1.setText(courses[position].getTitle());
                }
                else if (!groupedItems.isEmpty()) {
                    gridLayout.setRowCount(groupedItems.size());
                    gridLayout.setColumnCount(2);
                    for (Map.Entry<Integer, ArrayList<ClassDataHelper.FieldSpec>> e :
                            groupedItems.entrySet()) {
                        ArrayList<ClassDataHelper.FieldSpec> items = e.getValue();
                        Enrollment enrollment = new Enrollment(courses[position].getData());
                        if (items.size() > 1) {
                            String leftHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            String rightHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(1), true);
                            if (items.get(0).type == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridRow(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollment,
                                                  leftHandSide,
                                                  rightHandSide,
                                                  items.get(0), items.get(1));
                            }
                        }
                        else if (items.size() == 1) {
                            String leftHandSide = ClassDataHelper.formatValue(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            if (items.get(0).type == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridRow(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollment,
                                                  leftHandSide,
                                                  items.get(0));
                            }
                        }
                    }
                }
            }

            CheckBox checkBox = (CheckBox) retView.findViewById(R.id.selected_checkbox_id);
            checkBox.setChecked(false);
            // In this list the checkbox is hidden and inert by default. It is shown, wired and
            // tagged only while busy2 is true, so a row bound while busy2 is false keeps no
            // checkbox tag.
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setOnClickListener(null);
            if (busy2) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnClickListener(TabletEnrollmentScreen.this);
                checkBox.setTag(courses[position]);
            }

            ImageView waitingImage = (ImageView) retView.findViewById(R.id.waiting_image_id);
            if (waitingImage != null) {
                waitingImage.setVisibility(View.GONE);
                if (EnrollmentTasks.isWaiting(courses[position])) {
                    waitingImage.setVisibility(View.VISIBLE);
                }
            }

            retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            String selectedClassNo = null;
            if (selectedClass != null && selectedClass.getId() != null) {
                selectedClassNo = selectedClass.getId();
            }
            // This list highlights in "S" mode only, using the same selectedClass as the cart
            // list.
            if (viewMode.equalsIgnoreCase("S") &&
                !StringUtils.isEmpty(selectedClassNo) && courses[position].getId() != null &&
                courses[position].getId().equalsIgnoreCase(selectedClassNo)) {
                retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }

            retView.setTag(courses[position]);
            return retView;
        }

        @Override
        public void notifyDataSetChanged() {
            // allCourses must be set before the first refresh, because toArray is called on it
            // without a null check.
            courses = allCourses.toArray(new ClassItem[0]);

            if (groupedItems == null) {
                groupedItems = ClassDataHelper.loadLayout(
                        TabletEnrollmentScreen.this, "enrollment_classes_list");
            }

            super.notifyDataSetChanged();
        }
    }

    public class AuthCheckTask extends EnrollmentTasks.AuthTask {
        public AuthCheckTask(Context act, String act2, String referes) {
            super(act, act2, referes);
        }


        protected void handleAuthResult(AuthResult[] authResults) {
            // The same check as the load task: an empty cached password while auth is required
            // triggers the logout. Otherwise the result is ignored.
            if (authRequired && StringUtils.isEmpty(
                    AppCache.getInstance().get("com.dub.app.auth_password"))) {
                runPendingLogout();
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleAuthResult((AuthResult[]) obj);
        }
    }

}
