/*
 * Shows a pageable list of classes for enrollment and runs the add, drop, cart and swap actions on
 * the row the user selects. onCreate reads an enroll-mode extra to choose one mode, then fills the
 * static displayedClasses list from a cached AppState list or from a background load or search
 * task; ClassListAdapter renders a copy of that list taken on each notifyDataSetChanged. Selecting
 * a row's radio button sets selectedClass, and the action buttons copy it to
 * AppState.currentClass, confirm through a tracked dialog and start a service task whose result
 * callback reloads lists and opens the detail screen or shows an error. Search results are
 * requested page by page as the user scrolls to the last row, up to a configured maximum. Much
 * state is shared through AppState and static fields, so AppState.currentClass and
 * AppState.currentTerm must be set before the code that reads them runs.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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
import ca.torvotix.CommonUtil;
import ca.torvotix.Style;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.BannerResponse;
import com.core.config.model.ClassInfo;
import com.c.a.model.ConfigNode;
import com.c.a.model.EnrollmentList;
import com.core.config.model.ServiceResponse;
import com.app.config.tracking.EventTracker;
import com.campus.app.util.HashtableList;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for its own buttons and list rows (onClick), for the term spinner
 * (onItemSelected) and for load-error dialogs (onDismiss, which closes the screen). Most work is
 * handed to the nested tasks, whose result callbacks come back into this activity through the
 * screen reference each one holds.
 */
public class ClassesScreen extends AbstractListScreen implements DialogInterface.OnDismissListener,
         View.OnClickListener, AdapterView.OnItemSelectedListener
{
   private TextView                        headerText;
   /**
    * At most one of the five mode flags can be true, because each is matched against the same
    * enroll-mode extra in onCreate; with no extra or an unknown one they all stay false and the
    * screen acts as a plain search result list.
    */
   private boolean                         dropMode            = false;
   private boolean                         addMode             = false;
   /**
    * Set by the cart tasks after a successful remove or add and never cleared in this class;
    * openEnrollmentDetail reads them to pick the detail mode.
    */
   private boolean                         removedFromCart     = false;
   private boolean                         addedToCart         = false;
   private boolean                         shoppingCartMode    = false;
   private boolean                         swapMode            = false;
   /**
    * Taken from EnrollmentScreen in onCreate; it decides whether add-to-cart gets a share of the
    * button bar and whether reloadClassList and swapClass do anything at all.
    */
   private boolean                         enrollmentOpen      = false;
   private boolean                         swapSearchMode      = false;
   private LinearLayout                    emptySection;
   private TextView                        emptySectionDetails;
   private String                          termNo;
   /**
    * Static and shared with the static task classes, which replace or clear it directly; the
    * adapter only sees a change after notifyDataSetChanged copies it into its own array. The list
    * is often reassigned rather than changed in place, so an old reference held elsewhere can go
    * out of date.
    */
   static public List<ClassInfo.Entry>     displayedClasses;
   /**
    * Row chosen with a radio button; the four action buttons do nothing while it is null. onStart
    * resets it each time the screen becomes visible.
    */
   private ClassInfo.Entry                 selectedClass;
   private BaseAdapter                     adapter             = null;
   private TextView                        emptySearchView     = null;

   private String                          apiUrl;
   /**
    * Other code can clear this to reuse cached lists; onCreate sets it back to true only after the
    * drop or search path has shown a cached list, so a cached list is used for one creation at a
    * time.
    */
   static public boolean                   forceReload         = true;
   /**
    * Only one dialog is tracked at a time; the dialog listeners compare the clicked dialog against
    * it, so a click on any other dialog is ignored.
    */
   private static Dialog                   activeDialog        = null;
   /**
    * Static flag set by confirmEnroll and confirmSwap; enrollInClass passes it to EnrollClassTask,
    * whose onPreExecute also reads it to word the progress message.
    */
   private static boolean                  onWaitlist          = false;
   private LinearLayout                    loadingFooter;
   private String                          screenTitle;
   private ArrayAdapter<String>            termAdapter         = null;
   /**
    * Set by onItemSelected just before a term reload, so that ClassListLoadTask shows the overflow
    * progress only for that reload; the task and onResume clear it.
    */
   static private boolean                  termChanged;
   private static Spinner                  termSpinner;
   /**
    * False until the first onItemSelected callback after onCreate; that callback only sets it, so
    * the spinner's initial selection does not reload the list.
    */
   private boolean                         spinnerReady        = false;
   private ArrayList<String>               termNames           = new ArrayList<String>();

   /**
    * Paging state: pageNumber is the last page requested, totalCount the total the service
    * reported with page 1, and loadingMore blocks a new page request until onSearchResults
    * finishes. maxResults caps how many rows scrolling may load; onCreate replaces the default 300
    * with the configured value.
    */
   private int                             pageSize            = 30;
   private int                             pageNumber          = 1;
   private int                             totalCount;
   private boolean                         loadingMore         = false;
   private int                             maxResults          = 300;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.screen_classes);
      // Only created while null; a later creation keeps whatever the previous instance left in the
      // list until a load or cached copy replaces it.
      if (displayedClasses == null) {
         displayedClasses = new ArrayList<ClassInfo.Entry>();
      }

      enrollmentOpen = EnrollmentScreen.getShoppingCartEnabled();
      ConfigNode node = ConfigManager.getConfig();
      // Extract the application data from the intent if available.
      Intent intent = getIntent();
      String backButtonContent = intent.getStringExtra("com.dub.app.banner_button_label");
      intent.getFlags();
      // The enroll-mode extra is compared ignoring case: D sets dropMode, A addMode, SC
      // shoppingCartMode, SWSC swapMode and SWS swapSearchMode.
      String enrollMode = intent.getStringExtra("com.dub.app.class.enroll");
      dropMode = enrollMode != null && enrollMode.equalsIgnoreCase("D");
      addMode = enrollMode != null && enrollMode.equalsIgnoreCase("A");
      shoppingCartMode = enrollMode != null && enrollMode.equalsIgnoreCase("SC");
      swapMode = enrollMode != null && enrollMode.equalsIgnoreCase("SWSC");
      swapSearchMode = (enrollMode != null && enrollMode.equalsIgnoreCase("SWS"));

      dropMode = enrollMode != null && enrollMode.equalsIgnoreCase("D");
      addMode = enrollMode != null && enrollMode.equalsIgnoreCase("A");
      shoppingCartMode = enrollMode != null && enrollMode.equalsIgnoreCase("SC");
      swapMode = enrollMode != null && enrollMode.equalsIgnoreCase("SWSC");
      swapSearchMode = (enrollMode != null && enrollMode.equalsIgnoreCase("SWS"));

      if (backButtonContent == null) {
         backButtonContent = getString(R.string.enrollment_back_label_button);
      }
      // The banner title falls back to the enrollment title resource when the intent carries none.
      screenTitle = intent.getStringExtra("com.dub.app.banner_title");
      screenTitle = (screenTitle == null) ? getString(R.string.enrollment_title) : screenTitle;
      // An empty term extra falls back to the current term's id; termNo stays null or empty only
      // when neither source has a value.
      termNo = intent.getStringExtra("com.dub.app.class.termNo");
      if (StringUtils.isEmpty(termNo) && AppState.currentTerm != null) {
         termNo = AppState.currentTerm.getTermId();
      }

      setupHeader(screenTitle, getString(R.string.back), this);
      // Uses the same key that the adapter later passes to ClassDataHelper.loadGroupMap when it
      // builds its group map.
      ClassDataHelper.clearGroups( this, "enrollment_classes_list");

      // View shown when a search returns nothing.
      emptySearchView = (TextView) findViewById(R.id.empty_search);
      emptySearchView.setVisibility(View.GONE);

      View titleView = findViewById(R.id.search_title_id);
      headerText = (TextView) titleView.findViewById(R.id.detail_header_text_id);

      headerText.setTextColor(Style.getTextColor(this));
      headerText.setVisibility(View.VISIBLE);
      headerText.setOnClickListener(null);

      // Configured cap on loaded rows; the scroll listener checks against it, and onSearchResults
      // reads the same setting again when appending pages.
      maxResults = CommonUtil.getMaxResults();
      loadingFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.directory_listview_footer, null);
      loadingFooter.setOnClickListener(null);
      View f = loadingFooter.findViewById(R.id.progressbar);
      f.setVisibility(View.VISIBLE);
      getListView().setOnScrollListener(scrollListener);
      adapter = new ClassListAdapter();
      // The footer is added before setListAdapter and removed right after: on older Android
      // versions a ListView accepts a footer only if one was present when the adapter was set, so
      // this lets setFooterVisible add it again while later pages load.
      getListView().addFooterView(loadingFooter);
      setListAdapter(adapter);
      getListView().setEmptyView(findViewById(R.id.empty_search));
      getListView().removeFooterView(loadingFooter);
      // Paging starts fresh on each creation: page 1, no known total and no request in flight.
      pageNumber = 1;
      totalCount = 0;
      loadingMore = false;
      // Service base URL from the config; every task started in this class receives it.
      apiUrl = node.getValue("url");
      // All four action containers route their taps to onClick; layoutActionButtons then decides
      // which of them get any width.
      findViewById(R.id.classes_add_shoppingcart_container_id).setOnClickListener(this);
      findViewById(R.id.classes_delete_shoppingcart_container_id).setOnClickListener(this);
      findViewById(R.id.enrollment_action_container_id).setOnClickListener(this);
      findViewById(R.id.classes_drop_action_container_id).setOnClickListener(this);


      findViewById(R.id.classes_delete_shoppingcart_container_id).setContentDescription(getString(R.string.enrollment_delete_shopping_cart_item_button_content_desc));
      findViewById(R.id.classes_add_shoppingcart_container_id).setContentDescription(getString(R.string.enrollment_add_to_shopping_cart_button_content_desc));
      findViewById(R.id.enrollment_action_container_id).setContentDescription(getString(R.string.enrollment_enroll_button_content_desc));
      findViewById(R.id.classes_drop_action_container_id).setContentDescription(getString(R.string.drop_action));
      // One filter tints all four action icons with the action bar overflow colour; a
      // LightingColorFilter with an add value of 0 multiplies each colour channel by the given
      // colour.
      LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

      ImageView cartAdd = (ImageView) findViewById(R.id.classes_add_shoppingcart_image_id);
      Drawable img = this.getResources().getDrawable(R.drawable.add_shoppingcart);
      img.setColorFilter(filter);
      cartAdd.setImageDrawable(img);

      ImageView dropIcon = (ImageView) findViewById(R.id.classes_drop_action_image_id);
      img = this.getResources().getDrawable(R.drawable.drop_icon);
      img.setColorFilter(filter);
      dropIcon.setImageDrawable(img);

      ImageView enrollIcon = (ImageView) findViewById(R.id.enrollment_action_image_id);
      img = this.getResources().getDrawable(R.drawable.enroll_icon);
      img.setColorFilter(filter);
      enrollIcon.setImageDrawable(img);

      ImageView cartDelete = (ImageView) findViewById(R.id.classes_delete_shoppingcart_image_id);
      img = this.getResources().getDrawable(R.drawable.delete_shoppingcart);
      img.setColorFilter(filter);
      cartDelete.setImageDrawable(img);

      img = null;

      ((TextView) findViewById(R.id.classes_add_shoppingcart_text_id)).setTextColor(Style.getTextColor(this));
      ((TextView) findViewById(R.id.classes_delete_shoppingcart_text_id)).setTextColor(Style.getTextColor(this));
      ((TextView) findViewById(R.id.enrollment_action_text_id)).setTextColor(Style.getTextColor(this));
      ((TextView) findViewById(R.id.classes_drop_action_text_id)).setTextColor(Style.getTextColor(this));

      // The navigator bar is shown first and hidden again for either swap mode, after the button
      // weights have been assigned.
      findViewById(R.id.classes_navigator_id).setVisibility(View.VISIBLE);
      layoutActionButtons();
      // Hide the navigation bar options if doing a swap search.
      if (swapMode || swapSearchMode) {
         findViewById(R.id.classes_navigator_id).setVisibility(View.GONE);
      }

      emptySection = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
      emptySection.setVisibility(View.GONE);

      emptySectionDetails = (TextView) findViewById(R.id.empty_section_details_id);

      // Reset here so the spinner's first selection callback after this creation is skipped by
      // onItemSelected.
      spinnerReady = false;

      termSpinner = (Spinner) findViewById(R.id.shoppingcart_spinner_id);
      if (termSpinner != null) {
         // Spinner items are the term names in AppState.termList order; onItemSelected maps a
         // chosen name back to a term id through EnrollmentScreen.termIdsByName.
         List<BannerResponse.Banner> termList = AppState.termList;
         for (BannerResponse.Banner banner : termList) {
            String name = banner.getTermName();
            termNames.add(name);
         }
         termAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.holo_simple_spinner_item, termNames);
         termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         termSpinner.setAdapter(termAdapter);
         termSpinner.setPrompt(getString(R.string.select_enrollment_term));
         termSpinner.setOnItemSelectedListener(this);
      }

      // Drop mode lists enrolled classes. With forceReload set or nothing cached it fetches them
      // for the current term and returns early; without a current term nothing is fetched.
      // Otherwise it shows a copy of AppState.classList.
      if (dropMode) {
         headerText.setText(getString(R.string.drop_statement));
         if (forceReload || AppState.classList.isEmpty()) {
            if (AppState.currentTerm != null) {
               new CourseListLoadTask(this, apiUrl, AppState.currentTerm.getTermId(), false).execute();
            }
            return;
         } else {
            displayedClasses.clear();
            displayedClasses = new ArrayList<ClassInfo.Entry>(AppState.classList);
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      } else {
         // Load from the in-memory list.
         if (shoppingCartMode || swapMode) {
            // Cart and swap modes show whatever AppState.classList holds now and return; a term
            // change in onItemSelected reloads it.
            headerText.setText(getString(R.string.add_shoppingcart_statement));
            displayedClasses.clear();
            displayedClasses = new ArrayList<ClassInfo.Entry>(AppState.classList);
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         } else {
            // Plain search runs page 1 of the search unless a cached result may be reused, in
            // which case only the adapter is refreshed.
            setOverflowVisible(true);
            headerText.setText(getString(R.string.add_search_result_statement));
            if (forceReload || displayedClasses.isEmpty()) {
               new ClassSearchTask(this, apiUrl, termNo, true, 1).execute();
               return;
            } else {
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } // No API Call, just data refresh

         }
      }
      // Reached only after a cached list was shown in drop or search mode; setting the flag again
      // means the next creation fetches fresh data unless some caller clears it first.
      forceReload = true;
   }

   /**
    * Reports online whenever the system returns any active network info; the scroll listener calls
    * it before asking for another page.
    */
   public boolean isOnline() {
      ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo info = connMgr.getActiveNetworkInfo();

      if (info != null) {
         return true;
      }
      return false;
   }

   /**
    * Compute the new scroll position for each block of data load calculate correct position plus page size
    * offset
    * 
    * @param itemCount
    * @return offset
    */
   private int computeScrollOffset(int itemCount) {
      // Offset of the first row of the newest block. With pageSize 30: 75 rows gives n 2, m 15 and
      // offset 60; 60 rows gives n 2, m 0 and offset 30; 20 or 30 rows give 0 because the count
      // does not exceed one page; 0 rows gives -1, which onSearchResults treats as no scroll.
      int offset = -1;
      int count = itemCount;
      if (count > pageSize) {
         int n = count / pageSize;
         int m = count % pageSize;
         if (n == 0)
            offset = pageSize;
         else if (m == 0)
            offset = pageSize * (n - 1); // if the remainder is zero, select the start of the previous page
         else
            offset = pageSize * n;
      } else if (count == 0) {
         offset = -1; // no data found set offset to -1
      } else {
         offset = 0; // if count smaller than page size, reset to default list offset "0"
      }
      return offset;
   }

   /**
    * Reads the section's relatedClassNo attribute and returns the first entry in
    * AppState.classList whose class number matches it ignoring case. Returns null when the
    * attribute is empty, nothing matches, or an exception (such as a non-String attribute failing
    * the cast) is thrown and logged.
    */
   private ClassInfo.Entry findRelatedClass(ClassInfo.Entry section) {
      ClassInfo.Entry related = null;
      try {
         String relatedClassNo = (String) section.getAttribute("relatedClassNo");
         if (!StringUtils.isEmpty(relatedClassNo)) {
            for (ClassInfo.Entry item : AppState.classList) {
               String classNo = item.getClassNo();
               if (!StringUtils.isEmpty(classNo) && classNo.equalsIgnoreCase(relatedClassNo)) {
                  related = item;
                  break;
               }
            }
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return related;
   }

   /**
    * Replaces activeDialog with a single-button dialog; okListener only closes it, so the message
    * has no follow-up action.
    */
   private void showMessageDialog(String msg) {
      activeDialog = DialogFactory.createDialog(this, msg, this.getString(R.string.ok), null, okListener);
      activeDialog.show();
   }

   private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which) {
                                                          // Only the dialog currently tracked is closed and
                                                          // forgotten; clicks on an older dialog leave
                                                          // activeDialog untouched.
                                                          if (dialog.equals(activeDialog)) {
                                                             activeDialog.dismiss();
                                                             activeDialog = null;
                                                          }
                                                       }
                                                    };

   private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                   if (dialog.equals(activeDialog)) {
                                                                      activeDialog.dismiss();
                                                                      // BUTTON1 is the positive (Yes) button. A single
                                                                      // drop: the request is built from the current class
                                                                      // and stored in AppState.enrollRequest before
                                                                      // DropClassTask runs, and DropClassTask shows its
                                                                      // own progress dialog.
                                                                      if (which == DialogInterface.BUTTON1 && AppState.currentClass != null) {
                                                                         // Build a single enrollment request.
                                                                         AppState.enrollRequest = new EnrollmentList.Enrollment(AppState.currentClass.getRawData());
                                                                         // Drop class.
                                                                         new DropClassTask(ClassesScreen.this, activeDialog, apiUrl, AppState.enrollRequest, null)
                                                                                  .execute();
                                                                      }
                                                                      // Cleared on every click of the tracked dialog, Yes
                                                                      // or No.
                                                                      activeDialog = null;
                                                                   }
                                                                }
                                                             };

   private DialogInterface.OnClickListener confirmListener  = new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                if (dialog.equals(activeDialog)) {
                                                                   activeDialog.dismiss();
                                                                   // Reached only from the waitlist question in
                                                                   // confirmEnroll and confirmSwap. On Yes, add mode
                                                                   // enrolls and either swap mode starts the swap; in
                                                                   // any other mode the dialog just closes.
                                                                   if (which == DialogInterface.BUTTON1) {
                                                                      if (addMode) {
                                                                         enrollInClass();
                                                                      } else if (swapMode || swapSearchMode) {
                                                                         startSwap();
                                                                      }
                                                                   }
                                                                   activeDialog = null;
                                                                }
                                                             }
                                                          };

   private DialogInterface.OnClickListener coreqDropListener = new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                 if (dialog.equals(activeDialog)) {
                                                                    activeDialog.dismiss();
                                                                    // Yes drops the current class together with its
                                                                    // related class; findRelatedClass runs again here,
                                                                    // and a null result sends the drop without a related
                                                                    // class number.
                                                                    if (which == DialogInterface.BUTTON1) {
                                                                       EnrollmentList.Enrollment classItem = new EnrollmentList.Enrollment(AppState.currentClass.getRawData());
                                                                       ClassInfo.Entry relatedClass = findRelatedClass(AppState.currentClass);
                                                                       new DropClassTask(ClassesScreen.this, activeDialog, apiUrl, classItem,
                                                                                relatedClass).execute();
                                                                    }
                                                                    activeDialog = null;
                                                                 }
                                                              }
                                                           };

   /**
    * Invoke this to refresh the class list by loading data from the API and then updating the adapter.
    */
   public void refreshClassList() {
      // Resets paging and empties the shown list before the page-1 request, so the old rows are
      // gone while the new search loads.
      pageNumber = 1;
      totalCount = 0;
      loadingMore = false;
      displayedClasses.clear();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
      new ClassSearchTask(this, apiUrl, termNo, true, 1).execute();
   }

   /**
    * Load the next page of the search results.
    * 
    * @param page
    *           The page to retrieve and render.
    * @param currentCount
    *           How much we've already loaded.
    * @return True if another page of data should be loaded.
    */

   private boolean loadNextPage(int page, int currentCount) {
      // Starts the request only while fewer rows are loaded than the service total; loadingMore
      // then stays true until onSearchResults clears it. An exception while starting clears
      // loadingMore so a later scroll can try again.
      try {
         // Check if we need to load another page.
         if (currentCount < totalCount) {
            // Kick off an AsyncTask to fetch the next page and append to the list.
            new ClassSearchTask(this, apiUrl, termNo, true, page).execute();
            return true;
         }
      } catch (Exception ex) {
         ThrowableExtension.printStackTrace(ex);
         loadingMore = false;
      }
      return false;

   }

   /**
    * Requests the next page only when online, with no page in flight, fewer rows than the total,
    * at least one full page shown, the last row visible, more than one page in total and fewer
    * rows than the cap. Example with totalCount 100 and pageSize 30: after page 1 (total 30),
    * showing rows 20 to 29 gives first 20 plus visible 10 equal to 30, so page 2 is requested with
    * currentCount 30.
    */
   private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
                                            @Override
                                            public void onScroll(AbsListView view, int first, int visible, int total) {
                                               // Fetch the next page once the last loaded row becomes visible.
                                               if (isOnline() && !loadingMore && total < totalCount &&
                                                        total >= pageSize && first + visible == total &&
                                                        totalCount > pageSize && total < maxResults) {
                                                  // The flag and page number advance before the
                                                  // request starts, so further scroll callbacks during
                                                  // the load are ignored.
                                                  loadingMore = true;
                                                  pageNumber += 1;
                                                  loadNextPage(pageNumber, total);
                                               }
                                            }

                                            @Override
                                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                                            }
                                         };

   /**
    * Opens the detail screen for AppState.currentClass after storing a fresh enrollment request
    * built from it. The mode is SD in drop mode, else SDSC after a cart removal, else SASC after a
    * cart add, else SA; because the cart flags are never reset, they affect every later call on
    * this instance. isCreated is added as an extra only when true, meaning a 201 enroll response.
    */
   private void openEnrollmentDetail(boolean isCreated) {
      if (AppState.currentClass != null) {
         // Build a single enrollment request.
         AppState.enrollRequest = new EnrollmentList.Enrollment(AppState.currentClass.getRawData());
         Intent intent = new Intent(this, EnrollmentDetailScreen.class);
         String mode = "SA";
         if (dropMode) {
            mode = "SD";
         } else if (removedFromCart) {
            mode = "SDSC";
         } else if (addedToCart) {
            mode = "SASC";
         }
         intent.putExtra("com.dub.app.class.enroll", mode);
         intent.putExtra("track", "Enrollment Detail");

         if (isCreated) { // Response code was 201
            intent.putExtra("com.dub.app.html_text", isCreated);
         }
         startActivity(intent);
         EventTracker.getInstance().trackEventName("Enrollment Detail");
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      // Back closes the host screen when one is set instead of only this activity.
      if (AppState.hostScreen != null) {
         AppState.hostScreen.finish();
      } else {
         super.finish();
      }
   }

   //hide or show footer depending on tasks
   private void setFooterVisible(boolean value){
      // Shows or hides the progress footer for pages after the first; adding it again depends on
      // the footer having been attached once before the adapter in onCreate.
      if (getListView() != null) {
         if (value){
            getListView().addFooterView(loadingFooter);
         }else{
            getListView().removeFooterView(loadingFooter);
         }
      }
   }

   @Override
   public void finish() {
      // Same host redirection as back, so every finish call from this class, including onDismiss
      // and the header button, closes the host when one exists.
      if (AppState.hostScreen != null) {
         AppState.hostScreen.finish();
      } else {
         super.finish();
      }
   }

   /**
    * Align the action button weights based on the current context, specifically the mode and shoppingCartMode
    * values.
    */
   private void layoutActionButtons() {
      // The column count starts at 4, one per action container. Drop mode gives 1 (weight 1); add
      // mode gives 2 with enrollment open (weight 0.5) or 1 without (weight 1); cart mode gives 2
      // (weight 0.5); swap, swap search and plain search keep 4 (weight 0.25).
      int columns = 4;
      float itemWeight = 1f;

      // Zero width with zero weight gives a container no space in the horizontal bar, which
      // collapses it.
      LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);

      // Get the number of pertinent buttons
      if (dropMode) {
         columns = 1;
      }

      if (addMode) {
         columns -= enrollmentOpen ? 2 : 3;
      }

      if (shoppingCartMode) {
         columns -= 2;
      }

      // Assign a new weight calculated to leverage the available screen real estate.
      switch (columns) {
         case 0:
            itemWeight = 1f;
            break;
         case 1:
            itemWeight = 1f;
            break;
         case 2:
            itemWeight = 0.5f;
            break;
         case 3:
            itemWeight = 0.33f;
            break;
         case 4:
            itemWeight = 0.25f;
            break;
         default:
      }
      // Generate params using the current item weight.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, itemWeight);

      // Drop mode contains a single button that gets the full width.
      if (dropMode) {
         // Only the drop container gets width in drop mode.
         findViewById(R.id.classes_drop_action_container_id).setLayoutParams(params);
         findViewById(R.id.enrollment_action_container_id).setLayoutParams(weight);
         findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(weight);
         findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(weight);
      } else {
         // Shopping cart mode shows the delete and enroll buttons.
         if (shoppingCartMode) {
            // Cart mode gives width to the delete and enroll containers only.
            findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(weight);
            findViewById(R.id.classes_drop_action_container_id).setLayoutParams(weight);
            findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(params);
            findViewById(R.id.enrollment_action_container_id).setLayoutParams(params);
         } else {
            // All other modes show enroll, plus add-to-cart only while enrollment is open.
            findViewById(R.id.classes_drop_action_container_id).setLayoutParams(weight);
            findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(weight);
            findViewById(R.id.enrollment_action_container_id).setLayoutParams(params);
            if (enrollmentOpen) {
               findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(params);
            } else {
               findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(weight);
            }
         }
      }

   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_MENU) {
         // A long press of the menu key is consumed; other keys and short presses get the default
         // handling.
         if (event.isLongPress()) {
            return true;
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Refreshes AppState.currentClass from the service before an action, then runs the matching
    * confirmation: mode 1 enroll, 2 drop, 5 swap; any other mode only hides the progress.
    */
   private class ClassModeActionTask extends EnrollmentTasks.ClassActionTask
   {
      private ClassesScreen screen;

      private int           mode  = 0;

      public ClassModeActionTask(ClassesScreen activity, int classMode) {
         // AppState.currentClass and AppState.currentTerm must be set before construction because
         // both are read here; the career comes from the term, or from the class's acadCareer text
         // when the term has none.
         super(activity, apiUrl, AppState.currentClass.getInstitution(), AppState.currentClass.getTermNo(),
                  AppState.currentClass.getClassNo(), (AppState.currentTerm.getCareer() == null) ? AppState.currentClass
                           .getText((Object) "acadCareer")
                           : AppState.currentTerm.getCareer(),
                  false);
         this.screen = activity;
         this.mode = classMode;
      }

      protected void onActionResult(ClassInfo.Entry entry) {
         // Ignored once the activity is finishing. A null entry keeps the class that was current
         // before the request.
         if (!screen.isFinishing()) {
            screen.setOverflowVisible(false);
            if (entry != null) {
               AppState.currentClass = entry;
            }
            if (mode == 2) { // Drop support.
               screen.confirmDrop();
            } else if (mode == 1) { // Enroll support.
               screen.confirmEnroll();
            } else if (mode == 5) { // Swap support
               screen.confirmSwap();
            }
         }
      }

      @Override
      protected void onPreExecute() {
         screen.setOverflowVisible(true);
      }

      @Override
      protected void onPostExecute(Object result) {
         onActionResult((ClassInfo.Entry) result);
      }
   }

   /**
    * This task just loads a list of classes from the API and updates it locally.
    */
   private static class ClassListLoadTask extends EnrollmentTasks.ClassListTask
   {
      private ClassesScreen activity;

      private boolean       refreshRequested;

      public ClassListLoadTask(ClassesScreen screen, String url, String termNo, boolean refresh) {
         super(screen, url, termNo, true);
         this.activity = screen;
         this.refreshRequested = refresh;
      }

      /**
       * On a non-empty result the loaded list becomes AppState.classList and a copy is shown; a
       * null or empty result shows the empty-section notice over the list that onPreExecute
       * already cleared.
       */
      protected void onClassesLoaded(List<ClassInfo.Entry> classes) {
         if (!activity.isFinishing()) {
            activity.setOverflowVisible(false);
            if (classes != null && classes.size() > 0) {
               AppState.newClassList = new ArrayList<ClassInfo.Entry>(classes);

               AppState.classList.clear();
               // After this assignment AppState.classList and AppState.newClassList refer to the
               // same list, so the next onPreExecute clearing newClassList also empties classList.
               AppState.classList = AppState.newClassList;

               displayedClasses = new ArrayList<ClassInfo.Entry>(AppState.newClassList);

               activity.emptySection.setVisibility(View.GONE);

               if (activity.adapter != null) {
                  activity.adapter.notifyDataSetChanged();
               }
            } else {
               activity.emptySection.setVisibility(View.VISIBLE);
            }
         }
      }

      @Override
      protected void onPreExecute() {
          // Clears the shown list before the request; the progress overlay appears only when the
          // load came from a term change.
          AppState.newClassList.clear();
          displayedClasses.clear();
          if (termChanged) {
            activity.setOverflowVisible(true);
            termChanged = false;
          }
      }

      @Override 
      protected void onPostExecute(Object result) { 
          List<ClassInfo.Entry> classes = (List<ClassInfo.Entry>)result; 
          onClassesLoaded(classes); 
      } 
   }

   /**
    * This task just loads a list of courses from the API and updates it locally.
    */
   private class CourseListLoadTask extends EnrollmentTasks
   {
      private ClassesScreen screen;

      private boolean       refresh;

      /**
       * An inner class rather than a static one, so it reaches the activity's adapter field
       * directly.
       */
      public CourseListLoadTask(ClassesScreen screen, String url, String termNo, boolean refresh) {
         super(screen, url, termNo, refresh);
         this.screen = screen;
         this.refresh = refresh;
      }

      /**
       * Rebuilds AppState.classList from AppState.enrollments, which onPreExecute emptied; the
       * enrollments argument only decides whether to copy. A null or empty result leaves both
       * classList and the shown list empty.
       */
      protected void onCoursesLoaded(List<EnrollmentList.Enrollment> enrollments) {
         if (!screen.isFinishing()) {
            AppState.classList.clear();
            if (enrollments != null && enrollments.size() > 0) {
               // Copy bindings.
               for (EnrollmentList.Enrollment enrollment : AppState.enrollments) {
                  ClassInfo.Entry entry = new ClassInfo.Entry(enrollment.getRawData());
                  AppState.classList.add(entry);
               }
            }

            displayedClasses.clear();
            displayedClasses = new ArrayList<ClassInfo.Entry>(AppState.classList);
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onPreExecute() {
         AppState.enrollments.clear();
      }

      @Override
      protected void onProgressUpdate(Object... values) {

         // A null progress value marks a failed load: an error dialog is shown unless this task's
         // dialog is already showing, and dismissing it finishes the screen through onDismiss.
         if (values == null) {
            if (!screen.isFinishing()) {
               if (dialog == null || !dialog.isShowing()) {
                  dialog = DialogFactory.createDialog(screen,
                           screen.getString(R.string.unable_course_msg), screen.getString(R.string.close),
                           null, null);
                  dialog.setOnDismissListener(screen);
                  dialog.show();
               }
            }
         }
      }

      private Dialog dialog;

      @Override 
      protected void onPostExecute(Object result) { 
         List<EnrollmentList.Enrollment> classes = (List<EnrollmentList.Enrollment>)result; 
         onCoursesLoaded(classes); 
      } 

   }

   /**
    * Started by swapClass after a successful enroll. Only a responseCode of 0 leads to a
    * class-list reload; other codes, a missing status and a null response show nothing to the
    * user.
    */
   private static class SwapClassTask extends EnrollmentTasks.ShoppingCartTask
   {
      private ClassesScreen  screen;

      private ClassInfo.Entry classItem;

      private Dialog        dialog;

      private String        url;

      private String        acadCareer;

      public SwapClassTask(ClassesScreen activity, Dialog dialog, String url, ClassInfo.Entry classItem, String acadCareer) {
         super(activity, url, classItem.getInstitution(), classItem.getTermNo(), classItem.getClassNo(),
                  acadCareer);
         this.url = url;
         this.acadCareer = acadCareer;
         this.screen = activity;
         this.classItem = classItem;
         this.dialog = dialog;
      }

      protected void onSwapResult(ServiceResponse response) {
         if (response != null) {
            Hashtable<?, ?> items = (Hashtable<?, ?>) response.getValue("status");
            if (items != null) {
               String responseCode = (String) items.get("responseCode");
               Object responseMessage = items.get("responseMessage");
               if (responseCode.equalsIgnoreCase("0")) {
                  // Update the local app list.
                  screen.reloadClassList();
               }
            }
         }
      }

      @Override 
      protected void onPostExecute(Object result) { 
          ServiceResponse response = (ServiceResponse)result; 
          onSwapResult(response); 
      } 
   }

   /**
    * Drops enrollRequest, passing the related class number as the last argument, or null for a
    * single drop.
    */
   private static class DropClassTask extends EnrollmentTasks.DropTask
   {
      private ClassesScreen              screen;

      private Dialog                     dialog;

      private EnrollmentList.Enrollment  enrollment;

      public DropClassTask(ClassesScreen activity, Dialog loadingDialog, String url, EnrollmentList.Enrollment enrollRequest,
               ClassInfo.Entry relatedClass) {
         super(activity, url, enrollRequest.getInstitution(), enrollRequest.getTermNo(),
                  enrollRequest.getClassNo(), (relatedClass == null) ? null : relatedClass.getClassNo());
         this.screen = activity;
         this.enrollment = enrollRequest;
         this.dialog = loadingDialog;
      }

      protected void onDropResult(ServiceResponse response) {
         // dialog is the progress dialog that onPreExecute created, which replaced the one given
         // to the constructor. It is closed first in every outcome, including a response without a
         // status table, which then does nothing more.
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (response == null) {
            Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT)
                     .show();
         } else {
            Hashtable<?, ?> items = (Hashtable<?, ?>) response.getValue("status");
            if (items != null) {
               String responseCode = (String) items.get("responseCode");
               String responseMessage = null;
               // responseMessage may be a String or a HashtableList: the first cast keeps a
               // String, the second replaces it with the list's first item. Whichever cast fails
               // is logged and leaves the earlier value, so a String survives the second failure.
               try {
                  responseMessage = (String) items.get("responseMessage");
               } catch (Exception e) {
                  ThrowableExtension.printStackTrace(e);
               }
               try {
                  responseMessage = (String) ((HashtableList) items.get("responseMessage")).getItem(0);
               } catch (Exception e) {
                  ThrowableExtension.printStackTrace(e);
               }
               // On success the enrolled courses are reloaded and the detail screen opens with the
               // mode openEnrollmentDetail picks (SD on a drop screen).
               if (responseCode.equalsIgnoreCase("0")) {
                  screen.loadCourses();
                  screen.openEnrollmentDetail(false);
               } else {
                  // Show dialog with error message.
                  screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " " +
                           enrollment.getClassTitle() + " : " + responseMessage);
               }
            }
         }
      }

      @Override
      protected void onPreExecute() {
         dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                  screen.getString(R.string.enrollment_dropping_msg) + " " + enrollment.getClassTitle());
         dialog.show();
      }

      @Override 
      protected void onPostExecute(Object result) { 
         ServiceResponse response = (ServiceResponse)result; 
         onDropResult(response); 
      } 

   }

   private static class DeleteFromCartTask extends EnrollmentTasks.ShoppingCartTask
   {
      private ClassesScreen  screen;

      private ClassInfo.Entry classItem;

      private Dialog        dialog;

      private String        url;

      private String        acadCareer;

      public DeleteFromCartTask(ClassesScreen activity, Dialog dialog, String url, ClassInfo.Entry classItem, String acadCareer) {
         super(activity, url, classItem.getInstitution(), classItem.getTermNo(), classItem.getClassNo(),
                  acadCareer);
         this.url = url;
         this.acadCareer = acadCareer;
         this.screen = activity;
         this.classItem = classItem;
         this.dialog = dialog;
      }

      /**
       * Runs the request and then pauses; an interrupted pause is logged and the response already
       * received is still returned.
       */
      @Override
      protected ServiceResponse runRequest(Object... params) {
          ServiceResponse response = null;
          try {
             response = super.runRequest(params);
             // Wait two seconds after the request before continuing.
             Thread.sleep(2000);

          } catch (InterruptedException e) {
             ThrowableExtension.printStackTrace(e);
          }
          return response;

      }

      protected void onDeleteResult(ServiceResponse response) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (response == null) {
            Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT)
                     .show();
         } else {
            Hashtable<?, ?> items = (Hashtable<?, ?>) response.getValue("status");
            if (items != null) {
               String responseCode = (String) items.get("responseCode");
               Object responseMessage = items.get("responseMessage");
               // removedFromCart is set before openEnrollmentDetail so the detail opens in SDSC
               // mode unless this is a drop screen; the list reload only happens while enrollment
               // is open.
               if (responseCode.equalsIgnoreCase("0")) {
                  screen.removedFromCart = true;
                  screen.reloadClassList();
                  screen.openEnrollmentDetail(false);
               } else {
                  // Show dialog with error message.
                  screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " " + classItem.getDescription() + " : " +
                           responseMessage);
               }
            }
         }
      }

      @Override
      protected void onPreExecute() {
         dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                  screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " " +
                           classItem.getDescription() + " from Shopping Cart");
         dialog.show();
      }

      @Override
      protected Object doInBackground(Object[] params) {

         // The pause in runRequest happens inside this background step, together with the request.
         return runRequest(params);
      }

      @Override
      protected void onPostExecute(Object result) {
         ServiceResponse response = (ServiceResponse) result;
         onDeleteResult(response);
      }
   }

   private static class AddToCartTask extends EnrollmentTasks.AddCartTask
   {
      private ClassesScreen screen;

      ClassInfo.Entry       classItem;

      private Dialog       dialog;

      public AddToCartTask(ClassesScreen activity, Dialog loadingDialog, String url, ClassInfo.Entry classItem, String acadCareer) {
         super(activity, url, classItem.getInstitution(), classItem.getTermNo(), classItem.getClassNo(),
                  acadCareer);
         this.screen = activity;
         this.classItem = classItem;
         this.dialog = loadingDialog;
      }

      protected void onAddResult(ServiceResponse response) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (response == null) {
            Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT)
                     .show();
         } else {
            Hashtable<?, ?> items = (Hashtable<?, ?>) response.getValue("status");
            if (items != null) {
               String responseCode = (String) items.get("responseCode");
               // String.valueOf turns a missing message into the text null, so the contains checks
               // below never see a null reference.
               String responseMessage = String.valueOf(items.get("responseMessage"));
               // Success marks addedToCart, reloads and opens the detail (SASC unless drop mode or
               // an earlier removal takes precedence). A failure whose message mentions
               // RELATE_CLASS_NBR or CLASS_NBR2 gets the co-requisite restriction message instead
               // of the raw service text.
               if (responseCode.equalsIgnoreCase("0")) {
                  screen.addedToCart = true;
                  // Update the local app list.
                  screen.reloadClassList();
                  screen.openEnrollmentDetail(false);
               } else {
                  // Related-class constraint errors get the co-requisite restriction message.
                  if (!responseMessage.contains("RELATE_CLASS_NBR") && !responseMessage.contains("CLASS_NBR2")) {
                     // Show dialog with error message.
                     screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " " +
                              classItem.getDescription() + " : " + responseMessage);
                  } else {
                     screen.showMessageDialog(screen.getString(R.string.two_coreq_restriction_msg));
                  }
               }
            }
         }
      }

      @Override
      protected void onPreExecute() {
         String dlgMsg = screen.getString(R.string.enrollment_adding_shoppingcart_msg) + " " +
                  classItem.getDescription() + " to Shopping Cart";
         dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), dlgMsg);
         dialog.show();
      }

      @Override 
      protected void onPostExecute(Object result) { 
         ServiceResponse response = (ServiceResponse)result; 
         onAddResult(response); 
      } 

   }

   private static class EnrollClassTask extends EnrollmentTasks.EnrollTask
   {
      private ClassesScreen  screen;

      ClassInfo.Entry      classItem;

      private Dialog        dialog;

      /**
       * waitlist is passed on to the base enroll task; the last argument is always null here.
       */
      public EnrollClassTask(ClassesScreen activity, Dialog loadingDialog, String url, ClassInfo.Entry classItem,
               boolean waitlist) {
         super(activity, url, classItem.getInstitution(), classItem.getTermNo(), classItem.getClassNo(),
                  waitlist, null);
         this.screen = activity;
         this.classItem = classItem;
         this.dialog = loadingDialog;
      }

      protected void onEnrollResult(ServiceResponse response) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (response == null) {
            Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT)
                     .show();
         } else {
            Hashtable<?, ?> items = (Hashtable<?, ?>) response.getValue("status");
            if (items != null) {
               String responseCode = (String) items.get("responseCode");
               String responseMessage = null;
               try {
                  responseMessage = (String) items.get("responseMessage");
               } catch (Exception e) {
                  ThrowableExtension.printStackTrace(e);
               }
               try {
                  responseMessage = (String) ((HashtableList) items.get("responseMessage")).getItem(0);
               } catch (Exception e) {
                  ThrowableExtension.printStackTrace(e);
               }
               // Both 0 and 201 count as success; only 201 sets isCreated, which
               // openEnrollmentDetail passes to the detail screen. Success also calls swapClass,
               // which sends a swap request only while a class is selected and enrollment is open.
               boolean isCreated = responseCode.equalsIgnoreCase("201");
               if (responseCode.equalsIgnoreCase("0") || isCreated) {
                  screen.swapClass();
                  screen.openEnrollmentDetail(isCreated);
               } else {
                  // Show dialog with error message.
                  screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " " +
                           classItem.getDescription() + " : " + responseMessage);
               }
            }
         }
      }

      @Override
      protected void onPreExecute() {
         String dlgMsg = screen.getString(R.string.enrollment_adding_msg) + " " + classItem.getDescription();
         // The static onWaitlist flag, set by confirmEnroll, selects the waitlist wording for the
         // progress message.
         if (onWaitlist) {
            dlgMsg = screen.getString(R.string.waiting_adding_msg) + " " + classItem.getDescription() +
                     " waitlist";
         }
         dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), dlgMsg);
         dialog.show();
      }

      @Override 
      protected void onPostExecute(Object result) { 
         ServiceResponse response = (ServiceResponse)result; 
         onEnrollResult(response); 
      } 

   }

   /**
    * Renders a snapshot array taken in notifyDataSetChanged rather than the live displayedClasses,
    * so rows change only after a notify. Each row carries its entry as a tag on both the row
    * layout and the radio button, and onClick reads it back from there.
    */
   private class ClassListAdapter extends BaseAdapter
   {

      private ClassInfo.Entry[]       items;

      private Map<Integer, ArrayList<ClassDataHelper.Entry>> groupMap;

      @Override
      public int getCount() {
         return (items == null) ? 0 : items.length;
      }

      @Override
      public Object getItem(int position) {
         return (items == null) ? null : items[position];
      }

      @Override
      public long getItemId(int index) {
         return index;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View itemView = convertView;
         if (itemView == null) {
            // Freshly inflated rows get the activity as their click listener; recycled rows keep
            // the one they already have.
            itemView = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_classes, null);
            itemView.setOnClickListener(ClassesScreen.this);
         }
         if (items.length < 1) {
            return itemView;
         }

         View ltemLayout = itemView.findViewById(R.id.classes_list_item_id);

         ltemLayout.setOnClickListener(ClassesScreen.this);

         TextView text = (TextView) ltemLayout.findViewById(R.id.courses_list_item_text1_id);
         GridLayout gridLayout = (GridLayout) ltemLayout.findViewById(R.id.courses_list_grid_id);
         if (gridLayout != null) {
            // remove existing views 
             gridLayout.removeAllViews();

             // Without a group map the row shows only the description. With one, each group feeds
             // a grid row: a slot of kind 1 sets the main text instead, a two-slot group fills
             // both grid columns and a one-slot group fills one; an empty map leaves only the
             // cleared grid.
             if(groupMap == null){
                text.setText(items[position].getDescription());
             } else if (!groupMap.isEmpty()) {
                // add gridlayout rows count-size & col
                gridLayout.setRowCount(groupMap.size());
                gridLayout.setColumnCount(2);

               for (Map.Entry<Integer, ArrayList<ClassDataHelper.Entry>> entry : groupMap.entrySet()) {
                  ArrayList<ClassDataHelper.Entry> slots = entry.getValue();
                  // A new Enrollment is built from the row's raw data for every group, for use by
                  // the label and grid helpers.
                  EnrollmentList.Enrollment mclass = new EnrollmentList.Enrollment(items[position].getRawData());

                  // Two slots share one grid row.
                  if (slots.size() > 1) {
                     String text1 = ClassDataHelper.buildLabel(ClassesScreen.this, mclass, slots.get(0), true);
                     String text2 = ClassDataHelper.buildLabel(ClassesScreen.this, mclass, slots.get(1), true);
                     if(slots.get(0).kind == 1){
                    	 text.setText(text1);
                     }else{
                     	ClassDataHelper.addGridItem(ClassesScreen.this, gridLayout,
                                    R.layout.widget_flex_list_grid_item, mclass, text1, text2, slots.get(0),
                                    slots.get(1)); 
                     }
                  } else if (slots.size() == 1) {
                     String text1 = ClassDataHelper.buildLabel(ClassesScreen.this, mclass, slots.get(0), true);
                     if(slots.get(0).kind == 1){
                    	 text.setText(text1);
                     }else{
                      	ClassDataHelper.addGridItem(ClassesScreen.this, gridLayout,
                                    R.layout.widget_flex_list_grid_item, mclass, text1, slots.get(0));
                     }
                  }
               }
            }
         }

         String type = items[position].getText((Object) "isParent");

         RadioButton radio = (RadioButton) itemView.findViewById(R.id.radio_selected_id);
         radio.setVisibility(View.VISIBLE);
         radio.setOnClickListener(ClassesScreen.this);
         radio.setChecked(false);
         // The radio mirrors selectedClass by comparing class numbers ignoring case, so after a
         // notify every row whose class number matches the selection is checked.
         if (selectedClass != null) {
            if (selectedClass.getClassNo().equalsIgnoreCase(items[position].getClassNo())) {
               radio.setChecked(true);
            }
         }
         // In drop mode a row whose isParent text is N loses its radio, so it cannot be chosen for
         // an action but still opens the detail when tapped.
         if (dropMode && !StringUtils.isEmpty(type) && type.equals("N")) {
            radio.setVisibility(View.GONE);
            ltemLayout.setOnClickListener(ClassesScreen.this);
         }
         ImageView waiting = (ImageView) itemView.findViewById(R.id.waiting_image_id);
         waiting.setVisibility(View.GONE);
         if (EnrollmentTasks.isWaitlisted(items[position])) {
            waiting.setVisibility(View.VISIBLE);
         }

         // In swap mode rows get a transparent background (colour 0) and no tap handling;
         // selection goes only through the radio.
         if (swapMode) {
            ltemLayout.setBackgroundColor(0);
            ltemLayout.setOnClickListener(null);
         }
         ltemLayout.setTag(items[position]);
         radio.setTag(items[position]);
         return itemView;
      }

      @Override
      public void notifyDataSetChanged() {
         // Convert results to a local array, since the list is dynamic and we don't know how many will come in
         // total until we fetch from the service.
         if (ClassesScreen.this.maxResults != 0) {
            items = displayedClasses.toArray(new ClassInfo.Entry[0]);
            if (this.groupMap == null) {
               this.groupMap = ClassDataHelper.loadGroupMap(ClassesScreen.this, "enrollment_classes_list");
            }
         }
         super.notifyDataSetChanged();
      }
   }

   /**
    * Loads a page of class search results.
    */
   private static class ClassSearchTask extends EnrollmentTasks.ClassSearchBaseTask
   {
      private ClassesScreen screen;
      private boolean        appendResults;
      private int            page = 1;
      /**
       * Static, so all search tasks share it: the too-many-results notice and the load-error
       * dialog both use it, and the error dialog is not shown again while the current one is
       * showing.
       */
      private static Dialog progressDialog;

      public ClassSearchTask(ClassesScreen activity, String url, String termNo, boolean append, int page) {
         super(activity, url, append, page);
         this.screen = activity;
         this.appendResults = append;
         this.page = page;
      }

      protected void onSearchResults(List<ClassInfo.Entry> results) {
         if (!screen.isFinishing()) {
            // Hides whichever progress onPreExecute showed: the footer for later pages, the
            // overflow progress for page 1.
            if (page > 1) {
               screen.setFooterVisible(false);
            }
            else {
               screen.setOverflowVisible(false);
            }
            if (results != null && results.size() > 0) {
               int limit = CommonUtil.getMaxResults();
               // If this is the first page, set the active results.
               if (page == 1) {
                 // Only page 1 records the service total (totalResults from the base task); later
                 // pages keep it, so the scroll listener compares against the first reported
                 // total.
                 screen.totalCount = totalResults;
               }

               // Later pages are appended to a copy until the list reaches the configured limit:
               // with a limit of 300, 290 shown rows and 30 results, only 10 are added. Page 1
               // replaces the list.
               if (page > 1) {
                  List<ClassInfo.Entry> copy = new ArrayList<ClassInfo.Entry>(displayedClasses);
                  for(ClassInfo.Entry entry:results){
                     if(copy.size()>= limit)
                        break;
                    copy.add(entry);
                  }
                  displayedClasses = new ArrayList<ClassInfo.Entry>(copy);
               } else {
                  displayedClasses = new ArrayList<ClassInfo.Entry>(results);
               }
               int position = -1;
               screen.adapter.notifyDataSetChanged();
               // calculate correct position plus page size offset
               if (page > 1) {
                  // Scrolls so the first row of the newest block is at the top; after page 2 with
                  // 60 rows, the selection moves to row 30.
                  position = screen.computeScrollOffset(displayedClasses.size());
                  if (-1 != position) {
                     screen.getListView().setSelection(position);
                  }
               }

               // A first page reporting 50 or more results shows a notice once per search; later
               // pages never show it.
               if (totalResults >= 50 && page == 1) {
                  progressDialog = DialogFactory.createDialog(screen,
                           screen.getString(R.string.msg_too_many_search_result),
                           screen.getString(R.string.close), null, null);
                  progressDialog.show();
               }
            } else {
               // Otherwise we didn't find anything matching the specified section information.
               if (screen.shoppingCartMode) {
                  // No results: cart mode hides the search empty view and shows the empty-section
                  // notice when its detail text exists; other modes show the search empty view.
                  screen.emptySearchView.setVisibility(View.GONE);
                  if (screen.emptySectionDetails != null) {
                     screen.emptySection.setVisibility(View.VISIBLE);
                  }
               } else {
                  screen.emptySearchView.setVisibility(View.VISIBLE);
               }
            }
            // Cleared only while the activity is alive, so the next scroll can request another
            // page.
            screen.loadingMore = false;
         }
      }

      @Override
      protected void onPreExecute() {
         // Page 1 clears the shown list before the request; later pages keep the rows and show the
         // list footer.
         screen.emptySearchView.setVisibility(View.GONE);
         if (page > 1) {
            screen.setFooterVisible(true);
         }else {
            screen.setOverflowVisible(true);
            displayedClasses.clear();
         }
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void onPostExecute(Object result) {
         List<ClassInfo.Entry> results = (List<ClassInfo.Entry>) result;
         onSearchResults(results);
      }

      @Override
      protected void onProgressUpdate(Object... values) {

         // A null progress update marks a failed search: an error dialog is shown unless the
         // shared one is already up, and dismissing it finishes the screen.
         if (values == null) {
            if (!screen.isFinishing()) {
               if (progressDialog == null || !progressDialog.isShowing()) {
                  progressDialog = DialogFactory.createDialog(screen, screen.getString(R.string.unable_class_msg),
                           screen.getString(R.string.close), null, null);
                  progressDialog.setOnDismissListener(screen);
                  progressDialog.show();
               }
            }
         }
      }

   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Registered only on load-error dialogs from the course and search tasks; closing one leaves
      // the screen through finish, which may close the host instead.
      this.finish();
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Skips the first callback, which is the spinner's initial selection, and only arms
      // spinnerReady after it.
      if (spinnerReady) {
         String termName = parent.getItemAtPosition(position).toString();
         if (!StringUtils.isEmpty(termName)) {
            // The name is mapped back to a term id; if the map has no entry termNo becomes null,
            // no term matches below and AppState.currentTerm keeps its value.
            termNo = EnrollmentScreen.termIdsByName.get(termName);
            // Update the application terms.
            for (int i = 0; i < AppState.termList.size(); i++) {
               BannerResponse.Banner t = AppState.termList.get(i);
               if (t.getTermId().equalsIgnoreCase(termNo)) {
                  AppState.currentTerm = t;
                  break;
               }
            }

            // The list is cleared at once so the old term's rows are gone before ClassListLoadTask
            // returns; termChanged makes that task show its progress.
            displayedClasses.clear();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            termChanged = true;
            new ClassListLoadTask(ClassesScreen.this, apiUrl, termNo, true).execute();
         }
      }
      spinnerReady = true;
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {

   }

   @Override
   public void onClick(View view) {
      // Every action requires that no load is in progress (isLoading); the four action buttons
      // also need a selected class, which is first copied to AppState.currentClass for the tasks
      // and dialogs that read it.
      switch (view.getId()) {
         case R.id.action_header_navigation_id:
         case R.id.header_button_left_id:
            finish();
            break;
         case R.id.header_refresh_view_id:
            if (!isLoading()) {
               refreshClassList();
            }
            break;
         case R.id.classes_drop_action_container_id:
            // Drop goes straight to confirmDrop with the class as listed; enroll first refreshes
            // the class through ClassModeActionTask mode 1.
            if (!isLoading() && selectedClass != null) {
               AppState.currentClass = selectedClass;
               confirmDrop();
            }
            break;
         case R.id.enrollment_action_container_id:
            if (!isLoading() && selectedClass != null) {
               AppState.currentClass = selectedClass;
               new ClassModeActionTask(ClassesScreen.this, 1).execute();
            }
            break;
         case R.id.classes_add_shoppingcart_container_id:
            if (!isLoading() && selectedClass != null) {
               AppState.currentClass = selectedClass;
               // Career comes from the class's acadCareer attribute and falls back to the current
               // term's career when empty.
               String career = (String) selectedClass.getAttribute("acadCareer");
               if (StringUtils.isEmpty(career)) {
                  career = AppState.currentTerm.getCareer();
               }

               // A relatedCount above 1 blocks the add with the co-requisite restriction message;
               // an empty or non-numeric count allows it. Example: 2 blocks, 1 passes.
               String relatedCount = AppState.currentClass.getText((Object) "relatedCount");
               boolean hasMultipleCoreqs = false;
               if (!StringUtils.isEmpty(relatedCount)) {
                  try {
                     int count = Integer.parseInt(relatedCount);
                     if (count > 1) {
                        hasMultipleCoreqs = true;
                     }
                  } catch (NumberFormatException nfe) {
                  }
               }
               if (hasMultipleCoreqs == true) {
                  showMessageDialog(getString(R.string.two_coreq_restriction_msg));
                  return;
               }
               // activeDialog is handed over, but the task shows its own progress dialog in
               // onPreExecute.
               new AddToCartTask(ClassesScreen.this, activeDialog, apiUrl, selectedClass, career).execute();
            }
            break;
         case R.id.classes_delete_shoppingcart_container_id:
            if (!isLoading() && selectedClass != null) {
               AppState.currentClass = selectedClass;
               String careerD = (String) selectedClass.getAttribute("acadCareer");
               if (StringUtils.isEmpty(careerD)) {
                  careerD = AppState.currentTerm.getCareer();
               }
               new DeleteFromCartTask(ClassesScreen.this, activeDialog, apiUrl, selectedClass, careerD).execute();
            }
            break;
         case R.id.radio_selected_id:
            // Selecting a radio redraws all rows so only the chosen class stays checked; in either
            // swap mode it also refreshes the class and then runs confirmSwap.
            if (!isLoading()) {
               // load class
               selectedClass = (ClassInfo.Entry) view.getTag();
               adapter.notifyDataSetChanged();

               if (swapMode || swapSearchMode) {
                  AppState.currentClass = selectedClass;
                  new ClassModeActionTask(ClassesScreen.this, 5).execute();
               }
            }
            break;
         case R.id.classes_list_item_id:
            // Tapping a row opens the detail, except in swap mode. The mode extra is D in drop
            // mode, with the related class's source data when one is found; SCA in cart mode; A in
            // plain search and add mode; none in swap search mode.
            if (!swapMode) {
               AppState.currentClass = (ClassInfo.Entry) view.getTag();

               if (AppState.currentClass != null) {
                  AppState.enrollRequest = new EnrollmentList.Enrollment(AppState.currentClass.getRawData());
                  Intent intent = new Intent(this, EnrollmentDetailScreen.class);
                  if (dropMode) {
                     intent.putExtra("com.dub.app.class.enroll", "D");
                     // Find the related class item.
                     ClassInfo.Entry relatedClass = findRelatedClass(AppState.currentClass);
                     if (relatedClass != null) {
                        intent.putExtra("com.dub.app.class.object", relatedClass.getSourceData());
                     }
                  } else if (shoppingCartMode) {
                     intent.putExtra("com.dub.app.class.enroll", "SCA");
                  } else if (!swapSearchMode) {
                     intent.putExtra("com.dub.app.class.enroll", "A");
                  }

                  intent.putExtra("track", "Enrollment Detail");
                  startActivity(intent);
                  EventTracker.getInstance().trackEventName("Enrollment Detail");
               }
            }
            break;
      }
   }

   /**
    * Reloads the enrolled courses for the current term; AppState.currentTerm must be set.
    */
   private void loadCourses() {
      new CourseListLoadTask(ClassesScreen.this, apiUrl, AppState.currentTerm.getTermId(), true).execute();
   }

   /**
    * Reloads the class list for the current term only while enrollment is open; otherwise it does
    * nothing.
    */
   private void reloadClassList() {
      if (enrollmentOpen) {
         new ClassListLoadTask(ClassesScreen.this, apiUrl, AppState.currentTerm.getTermId(), true).execute();
      }
   }

   private void confirmDrop() {
      try {
         // A class without a related class number gets a plain Yes/No; one with a related class
         // gets a co-requisite warning listing both, and nothing appears if the related class is
         // not in AppState.classList. Any exception is logged and no dialog is shown.
         if (StringUtils.isEmpty(AppState.currentClass.getText((Object) "relatedClassNo"))) {
            // The warning names selectedClass, which onClick copied to AppState.currentClass just
            // before.
            String warningMsg = getString(R.string.drop_warning_msg) + " " + selectedClass.getDescription();

            activeDialog = DialogFactory.createDialog(this,
                     warningMsg + "?", this.getString(R.string.yes), this.getString(R.string.no),
                     dropConfirmListener);
         } else {
            // Strip off section information before display.
            ClassInfo.Entry related = findRelatedClass(AppState.currentClass);
            if (related == null) {
               return;
            }

            // Descriptions of more than four words are cut to the first three words plus the
            // section, or plus the fourth word when there is no section. Example: ABC 101 LEC X Y
            // with section 002 becomes ABC 101 LEC 002; a three-word description is shown whole.
            String[] split = AppState.currentClass.getDescription().split(" ");
            String section = AppState.currentClass.getSection();
            String class1 = null;
            if (split.length > 3) {
               class1 = split[0] + " " + split[1] + " " + split[2] + " " + ((section == null) ? split[3] : section);
            } else {
               class1 = AppState.currentClass.getDescription();
            }

            split = related.getDescription().split(" ");
            section = related.getSection();
            String class2 = null;
            if (split.length > 3) {
               class2 = split[0] + " " + split[1] + " " + split[2] + " " + ((section == null) ? split[3] : section);
            } else {
               class2 = related.getDescription();
            }
            // Display co-requisite warning; the related classes are dropped as a pair.
            activeDialog = DialogFactory.createDialog(this,
                     getString(R.string.coreq_drop_warning_msg) + "    " + class1 + "\n    " + class2,
                     this.getString(R.string.yes), this.getString(R.string.no), coreqDropListener);
         }
         activeDialog.show();
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
   }

   private void confirmEnroll() {
      // The co-requisite count check comes first, then the waitlist question, then the direct
      // enroll. A waitlisted class that cannot be waitlisted clears onWaitlist and is enrolled as
      // a normal request.
      onWaitlist = EnrollmentTasks.isWaitlisted(AppState.currentClass);
      String relatedCount = AppState.currentClass.getText((Object) "relatedCount");
      boolean hasMultipleCoreqs = false;
      if (!StringUtils.isEmpty(relatedCount)) {
         try {
            int count = Integer.parseInt(relatedCount);
            if (count > 1) {
               hasMultipleCoreqs = true;
            }
         } catch (NumberFormatException nfe) {
         }
      }
      if (hasMultipleCoreqs == true) {
         showMessageDialog(getString(R.string.two_coreq_restriction_msg));
         return;
      }
      if (onWaitlist && EnrollmentTasks.canWaitlist(AppState.currentClass)) {
         activeDialog = DialogFactory.createDialog(this,
                  AppState.currentClass.getDescription() + " " + getString(R.string.waiting_confirmation_msg) +
                           "?", this.getString(R.string.yes), this.getString(R.string.no), confirmListener);
         activeDialog.show();
         return;
      }
      onWaitlist = false;
      enrollInClass();
   }

   private void enrollInClass() {
      try {
         if (AppState.currentClass != null) {
            boolean autoEnroll = false;
            boolean classEnroll = false;
            boolean courseEnroll = false;
            boolean relatedEnroll = false;
            // Decides between the co-requisite screen and a direct enroll. When the class has a
            // related class number and at least one of the two flags is present, only the flags
            // count, and autoEnrollEnabled containing Y wins over hasRelatedEnrollClasses
            // containing Y. Otherwise each recordType in classAutoEnrollList (AUTO, COURSE, CLASS
            // or RELATED, in any case) sets its flag, and other or empty types are ignored.
            String hasRelated = AppState.currentClass.getText((Object) "hasRelatedEnrollClasses");
            String autoEnrollFlag = AppState.currentClass.getText((Object) "autoEnrollEnabled");
            boolean noRelatedClass = StringUtils.isEmpty(AppState.currentClass
                     .getText((Object) "relatedClassNo"));
            // A class with a related class uses the class flags; otherwise the auto-enroll list decides.
            if (!noRelatedClass && (!StringUtils.isEmpty(autoEnrollFlag) || !StringUtils.isEmpty(hasRelated))) {
               if (!StringUtils.isEmpty(autoEnrollFlag) && autoEnrollFlag.contains("Y")) {
                  autoEnroll = true;
               } else if (!StringUtils.isEmpty(hasRelated) && hasRelated.contains("Y")) {
                  relatedEnroll = true;
               }
            } else {
               // Process the enroll response, which contains classAutoEnrollList containing the individual
               // associations and an appropriate type attribute, separating them out amongst COURSE, CLASS,
               // RELATED, and AUTO
               Object[] autoEnrollList = AppState.currentClass.getArray("classAutoEnrollList");
               if (autoEnrollList != null) {
                  for (int i = 0; i < autoEnrollList.length; i++) {
                     Hashtable<?, ?> table = (Hashtable<?, ?>) autoEnrollList[i];
                     if (table != null) {
                        String type = (String) table.get("recordType");
                        if (!StringUtils.isEmpty(type)) {
                           if (type.equalsIgnoreCase("AUTO")) {
                              autoEnroll = true;
                           } else if (type.equalsIgnoreCase("COURSE")) {
                              courseEnroll = true;
                           } else if (type.equalsIgnoreCase("CLASS")) {
                              classEnroll = true;
                           } else if (type.equalsIgnoreCase("RELATED")) {
                              relatedEnroll = true;
                           }
                        }
                     }
                  }

               }
            }

            // Any flag opens CoReqClassesScreen in mode A after its static state is reset; it gets
            // the all-co-requisites wording when only course or class records were found and the
            // component wording when related or auto applies.
            if (courseEnroll || classEnroll || relatedEnroll || autoEnroll) {
               CoReqClassesScreen.reset();
               Intent intent = new Intent(this, CoReqClassesScreen.class);
               intent.putExtra("com.dub.app.class.enroll", "A");
               String label = null;
               if (!relatedEnroll && !autoEnroll) {
                  intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
                  intent.putExtra("com.dub.app.banner_secondtitle",
                           getString(R.string.enroll_top_msg_all_corequisites));
                  label = getString(R.string.coreq_search_result_statement);

               } else {
                  intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
                  intent.putExtra("com.dub.app.banner_secondtitle",
                           getString(R.string.enroll_top_msg_course_mcomponents));
                  label = getString(R.string.enroll_low_msg_course_mcomponents);
               }
               intent.putExtra("com.dub.app.banner_thirdtitle", label);
               if (!StringUtils.isEmpty(termNo)) {
                  intent.putExtra("com.dub.app.class.termNo", termNo);
               }

               intent.putExtra("track", "CoRequisite");
               startActivity(intent);
               EventTracker.getInstance().trackEventName("CoRequisite");

            } else {
               // Enrolls selectedClass, not AppState.currentClass, with the waitlist choice that
               // confirmEnroll or the waitlist dialog left in onWaitlist.
               new EnrollClassTask(this, activeDialog, apiUrl, selectedClass, onWaitlist).execute();
            }
         }
      } catch (Exception ex) {
         ThrowableExtension.printStackTrace(ex);
      }
   }

   private void confirmSwap() {
      // Same checks as confirmEnroll, but a class that needs no waitlist question goes straight to
      // startSwap, and onWaitlist keeps the value just computed.
      onWaitlist = EnrollmentTasks.isWaitlisted(AppState.currentClass);
      String relatedCount = AppState.currentClass.getText((Object) "relatedCount");
      boolean hasMultipleCoreqs = false;
      if (!StringUtils.isEmpty(relatedCount)) {
         try {
            int count = Integer.parseInt(relatedCount);
            if (count > 1) {
               hasMultipleCoreqs = true;
            }
         } catch (NumberFormatException nfe) {
         }
      }
      if (hasMultipleCoreqs == true) {
         showMessageDialog(getString(R.string.two_coreq_restriction_msg));
         return;
      }

      if (onWaitlist && EnrollmentTasks.canWaitlist(AppState.currentClass)) {
         activeDialog = DialogFactory.createDialog(this,
                  AppState.currentClass.getDescription() + " " + getString(R.string.waiting_confirmation_msg) +
                           "?", this.getString(R.string.yes), this.getString(R.string.no), confirmListener);
         activeDialog.show();
         return;
      }
      startSwap();
   }

   private void startSwap() {
      try {
         // Uses the same flag rules as enrollInClass after storing the class as
         // AppState.classToAdd.
         if (AppState.currentClass != null) {
            // Lock in last-class state for the swap page.
            AppState.classToAdd = new com.campus.app.model.classes.ClassRecord.Item(AppState.currentClass.getRawData());
            boolean autoEnroll = false;
            boolean classEnroll = false;
            boolean courseEnroll = false;
            boolean relatedEnroll = false;
            String hasRelated = AppState.currentClass.getText((Object) "hasRelatedEnrollClasses");
            String autoEnrollFlag = AppState.currentClass.getText((Object) "autoEnrollEnabled");
            boolean noRelatedClass = StringUtils.isEmpty(AppState.currentClass
                     .getText((Object) "relatedClassNo"));
            // A class with a related class uses the class flags; otherwise the auto-enroll list decides.
            if (!noRelatedClass && (!StringUtils.isEmpty(autoEnrollFlag) || !StringUtils.isEmpty(hasRelated))) {
               if (!StringUtils.isEmpty(autoEnrollFlag) && autoEnrollFlag.contains("Y")) {
                  autoEnroll = true;
               } else if (!StringUtils.isEmpty(hasRelated) && hasRelated.contains("Y")) {
                  relatedEnroll = true;
               }
            } else {

               // Process the enroll response, which contains classAutoEnrollList containing the individual
               // associations and an appropriate type attribute, separating them out amongst COURSE, CLASS,
               // RELATED, and AUTO
               Object[] autoEnrollList = AppState.currentClass.getArray("classAutoEnrollList");

               if (autoEnrollList != null) {
                  for (int i = 0; i < autoEnrollList.length; i++) {
                     Hashtable<?, ?> table = (Hashtable<?, ?>) autoEnrollList[i];
                     if (table != null) {
                        String type = (String) table.get("recordType");
                        if (!StringUtils.isEmpty(type)) {
                           if (type.equalsIgnoreCase("AUTO")) {
                              autoEnroll = true;
                           } else if (type.equalsIgnoreCase("COURSE")) {
                              courseEnroll = true;
                           } else if (type.equalsIgnoreCase("CLASS")) {
                              classEnroll = true;
                           } else if (type.equalsIgnoreCase("RELATED")) {
                              relatedEnroll = true;
                           }
                        }
                     }
                  }

               }
            }

            // Co-requisite cases open CoReqClassesScreen in mode SW; otherwise SwapScreen opens
            // with only the tracking extra.
            if (courseEnroll || classEnroll || relatedEnroll || autoEnroll) {
               CoReqClassesScreen.reset();
               Intent intent = new Intent(this, CoReqClassesScreen.class);
               intent.putExtra("com.dub.app.class.enroll", "SW");
               String label = null;
               if (!relatedEnroll && !autoEnroll) {
                  intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
                  intent.putExtra("com.dub.app.banner_secondtitle",
                           getString(R.string.enroll_top_msg_all_corequisites));
                  label = getString(R.string.coreq_search_result_statement);

               } else {
                  intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
                  intent.putExtra("com.dub.app.banner_secondtitle",
                           getString(R.string.enroll_top_msg_course_mcomponents));
                  label = getString(R.string.enroll_low_msg_course_mcomponents);
               }
               intent.putExtra("com.dub.app.banner_thirdtitle", label);
               if (!StringUtils.isEmpty(termNo)) {
                  intent.putExtra("com.dub.app.class.termNo", termNo);
               }

               intent.putExtra("track", "CoRequisite");
               startActivity(intent);
               EventTracker.getInstance().trackEventName("CoRequisite");

            } else {
               Intent intent = new Intent(this, SwapScreen.class);
               intent.putExtra("track", "Swap Summary");
               startActivity(intent);
            }
         }
      } catch (Exception ex) {
         ThrowableExtension.printStackTrace(ex);
      }
   }

   private void swapClass() {

      // Called after a successful enroll; it submits the swap only while a class is selected and
      // enrollment is open, and makes that class AppState.currentClass first.
      if (selectedClass != null) {
         if (enrollmentOpen) {
            AppState.currentClass = selectedClass;
            String career = (String) selectedClass.getAttribute("acadCareer");
            if (StringUtils.isEmpty(career)) {
               career = AppState.currentTerm.getCareer();
            }
            new SwapClassTask(ClassesScreen.this, activeDialog, apiUrl, selectedClass, career).execute();
         }
      }

   }

   @Override
   protected void onNewIntent(Intent newIntent) {
      super.onNewIntent(newIntent);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Reset any sticky properties.
      AppState.pendingSelection = null;
      AppState.pendingEnrollment = null;
      emptySection.setVisibility(View.GONE);
      headerText.setVisibility(View.VISIBLE);
      // The term selector is hidden by default and shown again only in cart or swap mode when
      // there is more than one term.
      LinearLayout layout = (LinearLayout) (findViewById(R.id.shoppingcart_term_id));
      termChanged = false;
      if (layout != null) {
         layout.setVisibility(View.GONE);
         findViewById(R.id.spinner_separator_id).setVisibility(View.GONE);
      }

      if (shoppingCartMode || swapMode) {
         termSpinner.setEnabled(true);
         // An empty list hides the header and shows the empty-section notice; otherwise the cart
         // statement is shown.
         if (displayedClasses.isEmpty()) {
            headerText.setVisibility(View.GONE);
            headerText.setText(getString(R.string.empty_msg));
            emptySection.setVisibility(View.VISIBLE);
         }
         else {
            headerText.setText(getString(R.string.add_shoppingcart_statement));
         }
         // Set the spinner default selection to be the current term.
         int selectedPosition = 0;
         if (termAdapter != null) {
            // Finds the spinner position of the term whose id equals termNo; the first match at a
            // non-zero position is kept, while a match at position 0 or no match leaves 0.
            for (BannerResponse.Banner t : AppState.termList) {
               if (selectedPosition == 0) {
                  if (t.getTermId().equals(termNo)) {
                     selectedPosition = termAdapter.getPosition(t.getTermName());
                  }
               }
            }
            if (selectedPosition < termNames.size())
               termSpinner.setSelection(selectedPosition);
         }

         if (AppState.termList.size() > 1) {
            layout.setVisibility(View.VISIBLE);
            findViewById(R.id.spinner_separator_id).setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Selection is cleared whenever the screen becomes visible, for example after returning from
      // the detail screen, so the action buttons need a new choice.
      selectedClass = null;
      if (adapter != null) {
          adapter.notifyDataSetChanged();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The refresh item (id 100) is added only outside drop and cart modes, and never while
      // AppState.readOnly is set.
      if (!dropMode && !shoppingCartMode && !AppState.readOnly) {
         menu.add(Menu.NONE, 100, Menu.NONE, R.string.refresh).setIcon(android.R.drawable.ic_popup_sync);
      }
      return true;
   }

   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      // readOnly is checked here as well, so the refresh item does nothing while it is set.
      if (!AppState.readOnly && item.getItemId() == 100) {
         refreshClassList();
      }
      return true;
   }

   @Override
   public void startActivity(Intent intent) {
      // Every launch from this class, including the detail, co-requisite and swap screens, goes
      // through the host screen when one is set.
      if (AppState.hostScreen != null) {
         AppState.hostScreen.launchFromHost(intent);
      } else {
         super.startActivity(intent);
      }
   }

}
