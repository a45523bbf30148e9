package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.naitmobileprod.ui.EnrollmentSearchScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.UrlFetchTask;

import com.platform.core.data.cache.AppCache;
import com.c.a.model.ResultData;
import com.core.app.model.auth.AuthResult;
import com.vendor.core.model.catalog.CatalogItem;
import com.vendor.core.model.course.ClassEntry;
import com.c.a.model.Enrollment;
import com.vendor.core.model.plan.Plan;
import com.platform.core.util.StringUtils;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TabletEnrollmentScreen extends AbstractScreen
    implements DialogInterface.OnDismissListener, View.OnClickListener,
    View.OnLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Inner class so it can reach the enclosing screen to log out.
     */
    public class AuthCheckTask extends EnrollmentTasks.BaseEnrollTask {
        public AuthCheckTask(Context context, String registeredTerm, String department) {
            super(context, registeredTerm, department);
        }

        protected void handleAuthResult(AuthResult[] result) {
            // The decision rests only on the static flag and the cached password, not on the
            // returned results. An empty cached password while authentication is required leads to
            // logout.
            if(TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                TabletEnrollmentScreen.this.runPendingLogout();
            }
        }

        @Override
        protected void onPostExecute(Object authResult) {
            handleAuthResult((AuthResult[]) authResult);
        }
    }

    public class EnrollmentLoadTask extends UrlFetchTask.BaseAsyncTask {
        private TabletEnrollmentScreen screen;
        private String termCode;
        private boolean includeAll;
        private boolean autoSelect;

        public EnrollmentLoadTask(TabletEnrollmentScreen screen,
                                  String termCode,
                                  boolean autoSelect,
                                  boolean includeAll) {
            super(screen, termCode);
            this.screen = screen;
            this.termCode = termCode;
            this.includeAll = includeAll;
            this.autoSelect = autoSelect;
        }

        protected void loadCourses(ResultData resultData) {
            // Same logout rule as AuthCheckTask; returning here keeps section loading from
            // starting without credentials.
            if(TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                TabletEnrollmentScreen.this.runPendingLogout();
                return;
            }

            // The section load is chained with the same term and flags. Note that this constructor
            // takes autoSelect before includeAll.
            new EnrollmentSectionsLoadTask(this.screen, this.termCode, this.autoSelect, this.includeAll)
                    .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        @Override
        protected void onPostExecute(Object resultData) {
            loadCourses((ResultData) resultData);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }
    }

    /**
     * Static nested class, so the screen is passed in explicitly; it can still read the screen's
     * private termCode.
     */
    public static class ClassAttributesTask extends EnrollmentTasks.TermBaseTask {

        private TabletEnrollmentScreen screen;
        private String termId;

        /**
         * @param context       the context to use
         * @param configId      the configId to use
         * @param department    the department to use
         * @param currentTermId the current term id to use
         */
        public ClassAttributesTask(TabletEnrollmentScreen context, String configId, String department, String currentTermId, boolean error) {
            super(context, configId, department, currentTermId, error);
            this.screen = context;
            this.termId = currentTermId;
        }

        protected void fillClassMap(Map<String, TreeSet<CatalogItem>> result) {
            if (!AppState.catalogsByTerm.isEmpty()) {
                // Falls back to the default term when the screen has no term code of its own. The
                // task result is not read; the attributes come from AppState.catalogsByTerm.
                String currentTermCode = screen.termCode != null ? screen.termCode : AppState.defaultTerm.getTermCode();
                TreeSet<CatalogItem> currentAttributeSet = AppState.catalogsByTerm.get(currentTermCode);

                if (currentAttributeSet != null) {
                    for (CatalogItem item : currentAttributeSet) {
                        // Entries are only added, so keys from earlier terms stay in the map.
                        // attributeMap has no initializer, so it has to be assigned before this
                        // runs.
                        TabletEnrollmentScreen.attributeMap.put(item.getKey(), item.getValue());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            fillClassMap((Map) result);
        }
    }

    /**
     * These are static, so they are shared by every instance of the screen and outlive any single
     * one of them.
     */
    private static boolean busy;
    private static boolean authRequired;
    private static Map<String, String> attributeMap;
    public static boolean enrollmentVisible = true;
    public static Map<String, ClassEntry> selectedClasses;
    public static Dialog loadingDialog;
    private static boolean shoppingCartEnabled;
    private static Dialog confirmDialog;
    private static boolean alertShown;
    private static boolean coursesLoaded;
    private static boolean classesChangePending;
    private static boolean clearOnLoad;
    protected static Object lock = new Object();
    private static long startTime = StringUtils.nowMillis();
    private String termCode;
    private String configId;
    private ListView classesList;
    private TextView titleView;
    private ImageView prevButton;
    private ImageView nextButton;
    private ClassEntry selectedClass;
    private ClassEntry currentClass;
    private Plan selectedPlan;
    private String viewMode;
    private Enrollment selectedEnrollment;
    private LinearLayout classListContainer;
    private LinearLayout emptyContainer;
    private LinearLayout detailsContainer;
    private List<ClassEntry> allCourses;
    private GridView plannerGrid;
    private ClassListAdapter classesAdapter;
    private int selectedPosition;
    private String screenTitle;
    private TextView emptyMessageView;
    private int pageIndex;
    private View headerProgress;
    private int totalCount;
    private LinearLayout loadMoreFooter;
    private ListView searchResultsList;
    private String lastQuery;
    private String catalogNumber;
    private final long screenId;
    private BaseAdapter enrolledAdapter;
    private BaseAdapter planAdapter;
    private BaseAdapter shoppingCartAdapter;
    private BaseAdapter searchAdapter;
    private TextView coursesEmptyView;
    private boolean hasPlanner;
    private boolean plannerEnabled;
    private boolean swapEnabled;
    private boolean swapInProgress;
    private boolean reloadRequested;

    // Load more fields
    private int pageSize;
    private int currentPage;
    private boolean loadingMore;
    private int maxResults;

    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every dialog listener acts only when the clicked dialog is the one held in the
            // static confirmDialog, so clicks from an older dialog are ignored; confirmDialog is
            // set to null afterwards so the next dialog can be matched.
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Any mode other than "SC", including "E", returns to the enrollment tab; only
                    // the shopping cart mode reloads the cart. viewMode must be non-null here.
                    if(TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("E")
                            || !TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("SC")) {
                        TabletEnrollmentScreen.this.showEnrollmentTab(false);
                        TabletEnrollmentScreen.this.refreshEnrollment();
                    }
                    else {
                        TabletEnrollmentScreen.this.reloadShoppingCart();
                    }
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener termChangeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                dialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    TabletEnrollmentScreen.this.showEnrollmentTab(false);
                    TabletEnrollmentScreen.this.selectTerm(AppState.currentTerm.getTermCode());
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // "SC" reopens the cart and "P" the planner; "E" and any other mode fall back
                    // to the enrollment tab.
                    if(!TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("E")) {
                        if(TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("SC")) {
                            TabletEnrollmentScreen.this.showShoppingCart();
                        }
                        else if(TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("P")) {
                            TabletEnrollmentScreen.this.showPlannerView();
                        }
                        else {
                            TabletEnrollmentScreen.this.showEnrollmentTab(false);
                            TabletEnrollmentScreen.this.refreshEnrollment();
                        }
                    }
                    else {
                        TabletEnrollmentScreen.this.showEnrollmentTab(false);
                        TabletEnrollmentScreen.this.refreshEnrollment();
                    }
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();
                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener coReqConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // The task receives confirmDialog after it has been dismissed and before it is
                    // cleared.
                    if(TabletEnrollmentScreen.alertShown) {
                        new EnrollClassTask(TabletEnrollmentScreen.this,
                                TabletEnrollmentScreen.confirmDialog,
                                TabletEnrollmentScreen.this.configId,
                                TabletEnrollmentScreen.this.selectedClass,
                                TabletEnrollmentScreen.alertShown)
                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                    else if(AppState.lastClass != null) {
                        // With no alert shown, the class last sent to the cart (recorded in
                        // addSelectedToCart) is dropped instead. This overwrites the shared
                        // AppState.enrollment.
                        AppState.enrollment = new Enrollment(AppState.lastClass.getAttributes());
                        new CartDropTask(TabletEnrollmentScreen.this,
                                TabletEnrollmentScreen.confirmDialog,
                                TabletEnrollmentScreen.this.configId,
                                AppState.enrollment,
                                null)
                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener swapConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    TabletEnrollmentScreen.this.startSwapFlow();
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener enrollConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    TabletEnrollmentScreen.this.enrollWithCoReq();
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener swapClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                // Both buttons record the class being swapped and its related class and set
                // swapInProgress, which hides the menu buttons in showShoppingCart and
                // showSearchResults. The negative button picks the replacement through search
                // (request code 2003), and the positive button picks it from the shopping cart.
                // Neither runs without a current term.
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    TabletEnrollmentScreen.this.swapInProgress = true;
                    AppState.pendingClass = TabletEnrollmentScreen.this.selectedClass;
                    AppState.pendingRelatedClass = TabletEnrollmentScreen.this.findRelatedClass(TabletEnrollmentScreen.this.selectedClass);

                    if(AppState.currentTerm != null) {
                        Intent searchIntent = new Intent(TabletEnrollmentScreen.this, EnrollmentSearchScreen.class);
                        searchIntent.putExtra("com.dub.app.banner_title", TabletEnrollmentScreen.this.getString(R.string.enrollment_search_title));
                        searchIntent.putExtra("track", "Enrollment Search");
                        searchIntent.putExtra("cleartop", false);
                        TabletEnrollmentScreen.this.startActivityForResult(searchIntent, 2003);
                    }

                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    AppState.pendingClass = TabletEnrollmentScreen.this.selectedClass;
                    AppState.pendingRelatedClass = TabletEnrollmentScreen.this.findRelatedClass(TabletEnrollmentScreen.this.selectedClass);
                    TabletEnrollmentScreen.this.swapInProgress = true;

                    if(AppState.currentTerm != null) {
                        TabletEnrollmentScreen.this.showShoppingCart();
                    }

                    break;
                default:
                    break;
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener coReqDropListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Declining forgets the selection so a later action does not reuse it.
                    TabletEnrollmentScreen.this.selectedClass = null;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Relies on selectedClass having been set when this dialog was shown. The
                    // related class found in the enrolled or waitlisted plans goes along with the
                    // drop.
                    Enrollment enrollmentFromAttributes = new Enrollment(
                            TabletEnrollmentScreen.this.selectedClass.getAttributes());

                    // Find related class from the enrolled/waitlisted plans
                    ClassEntry pendingClass = TabletEnrollmentScreen.this.findRelatedClass(TabletEnrollmentScreen.this.selectedClass);

                    new CartDropTask(TabletEnrollmentScreen.this,
                            TabletEnrollmentScreen.confirmDialog,
                            TabletEnrollmentScreen.this.configId,
                            enrollmentFromAttributes,
                            pendingClass)
                            .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    break;
                default:
                    break;
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    TabletEnrollmentScreen.this.selectedClass = null;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // A missing selection makes confirming a no-op, but the dialog is still
                    // cleared.
                    if(TabletEnrollmentScreen.this.selectedClass != null) {
                        AppState.enrollment = new Enrollment(TabletEnrollmentScreen.this.selectedClass.getAttributes());
                        new CartDropTask(TabletEnrollmentScreen.this, TabletEnrollmentScreen.confirmDialog,
                                TabletEnrollmentScreen.this.configId, AppState.enrollment, null)
                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                    break;
                default:
                    break;
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener dropClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    TabletEnrollmentScreen.this.sendSelectedClassesRequest();
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    // Loads the next page of search results once the list is scrolled to its end
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only loads in search mode ("S"), with the results list on screen, no page request
            // outstanding, the last row visible, at least one full page already shown, more
            // results on the server than a page, and fewer rows than both the server total and the
            // maxResults cap. For example, with pageSize 30 and totalCount 75, reaching row 30
            // requests page 2 at offset 30, reaching row 60 requests page 3 at offset 60, and at
            // 75 rows it stops.
            if (TabletEnrollmentScreen.this.isNetworkAvailable() && !StringUtils.isEmpty(TabletEnrollmentScreen.this.viewMode)
                    && TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("S") && TabletEnrollmentScreen.this.searchResultsList != null
                    && TabletEnrollmentScreen.this.searchResultsList.isShown() && TabletEnrollmentScreen.this.searchAdapter != null
                    && !TabletEnrollmentScreen.this.loadingMore && totalItemCount < TabletEnrollmentScreen.this.totalCount
                    && totalItemCount >= TabletEnrollmentScreen.this.pageSize && firstVisibleItem + visibleItemCount == totalItemCount
                    && TabletEnrollmentScreen.this.totalCount > TabletEnrollmentScreen.this.pageSize
                    && totalItemCount < TabletEnrollmentScreen.this.maxResults) {
                // onScroll fires repeatedly while the end stays visible, so the flag is raised
                // before the request to keep one page from being asked for several times;
                // showShoppingCart and showSearchResults clear it again.
                TabletEnrollmentScreen.this.loadingMore = true;
                TabletEnrollmentScreen.this.currentPage++;
                // The current row count is passed as the offset for the next page.
                TabletEnrollmentScreen.this.loadMoreClasses(TabletEnrollmentScreen.this.currentPage, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    public TabletEnrollmentScreen() {
        screenId = 1778065408L;
        // Paging defaults: 30 rows per page and a cap of 300 rows, which is at most ten pages of
        // search results.
        pageSize = 30;
        currentPage = 1;
        loadingMore = false;
        maxResults = 300;
    }

    private void showShoppingCart() {
        // Paging state is reset on every mode switch so a later search starts again from page 1.
        currentPage = 1;
        totalCount = 0;
        loadingMore = false;
        classesList.setVisibility(View.GONE);
        if (swapInProgress) {
            setMenuButtons(false, false, false);
        } else {
            setMenuButtons(true, false, true);
        }
        classListContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        // When coming from search or the planner, the title and its tag are switched to the
        // current term. viewMode is assigned only at the end, so this check sees the previous
        // mode.
        if ((viewMode.equalsIgnoreCase("S") || viewMode.equalsIgnoreCase("P")) && AppState.defaultTerm != null) {
            termCode = AppState.currentTerm.getTermCode();
            String termName = AppState.currentTerm.getTermName();
            titleView.setText(termName == null ? "" : termName);
            titleView.setTag(termCode);
        }
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(true);
        ((ListView) findViewById(R.id.enrollment_planner_classes_list_id)).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.enrollment_search_classes_list_id)).setVisibility(View.GONE);
        ListView cartList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        // Cleared first so that an empty cart leaves nothing selected.
        selectedClass = null;
        // A non-empty cart auto-selects its first entry and loads that entry's details.
        if (shoppingCartAdapter.getCount() > 0) {
            cartList.setVisibility(View.VISIBLE);
            selectedClass = (ClassEntry) shoppingCartAdapter.getItem(0);
            selectedEnrollment = new Enrollment(selectedClass.getAttributes());
            new ClassDetailsTask(this, selectedEnrollment, false, false).execute();
        } else {
            cartList.setVisibility(View.GONE);
            shoppingCartAdapter.notifyDataSetChanged();
            // The empty-cart buttons are set only when the message view exists; otherwise the
            // buttons chosen above remain.
            if (emptyMessageView != null) {
                emptyMessageView.setText("             " + getString(R.string.msg_no_sc_classes));
                setMenuButtons(false, false, true);
            }
            emptyContainer.setVisibility(View.VISIBLE);
        }
        // Set last so that the mode checks above see the mode being left.
        viewMode = "SC";
    }

    private void showSearchResults() {
        currentPage = 1;
        totalCount = 0;
        loadingMore = false;
        classesList.setVisibility(View.GONE);
        if (swapInProgress) {
            setMenuButtons(false, false, false);
        } else {
            setMenuButtons(true, false, true);
        }
        classListContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(false);
        titleView.setText(screenTitle);
        titleView.setTag(termCode);
        ((ListView) findViewById(R.id.enrollment_planner_classes_list_id)).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id)).setVisibility(View.GONE);
        // The list view is looked up once and then reused.
        if (searchResultsList == null) {
            searchResultsList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        }
        searchAdapter.getCount();
        searchResultsList.setVisibility(View.VISIBLE);
        // Marks search mode, which is the only mode in which scrolling loads more rows.
        viewMode = "S";
    }

    // False only when exactly one class is selected and its enrollment is not a parent section
    private boolean isParentSelection() {
        boolean empty = selectedClasses.isEmpty();
        boolean isParent = true;
        if (!empty && selectedClasses.size() == 1) {
            ClassEntry value = selectedClasses.entrySet().iterator().next().getValue();
            // As a side effect, a single selection overwrites the shared AppState.enrollment. An
            // empty map, or two or more selections, returns true; one selection whose isParent is
            // "N" (any case) returns false.
            AppState.enrollment = new Enrollment(value.getAttributes());
            if (AppState.enrollment != null) {
                String parentFlag = AppState.enrollment.getString((Object) "isParent");
                if (!StringUtils.isEmpty(parentFlag) && parentFlag.equalsIgnoreCase("N")) {
                    isParent = false;
                }
            }
        }
        return isParent;
    }

    // Loading runs planner, then shopping cart, then the authentication check, skipping disabled steps
    private void loadPlanner() {
        // An empty term code stops the whole chain. When the planner is enabled, this method
        // starts the planner task and does not go on to the cart load.
        if (!StringUtils.isEmpty(termCode)) {
            if (plannerEnabled) {
                new PlannerLoadTask(this, configId, getEnrollmentInstitution(), AppState.currentTerm.getCareer(), termCode, true)
                        .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                return;
            }
            loadShoppingCart();
        }
    }

    private void loadShoppingCart() {
        if (!StringUtils.isEmpty(termCode)) {
            // When the cart is disabled, the chain skips straight to the authentication check.
            if (shoppingCartEnabled) {
                new ShoppingCartLoadTask(this, configId, termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                return;
            }
            checkAuthentication();
        }
    }

    private void checkAuthentication() {
        if (!StringUtils.isEmpty(termCode)) {
            // Runs only with a term code, as do the two steps before it.
            new AuthCheckTask(this, configId, getEnrollmentInstitution()).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    private void tintNavigationIcons() {
        LightingColorFilter enabledFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        int[] colors = Style.getNavigationColors(this);
        LightingColorFilter disabledFilter;
        // Uses the third navigation color for disabled arrows when the style supplies more than
        // two colors; otherwise it uses the style's disabled color.
        if (colors != null && colors.length > 2) {
            disabledFilter = new LightingColorFilter(colors[2], 0);
        } else {
            disabledFilter = new LightingColorFilter(Style.getDisabledColor(this), 0);
        }
        Drawable prevIcon = getResources().getDrawable(R.drawable.icon_action_prev);
        Drawable nextIcon = getResources().getDrawable(R.drawable.icon_action_next);
        // Each arrow is tinted from its own enabled state, so setEnabled has to be called before
        // this method for the colors to match.
        if (prevButton.isEnabled()) {
            prevIcon.setColorFilter(enabledFilter);
        } else if (disabledFilter != null) {
            prevIcon.setColorFilter(disabledFilter);
        }
        if (nextButton.isEnabled()) {
            nextIcon.setColorFilter(enabledFilter);
        } else if (disabledFilter != null) {
            nextIcon.setColorFilter(disabledFilter);
        }
        prevButton.setImageDrawable(prevIcon);
        nextButton.setImageDrawable(nextIcon);
    }

    private void addSelectedToCart() {
        if (selectedClass != null && shoppingCartEnabled) {
            // Recorded so a later co-requisite confirmation can drop this class again.
            AppState.lastClass = selectedClass;
            String classCareer = (String) selectedClass.getField("acadCareer");
            // Uses the class's own academic career and falls back to the current term's career
            // when the class has none.
            String career = StringUtils.isEmpty(classCareer) ? AppState.currentTerm.getCareer() : classCareer;
            new ShoppingCartAddTask(this, confirmDialog, configId, selectedClass, career)
                    .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    private void reloadShoppingCart() {
        // Reloads using the current term's code rather than the screen's termCode. Does nothing
        // when the cart is disabled.
        if (shoppingCartEnabled) {
            new ShoppingCartLoadTask(this, configId, AppState.currentTerm.getTermCode(), true)
                    .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }
}
