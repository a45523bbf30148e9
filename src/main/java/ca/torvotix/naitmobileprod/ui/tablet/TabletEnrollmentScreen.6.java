package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentDataTask;
import ca.torvotix.tasks.EnrollmentTasks;

import com.platform.core.data.cache.AppCache;
import com.campus.sdk.model.ActionResponse;
import com.campus.sdk.model.AttributeGroup;
import com.c.a.model.ConfigNode;
import com.campus.sdk.model.course.CourseClass;
import com.c.a.model.Enrollment;
import com.campus.sdk.model.option.Option;
import com.platform.core.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Tablet enrollment screen. Its busy, auth and selection state is static, so every instance shares
 * it, and the last one created sets it.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    // Prepares the enrollment data, then starts the sections load.
    public class EnrollmentLoadTask extends EnrollmentDataTask.PreloadTask {
        private TabletEnrollmentScreen screen;
        private String url;
        private boolean refresh;
        private boolean silent;

        /**
         * The argument order is silent before refresh, which is the reverse of the field order.
         * The same order is passed on to EnrollmentSectionsLoadTask.
         */
        public EnrollmentLoadTask(TabletEnrollmentScreen screen, String url, boolean silent, boolean refresh) {
            super(screen, url);
            this.screen = screen;
            this.url = url;
            this.refresh = refresh;
            this.silent = silent;
        }

        protected void onPreloaded(ActionResponse response) {
            // A private module with no cached password logs out instead of loading. Returning here
            // means the sections load never starts.
            if (TabletEnrollmentScreen.authRequired && StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                TabletEnrollmentScreen.this.runPendingLogout();
                return;
            }
            // The sections load runs only after the preload has finished, and it keeps the same
            // url and flags.
            new EnrollmentSectionsLoadTask(screen, url, silent, refresh).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task result must be an ActionResponse. Any other type throws ClassCastException
            // here.
            onPreloaded((ActionResponse) result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {}
    }

	@Override
	protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_courses_enrollment);
        allCourses = new ArrayList<CourseClass>();
       	ConfigNode configNode = ConfigManager.getConfig();
        String titleExtra = getIntent().getStringExtra("com.dub.app.banner_title");
        if (!StringUtils.isBlank(titleExtra)) {
            screenTitle = titleExtra;
        }
        // This is a static field, so opening any instance of this screen overwrites the flag for
        // all of them.
        authRequired = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        //Set Screen Title
        screenTitle = (screenTitle != null ? screenTitle : getString(R.string.enrollment_title));
		titleExtra = getIntent().getStringExtra("com.dub.app.banner_button_label");
        refreshRequested = getIntent().getBooleanExtra("com.dub.app.refresh", false);
        getIntent().getFlags();

        if (titleExtra == null) {
            getString(R.string.enrollment_back_label_button);
        }

        showMessageDialog(screenTitle, this);
        lastQuery = null;
        catalogNumber = null;
        Bundle bundle1 = getIntent().getExtras();
        if(bundle1 != null){
            lastQuery = bundle1.getString("com.dub.app.vanilla.push_service_course_id");
            catalogNumber = bundle1.getString("com.dub.app.vanilla.push_notification_unique_key");
        }
        //
        ClassDataHelper.load(this,R.raw.enrollment_list);
        ClassDataHelper.load(this,"enrollment_sc_list");
        ClassDataHelper.load(this,"enrollment_classes_list");
        ClassDataHelper.load(this,R.raw.enrollment_details);
        //
        headerTitle = (TextView) findViewById(R.id.header_title_id);
        prevButton = (ImageView) findViewById(R.id.sidebar_header_prev_view_id);
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setContentDescription(getString(R.string.enrollment_previous_course_content_desc));
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(this);
        filterIcon = (ImageView) findViewById(R.id.sidebar_header_next_view_id);
        filterIcon.setVisibility(View.VISIBLE);
        filterIcon.setEnabled(false);
        filterIcon.setOnClickListener(this);
        filterIcon.setContentDescription(getString(R.string.enrollment_next_course_content_desc));
        // The map is created once and shared, and each new screen starts it empty.
        if(selectedClasses == null){
            selectedClasses = new HashMap<String, CourseClass>();
        }
        selectedClasses.clear();
        //
        setHeaderButtonsVisible(true,true,true);
        resetProgress();
        //
        emptyMessageView = (TextView) findViewById(R.id.empty_section_details_id);
        coursesEmptyView = (TextView) findViewById(R.id.enrollment_courses_empty);
        coursesEmptyView.setVisibility(View.GONE);
        classListContainer = (LinearLayout) findViewById(R.id.enrollment_section_details_id);
        detailsContainer = (LinearLayout) findViewById(R.id.planner_section_details_id);
        emptyContainer = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        classListContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        //
        classesList = (ListView) findViewById(R.id.enrollment_courses_list_id);
        enrolledAdapter = new EnrollmentListAdapter();

        classesList.setAdapter(enrolledAdapter);
        ListView list = (ListView)findViewById(R.id.enrollment_planner_classes_list_id);
        planAdapter = new EnrollmentListAdapter2();
        list.setAdapter(planAdapter);
        list.setEmptyView(findViewById(android.R.id.empty));
        //
        list = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        shoppingCartAdapter = new ScListAdapter();
        list.setAdapter(shoppingCartAdapter);
        list.setEmptyView(findViewById(android.R.id.empty));
        displayWidth = CommonUtil.getDisplayWidth();
        loadMoreFooter = (LinearLayout)getLayoutInflater().inflate(R.layout.directory_listview_footer, null);
        loadMoreFooter.setOnClickListener(null);
        loadMoreFooter.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        //
        searchList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        searchList.setOnScrollListener(scrollListener);
        searchAdapter = new ClassListAdapter2();

        // The footer is added before setting the adapter so the list accepts footers later
        searchList.addFooterView(loadMoreFooter);
        searchList.setAdapter(searchAdapter);
        searchList.removeFooterView(loadMoreFooter);
        // Paging starts at page 1 while pageIndex starts at 0, and no load is in progress.
        currentPage = 0x1;
        pageIndex = 0;
        loadingMore = false;
        //
        plannerGrid = (GridView)findViewById(R.id.planner_grid_id);
        Point sizePoint = new Point();
        getWindowManager().getDefaultDisplay().getSize(sizePoint);
        // Each column is a third of the display width. On a 1200 px wide display that gives 400
        // px, though only one column is shown.
        plannerGrid.setColumnWidth(sizePoint.x / 3);
        plannerGrid.setNumColumns(1);
        plannerGrid.setOnItemClickListener(this);
        classesAdapter = new ClassListAdapter(this);
        //
        plannerGrid.setAdapter(classesAdapter);
        //
        findViewById(R.id.enrollment_classes_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_planner_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_cscheduler_button_id).setOnClickListener(this);
        //
        academicCareer = configNode.get("url");
        shoppingCartEnabled = false;

        // Each of these feature flags is on only when its value is "true" in any case. A missing,
        // blank or other value leaves it off.
        String shoppingCart = configNode.get("shoppingCart");
        if (!StringUtils.isBlank(shoppingCart)) {
            if (shoppingCart.equalsIgnoreCase("true")) {
                shoppingCartEnabled = true;
            }
        }
        //
        hasPlanner = false;
        String planner = configNode.get("enablePlanner");
        if (!StringUtils.isBlank(planner)) {
            if (planner.equalsIgnoreCase("true")) {
                hasPlanner = true;
            }
        }
        //
        collegeSchedulerEnabled = false;
        String colleg = configNode.get("enableCollegeScheduler");
        if (!StringUtils.isBlank(colleg)) {
            if (colleg.equalsIgnoreCase("true")) {
                collegeSchedulerEnabled = true;
            }
        }
        //
        if(AppState.selectedTerm != null && !StringUtils.isBlank(AppState.selectedTerm.getCode())){
            termCode = AppState.selectedTerm.getCode();
        }else if(AppState.currentTerm != null && !StringUtils.isBlank(AppState.currentTerm.getCode())){
            termCode = AppState.currentTerm.getCode();
            AppState.selectedTerm = AppState.currentTerm;
        }

        updateColumnLayout();
        viewMode = "E";

        if (attributeMap == null){
            attributeMap = new HashMap<String, String>();
        }

        swapEnabled = false;
        String swapEnable = configNode.get("enableSwapClass");
        if (!StringUtils.isBlank(swapEnable)) {
            if (swapEnable.equalsIgnoreCase("true")) {
                swapEnabled = true;
            }
        }

        // An intent term number switches the screen to "S" mode and loads only that term. The
        // enrollment and sections loads below are skipped.
        String classTermNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        if(!StringUtils.isBlank(classTermNo)){
            viewMode = "S";
            termCode = classTermNo;
            //
            academicCareer = configNode.get("url");
            new TermLoadTask(this, academicCareer, termCode, true, 0x1).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        			return;
        }

        // With no enrollment institution, the preload runs first and starts the sections load when
        // it completes.
        if(StringUtils.isBlank(getEnrollmentInstitution())){
        		EnrollmentLoadTask loatask = new EnrollmentLoadTask(this, academicCareer, false, refreshRequested);
            loatask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }

        // clearOnLoad is static, so this setting outlives the instance. It is set only when
        // classes are pending and no refresh was asked for.
        if(!AppState.pendingClasses.isEmpty() && !refreshRequested){
            clearOnLoad = true;
        }

        EnrollmentSectionsLoadTask sectionsLoadTask = new EnrollmentSectionsLoadTask(this, academicCareer, false, refreshRequested);
        sectionsLoadTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dialog that reports its dismissal to this screen closes the whole screen.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> view, View parent, int listView, long position) {
        // The View parameter named parent is the clicked cell, and listView is its position. Only
        // cells built by ClassListAdapter carry this id.
        if(parent.getId() != R.id.news_container_id){
            return;
        }
        selectedClass = (CourseClass)parent.getTag();
        selectedPosition = listView;
        // Redraw so each cell's radio button reflects the new selection.
        classesAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed so it reaches nothing else.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLongClick(View view) {
        // Every long click is consumed without any action.
        return true;
	}

	@Override
	protected void onResume() {
        super.onResume();
        //
        AppState.pendingCourse = null;
        AppState.pendingSection = null;
        //
        if(AppState.currentTerm != null && !StringUtils.isBlank(AppState.currentTerm.getCode())){
            termCode = AppState.currentTerm.getCode();
            AppState.selectedTerm = AppState.currentTerm;
        }
        //
        if(viewMode.equalsIgnoreCase("S") && searchAdapter != null && busy2){
            searchAdapter.notifyDataSetChanged();

        }else if((viewMode.equalsIgnoreCase("S") || viewMode.equalsIgnoreCase("E")) && !busy){
            //
            showEnrollmentTab(false);

            if(!isLoading()){
                if(AppState.selectedTerm != null){
                    selectTermByName(termCode);

                }else if(AppState.terms.isEmpty()){
                    //
                    if(AppState.selectedTerm != null){
                        getString(R.string.msg_no_enrollment_term);
                        String screenTitle = AppState.selectedTerm.getName();
                        emptyMessageView.setText(getString(R.string.msg_no_enrollment_classes) + " " + screenTitle);
                    }else{
                        emptyMessageView.setText("                   " + getString(R.string.enrollment_no_term_msg));
                    }


                }else{
                    emptyContainer.setVisibility(View.GONE);
                }
            }
            //
            if(enrolledAdapter != null){
            	enrolledAdapter.notifyDataSetChanged();
            }
            
        }else if(viewMode.equalsIgnoreCase("SC") && shoppingCartAdapter != null){
        	shoppingCartAdapter.notifyDataSetChanged();
        }
        //
                    busy = false;
    }

	@Override
	protected void onStart() {
        super.onStart();
        //
        busy = false;
        // These flags are static, so starting this screen resets them for every instance.
        coursesLoaded = false;
        classesChangePending = false;
        //
        busy2 = false;
        //
        if(AppState.selectedTerm != null && !StringUtils.isBlank(AppState.selectedTerm.getCode())){
            termCode = AppState.selectedTerm.getCode();
        }else if(AppState.currentTerm != null && !StringUtils.isBlank(AppState.currentTerm.getCode())){
            termCode = AppState.currentTerm.getCode();
            AppState.selectedTerm = AppState.currentTerm;
        }
	}

	@Override
	public void startActivity(Intent intent) {
        // When a router is set, every intent goes through it and none reaches the platform.
        if (AppState.intentRouter != null){
            AppState.intentRouter.dispatch(intent);
            return;
        }else{
            super.startActivity(intent);
        }
	}
	//
	
	private class ClassListAdapter extends BaseAdapter{
		private Context context;
        private CourseClass[] courses;
        private Map<Integer, ArrayList<ClassDataHelper.SectionEntry>> sectionGroups;

		@SuppressWarnings("unchecked")
        public ClassListAdapter(Context context) {
            courses = new CourseClass[0];
            if (sectionGroups == null) {
                // The section grouping is read once per adapter and reused for every cell.
                sectionGroups = ClassDataHelper.loadSectionGroups(TabletEnrollmentScreen.this,"enrollment_classes_list");
            }

			this.context = context;
		}
		
        public void clear() {
            courses = new CourseClass[0];
            notifyDataSetChanged();
        }

        /**
         * Appends rather than replaces. For example, 3 courses plus 2 new ones gives a 5-item
         * array. A null array throws.
         */
        public void addCourses(CourseClass[] classes) {
            CourseClass[] oldCousers = courses;
            CourseClass[] newCourses = new CourseClass[oldCousers.length + classes.length];
            System.arraycopy(oldCousers, 0, newCourses, 0, oldCousers.length);
            System.arraycopy(classes, 0, newCourses, oldCousers.length, classes.length);
            courses = newCourses;
            notifyDataSetChanged();
        }

		@Override
		public int getCount() {
            return courses.length;
		}

		@Override
		public Object getItem(int position) {
			return courses[position];
		}

		@Override
		public long getItemId(int arg0) {
			// Ids are positions, so they are stable only while the array is unchanged.
			return arg0;
		}

		@Override
        public View getView(int position, View view, ViewGroup parent) {
            RelativeLayout homeInfoContainer;
            //
            if(view == null){
			    homeInfoContainer = new RelativeLayout(context);
		    }else{
		        homeInfoContainer = (RelativeLayout)view;
		    }
            // onItemClick checks for this id to tell cells from other views.
            homeInfoContainer.setId(R.id.news_container_id);
            // Recycled containers are emptied and rebuilt, so no rows from an earlier course
            // remain.
            homeInfoContainer.removeAllViews();
            //
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            homeInfoContainer.setLayoutParams(params);
            //
            View gridItem =  ((Activity)context).getLayoutInflater().inflate(R.layout.widget_flex_grid_item_classes, null);
            gridItem.setBackgroundColor(Color.WHITE);
            //
            LinearLayout listItemLayout = (LinearLayout) gridItem.findViewById(R.id.classes_list_item_id);
            listItemLayout.setOnClickListener(TabletEnrollmentScreen.this);
            //
            TextView labelView = (TextView) listItemLayout.findViewById(R.id.courses_list_item_text1_id);
            GridLayout gridLayout = (GridLayout) listItemLayout.findViewById(R.id.courses_list_grid_id);
            if(gridLayout != null){
            	gridLayout.removeAllViews();
            	if(sectionGroups != null){
            		if(!sectionGroups.isEmpty()){
                		
            			// The grid has one row per section group and two columns. For example, 3
            			// groups give a 3 x 2 grid.
            			gridLayout.setRowCount(sectionGroups.size());
            			gridLayout.setColumnCount(2);
            			//
            			for(Map.Entry<Integer, ArrayList<ClassDataHelper.SectionEntry>> enry: sectionGroups.entrySet()){
            				ArrayList<ClassDataHelper.SectionEntry> sections = enry.getValue();
            				Enrollment enrollment = new Enrollment(courses[position].getSearchKey());
            				// Only the first two entries of a group are used. When the first entry
            				// has kind 1, its text goes to the label and the second text is not
            				// shown.
            				if(sections.size() > 1){
            					String itemText1 = ClassDataHelper.describeSection(TabletEnrollmentScreen.this, enrollment, sections.get(0x0), true);
                				String itemText2 = ClassDataHelper.describeSection(TabletEnrollmentScreen.this, enrollment, sections.get(0x1), true);
                				//
                				if(sections.get(0x0).kind == 0x1){
                					labelView.setText(itemText1);
                				}else{
                					double weight = 0.5d;
                					ClassDataHelper.addGridItem(TabletEnrollmentScreen.this, gridLayout, R.layout.widget_flex_grid_class_item, enrollment, itemText1, itemText2, sections.get(0x0), sections.get(0x1), weight);
                				}
                				
            				}else if(sections.size() == 1){
            					String description = ClassDataHelper.describeSection(TabletEnrollmentScreen.this, enrollment, sections.get(0x0), true);
            					if(sections.get(0x0).kind ==0x1){
            						labelView.setText(description);
            					}else{
            						ClassDataHelper.addGridItem(TabletEnrollmentScreen.this, gridLayout, R.layout.widget_flex_grid_class_item, enrollment, description, sections.get(0x0));
            					}
            					
            				}
            			}
            		}
            	}else{
            		// The title is used only when there is no grouping. An empty grouping, or a
            		// missing grid, leaves the label unset.
            		labelView.setText(courses[position].getTitle());
            	}
            }
            
            //
            RadioButton checkItem = (RadioButton) gridItem.findViewById(R.id.radio_selected_id);
            checkItem.setOnClickListener(TabletEnrollmentScreen.this);
            //
            checkItem.setChecked(false);
            // The selection matches on class number, ignoring case. A selected class with a null
            // class number throws here.
            if(TabletEnrollmentScreen.this.selectedClass != null && TabletEnrollmentScreen.this.selectedClass.getClassNo().equalsIgnoreCase(courses[position].getClassNo())){
                checkItem.setChecked(true);
            }
            
            //
            ImageView waitListItem = (ImageView) gridItem.findViewById(R.id.waiting_image_id);
            waitListItem.setVisibility(View.GONE);
            // The waitlist icon is hidden by default and shown only for waitlisted classes.
            if(EnrollmentTasks.isWaitlisted(courses[position])){
                waitListItem.setVisibility(View.VISIBLE);
            }
            //

            homeInfoContainer.addView(gridItem);
            // Click handlers read the course back from these tags.
            listItemLayout.setTag(courses[position]);
            checkItem.setTag(courses[position]);
            //
            return homeInfoContainer;
        }
	}
	
	// Copies the attributes of the shown term into the screen's attribute map.
    public static class ClassAttributesTask extends EnrollmentTasks.AttributesTask {
    	private TabletEnrollmentScreen tabletEnrollmentScreen;
    	private String termNo;

        public ClassAttributesTask(TabletEnrollmentScreen screen, String url, String attribute, String termNo, boolean isAsyncTask) {
                super(screen, url, attribute, termNo, isAsyncTask);
    			tabletEnrollmentScreen = screen;
                this.termNo = termNo;
        }
        //
        protected void fillClassMap(Map<String, TreeSet<AttributeGroup.ClassAttribute>> classMap){
        		//
                if(!AppState.attributesByTerm.isEmpty()){
                    //
                	String termNo = tabletEnrollmentScreen.termCode != null ? tabletEnrollmentScreen.termCode : AppState.currentTerm.getCode();
                	TreeSet<AttributeGroup.ClassAttribute> attrSet = AppState.attributesByTerm.get(termNo);
                	if(attrSet != null){
                    	for(AttributeGroup.ClassAttribute classAttribute : attrSet){
                            TabletEnrollmentScreen.attributeMap.put(classAttribute.getKey(), classAttribute.getValue());
                    	}
                	}
                    
                }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object attributeMap) {
            // The raw cast assumes the result is a map of term to attribute sets.
            fillClassMap((Map) attributeMap);
        }
    }

    // Loads one class and shows it in the section details panel.
    private class ClassDetailTask extends EnrollmentTasks.ClassActionTask {
        
        private TabletEnrollmentScreen screen;

        private boolean showSections;

        private boolean refresh;
        //
        public ClassDetailTask(TabletEnrollmentScreen context,boolean newThread) {
            // AppState.selectedCourse and AppState.selectedTerm must both be set before this
            // constructor runs. The career comes from the term, or from the course's "acadCareer"
            // attribute when the term has none.
            super(context, TabletEnrollmentScreen.this.academicCareer, AppState.selectedCourse.getInstitution(), AppState.selectedCourse.getTermNo(), AppState.selectedCourse.getClassNo(),
                    (AppState.selectedTerm.getCareer() == null ? AppState.selectedCourse.getAttribute((Object) "acadCareer") : AppState.selectedTerm.getCareer()),newThread);
            screen = context;
            refresh = newThread;
            showSections = false;
        }
        //
        public ClassDetailTask(TabletEnrollmentScreen context, Enrollment enrollment, boolean newThread, boolean showSec) {
            super(context, TabletEnrollmentScreen.this.academicCareer, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(),
                    (AppState.selectedTerm.getCareer() == null ? enrollment.getAttribute((Object) "acadCareer") : AppState.selectedTerm.getCareer()),newThread);
            screen = context;
            refresh = newThread;
            showSections = showSec;
        }

        protected void onCourseLoaded(CourseClass loadedCourse) {
            // Results that arrive after the screen starts finishing are dropped.
            if (!screen.isFinishing()) {
                screen.setCourseLoading(false);
                if (TabletEnrollmentScreen.authRequired && StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                        TabletEnrollmentScreen.this.runPendingLogout();
                        return;
                }
                // A null course means the load failed. The details panel is hidden and a short
                // network message is shown.
                if (loadedCourse == null) {
                    screen.classListContainer.setVisibility(View.GONE);
                    Toast.makeText(TabletEnrollmentScreen.this, TabletEnrollmentScreen.this.getResources().getString(R.string.msg_network), 0x0).show();
                } else {
                    TabletEnrollmentScreen.this.currentClass = loadedCourse;

                    screen.showEnrollmentDetails(loadedCourse);
                    // 0x0 is View.VISIBLE.
                    screen.classListContainer.setVisibility(0x0);

                    // When sections were asked for, swap restrictions are checked. Otherwise the
                    // planner loads, but only in "E" mode.
                    if (showSections) {
                        //
                        screen.checkSwapRestrictions();
                    } else if (screen.viewMode.equalsIgnoreCase("E")) {
                        screen.startPlannerLoad();

                    }
                }
                //
                TabletEnrollmentScreen.selectedClasses.clear();
            }
        }

        @Override
        protected void onPostExecute(Object loadedCourse) {
            onCourseLoaded((CourseClass) loadedCourse);
        }

        @Override
        protected void onPreExecute() {
            // The details panel is shown in its loading state before the background work starts.
            screen.emptyContainer.setVisibility(View.GONE);
            screen.classListContainer.setVisibility(View.VISIBLE);
            screen.setCourseLoading(true);
        }

    }

    /**
     * Loads enrollment options. The result only drives the logout check and is otherwise unused.
     */
    public class OptionsLoadTask extends EnrollmentTasks.OptionsTask {
        public OptionsLoadTask(Context context, String url, String termNo) {
            super(context, url, termNo);
        }

        protected void onOptionsLoaded(Option[] options) {
            if (TabletEnrollmentScreen.authRequired && StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                TabletEnrollmentScreen.this.runPendingLogout();
            }
        }

        @Override
        protected void onPostExecute(Object options) {
            onOptionsLoaded((Option[]) options);
        }
    }
    
    /**
     * All static fields are shared by every instance of this screen.
     */
    private static boolean busy;
    private static boolean authRequired;
    private static Map<String, String> attributeMap;
    public static Map<String, CourseClass> selectedClasses;
    public static Dialog activeDialog;
    private static boolean shoppingCartEnabled;
    private static Dialog alertDialog;
    private static boolean coursesLoaded;
    private static boolean classesChangePending;
    private static boolean clearOnLoad;
    protected static Object lock = new Object();

    private String screenTitle;
    private String lastQuery;
    private String termCode;
    private String academicCareer;
    private CourseClass selectedClass;
    private CourseClass currentClass;
    private int selectedPosition;

    private String catalogNumber;
    private String viewMode;

    private TextView headerTitle;
    private ImageView prevButton;
    private ImageView filterIcon;

    private boolean swapEnabled;
    private boolean refreshRequested;
    private boolean hasPlanner;
    private boolean busy2;
    private boolean collegeSchedulerEnabled;
    
    //Enrolled classes
    private LinearLayout classListContainer;
    private LinearLayout emptyContainer;
    private TextView emptyMessageView;

    private ListView classesList;
    private List<CourseClass> allCourses;

    private BaseAdapter enrolledAdapter;
    private BaseAdapter planAdapter;
    private BaseAdapter shoppingCartAdapter;

    private ClassListAdapter classesAdapter;
    private int displayWidth;

    private ListView searchList;
    private BaseAdapter searchAdapter;
    private LinearLayout loadMoreFooter;
    private int currentPage;
    private int pageIndex;
    private boolean loadingMore;
    private AbsListView.OnScrollListener scrollListener;

    private LinearLayout detailsContainer;

    // Planner
    private GridView plannerGrid;
    private TextView coursesEmptyView;

}
