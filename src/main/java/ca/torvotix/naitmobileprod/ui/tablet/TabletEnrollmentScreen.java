/*
 * Runs a tablet enrollment screen with four modes held in viewMode: "E" set by showEnrollmentTab,
 * "SC" by showShoppingCart, "P" by showPlannerView and "S" by showSearchResults. Each mode has its
 * own adapter that reads shared AppState collections. Background tasks extend EnrollmentTasks or
 * UrlFetchTask, and their post-execute callbacks fill AppState, redraw adapters and often start
 * the next task. In "E" mode the load chain runs term list, enrollments, first class detail,
 * planner, cart, then an authentication check. User actions go from onClick and the overflow menu
 * through confirm dialogs kept in the static confirmDialog. Enroll and swap read co-requisite
 * flags on the class, then either send the request at once or open TabletCoReqClassesScreen or
 * SwapScreen, whose answers return through onActivityResult; many flags and selectedClasses are
 * static and outlive one instance.
 */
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
import com.c.a.model.EnrollmentList.Enrollment;
import com.platform.core.util.StringUtils;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import android.util.Log;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.ui.EnrollmentScreen;
import ca.torvotix.naitmobileprod.ui.SwapScreen;
import ca.torvotix.widgets.ActionMenu;
import ca.torvotix.widgets.DialogFactory;
import com.app.config.tracking.EventTracker;
import com.c.a.model.ConfigNode;
import com.c.a.model.JsonDocument;
import com.campus.app.model.auth.AuthRecord;
import com.campus.app.model.search.ClassSearchCriteria;
import com.campus.app.util.HashtableList;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import android.graphics.Paint;
import android.text.Html;
import android.webkit.WebView;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.comparators.TermComparator;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;
import com.c.a.model.BannerResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import ca.torvotix.naitmobileprod.ui.WebScreen;
import com.core.app.model.planner.PlanItem;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.HashMap;
import com.mobile.core.model.TermDescriptions;
import ca.torvotix.tasks.EnrollmentTasks.AuthBaseTask;
import ca.torvotix.tasks.EnrollmentTasks.DropTask;
import ca.torvotix.tasks.EnrollmentTasks.EnrollTask;
import ca.torvotix.tasks.EnrollmentTasks.ShoppingCartTask;
import ca.torvotix.tasks.UrlFetchTask.BaseAsyncTask;
import com.c.a.model.BannerResponse.Banner;
import com.core.config.model.ServiceResponse;
import com.sdk.core.model.course.ClassSection;
import com.campus.app.model.classes.ClassRecord;
import com.framework.app.model.ClassList;
import ca.torvotix.DeviceUtil;
import com.campus.core.model.CourseModel;
import com.mobile.core.model.enrollment.EnrollmentClass;


/**
 * Implements the click, long-click, item-click and dismiss listener interfaces itself, so one
 * onClick switch on view ids serves header buttons, tab buttons, list rows, check boxes and
 * action-menu items, and onDismiss finishes the screen when an error dialog registered on it
 * closes.
 */
public class TabletEnrollmentScreen extends AbstractScreen
    implements DialogInterface.OnDismissListener, View.OnClickListener,
    View.OnLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so it spans screen instances; onStart and the end of onResume clear it, and onResume
     * only rebuilds the enrolled tab while it is false.
     */
    private static boolean busy;
    /**
     * Set in onCreate from the module_private intent extra. Task callbacks test it together with
     * the cached auth password and call runPendingLogout, instead of showing results, when it is
     * true and the password is empty.
     */
    private static boolean authRequired;
    /**
     * Created once, since it is static, in onCreate. ClassAttributesTask fills it from term
     * descriptions, and a term list load that starts while it is empty adds each term label mapped
     * to itself; refreshTermData starts ClassAttributesTask only while it is empty.
     */
    private static Map<String, String> attributeMap;
    /**
     * When false, updateColumnLayout gives every tab container zero weight and hides the planner
     * and cart buttons; refreshTermData and refreshEnrollment set it back to true before loading.
     */
    public static boolean enrollmentVisible = true;
    /**
     * Multi-selection shared by the check boxes, the action menu and the static tasks, keyed by
     * the class key from getKey. Multi-class actions join the keys with commas and send them in
     * one request. It is static, created once and cleared in onCreate, after each class detail
     * load and after each batch request.
     */
    public static Map<String, ClassSection> selectedClasses;
    /**
     * Please-wait dialog shared by EnrollmentSectionsLoadTask and EnrollmentLoadTask so the term
     * load and the enrollment load show one dialog between them; it is dismissed and nulled when
     * enrollments arrive, when no term exists, or when the appointment has not opened yet.
     */
    public static Dialog loadingDialog;
    /**
     * True only when the config value shoppingCart equals "true" ignoring case; it gates the cart
     * tab, the Add To Shopping Cart menu item and every cart reload.
     */
    private static boolean shoppingCartEnabled;
    /**
     * The one confirm or message dialog the listeners below act on. Each listener first compares
     * the clicked dialog with it, so a click from a dialog that has since been replaced is
     * ignored; the listener then dismisses it and sets it back to null.
     */
    private static Dialog confirmDialog;
    /**
     * Whether the class being enrolled or swapped is waitlisted, set by startCoReqCheck and
     * checkSwapRestrictions. EnrollCourseTask reads it for its progress text and
     * coReqConfirmListener uses it to choose an enroll over a drop.
     */
    private static boolean alertShown;
    private static boolean coursesLoaded;
    /**
     * Set by loadTermClasses and by the enrolled-classes tab button when it leaves cart or planner
     * mode; onStart clears it.
     */
    private static boolean classesChangePending;
    /**
     * When true the load tasks show the header progress indicator instead of loadingDialog.
     * onCreate sets it when enrollments are already cached and no refresh was asked for; the
     * enrollment-loaded and no-term paths clear it.
     */
    private static boolean clearOnLoad;
    /**
     * Guards loadingCount in setProgressVisible and resetProgress.
     */
    protected static Object lock = new Object();
    private static long startTime = StringUtils.nowMillis();
    /**
     * Code of the term whose data is shown. Every load and search task is started with it, and an
     * empty value stops loadPlanner, loadShoppingCart and checkAuthentication from doing anything.
     */
    private String termCode;
    private ListView classesList;
    private ImageView prevButton;
    /**
     * The single class the user picked in the current list or grid. Menu actions use it when
     * selectedClasses is empty, and the cart and search adapters highlight the row whose id
     * matches it.
     */
    private ClassSection selectedClass;
    /**
     * The last class whose details ClassDetailTask loaded. The enroll and swap flows read their
     * co-requisite flags from it, and unchecking the last check box rebuilds
     * AppState.currentEnrollment from it.
     */
    private ClassSection currentClass;
    /**
     * Planner entry whose offered classes fill the planner grid; SectionListAdapter highlights the
     * row with its id while in "P" mode.
     */
    private PlanItem selectedPlan;
    /**
     * Current mode. Menus, adapters, listeners and task callbacks branch on it, always comparing
     * ignoring case; onCreate starts in "E" unless a class term extra puts it in "S".
     */
    private String viewMode;
    private Enrollment selectedEnrollment;
    private LinearLayout classListContainer;
    private LinearLayout emptyContainer;
    private LinearLayout detailsContainer;
    /**
     * Search results behind ClassListAdapter2. Page one replaces the list, later pages append to
     * it, and the adapter copies it to an array on every notifyDataSetChanged.
     */
    private List<ClassSection> allCourses;
    private GridView plannerGrid;
    /**
     * Adapter of the planner grid; ClassSearchTask fills it, and the term arrows clear it.
     */
    private ClassListAdapter classesAdapter;
    /**
     * Grid position set by onItemClick; reset to -1 when the planner view opens or another plan
     * row is clicked.
     */
    private int selectedPosition;
    private String screenTitle;
    private TextView emptyMessageView;
    /**
     * Total result count reported with the first search page, reset to 0 whenever a mode is shown.
     * The scroll listener and loadMoreClasses only fetch more while fewer rows than this are
     * loaded.
     */
    private int pageIndex;
    private View headerProgress;
    private LinearLayout loadMoreFooter;
    /**
     * List of search results; its scroll listener drives paging, and its footer shows progress
     * while a later page loads.
     */
    private ListView searchResultsList;
    /**
     * Course id from the push launch extras. Together with catalogNumber it lets an empty
     * enrollment load select a matching enrollment instead of loading the planner.
     */
    private String lastQuery;
    private String catalogNumber;
    private final long screenId;
    private BaseAdapter enrolledAdapter;
    private BaseAdapter planAdapter;
    private BaseAdapter shoppingCartAdapter;
    private BaseAdapter searchAdapter;
    private TextView coursesEmptyView;
    private boolean hasPlanner;
    private boolean swapEnabled;
    /**
     * True from the moment a swap option is chosen until the swap screen answers or the search is
     * cancelled. While set, the cart and search views hide the menu buttons, and a checked box in
     * "SC" or "S" mode starts a swap for that class instead of changing selectedClasses.
     */
    private boolean swapInProgress;

    // Load more fields
    private int pageSize;
    /**
     * One-based number of the search page last requested; the scroll listener increments it before
     * asking for another page.
     */
    private int currentPage;
    /**
     * Set while a later search page loads, so the scroll listener does not start another;
     * ClassSearchPageTask clears it when the page arrives.
     */
    private boolean loadingMore;
    /**
     * Ceiling on loaded search rows used by the scroll listener; ClassSearchPageTask separately
     * stops appending at CommonUtil.getMaxResults.
     */
    private int maxResults;

    /**
     * Listener used by showMessageDialog. OK in any mode but "SC" returns to the enrolled tab and
     * reloads enrollments, while in "SC" it reloads the cart. For example, after a failed enroll
     * from "P" mode the enrolled tab is shown, because "P" is not "SC".
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if(TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("E")
                            || !TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("SC")) {
                        // showEnrollmentTab(false) only switches the views; refreshEnrollment
                        // clears the enrolled classes and starts the load.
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

    /**
     * Positive returns to the enrolled tab and reselects the current term by its code, which
     * reloads that term's data through selectTerm.
     */
    private DialogInterface.OnClickListener termChangeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                dialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    TabletEnrollmentScreen.this.showEnrollmentTab(false);
                    TabletEnrollmentScreen.this.selectTermByName(AppState.currentTerm.getTermCode());
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    /**
     * Listener of the success dialogs from showActionResult. OK redraws the view the user is in:
     * "SC" rebuilds the cart through showShoppingCart, "P" rebuilds the planner, and "E", "S" or
     * any other mode shows the enrolled tab and reloads enrollments.
     */
    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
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

    /**
     * Close-only listener used by the no-results dialog of ClassSearchPageTask; it just dismisses
     * and clears confirmDialog.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();
                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    /**
     * Positive enrolls selectedClass with the waitlist flag when alertShown is set; otherwise, if
     * AppState.lastClass is set, it drops that class. The dialog handed to either task is already
     * dismissed, and each task replaces it with its own progress dialog in onPreExecute.
     */
    private DialogInterface.OnClickListener coReqConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if(TabletEnrollmentScreen.alertShown) {
                        new EnrollCourseTask(TabletEnrollmentScreen.this,
                                TabletEnrollmentScreen.confirmDialog,
                                TabletEnrollmentScreen.this.academicCareer,
                                TabletEnrollmentScreen.this.selectedClass,
                                TabletEnrollmentScreen.alertShown)
                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                    else if(AppState.lastClass != null) {
                        // The drop needs an Enrollment, so one is built from the class attributes
                        // and kept in AppState.enrollment.
                        AppState.enrollment = new Enrollment(AppState.lastClass.getAttributes());
                        new DropEnrollmentTask(TabletEnrollmentScreen.this,
                                TabletEnrollmentScreen.confirmDialog,
                                TabletEnrollmentScreen.this.academicCareer,
                                AppState.enrollment,
                                null)
                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                }

                TabletEnrollmentScreen.confirmDialog = null;
            }
        }
    };

    /**
     * Positive after the waitlist question of checkSwapRestrictions goes on with startSwapFlow;
     * negative abandons the swap.
     */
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

    /**
     * Positive after the waitlist question of startCoReqCheck goes on with enrollWithCoReq;
     * alertShown stays true, so a direct enroll is sent as a waitlist request.
     */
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

    /**
     * Listener of the swap dialog built in onClick, whose positive button is the shopping-cart
     * choice and negative the class-search choice. Both store the enrolled class to give up in
     * AppState.pendingClass together with its related enrolled class, and set swapInProgress; the
     * replacement is then picked from search results or from the cart.
     */
    private DialogInterface.OnClickListener swapClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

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
                        // Request code 2003 brings the search screen's answer back to
                        // onActivityResult, which shows the results with check boxes because busy2
                        // copies swapInProgress there.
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

    /**
     * Listener of the co-requisite drop warning. Negative forgets selectedClass; positive drops
     * selectedClass and passes its related enrolled class, found through relatedClassNo, so the
     * request carries both class numbers.
     */
    private DialogInterface.OnClickListener coReqDropListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(dialog.equals(TabletEnrollmentScreen.confirmDialog)) {
                TabletEnrollmentScreen.confirmDialog.dismiss();

                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    TabletEnrollmentScreen.this.selectedClass = null;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Enrollment enrollmentFromAttributes = new Enrollment(
                            TabletEnrollmentScreen.this.selectedClass.getAttributes());

                    // Find related class from the enrolled/waitlisted plans
                    ClassSection pendingClass = TabletEnrollmentScreen.this.findRelatedClass(TabletEnrollmentScreen.this.selectedClass);

                    new DropEnrollmentTask(TabletEnrollmentScreen.this,
                            TabletEnrollmentScreen.confirmDialog,
                            TabletEnrollmentScreen.this.academicCareer,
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

    /**
     * Listener of the single-class drop question. Positive drops selectedClass through
     * DropEnrollmentTask, which on success names it in the confirmation and clears every
     * selection.
     */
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
                    if(TabletEnrollmentScreen.this.selectedClass != null) {
                        AppState.enrollment = new Enrollment(TabletEnrollmentScreen.this.selectedClass.getAttributes());
                        new DropEnrollmentTask(TabletEnrollmentScreen.this, TabletEnrollmentScreen.confirmDialog,
                                TabletEnrollmentScreen.this.academicCareer, AppState.enrollment, null)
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

    /**
     * Listener of the multi-drop question; positive sends one drop request for every key in
     * selectedClasses.
     */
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
        // Every condition must hold: a network, search mode, a shown list with its adapter, no
        // page in flight, fewer rows than the reported total and than maxResults, at least one
        // full page loaded, and the last row on screen. Example with pageSize 30 and a total of
        // 120: 30 rows loaded with rows 20 to 29 visible gives 20 + 10 == 30, so page 2 is
        // requested. With a total of 25 nothing more loads, because 25 is not above 30.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (TabletEnrollmentScreen.this.isNetworkAvailable() && !StringUtils.isEmpty(TabletEnrollmentScreen.this.viewMode)
                    && TabletEnrollmentScreen.this.viewMode.equalsIgnoreCase("S") && TabletEnrollmentScreen.this.searchResultsList != null
                    && TabletEnrollmentScreen.this.searchResultsList.isShown() && TabletEnrollmentScreen.this.searchAdapter != null
                    && !TabletEnrollmentScreen.this.loadingMore && totalItemCount < TabletEnrollmentScreen.this.pageIndex
                    && totalItemCount >= TabletEnrollmentScreen.this.pageSize && firstVisibleItem + visibleItemCount == totalItemCount
                    && TabletEnrollmentScreen.this.pageIndex > TabletEnrollmentScreen.this.pageSize
                    && totalItemCount < TabletEnrollmentScreen.this.maxResults) {
                // Set before the request so that further scroll events during the load are
                // ignored.
                TabletEnrollmentScreen.this.loadingMore = true;
                TabletEnrollmentScreen.this.currentPage++;
                TabletEnrollmentScreen.this.loadMoreClasses(TabletEnrollmentScreen.this.currentPage, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    /**
     * Paging starts at page 1 with 30 rows per page and a 300-row ceiling.
     */
    public TabletEnrollmentScreen() {
        screenId = 1778065408L;
        pageSize = 30;
        currentPage = 1;
        loadingMore = false;
        maxResults = 300;
    }

    /**
     * Switches to the cart view: resets paging, hides the other lists and panels, marks the cart
     * tab, and shows the first cart class's details or an empty message. viewMode becomes "SC"
     * only at the end, so the checks before it still see the mode being left.
     */
    private void showShoppingCart() {
        currentPage = 1;
        pageIndex = 0;
        loadingMore = false;
        classesList.setVisibility(View.GONE);
        // During a swap the menu buttons are hidden, so only a check box can pick the replacement
        // class.
        if (swapInProgress) {
            setMenuButtons(false, false, false);
        } else {
            setMenuButtons(true, false, true);
        }
        classListContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        // Coming from search or planner mode, the header is reset to the current term's name and
        // code.
        if ((viewMode.equalsIgnoreCase("S") || viewMode.equalsIgnoreCase("P")) && AppState.defaultTerm != null) {
            termCode = AppState.currentTerm.getTermCode();
            String termName = AppState.currentTerm.getTermName();
            termTitleView.setText(termName == null ? "" : termName);
            termTitleView.setTag(termCode);
        }
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(true);
        ((ListView) findViewById(R.id.enrollment_planner_classes_list_id)).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.enrollment_search_classes_list_id)).setVisibility(View.GONE);
        ListView cartList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        selectedClass = null;
        // With cart items, the first one is selected and its details loaded with showSec false, so
        // no swap check runs from here.
        if (shoppingCartAdapter.getCount() > 0) {
            cartList.setVisibility(View.VISIBLE);
            selectedClass = (ClassSection) shoppingCartAdapter.getItem(0);
            selectedEnrollment = new Enrollment(selectedClass.getAttributes());
            new ClassDetailTask(this, selectedEnrollment, false, false).execute();
        } else {
            cartList.setVisibility(View.GONE);
            shoppingCartAdapter.notifyDataSetChanged();
            if (emptyMessageView != null) {
                // Leading spaces pad the message inside the empty panel.
                emptyMessageView.setText("             " + getString(R.string.msg_no_sc_classes));
                setMenuButtons(false, false, true);
            }
            emptyContainer.setVisibility(View.VISIBLE);
        }
        viewMode = "SC";
    }

    /**
     * Switches to the search results list: resets paging, hides the term arrows and the other
     * lists, clears every tab highlight and shows screenTitle instead of a term name. It loads
     * nothing itself; its callers start ClassSearchPageTask.
     */
    private void showSearchResults() {
        currentPage = 1;
        pageIndex = 0;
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
        filterIcon.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(false);
        termTitleView.setText(screenTitle);
        termTitleView.setTag(termCode);
        ((ListView) findViewById(R.id.enrollment_planner_classes_list_id)).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id)).setVisibility(View.GONE);
        // The list is looked up here if it was not bound yet.
        if (searchResultsList == null) {
            searchResultsList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        }
        searchAdapter.getCount();
        searchResultsList.setVisibility(View.VISIBLE);
        viewMode = "S";
    }

    // False only when exactly one class is selected and its enrollment is not a parent section
    private boolean isParentSelection() {
        // With no selection or with two or more selections it returns true. With exactly one
        // selection whose isParent attribute is "n" or "N" it returns false, and onClick then
        // swallows the overflow click.
        boolean empty = selectedClasses.isEmpty();
        boolean isParent = true;
        if (!empty && selectedClasses.size() == 1) {
            ClassSection value = selectedClasses.entrySet().iterator().next().getValue();
            // Side effect: AppState.enrollment is left holding the single selected class.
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
        if (!StringUtils.isEmpty(termCode)) {
            // Each step returns after starting its task, because that task's callback in "E" mode
            // starts the next step: ClassSectionsTask calls loadShoppingCart and CartRefreshTask
            // calls checkAuthentication.
            if (hasPlanner) {
                new ClassSectionsTask(this, academicCareer, getEnrollmentInstitution(), AppState.currentTerm.getCareer(), termCode, true)
                        .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                return;
            }
            loadShoppingCart();
        }
    }

    private void loadShoppingCart() {
        if (!StringUtils.isEmpty(termCode)) {
            // A disabled cart skips straight to the authentication check.
            if (shoppingCartEnabled) {
                new CartRefreshTask(this, academicCareer, termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                return;
            }
            checkAuthentication();
        }
    }

    /**
     * Last step of the load chain; AuthCheckTask only acts when a login is required and no
     * password is cached.
     */
    private void checkAuthentication() {
        if (!StringUtils.isEmpty(termCode)) {
            new AuthCheckTask(this, academicCareer, getEnrollmentInstitution()).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Tints the previous and next term arrows. Enabled arrows take the action-bar overflow color,
     * and disabled ones take the third navigation color when at least three are configured,
     * otherwise the style's disabled color. LightingColorFilter multiplies the drawable's colors
     * by the given color and adds nothing.
     */
    private void tintNavigationIcons() {
        LightingColorFilter enabledFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        int[] colors = Style.getNavigationColors(this);
        LightingColorFilter disabledFilter;
        if (colors != null && colors.length > 2) {
            disabledFilter = new LightingColorFilter(colors[2], 0);
        } else {
            disabledFilter = new LightingColorFilter(Style.getDisabledColor(this), 0);
        }
        Drawable prevIcon = getResources().getDrawable(R.drawable.icon_action_prev);
        Drawable nextIcon = getResources().getDrawable(R.drawable.icon_action_next);
        if (prevButton.isEnabled()) {
            prevIcon.setColorFilter(enabledFilter);
        } else if (disabledFilter != null) {
            prevIcon.setColorFilter(disabledFilter);
        }
        if (filterIcon.isEnabled()) {
            nextIcon.setColorFilter(enabledFilter);
        } else if (disabledFilter != null) {
            nextIcon.setColorFilter(disabledFilter);
        }
        prevButton.setImageDrawable(prevIcon);
        filterIcon.setImageDrawable(nextIcon);
    }

    /**
     * Adds selectedClass to the cart and remembers it in AppState.lastClass. The career sent is
     * the class's acadCareer, or the current term's career when that is empty.
     */
    private void addSelectedToCart() {
        if (selectedClass != null && shoppingCartEnabled) {
            AppState.lastClass = selectedClass;
            String classCareer = (String) selectedClass.getField("acadCareer");
            String career = StringUtils.isEmpty(classCareer) ? AppState.currentTerm.getCareer() : classCareer;
            new AddToCartTask(this, confirmDialog, academicCareer, selectedClass, career)
                    .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Reloads the cart for the current term; in "SC" mode CartRefreshTask's callback also reloads
     * enrollments and rebuilds the cart view.
     */
    private void reloadShoppingCart() {
        if (shoppingCartEnabled) {
            new CartRefreshTask(this, academicCareer, AppState.currentTerm.getTermCode(), true)
                    .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    // A cart action went through: the confirmation names the class it acted on, and the cart is
    // reloaded for the badge.
    private void startWaitlistCheck() {
        // Recorded for showActionResult, which names this class and then clears lastActionClass.
        // The pending flag makes updateShoppingCartBadge start a cart reload instead of only
        // redrawing the count.
        if (selectedClass != null) {
            AppState.lastActionClass = selectedClass;
        }
        AppState.cartRefreshPending = true;
        updateShoppingCartBadge();
    }

    // An enrollment went through: the confirmation names the class; its OK reloads the enrolled
    // classes.
    private void startEnrollCheck() {
        // Same naming step as startWaitlistCheck but without a cart reload; EnrollCourseTask
        // starts its own ShoppingCartLoadTask.
        if (selectedClass != null) {
            AppState.lastActionClass = selectedClass;
        }
    }

    // SwapScreen shows and sends the swap from its own fields (the class dropped with its related class, the
    // class added with its chosen co-requisite); opened as a modal it answers here with a result.
    private Intent swapScreenIntent(ClassSection coRequisite) {
        // AppState.pendingClass and AppState.currentSwapClass must be set first: the swap dialog
        // listener stores the first and startSwapFlow the second. A missing related class or
        // co-requisite leaves that field null.
        AppState.classToRemove = new ClassRecord.Item(AppState.pendingClass.getData());
        AppState.relatedClassToRemove = AppState.pendingRelatedClass == null ? null
                : new ClassRecord.Item(((ClassSection) AppState.pendingRelatedClass).getData());
        AppState.classToAdd = new ClassRecord.Item(AppState.currentSwapClass.getData());
        AppState.coreqClassToAdd = coRequisite == null ? null : new ClassRecord.Item(coRequisite.getData());
        return new Intent(this, SwapScreen.class).putExtra(DeviceUtil.EXTRA_MODAL, true);
    }

    // A planned course shows the classes offered for it in the planner grid.
    private void showPlanDetails(PlanItem plan) {
        if (plan != null) {
            // The plan's root data becomes the search criteria, and the results land in the
            // planner grid through ClassSearchTask.
            openPlannerSearch(new ClassSearchCriteria(plan.getRoot()));
        }
    }
	private static long startTime2 = StringUtils.now();
	/**
	 * Passed as the last argument of EnrollmentLoadTask by refreshTermData. The enrolled-classes
	 * button sets it true only while it reselects the term.
	 */
	private boolean isCoReqOnly;
	/**
	 * True only when the config value enableCollegeScheduler is "true"; it gates the scheduler
	 * button and its layout column.
	 */
	private boolean collegeSchedulerEnabled;
	/**
	 * Holds the config value stored under "url". It is the first string argument of every task and
	 * the URL opened by the scheduler and class web screens.
	 */
	private String academicCareer;
	/**
	 * Copied from swapInProgress when search results arrive. While true, search rows show check
	 * boxes for picking the swap target and the refresh button does nothing; tab buttons and
	 * onStart clear it.
	 */
	private boolean busy2;

	/**
	 * Asks before dropping selectedClass. A class with a relatedClassNo is dropped together with
	 * its enrolled related class, and the warning lists both in a short form; if that related
	 * class is not among the enrollments, no dialog appears. Any exception, such as a null
	 * selectedClass, is printed and no dialog is shown.
	 */
	private void showDropConfirmation() {
		try {
			if (!StringUtils.isEmpty(selectedClass.getString((Object) "relatedClassNo"))) {

				ClassSection relatedClass = findRelatedClass(selectedClass);
				if (relatedClass == null)
					return;

				// The short form is the first three space-separated words plus the section, or the
				// fourth word when there is no section. For "W1 W2 W3 W4 W5" with section "S" this
				// gives "W1 W2 W3 S", and without a section "W1 W2 W3 W4"; names of three words or
				// fewer are used whole.
				String[] mainClassArray = selectedClass.getDisplayName().split(" ");
				String mainClassSec = selectedClass.getSection();
				String mainClassStr = (mainClassArray.length > 3 ? mainClassArray[0] + " " + mainClassArray[1] + " "
						+ mainClassArray[2] + " " + (mainClassSec == null ? mainClassArray[3] : mainClassSec)
						: selectedClass.getDisplayName());
				String[] relatedClassArray = relatedClass.getDisplayName().split(" ");
				String relatedClassSec = relatedClass.getSection();
				String relatedClassStr = (relatedClassArray.length > 3 ? relatedClassArray[0] + " "
						+ relatedClassArray[1] + " " + relatedClassArray[2] + " "
						+ (relatedClassSec == null ? relatedClassArray[3] : relatedClassSec) : relatedClass.getDisplayName());

				confirmDialog = DialogFactory.createConfirmDialog(this, getString(R.string.coreq_drop_warning_msg) + "    "
						+ mainClassStr + "\n" + "    " + relatedClassStr, getString(R.string.yes),
						getString(R.string.no), coReqDropListener);
			} else {
				// Without a related class, a plain yes/no question names the class.
				String dropMsg = getString(R.string.drop_warning_msg);
				String mainClassStr = selectedClass.getDisplayName();

				confirmDialog = DialogFactory.createConfirmDialog(this, dropMsg + " " + mainClassStr + "?", getString(R.string.yes),
						getString(R.string.no), dropConfirmListener);
			}
			confirmDialog.show();
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Checks run before enrolling currentClass. A relatedCount above 1 only shows the two
	 * co-requisite restriction; a waitlisted class that can be waitlisted asks first; anything
	 * else enrolls at once with alertShown false. For relatedCount "2" the restriction shows; for
	 * "1" or an unparsable value the checks go on, since a NumberFormatException leaves the flag
	 * false.
	 */
	private void startCoReqCheck() {
		alertShown = EnrollmentTasks.isWaitlisted(currentClass);
		String relClassCount = currentClass.getString((Object) "relatedCount");
		boolean twoCoReqFlag = false;
		if (!StringUtils.isEmpty(relClassCount)) {
			try {
				if (Integer.parseInt(relClassCount) > 1) {
					twoCoReqFlag = true;
				}
			} catch (NumberFormatException e) {
			}
		}

		if (twoCoReqFlag) {
			showMessageDialog(getString(R.string.two_coreq_restriction_msg));

		} else if (alertShown && EnrollmentTasks.canWaitlist(currentClass)) {

			confirmDialog = DialogFactory.createConfirmDialog(this, currentClass.getDisplayName() + " "
					+ getString(R.string.waiting_confirmation_msg) + "?", getString(R.string.yes),
					getString(R.string.no), enrollConfirmListener);
			confirmDialog.show();

		} else {
			// A waitlisted class that cannot be waitlisted also lands here and is enrolled without
			// the waitlist flag.
			alertShown = false;
			enrollWithCoReq();
		}
	}

	/**
	 * Chooses between enrolling currentClass directly and opening TabletCoReqClassesScreen. Four
	 * flags are built from the class. With none set, the enroll request goes out at once;
	 * otherwise the co-requisite screen opens in mode "A" under request code 2013, whose result
	 * returns to onActivityResult. Exceptions are printed and nothing starts.
	 */
	private void enrollWithCoReq() {
		try {
			if (currentClass != null) {
				boolean request = false;
				boolean related = false;
				boolean course = false;
				boolean classesAutoEnroll = false;
				String hasRelatedEnroll = currentClass.getString((Object) "hasRelatedEnrollClasses");
				String autoEnrollEnabled = currentClass.getString((Object) "autoEnrollEnabled");

				// The flags are taken from the class itself only when relatedClassNo is set and
				// either autoEnrollEnabled or hasRelatedEnroll is non-empty. In every other case
				// they come from classAutoEnrollList.
				if (!StringUtils.isEmpty(currentClass.getString((Object) "relatedClassNo"))
						&& (!StringUtils.isEmpty(autoEnrollEnabled)
								|| !StringUtils.isEmpty(hasRelatedEnroll))) {
					// related class: use its auto enroll and related enroll flags
					if (!StringUtils.isEmpty(autoEnrollEnabled) && autoEnrollEnabled.contains("Y"))
						course = true;
					else if (!StringUtils.isEmpty(hasRelatedEnroll) && hasRelatedEnroll.contains("Y"))
						related = true;
				} else {
					// collect the record types of the class auto enroll list
					String listAttrName = "classAutoEnrollList";
					// Record types map to flags, compared ignoring case: AUTO sets course, COURSE
					// sets request, CLASS sets classesAutoEnroll and RELATED sets related; other
					// types and empty entries are skipped. For example, entries AUTO and CLASS set
					// course and classesAutoEnroll.
					Object[] list = currentClass.getArray(listAttrName);
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							Hashtable hashtable = (Hashtable) list[i];
							String recordType = null;
							if (hashtable != null) {
								recordType = (String) hashtable.get("recordType");
								if (StringUtils.isEmpty(recordType))
									continue;
								if (recordType.equalsIgnoreCase("AUTO"))
									course = true;
								else if (recordType.equalsIgnoreCase("COURSE"))
									request = true;
								else if (recordType.equalsIgnoreCase("CLASS"))
									classesAutoEnroll = true;
								else if (recordType.equalsIgnoreCase("RELATED"))
									related = true;
							}
						}
					}
				}

				if (!request && !classesAutoEnroll && !related && !course) {
					// If course doesn't have corequisites then
					// just enroll into the class
					AppState.pendingClass = new ClassSection(currentClass.getData());
					// alertShown goes along as the waitlist flag; it is true only after the
					// waitlist question was answered yes.
					new EnrollCourseTask(this, confirmDialog, academicCareer,
							currentClass, alertShown).executeOnExecutor(
							BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
				} else {

					// A copy of the class goes to the co-requisite screen in
					// AppState.pendingClass. coReqClass is cleared here, whereas the swap flow
					// fills it.
					AppState.pendingClass = new ClassSection(currentClass.getData());
					AppState.coReqClass = null;
					// for the second time around free up
					TabletCoReqClassesScreen.clearState();
					Intent tabletCoReqClassesScreen = new Intent(this,
							TabletCoReqClassesScreen.class);
					tabletCoReqClassesScreen.putExtra("com.dub.app.class.enroll",
							"A");
					if (!related && !course) {
						// no related or auto enrollment: show all corequisites
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_secondtitle",
								getString(R.string.enroll_top_msg_all_corequisites));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.coreq_search_result_statement));
					} else {
						// related or auto enrollment: show the course
						// components
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen
								.putExtra(
										"com.dub.app.banner_secondtitle",
										getString(R.string.enroll_top_msg_course_mcomponents));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.enroll_low_msg_course_mcomponents));
					}

					// The term is passed only when it is known.
					if (!StringUtils.isEmpty(termCode))
						tabletCoReqClassesScreen.putExtra("com.dub.app.class.termNo",
								termCode);
					tabletCoReqClassesScreen.putExtra("track", "CoRequisite");
					// Request code 2013 is shared with the swap flow; onActivityResult tells the
					// two answers apart by their result code.
					startActivityForResult(tabletCoReqClassesScreen, 2013);
					EventTracker.getInstance()
							.trackEventName("CoRequisite");
				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Swap counterpart of startCoReqCheck, with the same relatedCount and waitlist checks. A yes
	 * to the waitlist question, or no question at all, continues with startSwapFlow.
	 */
	private void checkSwapRestrictions() {

		alertShown = EnrollmentTasks.isWaitlisted(currentClass);
		String relClassCount = currentClass.getString((Object) "relatedCount");
		boolean twoCoReqFlag = false;
		if (!StringUtils.isEmpty(relClassCount)) {
			try {
				if (Integer.parseInt(relClassCount) > 1) {
					twoCoReqFlag = true;
				}
			} catch (NumberFormatException e) {
			}
		}

		if (twoCoReqFlag) {
			showMessageDialog(getString(R.string.two_coreq_restriction_msg));

		} else if (alertShown && EnrollmentTasks.canWaitlist(currentClass)) {

			confirmDialog = DialogFactory.createConfirmDialog(this, currentClass.getDisplayName() + " "
					+ getString(R.string.waiting_confirmation_msg) + "?", getString(R.string.yes),
					getString(R.string.no), swapConfirmListener);
			confirmDialog.show();

		} else {
			startSwapFlow();

		}

	}

	/**
	 * Swap counterpart of enrollWithCoReq. It copies currentClass into AppState.currentSwapClass
	 * and reads the same four flags from it. With none set, SwapScreen opens directly under
	 * request 2113; otherwise TabletCoReqClassesScreen opens in mode "SW" under 2013, and a result
	 * of 1100 from it opens SwapScreen with the chosen co-requisite.
	 */
	private void startSwapFlow() {
		try {
			if (currentClass != null) {
				boolean request = false;
				boolean related = false;
				boolean course = false;
				boolean classesAutoEnroll = false;
				AppState.currentSwapClass = new ClassSection(currentClass.getData());
				String hasRelatedEnroll = AppState.currentSwapClass.getString((Object) "hasRelatedEnrollClasses");
				String autoEnrollEnabled = AppState.currentSwapClass.getString((Object) "autoEnrollEnabled");

				if (!StringUtils.isEmpty(AppState.currentSwapClass.getString((Object) "relatedClassNo"))
						&& (!StringUtils.isEmpty(autoEnrollEnabled)
								|| !StringUtils.isEmpty(hasRelatedEnroll))) {
					// related class: use its auto enroll and related enroll flags
					if (!StringUtils.isEmpty(autoEnrollEnabled) && autoEnrollEnabled.contains("Y"))
						course = true;
					else if (!StringUtils.isEmpty(hasRelatedEnroll) && hasRelatedEnroll.contains("Y"))
						related = true;
				} else {
					// collect the record types of the class auto enroll list
					String listAttrName = "classAutoEnrollList";
					Object[] list = AppState.currentSwapClass.getArray(listAttrName);
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							Hashtable hashtable = (Hashtable) list[i];
							String recordType = null;
							if (hashtable != null) {
								recordType = (String) hashtable.get("recordType");
								if (StringUtils.isEmpty(recordType))
									continue;
								if (recordType.equalsIgnoreCase("AUTO"))
									course = true;
								else if (recordType.equalsIgnoreCase("COURSE"))
									request = true;
								else if (recordType.equalsIgnoreCase("CLASS"))
									classesAutoEnroll = true;
								else if (recordType.equalsIgnoreCase("RELATED"))
									related = true;
							}
						}
					}
				}

				if (!request && !classesAutoEnroll && !related && !course) {
					// If course doesn't have corequisites then launch the
					// swap summary page

					Intent swapScreen = swapScreenIntent(null);
					swapScreen.putExtra("track", "Swap Summary");
					// Only the class to add is sent, because swapScreenIntent leaves the
					// co-requisite null.
					startActivityForResult(swapScreen, 2113);

				} else {

					// For the second time around free up the search command
					// state.
					TabletCoReqClassesScreen.clearState();
					// The co-requisite screen receives the class being added through
					// AppState.coReqClass.
					AppState.coReqClass = new ClassList.ClassItem(AppState.currentSwapClass.getData());

					Intent tabletCoReqClassesScreen = new Intent(this,
							TabletCoReqClassesScreen.class);
					tabletCoReqClassesScreen.putExtra("com.dub.app.class.enroll",
							"SW");
					if (!related && !course) {
						// no related or auto enrollment: show all corequisites
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_secondtitle",
								getString(R.string.enroll_top_msg_all_corequisites));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.coreq_search_result_statement));
					} else {
						// related or auto enrollment: show the course
						// components
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen
								.putExtra(
										"com.dub.app.banner_secondtitle",
										getString(R.string.enroll_top_msg_course_mcomponents));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.enroll_low_msg_course_mcomponents));
					}

					if (!StringUtils.isEmpty(termCode))
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.class.termNo", termCode);
					tabletCoReqClassesScreen.putExtra("track", "CoRequisite");

					startActivityForResult(tabletCoReqClassesScreen, 2013);
					EventTracker.getInstance()
							.trackEventName("CoRequisite");

				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Enrolls every class in selectedClasses with one request. The keys are joined with commas in
	 * the map's iteration order, so keys K1 and K2 give "K1,K2". The waitlist flag is true if any
	 * selected class is waitlisted, and the last class iterated supplies institution and term.
	 * With an empty map, the null list string throws inside the try and nothing is sent.
	 */
	private void enrollSelectedClasses() {
		try {

			// Build record numbers comma separated string
			String crseListStr = null;
			Iterator<Map.Entry<String, ClassSection>> iter = selectedClasses
					.entrySet().iterator();
			ClassSection currClassRecord = null;
			boolean showDrop = false;
			while (iter.hasNext()) {
				Map.Entry<String, ClassSection> mEntry = (Map.Entry<String, ClassSection>) iter
						.next();
				crseListStr = (crseListStr == null) ? mEntry.getKey()
						: crseListStr + "," + mEntry.getKey();
				currClassRecord = (ClassSection) mEntry.getValue();
				if (EnrollmentTasks.isWaitlisted(currClassRecord))
					showDrop = true;
			}
			// The trim only matters when the last key itself ends with a comma, since the join
			// never adds a trailing one.
			crseListStr = crseListStr.endsWith(",") ? crseListStr.substring(0,
					(crseListStr.length() - 1)) : crseListStr;

			// Enroll all selected classes
			new EnrollmentAddTask(this, confirmDialog, academicCareer,
					currClassRecord, crseListStr, showDrop).execute();

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Drops every class in selectedClasses with one request, joined the same way as in
	 * enrollSelectedClasses. The Enrollment built from the last class iterated supplies
	 * institution and term, and no related class is sent.
	 */
	private void sendSelectedClassesRequest() {
		try {

			// Build record numbers commas separated string
			String crseListStr = null;
			Iterator<Map.Entry<String, ClassSection>> iter = selectedClasses
					.entrySet().iterator();
			ClassSection currClassRecord = null;
			while (iter.hasNext()) {
				Map.Entry<String, ClassSection> mEntry = (Map.Entry<String, ClassSection>) iter
						.next();
				crseListStr = (crseListStr == null) ? mEntry.getKey()
						: crseListStr + "," + mEntry.getKey();
				currClassRecord = (ClassSection) mEntry.getValue();
			}
			crseListStr = crseListStr.endsWith(",") ? crseListStr.substring(0,
					(crseListStr.length() - 1)) : crseListStr;

			// multiple drop request
			Enrollment enrollment = new Enrollment(currClassRecord.getData());
			new EnrollmentDropTask(this, confirmDialog, academicCareer,
					enrollment, crseListStr, null).execute();

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Removes every class in selectedClasses from the cart with one request. The career is the
	 * last iterated class's acadCareer, or the career from AppState.careerInfo when that is empty.
	 */
	private void sendShoppingCartRemoveRequest() {
		try {

			// Build record numbers comma separated string
			String crseListStr = null;
			Iterator<Map.Entry<String, ClassSection>> iter = selectedClasses
					.entrySet().iterator();
			ClassSection currClassRecord = null;
			while (iter.hasNext()) {
				Map.Entry<String, ClassSection> mEntry = (Map.Entry<String, ClassSection>) iter
						.next();
				crseListStr = (crseListStr == null) ? mEntry.getKey()
						: crseListStr + "," + mEntry.getKey();
				currClassRecord = (ClassSection) mEntry.getValue();
			}
			crseListStr = crseListStr.endsWith(",") ? crseListStr.substring(0,
					(crseListStr.length() - 1)) : crseListStr;

			// fall back to the current career when the class has none
			String career = (String) currClassRecord.get("acadCareer");
			if (StringUtils.isEmpty(career))
				career = AppState.careerInfo.getCareer();

			// multiple remove request
			new MultiShoppingCartRemoveTask(this, confirmDialog,
					academicCareer, currClassRecord, crseListStr, career)
					.execute();

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Gives the row to scroll to after a later search page is appended: the first row of the last
	 * page. With pageSize 30, 60 rows give 30 and 95 rows give 90 (3 full pages and 5 left over).
	 * 30 rows or fewer give 0, and 0 rows give -1, which the caller treats as no scroll.
	 */
	private int computeScrollStep(int totalRecords) {
		int ret = 0;

		if (totalRecords > pageSize) {
			int pages = totalRecords / pageSize;
			int mod = totalRecords % pageSize;
			if (pages != 0) {
				if (mod == 0) {
					ret = pageSize * (pages - 1);
				} else {
					ret = pageSize * pages;
				}
			} else {
				ret = pageSize;
			}
		} else {
			if (totalRecords == 0) {
				ret = -1;
			} else {
				ret = 0;
			}
		}

		return ret;
	}

	/**
	 * Builds a message from the header line followed by each non-empty server message on its own
	 * line. If the message list cannot be read as a HashtableList, the default text replaces the
	 * whole message. Example: header "H" with messages "a" and "" gives "H\na\n".
	 */
	private String buildResponseMessage(Hashtable response,
			String componentHeader, String def) {
		String serverMessage = componentHeader + "\n";
		try {

			HashtableList responseList = (HashtableList) response
					.get("responseMessage");

			if (responseList != null) {
				for (int i = 0; i < responseList.size(); i++) {
					String error = (String) responseList.get(i);
					if (!StringUtils.isEmpty(error))
						serverMessage += error + "\n";
				}
			}
		} catch (Exception ex) {
			serverMessage = def;
			ThrowableExtension.printStackTrace(ex);
		}

		return serverMessage;
	}

	// ------------------------------- ACTION MENU
	// -------------------------------
	private void showActionMenu(View view) {
		this.widget = ActionMenu.create(this);
		List menuItems = new ArrayList();
		if (viewMode.equalsIgnoreCase("E")) {

			if (!hasPlanner) {
				String parentFlag = null;
				if (AppState.userInfo != null
						&& !StringUtils.isEmpty(parentFlag = AppState.userInfo
								.getString((Object) "isParent"))) {
					if (!StringUtils.isEmpty(parentFlag)) {
						if (parentFlag.equals("Y")) {
							menuItems.add(getString(R.string.drop_class_enrollment));
						}
					}
				} else
					menuItems.add(getString(R.string.drop_class_enrollment));
			} else {
				if (!selectedClasses.isEmpty()) {
					menuItems.add(getString(R.string.drop_class_enrollment));
					if (selectedClasses.size() == 1) {
						menuItems.add(getString(R.string.swap_class_enrollment));
					}
				} else {
					menuItems.add(getString(R.string.drop_class_enrollment));
					menuItems.add(getString(R.string.swap_class_enrollment));
				}
			}
		} else {

			if (viewMode.equalsIgnoreCase("P")) {
				menuItems.add(getString(R.string.enroll));
				if (shoppingCartEnabled)
					menuItems.add("Add To Shopping Cart");
				// Menu widths are fixed per mode: 330 for the longer remove label and 310
				// otherwise.
				this.widget.setWidth(310);
			} else if (viewMode.equalsIgnoreCase("SC")) {
				menuItems.add(getString(R.string.enroll));
				menuItems.add("Remove From Shopping Cart");
				this.widget.setWidth(330);
			} else if (viewMode.equalsIgnoreCase("S")) {
				menuItems.add(getString(R.string.enroll));
				if (shoppingCartEnabled)
					menuItems.add("Add To Shopping Cart");
				this.widget.setWidth(310);
			}
		}

		if (menuItems.size() > 0) {
			String[] menuItemsArray = (String[]) menuItems.toArray(new String[0]);
			this.widget.setItems(menuItemsArray);
			this.widget.show(view);
		}

	}


	// ------------------------------- START BACKGROUND TASKS
	// -------------------------------
	private void openPlannerSearch(ClassSearchCriteria searchCriteria) {
		Hashtable searchParameters = new Hashtable();

		String instName = "institution";
		searchParameters.put(instName, EnrollmentScreen.getInstitution());
		if (AppState.careerInfo != null && AppState.careerInfo.getCareer() != null) {
			searchParameters.put("acadCareer", AppState.careerInfo.getCareer());
		}

		String cName = null;
		String cValue = null;

		cName = "termNo";
		cValue = searchCriteria.getString((Object) "termNo");
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);
		else if (!StringUtils.isEmpty(termCode)) {
			searchParameters.put(cName, termCode);
		}

		cName = "courseId";
		cValue = searchCriteria.getCourseId();
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);

		cName = "catalogNo";
		cValue = searchCriteria.getCatalogNo();
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);

		cName = "subject";
		cValue = searchCriteria.getSubject();
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);

		cName = "classType";
		cValue = "Y";
		searchParameters.put(cName, cValue);

		// A new parameter document replaces the previous one on every search.
		AppState.searchParameters = new JsonDocument(new Hashtable());
		try {
			AppState.searchParameters.put("searchparameters",
					searchParameters);
		} catch (Throwable t) {
			ThrowableExtension.printStackTrace(t);
		}

		Log.e("AppDebug", " Planner Search Criteria == "
				+ AppState.searchParameters.toString());

		ConfigNode node = ConfigManager.getConfig();
		// With no term code yet, the career info's term is used for the search and kept as
		// termCode.
		if (StringUtils.isEmpty(termCode)) {
			termCode = AppState.careerInfo.getTermNo();
		}

		// academicCareer is refreshed from config before the task starts.
		academicCareer = node.getString("url");
		new ClassSearchTask(this, academicCareer, termCode, true).executeOnExecutor(
				BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Final step of the load chain. Only a required login without a cached password acts here,
	 * through runPendingLogout.
	 */
	public class AuthCheckTask extends EnrollmentTasks.AuthBaseTask {
		public AuthCheckTask(Context context, String url, String termNo) {
			super(context, url, termNo);
		}

		protected void handleAuthResult(AuthRecord[] results) {
			if ((TabletEnrollmentScreen.authRequired) && (StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password")))) {
				TabletEnrollmentScreen.this.runPendingLogout();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAuthResult((AuthRecord[]) result);
		}
	}
    public static Dialog activeDialog;
    private static boolean enrollmentsLoaded;
    /**
     * Header title; its tag holds the key of the shown term in AppState.termMap, and the arrow
     * buttons step from that key.
     */
    private TextView termTitleView;
    /**
     * The view with id sidebar_header_next_view_id, used as the next-term arrow; it is enabled
     * only when a later term exists.
     */
    private ImageView filterIcon;

    /**
     * Moves the term selection by direction (-1, 0 or 1) through the term keys sorted with
     * TermComparator, then reloads. The current key is termTitle, or the first key when empty, and
     * a key not found counts as index 0. Stepping past the end stays put; stepping before the
     * first term changes only the arrow tint. With keys T1, T2, T3: T2 and +1 gives T3 with next
     * disabled, T3 and +1 stays on T3, and T1 and -1 changes nothing.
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
            if (items.length <= newIdx) {
                newIdx = selIdx;
            }
            if (newIdx > -1) {
                String selectedTerm = items[newIdx];
                // Each arrow is enabled only where a neighbouring term exists.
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
                    // refreshTermData then loads the enrollments of the chosen term.
                    refreshTermData();
                }
            }
        } else {
            prevButton.setEnabled(false);
            filterIcon.setEnabled(false);
        }
        tintNavigationIcons();
    }

    /**
     * Requests page selectionIndex and returns true when fewer than pageIndex rows are loaded;
     * otherwise it starts nothing and returns false. If starting the task throws, loadingMore is
     * cleared so a later scroll can try again.
     */
    private boolean loadMoreClasses(int selectionIndex, int count) {
        try {
            if (count < this.pageIndex) {
                new ClassSearchPageTask(this, this.academicCareer, this.termCode, true, selectionIndex).execute();
                return true;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            loadingMore = false;
        }
        return false;
    }

    /**
     * Renders a class's details as HTML in the detail WebView. Fields and labels come from the
     * enrollment_details column map, and ClassDataHelper.buildLabel builds each value. A kind 1
     * field becomes the underlined header instead, "note" fields turn newlines into breaks, and
     * values with "||" are split into lines under one label. For example, label L with value
     * "A||B" gives a bold underlined "L:" followed by A and B on separate lines.
     */
    private void showEnrollmentDetails(ClassSection section) {
        try {
            TextView header;
            boolean isWaitlisted = false;
            // In "E" mode waitlisting comes from the selected enrollment's status "W"; in other
            // modes it comes from the class itself, and only while a class is selected.
            if (viewMode.equalsIgnoreCase("E")) {
                if (AppState.selectedEnrollment != null) {
                    String enrollmentStatus = AppState.selectedEnrollment.getAttribute((Object) "enrollmentStatus");
                    isWaitlisted = (!StringUtils.isEmpty(enrollmentStatus) && enrollmentStatus.equalsIgnoreCase("W"));
                }
            } else if (this.selectedClass != null) {
                isWaitlisted = EnrollmentTasks.isWaitlisted(section);
            }
            // All three waitlist views are hidden first, so a previous class's indicator does not
            // remain.
            findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
            findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
            findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.GONE);
            if (isWaitlisted) {
                findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.waitlist_separator_id).setVisibility(View.VISIBLE);
                findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.VISIBLE);
            }
            String htmlBody = "<html><head></head><body><font color=\"#616161\"><br/>";
            Map<Integer, ArrayList<ClassDataHelper.Entry>> uiFields = ClassDataHelper.loadColumnMap(this, R.raw.enrollment_details);
            for (Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> entry : uiFields.entrySet()) {
                ArrayList<ClassDataHelper.Entry> lineFields = entry.getValue();
                if (lineFields != null) {
                    for (ClassDataHelper.Entry d : lineFields) {
                        String displayValue = ClassDataHelper.buildLabel(this, new Enrollment(section.getData()), d, false);
                        if (!StringUtils.isEmpty(displayValue)) {
                            if (d.format.equalsIgnoreCase("note")) {
                                displayValue = displayValue.replace("\n", "<br>");
                            }
                            if (d.kind == 1) {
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
            // JavaScript stays off, and the long-click listener consumes long presses on the
            // details.
            data.getSettings().setJavaScriptEnabled(false);
            data.setFocusableInTouchMode(false);
            data.setOnLongClickListener(this);
            data.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Cart-mode counterpart of selectTerm, with the same stepping over sorted term keys. Instead
     * of refreshTermData it sets alertShown and starts CartRefreshTask, whose "SC" callback
     * reloads enrollments and rebuilds the cart view.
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
        tintNavigationIcons();
    }

    /**
     * Selects the first enrollment whose course id equals courseID or whose uniqueId equals
     * uniqueID, ignoring case; empty arguments never match. Resetting item after each miss leaves
     * it null when nothing matches. Only in "E" mode does a match become
     * AppState.selectedEnrollment and have its details loaded.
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
     * Shows the success dialog for a finished action, naming AppState.lastActionClass, and then
     * clears that field. "drop", "addsc", "dropsc" and "add" each have a message. "add" uses the
     * waitlist message when the class is waitlisted and appends the warning text when warning is
     * true. Other actions show nothing, and nothing happens while lastActionClass is null; OK runs
     * okListener.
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
                msg = EnrollmentTasks.isWaitlisted(AppState.lastActionClass) ? getString(R.string.add_success_wailist_msg) : msg;
                msg += "\n" + AppState.lastActionClass.getDescription();
                msg = warning ? msg + ". " + getString(R.string.added_with_warning_msg) : msg;
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, msg, getString(R.string.ok), null, okListener);
                confirmDialog.show();
            }
            AppState.lastActionClass = null;
        }
    }

    /**
     * Loads and shows a class's details without the swap check.
     */
    private void loadClassDetail(ClassSection selAssignment) {
        Enrollment section = new Enrollment(selAssignment.getData());
        ClassDetailTask task = new ClassDetailTask(TabletEnrollmentScreen.this, section, false, false);
        task.execute();
    }

    /**
     * Direction 0 keeps the named term and reloads its enrollments.
     */
    private void selectTermByName(String term) {
        selectTerm(term, 0);
    }

    /**
     * Planner-mode counterpart of selectTerm. It clears AppState.classCache, marks
     * classesChangePending and starts ClassSectionsTask for the chosen term, whose "P" callback
     * reloads enrollments and rebuilds the planner view.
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
                classesChangePending = true;
                AppState.currentTerm = AppState.termMap.get(selectedTerm);
                if (AppState.currentTerm != null && !StringUtils.isEmpty(AppState.currentTerm.getTermCode())) {
                    termCode = AppState.currentTerm.getTermCode();
                }
                if (AppState.currentTerm != null) {
                    String name = AppState.currentTerm.getTermName();
                    termTitleView.setText(name == null ? selectedTerm : name);
                    termTitleView.setTag(selectedTerm);
                    ClassSectionsTask task = new ClassSectionsTask(this, academicCareer, getEnrollmentInstitution(), AppState.currentTerm.getCareer(), termCode, true);
                    task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            }
        } else {
            prevButton.setEnabled(false);
            filterIcon.setEnabled(false);
        }
        tintNavigationIcons();
    }

    /**
     * Finds the enrollment whose class number equals the section's relatedClassNo, ignoring case,
     * and returns a new ClassSection built from its data. Returns null when relatedClassNo is
     * empty, when no enrollment matches, or when reading the value throws.
     */
    private ClassSection findRelatedClass(ClassSection section) {
        try {
            String relatedClassNo = (String) section.getValue("relatedClassNo");
            if(!StringUtils.isEmpty(relatedClassNo)) {
                for(Enrollment enrollment : AppState.enrollments) {
                    String classNo = enrollment.getClassNo();
                    if(!StringUtils.isEmpty(classNo) && classNo.equalsIgnoreCase(relatedClassNo)) {
                        return new ClassSection(enrollment.getData());
                    }
                }
            }
        }  catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Updates only the header and the arrows for the given term key, without moving or loading; a
     * key not found selects the first sorted term.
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
        tintNavigationIcons();
    }

    /**
     * Plain message with an OK button; dismissListener reloads the enrollments or the cart when OK
     * is pressed.
     */
    private void showMessageDialog(String message) {
        confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, message, getString(R.string.ok), null, dismissListener);
        confirmDialog.show();
    }

    /**
     * Switches to the enrolled classes list: resets paging, shows all header buttons and the term
     * arrows, hides the other lists, and clears selectedClass and the selected enrollment. Coming
     * from search or planner mode it restores AppState.plannerTerm as the current term. With
     * enroll true, the first enrollment is selected and its details loaded, or a no-classes
     * message naming the term is shown; with false, the list is only redrawn.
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
        // Redrawing also copies AppState.enrollments into the adapter again.
        enrolledAdapter.notifyDataSetChanged();
        if(enroll) {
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
     * Shows an information dialog that a Timer closes after 4500 milliseconds.
     */
    private void showTimedMessage(String message) {
        confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, message, R.drawable.action_information);
        confirmDialog.show();
        // Held here, so the timer closes this dialog even after confirmDialog is cleared or replaced.
        final Dialog timedDialog = confirmDialog;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timedDialog.dismiss();
                timer.cancel();
            }
        }, 4500);
    }

    /**
     * Switches the detail panel between its progress view and its content. True shows the spinner
     * and the loading text; false shows the content, sets the text to the no-courses message and
     * hides it. Nothing happens while the activity is finishing, and any exception is printed.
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
     * Reads the enrollment institution from AppCache the first time it is needed and keeps it in
     * AppState; an empty value is read again on the next call. onCreate starts EnrollmentLoadTask2
     * when the result is blank.
     */
    public static String getEnrollmentInstitution() {
        if (StringUtils.isEmpty(AppState.enrollmentInstitution)) {
            AppState.enrollmentInstitution = AppCache.getInstance().getValue("com.dub.app.vanilla.enrollment_institution");
        }
        return AppState.enrollmentInstitution;
    }

    /**
     * Adds the progress footer while a later page loads and removes it when the page arrives.
     */
    private void setFooterVisible(boolean isVisible) {
        if (searchResultsList != null) {
            if (isVisible) {
                searchResultsList.addFooterView(loadMoreFooter);
            } else {
                searchResultsList.removeFooterView(loadMoreFooter);
            }
        }
    }

    /**
     * Joins the descriptions of every selected class with ",\n", so A and B give "A,\nB". With an
     * empty map, the endsWith call on null throws inside the try and null is returned. The
     * multi-class tasks call it before clearing selectedClasses, since it reads that map.
     */
    private static String joinClassDescriptions() {
        String descriptions = null;
        try {
            Iterator<?> iterator = selectedClasses.entrySet().iterator();
            while (iterator.hasNext()) {
                @SuppressWarnings("unchecked") Map.Entry<String, ClassSection> entry = (Map.Entry<String, ClassSection>) iterator.next();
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

	/**
	 * Set after returning from the search, co-requisite and swap screens.
	 */
	private static boolean needsRefresh;
	/**
	 * Number of loads currently showing the header progress; it changes only under lock.
	 */
	private int loadingCount;

	/**
	 * Sizes the bottom tab containers. The count starts at 4 with the cart or 3 without, minus one
	 * each for a missing planner and a missing scheduler, and each shown container gets an equal
	 * weight. Example: cart on, planner off and scheduler on give 3 and weight 0.33; only search
	 * left gives 1 and weight 1.0. Disabled containers get zero weight, and all get zero when
	 * enrollmentVisible is false.
	 */
	private void updateColumnLayout() {
		LinearLayout.LayoutParams zeroParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		int visibleCount = shoppingCartEnabled ? 4 : 3;
		if (!hasPlanner) {
			visibleCount -= 1;
		}
		if (!collegeSchedulerEnabled) {
			visibleCount -= 1;
		}

		float weight;
		switch (visibleCount) {
		case 4:
			weight = 0.25f;
			break;
		case 3:
			weight = 0.33f;
			break;
		case 2:
			weight = 0.5f;
			break;
		case 1:
		default:
			weight = 1.0f;
			break;
		}

		LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
		LinearLayout.LayoutParams activeParams = enrollmentVisible ? weightParams
				: new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 0);
		findViewById(R.id.enrollment_search_container_id).setLayoutParams(
				activeParams);

		if (!shoppingCartEnabled) {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(zeroParams);
		} else {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(activeParams);
		}
		if (!hasPlanner) {
			findViewById(R.id.enrollment_planner_container_id).setLayoutParams(
					zeroParams);
		} else {
			findViewById(R.id.enrollment_planner_container_id)
					.setLayoutParams(activeParams);
		}
		if (!collegeSchedulerEnabled) {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(zeroParams);
		} else {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(activeParams);
		}

		// Header buttons then follow the state: only the middle one shows when enrollment is
		// hidden, all show when classes are enrolled, and otherwise the first is hidden.
		if (!enrollmentVisible) {
			setHeaderButtonsVisible(false, true, false);
			findViewById(R.id.enrollment_planner_buttom_id).setVisibility(
					View.GONE);
			findViewById(R.id.enrollment_shoppingcart_buttom_id)
					.setVisibility(View.GONE);
		} else if (AppState.enrolledClasses.size() > 0) {
			setHeaderButtonsVisible(true, true, true);
		} else {
			setHeaderButtonsVisible(false, true, true);
		}
	}

	/**
	 * True when the class has an auto-enroll list at all, even an empty one, or when hasAutoEnroll
	 * or hasRelatedEnrollClasses contains "Y"; && binds tighter than ||. onCheckboxClicked lets
	 * such a class be selected only alone.
	 */
	protected boolean isAutoEnrollClass(ClassSection cls) {
		Object[] autoEnroll = cls.getArray("classAutoEnrollList");
		String hasAutoEnroll = cls.getString((Object) "hasAutoEnroll");
		String hasRelatedEnroll = cls.getString((Object) "hasRelatedEnrollClasses");

		return autoEnroll != null
				|| !StringUtils.isEmpty(hasAutoEnroll)
				&& hasAutoEnroll.contains("Y")
				|| !StringUtils.isEmpty(hasRelatedEnroll)
				&& hasRelatedEnroll.contains("Y");
	}

	/**
	 * Loads enrollments for the selected term. With no term code and no current term id, it shows
	 * a no-classes message and stops. Otherwise it fills AppState.selectedTerm if needed, starts
	 * the attribute load while attributeMap is empty, and checks the term's Appointment:
	 * enrollments load unless the appointment start is still in the future, in which case the
	 * start date and time are shown instead.
	 */
	private void refreshTermData() {
		enrollmentVisible = true;
		findViewById(R.id.enrollment_planner_buttom_id)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.enrollment_shoppingcart_buttom_id).setVisibility(
				View.VISIBLE);
		if (StringUtils.isEmpty(termCode)
				&& (AppState.currentTerm == null || StringUtils
						.isEmpty(AppState.currentTerm.getId()))) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			clearOnLoad = false;
			if (emptyMessageView != null) {
				String message = getString(R.string.msg_no_enrollment_term);
				if (AppState.selectedTerm != null) {
					message = AppState.selectedTerm.getName();
				}
				emptyMessageView
						.setText(getString(R.string.msg_no_enrollment_classes)
								+ " " + message);
			}
			emptyContainer.setVisibility(View.VISIBLE);
			return;
		}
		// The term code wins; the current term's id is only a fallback.
		final String term = termCode != null ? termCode : AppState.currentTerm
				.getId();
		if (StringUtils.isEmpty(termCode)) {
			termCode = term;
		}
		if (AppState.selectedTerm == null) {
			AppState.selectedTerm = AppState.currentTerm;
		}
		if (attributeMap.isEmpty()) {
			new ClassAttributesTask(this, academicCareer, getEnrollmentInstitution(), termCode, false).executeOnExecutor(
					BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

		@SuppressWarnings("unchecked")
		Hashtable<String, String> appointment = (Hashtable<String, String>) AppState.selectedTerm
				.getField("Appointment");
		if (appointment != null) {
			// Start and end are parsed as milliseconds, and an end of 0 is replaced by start plus
			// a fixed offset.
			long start = CommonUtil.parseDate((String)appointment.get("startEnable"));
			long end = CommonUtil.parseDate((String)appointment.get("end"));

			if (end == 0L) {
				end = start + 1778065408L;
			}

			// The two loading branches together cover any time after start, so only a start still
			// in the future blocks the load. Example: a start tomorrow shows the date message,
			// while a start yesterday with an end last week still loads.
			if (System.currentTimeMillis() > start
					&& System.currentTimeMillis() <= end) {
				new EnrollmentLoadTask(this, academicCareer, term, isCoReqOnly)
						.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
								(Void) null);
			} else {
				String date = "";
				String time = "";

				if (System.currentTimeMillis() > start) {
					new EnrollmentLoadTask(this, academicCareer, term, isCoReqOnly)
							.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
									(Void) null);
				}
				else {
					// The date as MM/dd/yyyy and the time as hh:mm a, or HH:mm a when the device
					// uses 24-hour time, fill the {0} and {1} slots of the message.
					SimpleDateFormat sdf = new SimpleDateFormat();
					sdf.applyPattern("MM/dd/yyyy");
					date = sdf.format(new Date(start));
					date = sdf.format(new Date(start));
					new DateFormat();
					boolean is24Hour = android.text.format.DateFormat
							.is24HourFormat(this);
					sdf.applyPattern("hh:mm a");

					if (is24Hour) {
						sdf.applyPattern("HH:mm a");
					}

					time = sdf.format(new Date(start));

					if (emptyMessageView != null) {
						emptyMessageView
								.setText(getString(R.string.msg_enrollment_date)
										.replace("{0}", date).replace("{1}",
												time));
					}

					classesList.setVisibility(View.GONE);
					emptyContainer.setVisibility(View.VISIBLE);

					enrollmentVisible = true;
					updateColumnLayout();
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
					return;
				}
			}
		} else {
			new EnrollmentLoadTask(this, academicCareer, term, isCoReqOnly)
					.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
							(Void) null);
		}
	}

	/**
	 * Switches to the planner: resets paging and every selection, marks the planner tab and shows
	 * the details panel. Coming from search mode, the header shows the planner title with the
	 * selected term's name. With planned courses the first is selected and its offered classes
	 * searched into the grid; without any, the details are hidden and a no-planner message is
	 * shown.
	 */
	private void showPlannerView() {
		currentPage = 1;
		pageIndex = 0;
		loadingMore = false;

		classesList.setVisibility(View.GONE);
		setHeaderButtonsVisible(false, false, true);
		classListContainer.setVisibility(View.GONE);
		detailsContainer.setVisibility(View.VISIBLE);
		prevButton.setVisibility(View.VISIBLE);
		filterIcon.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.GONE);
		selectedPosition = -1;
		selectedClass = null;
		currentClass = null;
		selectedPlan = null;

		if (viewMode.equalsIgnoreCase("S") && AppState.currentTerm != null) {
			termCode = AppState.selectedTerm.getId();
			String termName = AppState.selectedTerm.getName();
			termTitleView
					.setText(termName != null ? getString(R.string.enrollment_planner_title)
							+ " : " + termName
							: getString(R.string.enrollment_planner_title));
			termTitleView.setTag(termCode);
		}

		findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
		findViewById(R.id.enrollment_planner_buttom_id).setSelected(true);
		findViewById(R.id.enrollment_shoppingcart_buttom_id)
				.setSelected(false);
		((ListView) findViewById(R.id.enrollment_search_classes_list_id))
				.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id))
				.setVisibility(View.GONE);
		classesAdapter.notifyDataSetChanged();

		viewMode = "P";

		ListView plannerList = (ListView) findViewById(R.id.enrollment_planner_classes_list_id);

		if (planAdapter.getCount() > 0) {
			plannerList.setVisibility(View.VISIBLE);
			selectedPlan = (PlanItem) planAdapter.getItem(0);
			showPlanDetails(selectedPlan);
		} else {
			plannerList.setVisibility(View.GONE);
			planAdapter.notifyDataSetChanged();
			detailsContainer.setVisibility(View.GONE);
			if (emptyMessageView != null) {
				emptyMessageView.setText("             "
						+ getString(R.string.enrollment_no_planner_msg));
			}
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Forgets every pending progress request by setting the count to zero, before a reload that
	 * follows another screen's answer.
	 */
	@Override
	protected void resetProgress() {
		synchronized (lock) {
			loadingCount = 0;
		}
	}

	/**
	 * Counts nested loads: the header indicator appears when the count reaches 1 and hides when it
	 * returns to 0. Example: two loads start (1, then 2) and the indicator shows at 1; the first
	 * ends (1) and it stays; the second ends (0) and it hides. The view is looked up only once.
	 */
	@Override
	public void setProgressVisible(boolean visible) {
		synchronized (lock) {
			loadingCount += (visible ? 1 : -1);
		}
		if (headerProgress == null) {
			headerProgress = findViewById(R.id.header_progress_id);
		}

		if (loadingCount == 1) {
			headerProgress.setVisibility(View.VISIBLE);
		} else {
			if (loadingCount == 0) {
				headerProgress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isLoading() {
		return loadingCount != 0;
	}

	/**
	 * Clears the saved auth password preference and records a page view with the intent's track
	 * extra; failures are printed.
	 */
	@Override
	public void runPendingLogout() {
		try {
			AppState.setPref(this,
					"com.dub.app.auth_password", null);

			if (AppState.tracker != null) {
				AppState.tracker
						.trackPage(getIntent().getStringExtra("track"));
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * The normal finish is skipped whenever interceptFinish returns true; the back key and the
	 * header back button call super.finish to avoid this check.
	 */
	@Override
	public void finish() {
		if (!interceptFinish()) {
			super.finish();
		}
	}

	/**
	 * Reloads the enrolled classes of termCode. It clears AppState.enrolledClasses and the paging,
	 * finds the banner in AppState.terms whose id matches termCode ignoring case (or takes the
	 * current term when termCode is empty), then applies the same appointment test as
	 * refreshTermData before starting EnrollmentLoadTask with its last argument true.
	 */
	public void refreshEnrollment() {
		enrollmentVisible = true;
		currentPage = 1;
		pageIndex = 0;
		loadingMore = false;
		AppState.enrolledClasses.clear();

		if (enrolledAdapter != null) {
			enrolledAdapter.notifyDataSetChanged();
		}

		classListContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);

		if (!StringUtils.isEmpty(termCode)) {
			AppState.selectedTerm = null;
			for (int i = 0; i < AppState.terms.size(); i++) {
				BannerResponse.Banner term = AppState.terms
						.get(i);

				if (term.getId().equalsIgnoreCase(termCode)) {
					AppState.selectedTerm = term;
					break;
				}
			}
		} else {
			if (AppState.selectedTerm == null) {
				AppState.selectedTerm = AppState.currentTerm;
			}
			termCode = AppState.selectedTerm.getId();
		}

		findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		Hashtable<String, String> appointment = (Hashtable<String, String>) AppState.selectedTerm
				.getField("Appointment");

		if (appointment != null) {

			long start = CommonUtil.parseDate((String)appointment.get("startEnable"));
			long end = CommonUtil.parseDate((String)appointment.get("end"));
			if (end == 0L) {
				end = start + 1778065408L;
			}
			if (System.currentTimeMillis() > start
					&& System.currentTimeMillis() <= end) {
				new EnrollmentLoadTask(this, academicCareer, termCode, true)
						.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
								(Void) null);
			} else {
				String date = "";
				String time = "";
				if (System.currentTimeMillis() > start) {
					new EnrollmentLoadTask(this, academicCareer, termCode, true)
							.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
									(Void) null);
				}

				else {
					SimpleDateFormat sdf = new SimpleDateFormat();
					sdf.applyPattern("MM/dd/yyyy");
					date = sdf.format(new Date(start));
					date = sdf.format(new Date(start));
					new DateFormat();
					boolean is24Hour = android.text.format.DateFormat
							.is24HourFormat(this);
					sdf.applyPattern("hh:mm a");
					if (is24Hour) {
						sdf.applyPattern("HH:mm a");
					}

					time = sdf.format(new Date(start));

					if (emptyMessageView != null) {
						emptyMessageView
								.setText(getString(R.string.msg_enrollment_date)
										.replace("{0}", date).replace("{1}",
												time));
					}
					emptyContainer.setVisibility(View.VISIBLE);

					enrollmentVisible = true;
					updateColumnLayout();
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
					return;
				}
			}
		} else {
			new EnrollmentLoadTask(this, academicCareer, termCode, true)
					.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
							(Void) null);
		}
	}

	/**
	 * With a pending cart change, it clears the flag and reloads the cart once. Otherwise it shows
	 * the number of AppState.cartItems on the badge and hides the badge at zero.
	 */
	void updateShoppingCartBadge() {
		if (AppState.cartRefreshPending) {
			AppState.cartRefreshPending = false;
			if (shoppingCartEnabled) {
				new CartRefreshTask(this, academicCareer, termCode, true)
						.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
								(Void) null);
			}
		} else {
			int count = AppState.cartItems.size();
			if (count == 0) {
				findViewById(R.id.shoppingcartCount).setVisibility(View.GONE);
			} else {
				findViewById(R.id.shoppingcartCount).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.shoppingcartCount))
						.setText("" + count);
			}
		}
	}

	/**
	 * True when any active network is reported.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		boolean isOnline = activeNetworkInfo != null;
		return isOnline;
	}

	/**
	 * Handles answers from the screens this one starts: 2013 from the co-requisite screen, 2113
	 * from SwapScreen, 2003 from the search screen and 4647 from the scheduler web screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2013:
			// From the co-requisite screen, 1100 goes on to SwapScreen with the chosen
			// co-requisite in AppState.swapClass, 1000 reloads the enrolled classes of the
			// selected term, and any other code changes nothing.
			if (resultCode != 1000) {
				if (resultCode == 1100) {
					Intent swapIntent = swapScreenIntent(AppState.swapClass);
					swapIntent.putExtra("track", "Swap Summary");
					startActivityForResult(swapIntent, 2113);
				}
				break;
			}
			resetProgress();
			selectedClasses.clear();
			termCode = AppState.selectedTerm.getId();
			AppState.currentTerm = AppState.selectedTerm;
			refreshTermSelection(termCode);
			showEnrollmentTab(false);
			refreshEnrollment();
			needsRefresh = true;
			break;
		// The swap ends whatever the answer; only 1000 reloads the enrollments.
		case 2113:
			swapInProgress = false;
			resetProgress();
			selectedClasses.clear();
			showEnrollmentTab(false);
			if (resultCode == 1000) {
				refreshEnrollment();
			}
			needsRefresh = true;
			break;
		// Returning from the scheduler clears cookies and refreshes the badge before the search
		// handling below.
		case 4647:
			SettingsScreen.clearCookies();
			AppState.settingsChanged = true;
			updateShoppingCartBadge();
			// continues with the class search result handling below
		case 2003:
			// A cancelled search also ends a swap.
			if (resultCode != 1000) {
				swapInProgress = false;
				break;
			}
			ConfigManager.refresh();
			// The term chosen on the search screen, or else the selected term's id.
			termCode = data.getStringExtra("com.dub.app.class.termNo");
			if (StringUtils.isEmpty(termCode)) {
				termCode = AppState.selectedTerm.getId();
			}
			// Results searched for a swap show the check boxes that pick the class to swap to.
			busy2 = swapInProgress;
			showSearchResults();
			AppState.currentTerm = AppState.selectedTerm;
			refreshTermSelection(termCode);
			// Page 1 of the results, which also opens the first result's details.
			new ClassSearchPageTask(this, academicCareer, termCode, true, 1).execute();
			needsRefresh = true;
			break;

		default:
			break;
		}
	}

	/**
	 * Back with a dialog open closes it and returns to the enrolled tab for the selected term.
	 * Otherwise the screen finishes through super.finish, avoiding interceptFinish. confirmDialog
	 * is cleared either way.
	 */
	@Override
	public void onBackPressed() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			showEnrollmentTab(false);
			selectTermByName(AppState.selectedTerm.getId());
		} else {
			super.finish();
		}
		confirmDialog = null;
	}

	/**
	 * Handles a row check box. Outside a swap, checking toggles the class in selectedClasses with
	 * two limits: an auto-enroll class per isAutoEnrollClass can only be chosen alone, and no
	 * class joins a single auto-enroll one; each refusal shows a timed warning. During a swap in
	 * "SC" or "S" mode, the checked class becomes the swap target and its details load with the
	 * swap check. Unchecking removes the class.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		Object tag = view.getTag();

		if (checked && tag != null) {
			String statement = getString(R.string.multi_enroll_warning_statement);
			if (viewMode.equalsIgnoreCase("E")) {
				statement = getString(R.string.multi_drop_warning_statement);
			}
			if (!swapInProgress) {
				ClassSection clsInfo;
				// Enrolled rows carry an Enrollment tag and other rows a ClassSection; both become
				// a ClassSection.
				if (tag instanceof Enrollment) {
					clsInfo = new ClassSection(
							((Enrollment) tag).getData());
				} else {
					clsInfo = (ClassSection) tag;
				}
				if (clsInfo.getKey() != null) {
					// Checking an already selected class removes it, so the map, not the box,
					// decides the state.
					if (selectedClasses.containsKey(clsInfo.getKey())) {
						selectedClasses.remove(clsInfo.getKey());
						// Nothing selected any more: fall back to the current class
						if (selectedClasses.isEmpty()) {
							AppState.currentEnrollment = new Enrollment(
									currentClass.getData());
						}
					} else if (isAutoEnrollClass(clsInfo)) {
						// Example: with A selected, checking auto-enroll class C shows the warning
						// and leaves only A; with nothing selected, C is added.
						if (!selectedClasses.isEmpty()) {
							showTimedMessage(statement);
						} else {
							selectedClasses.put(clsInfo.getKey(), clsInfo);
						}
					} else {
						// Example: with auto-enroll class C alone selected, checking regular class
						// D shows the co-requisite warning; with regular class A alone selected, D
						// is added.
						if (selectedClasses.size() == 1) {
							Map.Entry<String, ClassSection> previous = selectedClasses
									.entrySet().iterator().next();
							ClassSection previousCls = previous
									.getValue();

							if (isAutoEnrollClass(previousCls)) {
								String statementCoRq = getString(R.string.multi_coreq_enroll_warning_statement);
								if (viewMode.equalsIgnoreCase("E")) {
									statementCoRq = getString(R.string.multi_coreq_drop_warning_statement);
								}
								showTimedMessage(statementCoRq);
							} else {
								selectedClasses.put(clsInfo.getKey(), clsInfo);
							}
						} else {
							selectedClasses.put(clsInfo.getKey(), clsInfo);
						}
					}
				}

				// Redraws the list of the current mode after the map changed.
				if (viewMode.equalsIgnoreCase("E")) {
					if (enrolledAdapter == null) {
						return;
					}
					enrolledAdapter.notifyDataSetChanged();
				} else {
					if (shoppingCartAdapter == null) {
						return;
					}
					shoppingCartAdapter.notifyDataSetChanged();
				}
			} else {
				if (viewMode.equalsIgnoreCase("SC")
						|| viewMode.equalsIgnoreCase("S")) {
					// The swap target's details load with showSec true, and ClassDetailTask then
					// runs checkSwapRestrictions on the loaded class.
					selectedClass = (ClassSection) tag;
					Enrollment enrollment = new Enrollment(
							selectedClass.getData());
					new ClassDetailTask(this, enrollment, false, true).execute();
				}
			}
		} else if (tag != null) {
			ClassSection clsInfo;
			if (tag instanceof Enrollment) {
				clsInfo = new ClassSection(
						((Enrollment) tag).getData());
			} else {
				clsInfo = (ClassSection) tag;
			}

			if (clsInfo.getKey() != null) {
				if (selectedClasses.containsKey(clsInfo.getKey())) {
					selectedClasses.remove(clsInfo.getKey());
				}
				// Nothing selected any more: fall back to the current class
				if (selectedClasses.isEmpty()) {
					AppState.currentEnrollment = new Enrollment(
							currentClass.getData());
				}
			}
		}
	}


    /**
     * Runs through UrlFetchTask.BaseAsyncTask when no enrollment institution is cached. When it
     * finishes, unless a required login has no password, it starts EnrollmentSectionsLoadTask with
     * the string it was given. The result is cast, but only its arrival matters here.
     */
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

        @Override
        protected void onProgressUpdate(Object... progress) {
        }

        @Override
        protected void onPostExecute(Object result) {
            loadCourses((ResultData) result);
        }
    }


    @Override
    public void onClick(View v) {
        // The first click records the current term as the enrollment term when it has a code; the
        // cart, planner, scheduler, search and refresh buttons do nothing until then.
        if (AppState.enrollmentTerm == null &&
                AppState.currentTerm != null &&
                !StringUtils.isEmpty(AppState.currentTerm.getCode())) {
            AppState.enrollmentTerm = AppState.currentTerm;
        }

        switch (v.getId()) {
            case R.id.header_button_left_id:
                // The header back button finishes through super.finish, avoiding interceptFinish.
                TabletEnrollmentScreen.super.finish();
                return;

            case R.id.header_overflow_view_id:
                // In "E" mode the action menu opens unless a single non-parent class is selected.
                // The click is swallowed then.
                if (viewMode.equalsIgnoreCase("E")) {
                    if (isParentSelection()) {
                        showActionMenu(v);
                    }
                    return;
                }


                showActionMenu(v);
                return;

            case R.id.header_refresh_view_id:
                // Refresh is ignored while a swap search is shown, while anything loads, or before
                // an enrollment term exists.
                if (!busy2 && !isLoading() && AppState.enrollmentTerm != null) {
                    selectedClasses.clear();
                    showEnrollmentTab(false);
                    refreshEnrollment();
                    return;
                }
                return;

            case R.id.header_title_prev_button_id:
            case R.id.sidebar_header_prev_view_id:
                // Changing term first drops cart selections, pending search state, cached class
                // details and the planner grid.
                AppState.shoppingCartSelections.clear();
                AppState.pendingSearch.clear();
                AppState.classDetailsCache.clear();
                if (classesAdapter != null) {
                    classesAdapter.clear();
                }

                // Each mode steps the term its own way: "SC" reloads the cart, "P" the planned
                // classes, and any other mode switches to the enrolled tab and reloads
                // enrollments.
                if (viewMode.equalsIgnoreCase("SC")) {
                    if (shoppingCartAdapter != null) {
                        shoppingCartAdapter.notifyDataSetChanged();
                    }
                    loadTermDetails((String) termTitleView.getTag(), -1);
                    return;
                }

                if (viewMode.equalsIgnoreCase("P")) {
                    if (planAdapter != null) {
                        planAdapter.notifyDataSetChanged();
                    }
                    loadTermClasses((String) termTitleView.getTag(), -1);
                    return;
                }

                if (enrolledAdapter != null) {
                    enrolledAdapter.notifyDataSetChanged();
                }
                showEnrollmentTab(false);

                selectTerm((String) termTitleView.getTag(), -1);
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
                    loadTermDetails((String) termTitleView.getTag(), 1);
                    return;
                }

                if (viewMode.equalsIgnoreCase("P")) {
                    if (planAdapter != null) {
                        planAdapter.notifyDataSetChanged();
                    }
                    loadTermClasses((String) termTitleView.getTag(), 1);
                    return;
                }

                if (enrolledAdapter != null) {
                    enrolledAdapter.notifyDataSetChanged();
                }
                showEnrollmentTab(false);

                selectTerm((String) termTitleView.getTag(), 1);
                return;

            case R.id.popup_list_item_id:
                // Menu clicks are ignored while a load is running.
                if (isLoading()) {
                    return;
                }

                if (widget.isShowing()) {
                    widget.dismiss();
                }

                String text = (String) v.getTag();
                String message = null;
                String btn1 = null;
                String btn2 = null;
                DialogInterface.OnClickListener listener = null;


                // Drop works only in "E" mode. With no boxes checked, it uses selectedClass or
                // else the selected enrollment. One checked class is dropped through
                // showDropConfirmation. Several get one confirm listing their descriptions,
                // answered by dropClickListener.
                if (getString(R.string.drop_class_enrollment).equals(text)) {
                    if (!viewMode.equalsIgnoreCase("E")) {
                        return;
                    }

                    if (selectedClasses.isEmpty()) {
                        if (selectedClass == null && AppState.selectedEnrollment != null) {
                            selectedClass = new ClassSection(AppState.selectedEnrollment.getData());
                        }

                        if (selectedClass == null) {
                            return;
                        }
                        AppState.activeClass = selectedClass;
                        showDropConfirmation();
                        return;

                    } else {
                        if (selectedClasses.size() == 1) {
                            Iterator<Map.Entry<String, ClassSection>> iterator =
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
                    // Enroll: several checked classes go in one request without co-requisite
                    // checks; one checked class becomes both selectedClass and currentClass. With
                    // nothing checked, currentClass is used, or selectedClass in "P" mode.
                    // Example: in "S" mode with no checks and no loaded details, nothing happens.
                    if (!selectedClasses.isEmpty()) {
                        if (selectedClasses.size() != 1) {
                            enrollSelectedClasses();
                            return;
                        }
                        Iterator<Map.Entry<String, ClassSection>> iterator =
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

                    startCoReqCheck();
                    return;
                } else if ("Add To Shopping Cart".equals(text)) {
                    // Adding to the cart refuses a class with more than one related class. The
                    // career falls back to the enrollment term's career when the class has none.
                    if (selectedClass != null) {
                        AppState.activeClass = selectedClass;
                        String career = (String) selectedClass.getAttribute("acadCareer");
                        if (StringUtils.isEmpty(career)) {
                            career = AppState.enrollmentTerm.getCareer();
                        }
                        String relatedCount = AppState.activeClass.getAttributeText((Object) "relatedCount");
                        boolean isTwo = false;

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
                    // Several checked classes are removed in one request. One checked class, or
                    // the highlighted one when none is checked, is removed through
                    // ShoppingCartDropTask.
                    if (!selectedClasses.isEmpty()) {
                        if (selectedClasses.size() != 1) {
                            sendShoppingCartRemoveRequest();
                            return;
                        }

                        Iterator iter = selectedClasses.entrySet().iterator();
                        selectedClass = (ClassSection) ((Map.Entry) iter.next()).getValue();

                        if (selectedClass == null) {
                            return;
                        }
                        AppState.activeClass = selectedClass;
                        String career = (String) selectedClass.getAttribute("acadCareer");
                        if (StringUtils.isEmpty(career)) {
                            career = AppState.enrollmentTerm.getCareer();
                        }

                        new ShoppingCartDropTask(TabletEnrollmentScreen.this, confirmDialog, academicCareer, selectedClass, career).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                        return;
                    } else if (selectedClass != null) {
                        AppState.activeClass = selectedClass;
                        String career = (String) selectedClass.getAttribute("acadCareer");
                        if (StringUtils.isEmpty(career)) {
                            career = AppState.enrollmentTerm.getCareer();
                        }

                        new ShoppingCartDropTask(TabletEnrollmentScreen.this, confirmDialog, academicCareer, selectedClass, career).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                        return;
                    } else {
                        return;
                    }

                } else if (getString(R.string.swap_class_enrollment).equals(text)) {
                    // Swap needs a class: the highlighted one or else the selected enrollment. The
                    // two-button dialog offers a replacement from the cart (positive) or from a
                    // class search (negative).
                    if (selectedClass == null && AppState.selectedEnrollment != null) {
                        selectedClass = new ClassSection(AppState.selectedEnrollment.getData());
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
                // Only the multi-drop and swap choices reach this shared dialog.
                confirmDialog = DialogFactory.createDialog(TabletEnrollmentScreen.this, message, btn1, btn2, listener);
                confirmDialog.show();
                return;
            // The tab buttons first clear the multi-selection, do nothing before an enrollment
            // term exists, and clear busy2 so search rows lose their swap check boxes.
            case R.id.enrollment_shoppingcart_buttom_id:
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
                // Does nothing until the enrolled classes of the term are loaded.
                if (AppState.enrollments.isEmpty()) {
                    return;
                }

                busy2 = false;
                selectedClasses.clear();
                // Leaving cart or planner mode marks the classes as changed and sets isCoReqOnly
                // only while selectTermByName runs, so the enrollment load it starts receives
                // true.
                if (viewMode.equalsIgnoreCase("SC") || viewMode.equalsIgnoreCase("P")) {
                    AppState.shoppingCartSelections.clear();
                    if (enrolledAdapter != null) {
                        enrolledAdapter.notifyDataSetChanged();
                    }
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
                // The scheduler opens academicCareer in WebScreen under request 4647; its answer
                // clears cookies and is then handled like a search answer.
                if (AppState.enrollmentTerm == null || !collegeSchedulerEnabled) {
                    return;
                }

                Intent intent = new Intent(this, WebScreen.class);
                intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_college_scheduler));
                intent.putExtra("com.dub.app.web_url", academicCareer);
                intent.putExtra("com.dub.app.web_load_custom_url", true);
                intent.putExtra("track", "College Scheduler");
                intent.putExtra("com.dub.app.mobile_ready", true);

                startActivityForResult(intent, 4647);

                EventTracker.getInstance().trackEventName("CollegeScheduler");
                AppState.collegeSchedulerOpened = true;
                return;

            case R.id.enrollment_search_container_id:
            case R.id.header_search_view_id:
                // Search opens EnrollmentSearchScreen under request 2003.
                if (AppState.enrollmentTerm != null) {
                    intent = new Intent(this, EnrollmentSearchScreen.class);

                    intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
                    intent.putExtra("track", "Enrollment Search");
                    intent.putExtra("cleartop", false);

                    startActivityForResult(intent, 2003);
                    return;
                }
                return;

            // A planner grid cell selects its class and opens its web page through
            // super.startActivity, avoiding the intent router in startActivity.
            case R.id.classes_list_item_id:
                setHeaderButtonsVisible(true, false, true);
                selectedClass = (ClassSection) v.getTag();
                AppState.enrollmentDetail = new Enrollment(selectedClass.getClassKey());

                classesAdapter.notifyDataSetChanged();

                Intent webscreenIntent = new Intent(this, TabletClassesWebViewScreen.class);
                webscreenIntent.putExtra("com.dub.app.web_url", academicCareer);
                webscreenIntent.putExtra("com.dub.app.banner_title", selectedClass.getTitle());
                webscreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                super.startActivity(webscreenIntent);
                return;

            // A list row selects its item for the current mode and loads its details; in "P" mode
            // it searches the plan's classes into the grid instead.
            case R.id.courses_list_item_id:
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

                    selectedClass = (ClassSection) v.getTag();
                    if (shoppingCartAdapter != null) {
                        shoppingCartAdapter.notifyDataSetChanged();
                    }

                    Enrollment enroll =
                            new Enrollment(selectedClass.getClassKey());

                    new ClassDetailTask(this, enroll, false, false).execute();

                } else if (viewMode.equalsIgnoreCase("P")) {
                    selectedPosition = -1;
                    selectedPlan = (PlanItem) v.getTag();
                    if (planAdapter != null) {
                        planAdapter.notifyDataSetChanged();
                    }
                    showPlanDetails(selectedPlan);

                } else if (viewMode.equalsIgnoreCase("S")) {
                    selectedClass = (ClassSection) v.getTag();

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

            // The grid radio button only selects the class and redraws the grid.
            case R.id.radio_selected_id:
                setHeaderButtonsVisible(true, false, true);
                selectedClass = (ClassSection) v.getTag();
                classesAdapter.notifyDataSetChanged();
                return;
        }
    }

	/**
	 * Sets up the screen, reads the config flags and picks the first load. A class term extra
	 * opens search mode and starts page 1 of a search. With no cached enrollment institution,
	 * EnrollmentLoadTask2 runs first. Otherwise EnrollmentSectionsLoadTask loads the term list,
	 * whose callback selects a term and starts the enrollment chain.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_courses_enrollment);
        allCourses = new ArrayList<ClassSection>();
       	ConfigNode configNode = ConfigManager.getConfig();
        String titleExtra = getIntent().getStringExtra("com.dub.app.banner_title");
        if (!StringUtils.isBlank(titleExtra)) {
            screenTitle = titleExtra;
        }
        // Whether a login is required comes from the module_private extra.
        authRequired = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        //Set Screen Title
        screenTitle = (screenTitle != null ? screenTitle : getString(R.string.enrollment_title));
		titleExtra = getIntent().getStringExtra("com.dub.app.banner_button_label");
        refreshRequested = getIntent().getBooleanExtra("com.dub.app.refresh", false);
        getIntent().getFlags();

        if (titleExtra == null) {
            getString(R.string.enrollment_back_label_button);
        }

        setupHeader(screenTitle, this);
        lastQuery = null;
        catalogNumber = null;
        // Push extras: a course id and a unique key that an empty enrollment load passes to
        // selectEnrollment.
        Bundle bundle1 = getIntent().getExtras();
        if(bundle1 != null){
            lastQuery = bundle1.getString("com.dub.app.vanilla.push_service_course_id");
            catalogNumber = bundle1.getString("com.dub.app.vanilla.push_notification_unique_key");
        }
        //
        ClassDataHelper.load(this,R.raw.enrollment_list);
        // The list and detail field layouts are read before any adapter draws a row.
        ClassDataHelper.loadGroupMap(this,"enrollment_sc_list");
        ClassDataHelper.loadGroupMap(this,"enrollment_classes_list");
        ClassDataHelper.load(this,R.raw.enrollment_details);
        //
        termTitleView = (TextView) findViewById(R.id.header_title_id);
        prevButton = (ImageView) findViewById(R.id.sidebar_header_prev_view_id);
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setContentDescription(getString(R.string.enrollment_previous_course_content_desc));
        // Both arrows stay disabled until a term list arrives and selectTerm enables them.
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(this);
        filterIcon = (ImageView) findViewById(R.id.sidebar_header_next_view_id);
        filterIcon.setVisibility(View.VISIBLE);
        filterIcon.setEnabled(false);
        filterIcon.setOnClickListener(this);
        filterIcon.setContentDescription(getString(R.string.enrollment_next_course_content_desc));
        // selectedClasses is static, so it is created once and emptied for each new screen.
        if(selectedClasses == null){
            selectedClasses = new HashMap<String, ClassSection>();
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
        planAdapter = new SectionListAdapter();
        list.setAdapter(planAdapter);
        list.setEmptyView(findViewById(android.R.id.empty));
        //
        list = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        shoppingCartAdapter = new ScListAdapter();
        list.setAdapter(shoppingCartAdapter);
        list.setEmptyView(findViewById(android.R.id.empty));
        displayWidth = CommonUtil.getDisplayWidth();
        // Footer with a progress bar, shown under the search list while a later page loads.
        loadMoreFooter = (LinearLayout)getLayoutInflater().inflate(R.layout.directory_listview_footer, null);
        loadMoreFooter.setOnClickListener(null);
        loadMoreFooter.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        //
        searchResultsList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        searchResultsList.setOnScrollListener(scrollListener);
        searchAdapter = new ClassListAdapter2();

        // The footer is added before setting the adapter so the list accepts footers later
        searchResultsList.addFooterView(loadMoreFooter);
        searchResultsList.setAdapter(searchAdapter);
        searchResultsList.removeFooterView(loadMoreFooter);
        currentPage = 0x1;
        pageIndex = 0;
        loadingMore = false;
        //
        plannerGrid = (GridView)findViewById(R.id.planner_grid_id);
        Point sizePoint = new Point();
        getWindowManager().getDefaultDisplay().getSize(sizePoint);
        // Grid cells are a third of the display width, in one column.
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
        findViewById(R.id.enrollment_search_container_id).setOnClickListener(this);
        //
        academicCareer = configNode.get("url");
        // Each feature flag is true only when its config value equals "true" ignoring case.
        shoppingCartEnabled = false;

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
        String college = configNode.get("enableCollegeScheduler");
        if (!StringUtils.isBlank(college)) {
            if (college.equalsIgnoreCase("true")) {
                collegeSchedulerEnabled = true;
            }
        }
        //
        if(AppState.selectedTerm != null && !StringUtils.isBlank(AppState.selectedTerm.getCode())){
            // The selected term wins; otherwise the current term becomes the selected one.
            termCode = AppState.selectedTerm.getCode();
        }else if(AppState.currentTerm != null && !StringUtils.isBlank(AppState.currentTerm.getCode())){
            termCode = AppState.currentTerm.getCode();
            AppState.selectedTerm = AppState.currentTerm;
        }

        // The layout depends on the flags read above; the starting mode is the enrolled list.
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

        // A term passed in the intent opens straight into search results for that term and skips
        // the enrollment load.
        String classTermNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        if(!StringUtils.isBlank(classTermNo)){
            viewMode = "S";
            termCode = classTermNo;
            //
            academicCareer = configNode.get("url");
            new ClassSearchPageTask(this, academicCareer, termCode, true, 0x1).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
        			return;
        }

        // Without a cached institution, EnrollmentLoadTask2 runs first and starts the term list
        // load when it finishes.
        if(StringUtils.isBlank(getEnrollmentInstitution())){
        		EnrollmentLoadTask2 loadTask = new EnrollmentLoadTask2(this, academicCareer, false, refreshRequested);
            loadTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }

        // clearOnLoad is static, so this setting outlives the instance. It is set only when
        // enrolled classes are loaded and no refresh was asked for.
        if(!AppState.enrollments.isEmpty() && !refreshRequested){
            clearOnLoad = true;
        }

        // Loads the term list; its callback picks a term and starts the enrollment chain.
        EnrollmentSectionsLoadTask sectionsLoadTask = new EnrollmentSectionsLoadTask(this, academicCareer, false, refreshRequested);
        sectionsLoadTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * The error dialogs of the load tasks register this screen as their dismiss listener, so
	 * closing one finishes the screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	/**
	 * The View argument is the clicked grid cell and the int is its position. Only cells built by
	 * ClassListAdapter carry the news_container_id id, so other clicks are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> view, View parent, int listView, long position) {
        if(parent.getId() != R.id.news_container_id){
            return;
        }
        selectedClass = (ClassSection)parent.getTag();
        selectedPosition = listView;
        classesAdapter.notifyDataSetChanged();
	}

	/**
	 * A long press of the menu key is consumed; other keys take the default path.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Consumes every long click, including those on the details WebView.
	 */
	@Override
	public boolean onLongClick(View view) {
        return true;
	}

	/**
	 * Clears pending course state and syncs termCode with the current term. In search mode during
	 * a swap search, the results are redrawn. Otherwise, in search or enrolled mode the enrolled
	 * tab is shown and, unless loading, the term is reselected and reloaded. In cart mode the cart
	 * is redrawn. busy is cleared last.
	 */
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

            // With no terms at all, the empty message says so; with terms but no selected term,
            // the empty panel is hidden.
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

	/**
	 * Clears the busy and pending flags, and takes termCode from the selected term or else from
	 * the current term, which then becomes the selected one.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        //
        busy = false;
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

	/**
	 * Routes intents through AppState.intentRouter when one is set; the normal start runs only
	 * without a router.
	 */
	@Override
	public void startActivity(Intent intent) {
        if (AppState.intentRouter != null){
            AppState.intentRouter.dispatch(intent);
            return;
        }else{
            super.startActivity(intent);
        }
	}
	//
	
	private class ClassListAdapter extends BaseAdapter{
		/**
		 * Adapter of the planner grid, holding the classes offered for the chosen plan;
		 * ClassSearchTask clears and refills it.
		 */
		private Context context;
        /**
         * Starts empty and grows through addCourses; clear() empties it.
         */
        private ClassSection[] courses;
        /**
         * Field groups of the enrollment_classes_list layout, each with one or two entries.
         */
        private Map<Integer, ArrayList<ClassDataHelper.Entry>> sectionGroups;

		@SuppressWarnings("unchecked")
        public ClassListAdapter(Context context) {
            courses = new ClassSection[0];
            if (sectionGroups == null) {
                sectionGroups = ClassDataHelper.loadGroupMap(TabletEnrollmentScreen.this,"enrollment_classes_list");
            }

			this.context = context;
		}
		
        public void clear() {
            courses = new ClassSection[0];
            notifyDataSetChanged();
        }

        /**
         * Appends by copying into a larger array: 3 courses plus 2 new ones give a 5-entry array,
         * with the old ones first and the new ones after them.
         */
        public void addCourses(ClassSection[] classes) {
            ClassSection[] oldCourses = courses;
            ClassSection[] newCourses = new ClassSection[oldCourses.length + classes.length];
            System.arraycopy(oldCourses, 0, newCourses, 0, oldCourses.length);
            System.arraycopy(classes, 0, newCourses, oldCourses.length, classes.length);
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
			return arg0;
		}

		/**
		 * Builds each cell from scratch: the container is reused but emptied, and a fresh item is
		 * inflated and filled. Each field group becomes the cell title when its first entry is
		 * kind 1, otherwise a grid item of one or two labels; without groups the class title is
		 * shown. The radio button is checked when the class number matches selectedClass, and both
		 * tags point at the class for the click handlers.
		 */
		@Override
        public View getView(int position, View view, ViewGroup parent) {
            RelativeLayout homeInfoContainer;
            //
            if(view == null){
			    homeInfoContainer = new RelativeLayout(context);
		    }else{
		        homeInfoContainer = (RelativeLayout)view;
		    }
            // This id is what onItemClick tests for.
            homeInfoContainer.setId(R.id.news_container_id);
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
                		
            			gridLayout.setRowCount(sectionGroups.size());
            			gridLayout.setColumnCount(2);
            			//
            			for(Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> enry: sectionGroups.entrySet()){
            				ArrayList<ClassDataHelper.Entry> sections = enry.getValue();
            				Enrollment enrollment = new Enrollment(courses[position].getSearchKey());
            				if(sections.size() > 1){
            					String itemText1 = ClassDataHelper.buildLabel(TabletEnrollmentScreen.this, enrollment, sections.get(0x0), true);
                				String itemText2 = ClassDataHelper.buildLabel(TabletEnrollmentScreen.this, enrollment, sections.get(0x1), true);
                				//
                				if(sections.get(0x0).kind == 0x1){
                					labelView.setText(itemText1);
                				}else{
                					double weight = 0.5d;
                					ClassDataHelper.addGridItem(TabletEnrollmentScreen.this, gridLayout, R.layout.widget_flex_grid_class_item, enrollment, itemText1, itemText2, sections.get(0x0), sections.get(0x1), weight);
                				}
                				
            				}else if(sections.size() == 1){
            					String description = ClassDataHelper.buildLabel(TabletEnrollmentScreen.this, enrollment, sections.get(0x0), true);
            					if(sections.get(0x0).kind ==0x1){
            						labelView.setText(description);
            					}else{
            						ClassDataHelper.addGridItem(TabletEnrollmentScreen.this, gridLayout, R.layout.widget_flex_grid_class_item, enrollment, description, sections.get(0x0));
            					}
            					
            				}
            			}
            		}
            	}else{
            		labelView.setText(courses[position].getTitle());
            	}
            }
            
            //
            RadioButton checkItem = (RadioButton) gridItem.findViewById(R.id.radio_selected_id);
            checkItem.setOnClickListener(TabletEnrollmentScreen.this);
            //
            checkItem.setChecked(false);
            if(TabletEnrollmentScreen.this.selectedClass != null && TabletEnrollmentScreen.this.selectedClass.getClassNo().equalsIgnoreCase(courses[position].getClassNo())){
                checkItem.setChecked(true);
            }
            
            //
            ImageView waitListItem = (ImageView) gridItem.findViewById(R.id.waiting_image_id);
            waitListItem.setVisibility(View.GONE);
            if(EnrollmentTasks.isWaitlisted(courses[position])){
                waitListItem.setVisibility(View.VISIBLE);
            }
            //

            homeInfoContainer.addView(gridItem);
            listItemLayout.setTag(courses[position]);
            checkItem.setTag(courses[position]);
            //
            return homeInfoContainer;
        }
	}

    // Loads one class and shows it in the section details panel.
    private class ClassDetailTask extends EnrollmentTasks.ClassActionTask {
        
        private TabletEnrollmentScreen screen;

        /**
         * True when the load is for a swap target; the loaded class then goes through
         * checkSwapRestrictions.
         */
        private boolean showSections;

        private boolean refresh;
        //
        public ClassDetailTask(TabletEnrollmentScreen context,boolean newThread) {
            // This form loads AppState.selectedEnrollment, which must be set. The career is the
            // selected term's career, or the enrollment's acadCareer when the term has none.
            super(context, TabletEnrollmentScreen.this.academicCareer, AppState.selectedEnrollment.getInstitution(), AppState.selectedEnrollment.getTermNo(), AppState.selectedEnrollment.getClassNo(),
                    (AppState.selectedTerm.getCareer() == null ? AppState.selectedEnrollment.getAttribute((Object) "acadCareer") : AppState.selectedTerm.getCareer()),newThread);
            screen = context;
            refresh = newThread;
            showSections = false;
        }
        //
        public ClassDetailTask(TabletEnrollmentScreen context, Enrollment enrollment, boolean newThread, boolean showSec) {
            // This form loads the given enrollment, and showSec chooses whether the swap check
            // follows.
            super(context, TabletEnrollmentScreen.this.academicCareer, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(),
                    (AppState.selectedTerm.getCareer() == null ? enrollment.getAttribute((Object) "acadCareer") : AppState.selectedTerm.getCareer()),newThread);
            screen = context;
            refresh = newThread;
            showSections = showSec;
        }

        /**
         * When the class arrives, the spinner is hidden. A null class shows a network toast and
         * hides the panel. Otherwise it becomes currentClass and its details are shown, then
         * either the swap check runs or, in "E" mode, loadPlanner continues the load chain.
         * selectedClasses is cleared after every load that passes the login check.
         */
        protected void onCourseLoaded(ClassSection loadedCourse) {
            if (!screen.isFinishing()) {
                screen.setCourseLoading(false);
                if (TabletEnrollmentScreen.authRequired && StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password"))) {
                        TabletEnrollmentScreen.this.runPendingLogout();
                        return;
                }
                if (loadedCourse == null) {
                    screen.classListContainer.setVisibility(View.GONE);
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(TabletEnrollmentScreen.this, TabletEnrollmentScreen.this.getResources().getString(R.string.msg_network), 0x0).show();
                } else {
                    TabletEnrollmentScreen.this.currentClass = loadedCourse;

                    screen.showEnrollmentDetails(loadedCourse);
                    // Visibility 0 is View.VISIBLE.
                    screen.classListContainer.setVisibility(0x0);

                    if (showSections) {
                        //
                        screen.checkSwapRestrictions();
                    } else if (screen.viewMode.equalsIgnoreCase("E")) {
                        screen.loadPlanner();

                    }
                }
                //
                TabletEnrollmentScreen.selectedClasses.clear();
            }
        }

        @Override
        protected void onPostExecute(Object loadedCourse) {
            onCourseLoaded((ClassSection) loadedCourse);
        }

        @Override
        protected void onPreExecute() {
            // The panel is shown in its loading state before the request starts.
            screen.emptyContainer.setVisibility(View.GONE);
            screen.classListContainer.setVisibility(View.VISIBLE);
            screen.setCourseLoading(true);
        }

    }
    private static Dialog alertDialog;
    /**
     * From the refresh intent extra; passed to the first load tasks.
     */
    private boolean refreshRequested;
    /**
     * Display width from CommonUtil; the planner and cart adapters take new data only while it is
     * non-zero.
     */
    private int displayWidth;

    private static boolean dialogShowing;

    private class EnrollmentListAdapter extends BaseAdapter {
        /**
         * Snapshot of AppState.enrollments taken on each notifyDataSetChanged; it is null before
         * the first one, so the count is 0.
         */
        private Enrollment[] enrollments;
        private Map<Integer, ArrayList<ClassDataHelper.Entry>> groupedItems;

        public EnrollmentListAdapter() {
            super();
        }

        public int getCount() {
            return enrollments == null ? 0 : enrollments.length;
        }

        public Object getItem(int position) {
            return enrollments == null ? null : enrollments[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills an enrolled row from the enrollment_list column groups, as the grid cells do, then
         * sets its check box, waitlist icon and highlight. In "E" mode, rows whose isParent is
         * exactly "N" hide their check box and lose its click listener. The row of
         * AppState.selectedEnrollment gets the #E6E6E6 background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (convertView == null) {
                retView = getLayoutInflater().inflate(
                        R.layout.widget_flex_grid_item_courses, null);
                retView.setOnClickListener(TabletEnrollmentScreen.this);
            }

            // An empty snapshot returns the bare row.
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
                gridLayout.removeAllViews();
                if (groupedItems == null) {
                    textView1.setText(enrollments[position].getTitle());
                }
                else if (!groupedItems.isEmpty()) {
                    gridLayout.setRowCount(groupedItems.size());
                    gridLayout.setColumnCount(2);
                    for (Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> e :
                            groupedItems.entrySet()) {
                        ArrayList<ClassDataHelper.Entry> items = e.getValue();
                        if (items.size() > 1) {
                            String leftHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this, enrollments[position],
                                    items.get(0), true);
                            String rightHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this, enrollments[position],
                                    items.get(1), true);
                            if (items.get(0).kind == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridItem(TabletEnrollmentScreen.this,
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
                            String leftHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this, enrollments[position],
                                    items.get(0), true);
                            if (items.get(0).kind == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridItem(TabletEnrollmentScreen.this,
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
            checkBox.setChecked(false);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(TabletEnrollmentScreen.this);

            String isParent = enrollments[position].getValue((Object) "isParent");
            // Boxes are checked from selectedClasses by the enrollment's id.
            if (selectedClasses.containsKey(enrollments[position].getId())) {
                checkBox.setChecked(true);
            }

            if (viewMode.equalsIgnoreCase("E") &&
                !StringUtils.isEmpty(isParent) && isParent.equals("N")) {
                checkBox.setVisibility(View.INVISIBLE);
                checkBox.setOnClickListener(null);
            }

            ImageView waitingImage = (ImageView) retView.findViewById(R.id.waiting_image_id);
            waitingImage.setVisibility(View.GONE);
            if (EnrollmentTasks.isWaitlisted(new ClassSection(enrollments[position].getData()))) {
                waitingImage.setVisibility(View.VISIBLE);
            }

            retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            String selectedEnrollmentId = null;
            if (AppState.selectedEnrollment != null && AppState.selectedEnrollment.getId() != null) {
                selectedEnrollmentId = AppState.selectedEnrollment.getId();
            }
            if (viewMode.equalsIgnoreCase("E") &&
                !StringUtils.isEmpty(selectedEnrollmentId) && enrollments[position].getId() != null &&
                enrollments[position].getId().equalsIgnoreCase(selectedEnrollmentId)) {
                retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }

            retView.setTag(enrollments[position]);
            checkBox.setTag(enrollments[position]);
            return retView;
        }

        /**
         * Copies the enrollments again and loads the column groups once, then lets the list
         * redraw.
         */
        @Override
        public void notifyDataSetChanged() {
            enrollments = AppState.enrollments.toArray(new Enrollment[0]);

            if (groupedItems == null) {
                groupedItems = ClassDataHelper.loadColumnMap(
                        TabletEnrollmentScreen.this, R.raw.enrollment_list);
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Planner list adapter over AppState.plannedClasses.
     */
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

        /**
         * Three lines per plan: subject and description; then the catalog number with its label
         * or, without one, the subject description; then the short term description. Both lower
         * lines are hidden when both are empty, and the selected plan's row is highlighted in "P"
         * mode.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (retView == null) {
                retView = getLayoutInflater().inflate(
                        R.layout.widget_list_item_courses, null);
                retView.setOnClickListener(TabletEnrollmentScreen.this);
            }
            if (sections.length > 0) {
                String line1 = sections[position].getSubject() + " - " + sections[position].getDescription();
                String line2a = sections[position].getCatalogNumber();
                String line2b = null;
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
                if (StringUtils.isEmpty(line2b) && StringUtils.isEmpty(line3)) {
                    retView.findViewById(R.id.courses_list_item_text2a_id)
                            .setVisibility(View.GONE);
                    retView.findViewById(R.id.courses_list_item_text2b_id)
                            .setVisibility(View.GONE);
                }

                ImageView waitingImage = (ImageView) retView.findViewById(R.id.waiting_image_id);
                if (waitingImage != null) {
                    waitingImage.setVisibility(View.GONE);
                }

                retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                String selectedPlanCode = null;
                if (selectedPlan != null && selectedPlan.getId() != null) {
                    selectedPlanCode = selectedPlan.getId();
                }
                if (viewMode.equalsIgnoreCase("P") &&
                    !StringUtils.isEmpty(selectedPlanCode) && sections[position].getId() != null &&
                    sections[position].getId().equalsIgnoreCase(selectedPlanCode)) {
                    retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
                }

                retView.setTag(sections[position]);
            }
            return retView;
        }

        /**
         * Takes a new snapshot only while displayWidth is non-zero.
         */
        @Override
        public void notifyDataSetChanged() {
            if (displayWidth != 0) {
                sections = AppState.plannedClasses.toArray(new PlanItem[0]);
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Cart list adapter over AppState.shoppingCart, laid out from the enrollment_sc_list groups.
     */
    private class ScListAdapter extends BaseAdapter {
        private ClassSection[] courses;
        private Map<Integer, ArrayList<ClassDataHelper.Entry>> groupedItems;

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

        /**
         * Same row layout as the enrolled list, built from an Enrollment that wraps each cart
         * class. Every row shows a check box, and the row matching selectedClass is highlighted in
         * "SC" mode.
         */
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
                    for (Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> e :
                            groupedItems.entrySet()) {
                        ArrayList<ClassDataHelper.Entry> items = e.getValue();
                        Enrollment enrollment = new Enrollment(courses[position].getData());
                        if (items.size() > 1) {
                            String leftHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            String rightHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(1), true);
                            if (items.get(0).kind == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridItem(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollment,
                                                  leftHandSide,
                                                  rightHandSide,
                                                  items.get(0), items.get(1));
                            }
                        }
                        else if (items.size() == 1) {
                            String leftHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            if (items.get(0).kind == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridItem(TabletEnrollmentScreen.this,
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
                if (EnrollmentTasks.isWaitlisted(courses[position])) {
                    waitingImage.setVisibility(View.VISIBLE);
                }
            }

            retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            String selectedClassNo = null;
            if (selectedClass != null && selectedClass.getId() != null) {
                selectedClassNo = selectedClass.getId();
            }
            if (viewMode.equalsIgnoreCase("SC") &&
                !StringUtils.isEmpty(selectedClassNo) && courses[position].getId() != null &&
                courses[position].getId().equalsIgnoreCase(selectedClassNo)) {
                retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }

            retView.setTag(courses[position]);
            checkBox.setTag(courses[position]);
            return retView;
        }

        /**
         * The snapshot and groups are refreshed only while displayWidth is non-zero.
         */
        @Override
        public void notifyDataSetChanged() {
            if (displayWidth != 0) {
                courses = AppState.shoppingCart.toArray(new ClassSection[0]);

                if (groupedItems == null) {
                    groupedItems = ClassDataHelper.loadGroupMap(
                            TabletEnrollmentScreen.this, "enrollment_sc_list");
                }

            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Loads class attribute descriptions for a term; the constructor's third string is kept as
     * termId.
     */
    public static class ClassAttributesTask extends EnrollmentTasks.DescriptionTask {
        private TabletEnrollmentScreen screen;
        private String termId;

        public ClassAttributesTask(TabletEnrollmentScreen screen,
                                   String str, String str2, String str3,
                                   boolean z) {
            super(screen, str, str2, str3, z);
            this.screen = screen;
            this.termId = str3;
        }

        /**
         * Copies the descriptions stored for the screen's term code, or for the current term's
         * code when that is null, from AppState.descriptionsByTerm into attributeMap, key to
         * value. Nothing happens when no descriptions are stored or none exist for that term.
         */
        protected void fillClassMap(Map<String, TreeSet<TermDescriptions.Description>> classAttrib) {
            if (!AppState.descriptionsByTerm.isEmpty()) {
                String classAttribCode = screen.termCode != null
                        ? screen.termCode
                        : AppState.currentTerm.getCode();
                TreeSet<TermDescriptions.Description> attribList = AppState.descriptionsByTerm.get(classAttribCode);
                if (attribList != null) {
                    for (TermDescriptions.Description attribs : attribList) {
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

    /**
     * Search results adapter over allCourses, laid out from the enrollment_classes_list groups.
     */
    private class ClassListAdapter2 extends BaseAdapter {
        private ClassSection[] courses;
        private Map<Integer, ArrayList<ClassDataHelper.Entry>> groupedItems;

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

        /**
         * Same row layout as the cart list, but check boxes show only while busy2 marks a swap
         * search, and only then do they get a listener and a tag. The row matching selectedClass
         * is highlighted in "S" mode.
         */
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
                    for (Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> e :
                            groupedItems.entrySet()) {
                        ArrayList<ClassDataHelper.Entry> items = e.getValue();
                        Enrollment enrollment = new Enrollment(courses[position].getData());
                        if (items.size() > 1) {
                            String leftHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            String rightHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(1), true);
                            if (items.get(0).kind == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridItem(TabletEnrollmentScreen.this,
                                                  gridLayout,
                                                  R.layout.widget_flex_list_grid_item,
                                                  enrollment,
                                                  leftHandSide,
                                                  rightHandSide,
                                                  items.get(0), items.get(1));
                            }
                        }
                        else if (items.size() == 1) {
                            String leftHandSide = ClassDataHelper.buildLabel(
                                    TabletEnrollmentScreen.this,
                                    enrollment,
                                    items.get(0), true);
                            if (items.get(0).kind == 1) {
                                textView1.setText(leftHandSide);
                            }
                            else {
                                ClassDataHelper.addGridItem(TabletEnrollmentScreen.this,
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
                if (EnrollmentTasks.isWaitlisted(courses[position])) {
                    waitingImage.setVisibility(View.VISIBLE);
                }
            }

            retView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            String selectedClassNo = null;
            if (selectedClass != null && selectedClass.getId() != null) {
                selectedClassNo = selectedClass.getId();
            }
            if (viewMode.equalsIgnoreCase("S") &&
                !StringUtils.isEmpty(selectedClassNo) && courses[position].getId() != null &&
                courses[position].getId().equalsIgnoreCase(selectedClassNo)) {
                retView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }

            retView.setTag(courses[position]);
            return retView;
        }

        /**
         * Copies allCourses on every call, so appended pages appear after the redraw.
         */
        @Override
        public void notifyDataSetChanged() {
            courses = allCourses.toArray(new ClassSection[0]);

            if (groupedItems == null) {
                groupedItems = ClassDataHelper.loadGroupMap(
                        TabletEnrollmentScreen.this, "enrollment_classes_list");
            }

            super.notifyDataSetChanged();
        }
    }



	// Loads the user's enrolled classes

	private class EnrollmentLoadTask extends EnrollmentTasks {

		/**
		 * Error dialog of this load; the screen is its dismiss listener.
		 */
		private Dialog unableDialog;
		private TabletEnrollmentScreen screen;
		private boolean refresh;

		/**
		 * The screen's two strings and its flag go straight to EnrollmentTasks.
		 */
		public EnrollmentLoadTask(TabletEnrollmentScreen screen, 
				String termIdParam, String sectionParam, boolean refresh) {
			super(screen, termIdParam, sectionParam, refresh);
			this.screen = screen;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			// The cart is emptied while enrollments reload. Progress shows as the header indicator
			// when clearOnLoad is set, else as the shared loadingDialog unless it is already up.
			AppState.shoppingCart.clear();

			// Hide the nothing to display field
			screen.coursesEmptyView.setVisibility(View.GONE);

			if (clearOnLoad) {
				screen.setProgressVisible(true);
			} else if (loadingDialog == null || !loadingDialog.isShowing()) { // Don't show if already showing
				loadingDialog = DialogFactory.create(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait),
						screen.getString(R.string.enrollment_loading_msg));
				loadingDialog.show();
			}
		}

		/**
		 * Ends the load: removes the progress, clears clearOnLoad, redoes the layout and redraws
		 * the enrolled list. With enrollments, the first is selected and its details loaded,
		 * except in "S" mode. Without any, a no-classes message names the term, and then
		 * loadPlanner continues the chain, or selectEnrollment looks for the pushed class when
		 * push extras were given.
		 */
		protected void onTermsLoaded(List<Enrollment> result) {
			if (screen.isFinishing()) { return; }
			// Dismiss the dialog 
			if (clearOnLoad) {
				screen.setProgressVisible(false);
			} else if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			clearOnLoad = false;

			updateColumnLayout();
			screen.enrolledAdapter.notifyDataSetChanged();

			if (authRequired 
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {

				runPendingLogout();
				return;
			}

			if (result != null && result.size() > 0) {
				// Load the class details of the first enrollment unless the mode is S
				if (!viewMode.equalsIgnoreCase("S")) {
					AppState.selectedEnrollment = result.get(0);
					ClassDetailTask task = new ClassDetailTask(screen, false);
					task.execute();
				}
			} else {
				// If there are no courses, then show nothing to display and display planner courses
				if (screen.emptyMessageView != null) {
					String termLabelStr = getString(R.string.msg_no_enrollment_term);
					if (AppState.currentTerm != null) {
						termLabelStr = AppState.currentTerm.getLabel();
					}
					screen.emptyMessageView.setText(getString(R.string.msg_no_enrollment_classes) + " " + termLabelStr);
				}
				screen.emptyContainer.setVisibility(View.VISIBLE);

				boolean fromMainMenu = StringUtils.isEmpty(lastQuery) && StringUtils.isEmpty(catalogNumber);
				if (fromMainMenu) {
					screen.loadPlanner();
				} else {
					selectEnrollment(lastQuery, catalogNumber);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... result) {
			// A null progress update signals a failed load; one error dialog is shown at a time,
			// and closing it finishes the screen.
			if ((result == null) && !screen.isFinishing()
					&& (unableDialog == null || !unableDialog.isShowing())) {
				unableDialog = DialogFactory.create(screen, screen.getString(R.string.unable_enrollment_course_msg),
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onTermsLoaded((List<Enrollment>)result);
		}
	}



	// Load all the available term list

	public class EnrollmentSectionsLoadTask extends UrlFetchTask {

		private Dialog unableDialog;
		private TabletEnrollmentScreen screen;
		private boolean refresh;

		public EnrollmentSectionsLoadTask(TabletEnrollmentScreen screen, 
				String remoteUrl, boolean autoSelect, boolean refresh) {
			super(screen, remoteUrl, autoSelect);
			this.screen = screen;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {

			// Hide the nothing to display field
			screen.coursesEmptyView.setVisibility(View.GONE);

			// The term map is rebuilt from scratch on each load.
			AppState.termMap.clear();
			if (clearOnLoad) {
				screen.setProgressVisible(true);
			} else if (loadingDialog == null || !loadingDialog.isShowing()) {
				loadingDialog = DialogFactory.create(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait),
						screen.getString(R.string.enrollment_loading_msg));
				if (!loadingDialog.isShowing()) { // only show if not already showing
					loadingDialog.show();
				}
			}
		}

		/**
		 * Stores each term banner in termMap by term code and appends it to termList and terms. It
		 * then selects the term code, choosing a default when none is set. With no terms it clears
		 * the title, shows a no-term message and disables the tab and overflow buttons.
		 */
		protected void onSectionsLoaded(Banner[] result) {
			if (screen.isFinishing()) { return; }

			if (clearOnLoad) {
				screen.setProgressVisible(false);
			} 
			if (authRequired 
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				screen.runPendingLogout();
				return;
			}

			if( (result != null) && (result.length > 0) ){ // Has terms
				// display term list
				boolean firstTimeLoad = attributeMap.isEmpty();
				for (Banner banner : result) {
					String termCode = banner.getTermCode();
					String termLabel = banner.getTermDescription();
					AppState.termMap.put(termCode, banner);
					AppState.termList.add(banner);
					AppState.terms.add(banner);
					// Labels enter attributeMap only when it was empty as this load began.
					if (firstTimeLoad && !StringUtils.isEmpty(termLabel)) {
						attributeMap.put(termLabel, termLabel);
					}
				}

				// No assigned enrollment term and no selected active term: pick the current one, else the first
				if (StringUtils.isEmpty(termCode) && AppState.activeTerm == null) {
					// The default is the first term whose start is before now and whose end is at
					// or after now, else the first term. Example: past, current and future banners
					// pick index 1; all past banners pick index 0.
					int termIndex = 0;
					// get the current terms
					for (int i=0; i<result.length; i++) {
						Banner banner = result[i];
						long startTime = banner.getStartTime();
						long endTime = banner.getEndTime();
						long now = System.currentTimeMillis();
						if (startTime < now && endTime >= now) {
							termIndex = i;
							break;
						}
					}
					AppState.activeTerm = result[termIndex];
					AppState.currentTerm = AppState.activeTerm;
					termCode = AppState.activeTerm.getTermCode();
				}

				// selectTermByName reloads the term through refreshTermData, which starts the
				// enrollment load.
				screen.selectTermByName(termCode);

			} else {							// No terms 

				// Dismiss the dialog 
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
				clearOnLoad = false;

				// Clear the term label
				termTitleView.setText("");

				if (screen.emptyMessageView != null) {
					screen.emptyMessageView.setText("                   " + 
							getString(R.string.enrollment_no_term_msg));
				}

				screen.emptyContainer.setVisibility(View.VISIBLE);

				// disable menu items
				findViewById(R.id.enrollment_classes_buttom_id).setEnabled(false);
				findViewById(R.id.enrollment_planner_buttom_id).setEnabled(false);
				findViewById(R.id.enrollment_shoppingcart_buttom_id).setEnabled(false);
				findViewById(R.id.header_overflow_view_id).setEnabled(false);
			}
		}

		@Override
		protected void onProgressUpdate(Object... result) {
			// A null progress update means the term list failed; closing its error dialog finishes
			// the screen.
			if ((result == null) && !screen.isFinishing()
					&& (unableDialog == null || !unableDialog.isShowing())) {
				unableDialog = DialogFactory.create(screen, screen.getString(R.string.unable_enrollment_msg),
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onSectionsLoaded((Banner[])result);
		}
	}


	/**
	 * Sends one enroll request for several classes. Any response with a status marks the cart
	 * changed. Codes "0" and "201" give the success message with the class descriptions, and other
	 * codes give the server messages. Both paths clear the selection and AppState.enrollments and
	 * redraw the cart, and the OK of the message reloads the view.
	 */
	private static class EnrollmentAddTask extends EnrollTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		ClassSection enrollment;

		public EnrollmentAddTask(TabletEnrollmentScreen screen, Dialog dialog, 
				String termIdParam, ClassSection item, String section, boolean waitlist) {
			// The section string carries the comma-joined keys.
			super(screen, termIdParam, item.getInstitution(), item.getTermNo(), section, waitlist, null);
			this.screen = screen;
			enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			String message = screen.getString(R.string.multi_enrollment_adding_msg);
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait), message);
			progressDialog.show();
		}

		protected void onAddResponse(ServiceResponse result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			}

			Hashtable status = (Hashtable)result.get("status");
			if (status == null) {
				// With no status the selection, enrolled classes and cartChanged are all left
				// untouched.
				return;
			}

			AppState.cartChanged = true;
			String code = (String)status.get("responseCode");
			boolean shouldNotify = code.equalsIgnoreCase("201");
			String errorMessage;
			if (code.equalsIgnoreCase("0") || shouldNotify) {
				// The descriptions are read before selectedClasses is cleared below.
				errorMessage = screen.getString(R.string.multi_add_success_msg) + "\n" + joinClassDescriptions();
				selectedClasses.clear();
				AppState.enrollments.clear();
				screen.classListContainer.setVisibility(View.GONE);
				screen.shoppingCartAdapter.notifyDataSetChanged();
			} else {
				errorMessage = screen.buildResponseMessage(status, 
						screen.getString(R.string.multi_add_error_msg), screen.getString(R.string.add_error_msg));
				selectedClasses.clear();
				AppState.enrollments.clear();
				screen.shoppingCartAdapter.notifyDataSetChanged();
				screen.classListContainer.setVisibility(View.GONE);
			}

			screen.showMessageDialog(errorMessage);
		}

		@Override
		protected void onPostExecute(Object result) {
			onAddResponse((ServiceResponse)result);
		}
	}


	/**
	 * Removes one class from the cart, naming it in the progress dialog.
	 */
	private static class ShoppingCartDropTask extends ShoppingCartTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		private ClassSection enrollment;
		private String termId;
		private String classNumber;

		public ShoppingCartDropTask(TabletEnrollmentScreen screen, Dialog dialog, 
				String termIdParam, ClassSection item, String classNumber) {
			super(screen, termIdParam, item.getInstitution(), item.getTermNo(), item.getClassNumber(), classNumber);
			this.termId = termIdParam;
			this.classNumber = classNumber;
			this.screen = screen;
			this.enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait),
					screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " "
							+ enrollment.getDisplayName() + " from Shopping Cart"
					);
			progressDialog.show();
		}

		/**
		 * Waits two seconds in the background after the request, before the result is handled.
		 */
		@Override
		protected ServiceResponse sendRequest(Object... params) {
			ServiceResponse response = super.sendRequest(params);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ThrowableExtension.printStackTrace(ex);
			}
			return response;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return sendRequest(params);
		}

		/**
		 * On success, the cart reload is flagged and the "dropsc" confirmation names the class;
		 * otherwise the error names the class and gives the server message. selectedClasses is
		 * cleared whenever a response arrived, with or without a status.
		 */
		protected void onShoppingCartDropResponse(ServiceResponse result) {
			// remove dialog after request
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (authRequired
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				screen.runPendingLogout();
				return;
			}

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			} 

			Hashtable status = (Hashtable)result.get("status");
			if (status != null) {
				String code = (String)status.get("responseCode");
				Object message = status.get("responseMessage");
				if (code.equalsIgnoreCase("0")) {
					screen.startWaitlistCheck();
					screen.showActionResult("dropsc", false);
				} else {
					screen.showMessageDialog(screen.getString(R.string.drop_error_msg) +
							" " + this.enrollment.getDisplayName() + " : " + message);
				}
			} 
			selectedClasses.clear();
		}

		@Override
		protected void onPostExecute(Object result) {
			onShoppingCartDropResponse((ServiceResponse)result);
		}
	}


	/**
	 * Drops several enrolled classes with one request. Any status marks the cart changed, clears
	 * the selection and AppState.shoppingCart, and redraws the enrolled list. Code "0" gives the
	 * success message with the descriptions, and other codes give the server messages.
	 */
	private static class EnrollmentDropTask extends DropTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		private Enrollment enrollment;

		public EnrollmentDropTask(TabletEnrollmentScreen screen, Dialog dialog, 
				String termIdParam, Enrollment item, String section, ClassSection classInfo) {
			// The related class number is sent only when a class is given.
			super(screen, termIdParam, item.getInstitution(), item.getTermNo(), section, (classInfo == null ? null : classInfo.getClassNumber()));
			this.screen = screen;
			this.enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait),
					screen.getString(R.string.multi_enrollment_drop_msg)
					);
			progressDialog.show();
		}

		protected void onDropEnrollmentResponse(ServiceResponse result) {
			// remove dialog after request
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			} 

			Hashtable status = (Hashtable)result.get("status");
			String statusMessage;
			if (status != null) {
				AppState.cartChanged = true;
				String code = (String)status.get("responseCode");
				if (code.equalsIgnoreCase("0")) {
					// The descriptions are read before the selection is cleared.
					statusMessage = screen.getString(R.string.multi_drop_success_msg) + "\n" + joinClassDescriptions();
					selectedClasses.clear();
					AppState.shoppingCart.clear();
					screen.classListContainer.setVisibility(View.GONE);
					if (screen.enrolledAdapter != null) {
						screen.enrolledAdapter.notifyDataSetChanged();
					}
				} else {
					statusMessage = screen.buildResponseMessage(status, 
							screen.getString(R.string.multi_drop_error_msg), screen.getString(R.string.drop_error_msg));
					selectedClasses.clear();
					AppState.shoppingCart.clear();
					screen.classListContainer.setVisibility(View.GONE);
					if (screen.enrolledAdapter != null) {
						screen.enrolledAdapter.notifyDataSetChanged();
					}
				}
				screen.showMessageDialog(statusMessage);
			} 
		}

		@Override
		protected void onPostExecute(Object result) {
			onDropEnrollmentResponse((ServiceResponse)result);
		}
	}


	// Removes several classes from the shopping cart
	private static class MultiShoppingCartRemoveTask extends ShoppingCartTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		private String termId;
		private ClassSection enrollment;
		private String sectionNumber;

		public MultiShoppingCartRemoveTask(TabletEnrollmentScreen screen, 
				Dialog dialog, String termId, ClassSection item, String classNumber, String sectionNumber) {
			super(screen, termId, item.getInstitution(), item.getTermNo(), classNumber, sectionNumber);
			this.termId = termId;
			this.sectionNumber = sectionNumber;
			this.screen = screen;
			this.enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait),
					screen.getString(R.string.multi_remove_shoppingcart_msg)
					);
			progressDialog.show();
		}

		/**
		 * Same two-second wait after the request as in the single remove.
		 */
		@Override
		protected ServiceResponse sendRequest(Object... parameters) {
			ServiceResponse dropCartRequest = super.sendRequest(parameters);
			try{Thread.sleep(2000);} catch(InterruptedException e) {ThrowableExtension.printStackTrace(e); }
			return dropCartRequest;
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			return this.sendRequest(parameters);
		}

		/**
		 * Any status clears the selection and AppState.enrollments and redraws the cart. Code "0"
		 * shows the success text with the descriptions, and other codes show the server messages;
		 * a null response only shows a toast.
		 */
		protected void onDropResponse(ServiceResponse result) {
			// remove dialog after request
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			} 

			String errorMessage;
			Hashtable status = (Hashtable)result.get("status");
			if (status != null) {
				String code = (String)status.get("responseCode");
				if (code.equalsIgnoreCase("0")) {
					errorMessage = screen.getString(R.string.multi_drop_shoppingcart_success_msg) + "\n" + joinClassDescriptions();
					selectedClasses.clear();
					AppState.enrollments.clear();
					screen.classListContainer.setVisibility(View.GONE);
					screen.shoppingCartAdapter.notifyDataSetChanged();
				} else {
					errorMessage = screen.buildResponseMessage(status, screen.getString(R.string.multi_remove_error_msg), screen.getString(R.string.drop_error_msg));
					selectedClasses.clear();
					AppState.enrollments.clear();
					screen.classListContainer.setVisibility(View.GONE);
					screen.shoppingCartAdapter.notifyDataSetChanged();
				}
				screen.showMessageDialog(errorMessage);
			} 
		}

		@Override
		protected void onPostExecute(Object result) {
			onDropResponse((ServiceResponse)result);
		}
	}
	private TextView statusText;

	/**
	 * Adds one class to the cart, naming it in the progress dialog.
	 */
	private static class AddToCartTask extends EnrollmentTasks.AddCartTask
	{
		private TabletEnrollmentScreen screen;
		ClassSection attribute;
		private Dialog progressDialog;

		public AddToCartTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String s, final ClassSection attribute, final String s2) {
			super((Context)thescreen, s, attribute.getInstitution(), attribute.getTermNo(), attribute.getClassNumber(), s2);
			this.screen = thescreen;
			this.attribute = attribute;
			this.progressDialog = progressDialog;
		}

		/**
		 * Success flags a cart reload, names the class through startWaitlistCheck and shows the
		 * "addsc" confirmation. A failure whose message mentions RELATE_CLASS_NBR or CLASS_NBR2
		 * shows the two co-requisite restriction; other failures show the error with the class
		 * name and message. String.valueOf turns a missing message into "null", so the contains
		 * checks never meet a null.
		 */
		protected void onAddToCartResponse(final ServiceResponse apResponse) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse == null) {
				Toast.makeText((Context)this.screen, (CharSequence)this.screen.getResources().getString(R.string.msg_network), 0).show();
				return;
			}
			final Hashtable hashtable = (Hashtable)apResponse.get("status");
			if (hashtable != null) {
				final String s = (String)hashtable.get("responseCode");
				final String s2 = String.valueOf(hashtable.get("responseMessage"));
				if (s.equalsIgnoreCase("0")) {
					this.screen.startWaitlistCheck();
					this.screen.showActionResult("addsc", false);
					return;
				}
				if (!s2.contains("RELATE_CLASS_NBR") && !s2.contains("CLASS_NBR2")) {
					this.screen.showMessageDialog(this.screen.getString(R.string.add_error_msg) + " " + this.attribute.getDisplayName() + " : " + s2);
					return;
				}
				this.screen.showMessageDialog(this.screen.getString(R.string.two_coreq_restriction_msg));
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onAddToCartResponse((ServiceResponse)o);
		}

		@Override
		protected void onPreExecute() {
			final String s = this.screen.getString(R.string.enrollment_adding_shoppingcart_msg) + " " + this.attribute.getDisplayName() + " to Shopping Cart";
			this.progressDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), s);
			this.progressDialog.show();
		}
	}

	/**
	 * Drops one enrolled class, together with its related class when one is given.
	 */
	private static class DropEnrollmentTask extends EnrollmentTasks.DropTask
	{
		private TabletEnrollmentScreen screen;
		private Enrollment enrollment;
		private Dialog progressDialog;

		public DropEnrollmentTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String s, final Enrollment enrollment, final ClassSection attribute) {
			// The second class number is sent only when a related class is given.
			super((Context)thescreen, s, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNumber(), (attribute == null) ? null : attribute.getClassNumber());
			this.screen = thescreen;
			this.enrollment = enrollment;
			this.progressDialog = progressDialog;
		}

		/**
		 * A null response shows a toast; a code other than "0" shows the error with the class name
		 * and server message.
		 */
		protected void onDropEnrollmentResult(final ServiceResponse apResponse) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse == null) {
				Toast.makeText((Context)this.screen, (CharSequence)this.screen.getResources().getString(R.string.msg_network), 0).show();
				return;
			}
			final Hashtable hashtable = (Hashtable)apResponse.get("status");
			if (hashtable != null) {
				final String s = (String)hashtable.get("responseCode");
				final Object s2 = hashtable.get("responseMessage");
				if (s.equalsIgnoreCase("0")) {
					// After a successful drop, the single selection and the shared selectedClasses
					// map are both cleared, so neither still points at the dropped class; the
					// confirmation names it.
					AppState.lastActionClass = this.screen.selectedClass;
					this.screen.selectedClass = null;
					TabletEnrollmentScreen.selectedClasses.clear();
					this.screen.showActionResult("drop", false);
					return;
				}
				this.screen.showMessageDialog(this.screen.getString(R.string.drop_error_msg) + " " + this.enrollment.getDisplayName() + " : " + s2);
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onDropEnrollmentResult((ServiceResponse)o);
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), this.screen.getString(R.string.enrollment_dropping_msg) + " " + this.enrollment.getDisplayName());
			this.progressDialog.show();
		}
	}
	/**
	 * Follow-up cart load started after an enroll succeeds. It shows no error of its own; on code
	 * "0" it flags a cart reload through startWaitlistCheck.
	 */
	private static class ShoppingCartLoadTask extends EnrollmentTasks.ShoppingCartTask
	{
		private String termCode;
		private String sectionNumber;
		private TabletEnrollmentScreen screen;
		private ClassSection attribute;
		private Dialog progressDialog;

		/**
		 * The string named map is passed as the term argument and kept as termCode;
		 * EnrollCourseTask passes the class's acadCareer as the last string.
		 */
		public ShoppingCartLoadTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String map, final ClassSection attribute, final String s) {
			super((Context)thescreen, map, attribute.getInstitution(), attribute.getTermNo(), attribute.getClassNumber(), s);
			this.termCode = map;
			this.sectionNumber = s;
			this.screen = thescreen;
			this.attribute = attribute;
			this.progressDialog = progressDialog;
		}

		protected void onShoppingCartLoaded(final ServiceResponse apResponse) {
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse != null) {
				final Hashtable hashtable = (Hashtable)apResponse.get("status");
				if (hashtable != null) {
					final String s = (String)hashtable.get("responseCode");
					final Object s2 = hashtable.get("responseMessage");
					if (s.equalsIgnoreCase("0")) {
						this.screen.startWaitlistCheck();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onShoppingCartLoaded((ServiceResponse)o);
		}
	}

	/**
	 * Enrolls one class, as a waitlist request when the flag is true.
	 */
	private static class EnrollCourseTask extends EnrollmentTasks.EnrollTask
	{
		private TabletEnrollmentScreen screen;
		ClassSection attribute;
		private Dialog progressDialog;

		public EnrollCourseTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String s, final ClassSection attribute, final boolean b) {
			super((Context)thescreen, s, attribute.getInstitution(), attribute.getTermNo(), attribute.getClassNumber(), b, null);
			this.screen = thescreen;
			this.attribute = attribute;
			this.progressDialog = progressDialog;
		}

		/**
		 * Codes "0" and "201" count as added: a follow-up cart load starts, the class is recorded
		 * and the "add" confirmation shows, with the warning text appended when the code was
		 * "201". Other codes show the error with the class name and message.
		 */
		protected void onEnrollCourseResponse(final ServiceResponse apResponse) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse == null) {
				Toast.makeText((Context)this.screen, (CharSequence)this.screen.getResources().getString(R.string.msg_network), 0).show();
				return;
			}
			final Hashtable hashtable = (Hashtable)apResponse.get("status");
			if (hashtable != null) {
				final String s = (String)hashtable.get("responseCode");
				final Object s2 = hashtable.get("responseMessage");
				// Code 201 means the class was added to the waitlist
				final boolean b = s.equalsIgnoreCase("201");
				if (s.equalsIgnoreCase("0") || b) {
					new ShoppingCartLoadTask(this.screen, null, this.screen.academicCareer, this.attribute, (String) this.attribute.getAttribute("acadCareer")).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
					this.screen.startEnrollCheck();
					this.screen.showActionResult("add", b);
					return;
				}
				this.screen.showMessageDialog(this.screen.getString(R.string.add_error_msg) + " " + this.attribute.getDisplayName() + " : " + s2);
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onEnrollCourseResponse((ServiceResponse)o);
		}

		@Override
		protected void onPreExecute() {
			// The progress text speaks of the waitlist while alertShown is set.
			final String s = this.screen.getString(R.string.enrollment_adding_msg) + " " + this.attribute.getDisplayName();
			String s2;
			if (TabletEnrollmentScreen.alertShown) {
				s2 = this.screen.getString(R.string.waiting_adding_msg) + " " + this.attribute.getDisplayName() + " waitlist";
			}
			else {
				s2 = s;
			}
			this.progressDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), s2);
			this.progressDialog.show();
		}
	}
	/**
	 * Planner grid search, always page 1; the grid is cleared before and filled after.
	 */
	private static class ClassSearchTask extends EnrollmentTasks.ClassSearchBaseTask
	{
		private static Dialog alertDialog;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public ClassSearchTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b) {
			super((Context)thescreen, s, b, 1);
			this.screen = thescreen;
			this.includeAll = b;
		}

		/**
		 * Appends the results to the grid; an empty or null list leaves it empty.
		 */
		protected void onSearchLoaded(final List<ClassSection> list) {
			if (!this.screen.isFinishing()) {
				this.screen.setProgressVisible(false);
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				if (list != null && list.size() > 0) {
					this.screen.classesAdapter.addCourses((ClassSection[])list.toArray(new ClassSection[0]));
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onSearchLoaded((List<ClassSection>)o);
		}

		@Override
		protected void onPreExecute() {
			this.screen.setProgressVisible(true);
			this.screen.classesAdapter.clear();
		}

		/**
		 * A null progress update shows one class-load error at a time, and closing it finishes the
		 * screen.
		 */
		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (ClassSearchTask.alertDialog == null || !ClassSearchTask.alertDialog.isShowing())) {
				ClassSearchTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_class_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				ClassSearchTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				ClassSearchTask.alertDialog.show();
			}
		}
	}

	/**
	 * Paged class search for the search list. Page 1 blocks with a non-cancelable progress dialog
	 * and empties the list; later pages show the list footer instead.
	 */
	private static class ClassSearchPageTask extends EnrollmentTasks.ClassSearchBaseTask
	{
		private static Dialog alertDialog;
		private int pageNumber;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public ClassSearchPageTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b, final int pageNumber) {
			super((Context)thescreen, s, b, pageNumber);

			this.pageNumber = 1;
			this.screen = thescreen;
			this.includeAll = b;
			this.pageNumber = pageNumber;
		}

		/**
		 * Page 1 records the reported total in pageIndex and replaces the results. Later pages
		 * append until CommonUtil.getMaxResults rows exist and scroll to the first row of the last
		 * page from computeScrollStep. That row, or row 0, becomes selectedClass and its details
		 * load. Example: page 2 of 30 adds rows 30 to 59, so row 30 is shown and selected.
		 * loadingMore is cleared at the end.
		 */
		protected void onPageLoaded(final List<ClassSection> list) {
			if (!this.screen.isFinishing()) {
				if (this.pageNumber > 1) {
					this.screen.setFooterVisible(false);
				}
				else {
					if (ClassSearchPageTask.alertDialog != null && ClassSearchPageTask.alertDialog.isShowing()) {
						ClassSearchPageTask.alertDialog.dismiss();
					}
					ClassSearchPageTask.alertDialog = null;
				}
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
				}
				else if (list != null && list.size() > 0) {
					int index = 0;
					final int maxResults = CommonUtil.getMaxResults();
					if (this.pageNumber == 1) {
						this.screen.pageIndex = this.totalResults;
					}
					// Later pages are appended until the configured maximum is reached
					if (this.pageNumber > 1) {
						for (final ClassSection course : list) {
							if (this.screen.allCourses.size() >= maxResults) {
								break;
							}
							this.screen.allCourses.add(course);
						}
					}
					else {
						this.screen.allCourses = new ArrayList<ClassSection>(list);
					}
					this.screen.searchAdapter.notifyDataSetChanged();
					if (this.pageNumber > 1) {
						final int n = index = this.screen.computeScrollStep(this.screen.allCourses.size());
						if (-1 != n && this.screen.searchResultsList != null) {
							this.screen.searchResultsList.setSelection(n);
						}
						else {
							index = 0;
						}
					}
					this.screen.selectedClass = this.screen.allCourses.get(index);
					this.screen.loadClassDetail(this.screen.allCourses.get(index));
					// A first page that reports 50 or more results also warns that there are many.
					if (this.totalResults >= 50 && this.pageNumber == 1) {
						ClassSearchPageTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.msg_too_many_search_result), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
						ClassSearchPageTask.alertDialog.show();
					}
				}
				else {
					// No results show a close-only dialog answered by cancelListener.
					TabletEnrollmentScreen.confirmDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.msg_enrollment_course_no_results), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, this.screen.cancelListener);
					TabletEnrollmentScreen.confirmDialog.show();
				}
				this.screen.loadingMore = false;
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onPageLoaded((List<ClassSection>)o);
		}

		@Override
		protected void onPreExecute() {
			if (this.pageNumber > 1) {
				this.screen.setFooterVisible(true);
				return;
			}
			ClassSearchPageTask.alertDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), this.screen.getString(R.string.msg_enrollment_course_search));
			ClassSearchPageTask.alertDialog.show();
			ClassSearchPageTask.alertDialog.setCancelable(false);
			this.screen.allCourses.clear();
			this.screen.searchAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (ClassSearchPageTask.alertDialog == null || !ClassSearchPageTask.alertDialog.isShowing())) {
				ClassSearchPageTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_class_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				ClassSearchPageTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				ClassSearchPageTask.alertDialog.show();
			}
		}
	}
	/**
	 * Reloads the shopping cart. The mode is taken when the task is created, so the callback
	 * follows the mode that started it.
	 */
	private static class CartRefreshTask extends EnrollmentTasks.SectionTask
	{
		private static Dialog alertDialog;
		private String mode;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public CartRefreshTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b) {
			super(thescreen, s, s2, b);
			this.mode = "";
			this.screen = thescreen;
			this.includeAll = b;
			this.mode = this.screen.viewMode;
		}

		/**
		 * A non-empty list replaces AppState.shoppingCart; an empty one leaves the cart that
		 * onPreExecute cleared. In "E" mode the chain continues with checkAuthentication; in "SC"
		 * mode enrollments reload and the cart view is rebuilt; in other modes only the adapter
		 * redraws.
		 */
		protected void onCartLoaded(final List<EnrollmentClass> list) {
			if (!this.screen.isFinishing()) {
				if (this.mode.equalsIgnoreCase("SC")) {
					this.screen.setProgressVisible(false);
				}
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				if (list != null && list.size() > 0) {
					AppState.shoppingCart = new ArrayList<EnrollmentClass>(list);
				}
				this.screen.shoppingCartAdapter.notifyDataSetChanged();
				if (this.mode.equalsIgnoreCase("E")) {
					this.screen.checkAuthentication();
					return;
				}
				if (this.mode.equalsIgnoreCase("SC")) {
					new EnrollmentReloadTask(this.screen, this.screen.academicCareer, this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
					this.screen.showShoppingCart();
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onCartLoaded((List<EnrollmentClass>)o);
		}

		@Override
		protected void onPreExecute() {
			// The progress and the hidden panels apply only in cart mode.
			AppState.shoppingCart.clear();
			if (this.mode.equalsIgnoreCase("SC")) {
				this.screen.emptyContainer.setVisibility(View.GONE);
				this.screen.classListContainer.setVisibility(View.GONE);
				this.screen.setProgressVisible(true);
			}
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (CartRefreshTask.alertDialog == null || !CartRefreshTask.alertDialog.isShowing())) {
				CartRefreshTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_class_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				CartRefreshTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				CartRefreshTask.alertDialog.show();
			}
		}
	}

	/**
	 * Loads the planned classes of the term.
	 */
	private static class ClassSectionsTask extends EnrollmentTasks.PlannedClassesTask
	{
		private static Dialog alertDialog;
		private String mode;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public ClassSectionsTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final String s3, final String s4, final boolean b) {
			super(thescreen, s, s2, s3, s4, b);
			this.mode = "";
			this.screen = thescreen;
			this.includeAll = b;
			this.mode = this.screen.viewMode;
		}
		/**
		 * Appends each loaded section to AppState.plannedClasses, which onPreExecute emptied, and
		 * redraws the planner list. In "E" mode the chain continues with loadShoppingCart; in "P"
		 * mode enrollments reload and the planner view is rebuilt.
		 */
		protected void onClassesLoaded(final CourseModel.CourseSection[] array) {
			if (!this.screen.isFinishing()) {
				if (this.mode.equalsIgnoreCase("P")) {
					this.screen.setProgressVisible(false);
				}
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				if (array != null && array.length > 0) {
					for (int i = 0; i < array.length; ++i) {
						final CourseModel.CourseSection section = array[i];
						AppState.plannedClasses.add(section);
					}
				}
				this.screen.planAdapter.notifyDataSetChanged();
				if (this.mode.equalsIgnoreCase("E")) {
					this.screen.loadShoppingCart();
					return;
				}
				if (this.mode.equalsIgnoreCase("P")) {
					new EnrollmentReloadTask(this.screen, this.screen.academicCareer, this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
					this.screen.showPlannerView();
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onClassesLoaded((CourseModel.CourseSection[])o);
		}

		@Override
		protected void onPreExecute() {
			AppState.plannedClasses.clear();
			if (this.mode.equalsIgnoreCase("P")) {
				this.screen.setProgressVisible(true);
			}
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (ClassSectionsTask.alertDialog == null || !ClassSectionsTask.alertDialog.isShowing())) {
				ClassSectionsTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_enrollment_course_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				ClassSectionsTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				ClassSectionsTask.alertDialog.show();
			}
		}
	}

	/**
	 * Reloads the enrolled classes after a cart or planner load.
	 */
	private static class EnrollmentReloadTask extends EnrollmentTasks
	{
		private Dialog unableDialog;
		private TabletEnrollmentScreen screen;
		private boolean refresh;

		public EnrollmentReloadTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b) {
			super((Context)thescreen, s, s2, b);
			this.screen = thescreen;
			this.refresh = b;
		}

		/**
		 * Redraws the enrolled list, then in "P" mode reloads the cart, and in "SC" mode with a
		 * planner reloads the planned classes. Those tasks take the same mode, so the "P" cart
		 * load and the "SC" planner load only redraw, which ends the chain.
		 */
		protected void onEnrollmentsLoaded(final List<Enrollment> list) {
			if (!this.screen.isFinishing()) {
				this.screen.enrolledAdapter.notifyDataSetChanged();
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				if (this.screen.viewMode.equalsIgnoreCase("P")) {
					new CartRefreshTask(this.screen, this.screen.academicCareer, this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
					return;
				}
				if (this.screen.viewMode.equalsIgnoreCase("SC") && this.screen.hasPlanner) {
					new ClassSectionsTask(this.screen, this.screen.academicCareer, TabletEnrollmentScreen.getEnrollmentInstitution(), AppState.currentTerm.getCareer(), this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onEnrollmentsLoaded((List<Enrollment>)o);
		}

		@Override
		protected void onPreExecute() {
			// Empties AppState.enrolledClasses before the reload.
			AppState.enrolledClasses.clear();
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (this.unableDialog == null || !this.unableDialog.isShowing())) {
				this.unableDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_enrollment_course_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				this.unableDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				this.unableDialog.show();
			}
		}
	}
}
