/*
 * Drives the tablet course screen: onCreate reads profile and bookstore settings and starts a
 * background course load, after which navigateTerm selects a term and course and hands it to the
 * fragment tagged TabletCoursesFragmentScreen, to which most list and page callbacks are
 * forwarded. The header title and spinner open section and term popups, and their tags carry the
 * term key, term id and term description that the bookstore, map and calendar actions read back.
 * Bookstore requests pick a member id and term, sometimes through a campus picker, then open a web
 * screen. State is shared through static fields here and in AppState.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppModules;
import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.Comparators;
import ca.torvotix.Style;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.calendar.CourseSectionItem;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.SideBarActivity;
import ca.torvotix.services.IntentLauncher;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.BuildingsTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.tasks.DefaultBuildingsTask;
import ca.torvotix.tasks.GenericTask;
import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageFetcher;
import ca.torvotix.ui.CourseScreenListener;
import ca.torvotix.ui.DirectoryCallbacks;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.SpinnerPopup;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.app.config.tracking.EventTracker;
import com.mobile.core.data.DateTimeUtils;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.Campus;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.EnrollmentList;
import com.mobile.core.model.MeetingLocation;
import com.c.a.model.MeetingSchedule;
import com.c.a.model.Section;
import ca.torvotix.ModuleIds;
import com.platform.core.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabletCoursesScreen extends FragmentActivity
  implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, ca.torvotix.naitmobileprod.ui.contracts.ImageLoader, CourseScreenListener, DirectoryCallbacks
{
  /**
   * Action ids compared in onAction: bookstore starts the book store flow, details asks the
   * fragment to show the selected course in detail mode, and reload asks it to refresh its course
   * list.
   */
  public static int ACTION_BOOKSTORE = 1;
  public static int ACTION_DETAILS = 2;
  public static int ACTION_RELOAD = 3;
  /**
   * Page ids the discussions pane passes to showScreen: back to the thread list, or to a thread
   * just created.
   */
  public static final int THREAD_DISCUSSIONS = 10;
  public static final int THREAD_DETAIL = 11;
  /**
   * When true, onCoursesLoaded asks for login if no password is cached; onCreate first reads it
   * from app config and then overwrites it with the intent extra, which defaults to false.
   */
  private static boolean privateModule = false;
  /**
   * Course service address read from the profile config in onCreate and passed to every
   * CourseListLoadTask.
   */
  public static String url = null;
  /**
   * Forced false in onCreate when there is no bookstore URL or no member entries, and it gates
   * taking over a pending term from AppState.
   */
  public static boolean purchasedTextbooksVisible;
  /**
   * Term id sent to the bookstore: seeded from config, then replaced by a pending term or by the
   * termId of a matched member; being static, it is shared with any other instance.
   */
  public static String bookstoreActiveTermId;
  protected static String pushActionId;
  /**
   * Set true before a refresh reload or when a push course arrives with the refresh extra, and
   * reset at the end of every navigateTerm call.
   */
  protected static boolean openBookstoreOnStart = false;
  private static int maxDays = 365;
  /**
   * Index of the campus last tapped in the campus picker; reset to 0 each time the picker opens
   * and read when its positive button is pressed.
   */
  public static int selectedCampusIndex = 0;
  boolean refreshRequested = false;
  /**
   * Member's bookstoreId; when set it replaces the resolved term in the bookstore request.
   */
  public String termDir;
  /**
   * Section id from a push notification; navigateTerm selects that course once found and then
   * clears it, so later navigations pick the first course of the term.
   */
  private String pushCourseId;
  private TextView headerTitle;
  private TextView headerSpinner;
  /**
   * Mirrored into AppState.selectedCourse and CoursesDetailScreen.selectedCourse whenever it
   * changes.
   */
  private CourseList.CourseItem selectedCourse;
  private String bookstoreMemberId;
  private String bannerTitle;
  private String bookstoreUrl;
  private PopupWindow popupWindow;
  /**
   * When true and the course has a CRN, the bookstore query identifies the course by CRN alone.
   */
  private boolean useCrn = false;
  private ImageView calendarButton;
  /**
   * Term handed over through AppState; navigateTerm uses it instead of the requested term, runs
   * the bookstore action for it, then clears both fields.
   */
  private boolean hasPendingTerm = false;
  private String pendingTerm = null;
  /**
   * Set in onCreate when any of the five visibility flags is on; otherwise the loaded course list
   * stays hidden behind the empty state.
   */
  private boolean hasVisibleModules = false;
  private ImageFetcher imageLoader;

  /**
   * Returns the section in the given term whose section id equals courseId ignoring case, skipping
   * items without an id; null when none matches or the lookup throws.
   */
  private CourseList.CourseItem findCourse(String courseId, String termId)
  {
    try
    {
      CourseList.CourseItem[] items = CoursesScreen.getCourseSections(termId);
      for (int i = 0; i < items.length; i++) {
        String id = items[i].getSectionId();
        if (!StringUtils.isEmpty(id)) {
          if (id.equalsIgnoreCase(courseId)) {
            return items[i];
          }
        }

      }

    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
    return null;
  }

  /**
   * Splits sections into groups keyed by localized label text: items whose IsInstructor value
   * trims to "true" in any case go under the teaching label, all others under the enrolled label.
   * Only labels with at least one item appear, so the map holds one or two keys. Example: three
   * sections, one with IsInstructor " TRUE " gives {teaching: [that one], enrolled: [the other
   * two]}.
   */
  private Map<String, ArrayList<CourseList.CourseItem>> groupByRole(CourseList.CourseItem[] sections)
  {
    Map data = new HashMap();
    if (sections != null) {
      for (CourseList.CourseItem item : sections) {
         String modId = item.getString("IsInstructor");
         int headerId = ca.torvotix.naitmobileprod.R.string.courses_enrolled_label;
        if ((!StringUtils.isEmpty(modId)) && ("true".equalsIgnoreCase(modId.trim()))) {
          headerId = ca.torvotix.naitmobileprod.R.string.courses_teaching_label;
        }

         // Groups are looked up by the resolved label string, so each list is created on its first
         // item.
         ArrayList group = (ArrayList)data.get(getString(headerId));
        if (group != null)

        {
          group.add(item);
        }
        else
        {
          group = new ArrayList();
          group.add(item);
          data.put(getString(headerId), group);
        }
      }
    }
    return data;
  }

  /**
   * Fills the term dropdown with the description of each cached term, in sorted term-key order;
   * terms with no courses or no description on their first course are left out. The entry whose
   * key equals the header title's plain tag is marked selected. Taps on entries come back through
   * onClick as popup_list_item_id views.
   */
  private void showTermPicker(View anchor)
  {
     spinnerPopup = SpinnerPopup.create(this);

     List items = new ArrayList();

     String selected = null;

     String termId = (String)this.headerTitle.getTag();

     List keys = CourseCache.getTermKeys();

    ListSorter.sortWith(keys, new Comparators.SectionComparator());

      for (String key : (List<String>) keys) {
         List<CourseList.CourseItem> data = CourseCache.getCoursesForTerm(key);
         if ((data != null) && (!data.isEmpty())) {
           // The term description is read from the first course only, so every course of a term is
           // taken to share it.
           CourseList.CourseItem anItem = data.get(0);
           String termName = (String)anItem.getValue("SectionTermDescription");

           if (!StringUtils.isEmpty(termName)) {
             if (termId.equalsIgnoreCase(key)) {
               selected = termName;
             }

             items.add(termName);
           }
         }
       }
    String[] itemArray = (String[])items.toArray(new String[0]);

     spinnerPopup.setItems(itemArray);

     spinnerPopup.setSelected(selected);

     spinnerPopup.showAsDropDown(anchor);
   }
  /**
   * Makes item the selected course: clears its cached AppState section data, mirrors it to the
   * shared static fields, retitles the header, and shows the map button only when the first
   * meeting has a location in a building known for this term. The fragment then shows the course
   * if it is added. A null item is ignored and exceptions are logged.
   */
  private void selectCourse(CourseList.CourseItem item) {
     if (item == null) return;
     try {
       AppState.clearSection(item.getSectionId());
       this.selectedCourse = item;
       AppState.selectedCourse = this.selectedCourse;
       CoursesDetailScreen.selectedCourse = AppState.selectedCourse;
       this.headerTitle.setText(CourseTitleFormatter.getCourseTitle(this.selectedCourse));
       // The map button (8 is View.GONE) is hidden first so it reappears only when the checks
       // below pass.
       findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id).setVisibility(8);
       MeetingSchedule schedule = this.selectedCourse.getSchedule();
       if (schedule != null) {
         MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
         if ((meetings != null) && (meetings.length > 0)) {
           MeetingLocation location = meetings[0].getLocation();
           if ((location != null) && (hasMappedBuilding())) {
             findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id).setVisibility(0);
           }
         }
       }
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
       if ((coursesFragment != null) && (coursesFragment.isAdded()))
         coursesFragment.showCourse(this.selectedCourse);
     }
     catch (Exception e)
     {
       ThrowableExtension.printStackTrace(e);
     }
   }
  /**
   * Drops cached section data of the course being left, then navigates to the new term with no
   * offset.
   */
  private void selectTerm(String selectedSection) {
     if (this.selectedCourse != null) {
       AppState.clearSection(this.selectedCourse.getSectionId());
     }
     navigateTerm(selectedSection, 0);
   }

  /**
   * Builds an expandable list popup of the current term's sections grouped by role and anchors it
   * under the header title; returns when the term has no sections. Row taps reach onClick
   * (list_item_fragment_id) or onItemClick, which dismiss this popup before selecting the course.
   */
  private void showSectionPopup(String selectedSection, View anchor) {
     // The term key comes from the header title's plain tag, written by navigateTerm.
     String sectionId = (String)this.headerTitle.getTag();
     CourseList.CourseItem[] sections = CoursesScreen.getCourseSections(sectionId);

     if ((sections == null) || (sections.length <= 0))
       return;
    Map sectionListGroup=null;

    sectionListGroup = groupByRole(sections);
    ExpandableListView listView = new ExpandableListView(this);

    listView.setBackgroundColor(Color.parseColor("#E6E6E6"));
    listView.setGroupIndicator(null);
    // Consuming group clicks keeps groups from collapsing, so every section stays reachable.
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
    {
      @Override
      public boolean onGroupClick(ExpandableListView list, View view, int position, long id) {
        return true;
      }
    });
    SectionAdapter adapter = new SectionAdapter(this, sectionListGroup);

    listView.setAdapter(adapter);

    listView.setVisibility(0);
    if (sectionListGroup.size() == 1) listView.setGroupIndicator(null);
     int count = adapter.getGroupCount();

     // Every group is expanded up front because the user cannot expand them by tapping.
     for (int position = 0; position < count; position++) listView.expandGroup(position);

     listView.setOnItemClickListener(this);
     listView.setChoiceMode(1);
     listView.setClickable(true);

    // Width MATCH_PARENT (-1), height WRAP_CONTENT (-2).
    ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(-1, -2);
     mlp.setMargins(10, 10, 10, 10);
     listView.setLayoutParams(mlp);
    listView.setDivider(new ColorDrawable(-1));
    listView.setDividerHeight(1);
     listView.setFocusable(true);

     this.popupWindow = new PopupWindow(this);
     this.popupWindow.setFocusable(true);
     // Popup sized to its content; -2 is WRAP_CONTENT.
     this.popupWindow.setWidth(-2);
     this.popupWindow.setHeight(-2);
     this.popupWindow.setContentView(listView);
     this.popupWindow.showAsDropDown(anchor);
   }

  /**
   * Removes the section's entries from AppState.sectionStates and sectionData so its data is
   * fetched anew; a null item or empty section id does nothing.
   */
  private void clearSectionState(CourseList.CourseItem item) {
     if (item == null) return;
     try {
       String sectionId = item.getSectionId();
       if (!StringUtils.isEmpty(sectionId)) {
         if (AppState.sectionStates.containsKey(sectionId))
           AppState.sectionStates.remove(sectionId);
         if (AppState.sectionData.containsKey(sectionId)) {
           AppState.sectionData.remove(sectionId);
         }
       }
     } catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Shows the add-to-calendar button only when the term has at least one meeting with a start or
   * end date. It counts all meetings and those with neither date. Example: 3 meetings all without
   * dates gives 3 == 3, hidden; 3 meetings with 1 undated is visible; no meetings at all is
   * hidden.
   */
  private void updateCalendarButton(String selectedSection) {
    List<CourseList.CourseItem> items = CourseCache.getCoursesForTerm(selectedSection);
    int tbdCount = 0;
    int classCount = 0;
     if (items != null) {
       for (CourseList.CourseItem item : items) {
         MeetingSchedule schedule = item.getSchedule();
         if ((schedule == null) || (schedule.getMeetings() == null)) continue;
         MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
         classCount += meetings.length;
         for (MeetingSchedule.MeetingTime meet : meetings) {
           if ((StringUtils.isEmpty(meet.getStartDate())) && (StringUtils.isEmpty(meet.getEndDate())))
             tbdCount++;
         }
       }
     }
     this.calendarButton.setVisibility((tbdCount == classCount) || (classCount == 0) ? 8 : 0);
   }

  /**
   * Central term switch: sorts cached term keys, finds the requested key (index 0 if absent),
   * moves by increment, picks the push-notification course if present or else the term's first
   * course, then updates header text, tags, spinner, map and calendar buttons and the fragment.
   * Example: sorted keys [A, B, C], selectedSection "B", increment 0 gives target 1 and the first
   * course of B. Exceptions are logged and openBookstoreOnStart is reset either way.
   */
  private void navigateTerm(String selectedSection, int increment)
  {
    try
    {
      // A pending term overrides whatever term the caller asked for.
      if (this.hasPendingTerm) {
        selectedSection = this.pendingTerm;
      }
       // Map button hidden until it is re-evaluated for the new course below.
       findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id).setVisibility(8);

       List keys = CourseCache.getTermKeys();

       if (keys.size() > 0) {
         ListSorter.sortWith(keys, new Comparators.SectionComparator());
        int index = 0;

         for (int n = 0; n < keys.size(); n++) {
           if (selectedSection.equals(keys.get(n))) {
             index = n;
            break;
           }

         }

         int target = index + increment;
         if (target > -1) {
          selectedSection = (String)keys.get(target);
           // Push path: the matching course becomes selected, its cached state is cleared, and the
           // push id is consumed so it applies only once.
           if (!StringUtils.isEmpty(pushCourseId))
             try {
              CourseList.CourseItem curCrs = findCourse(this.pushCourseId, selectedSection);
               if (curCrs != null) {
                this.selectedCourse = curCrs;
                 clearSectionState(this.selectedCourse);
                this.pushCourseId = null;
               }

             }
             catch (Exception e)
             {
               ThrowableExtension.printStackTrace(e);
               // If the push lookup throws, fall back to the first course of the term.
               List data = CourseCache.getCoursesForTerm(selectedSection);
               if ((data != null) && (!data.isEmpty()))
                 this.selectedCourse = ((CourseList.CourseItem)data.get(0));
             }
           else
           {
             List data = CourseCache.getCoursesForTerm(selectedSection);
             if ((data != null) && (!data.isEmpty())) {
               this.selectedCourse = ((CourseList.CourseItem)data.get(0));
             }
           }
          updateCalendarButton(selectedSection);

           AppState.selectedCourse = this.selectedCourse;
           CoursesDetailScreen.selectedCourse = AppState.selectedCourse;

          // Three header tags are written here and read elsewhere: the plain tag (term key) by
          // popups, map and calendar; header_title_id (the course's section term) and
          // bookstore_label_id (the term description) by the bookstore code.
          String termName = (String)this.selectedCourse.getValue("SectionTermDescription");
           this.headerTitle.setTag(selectedSection);
          String termId = this.selectedCourse.getSectionTerm();
           if (!StringUtils.isEmpty(termId)) {
             this.headerTitle.setTag(ca.torvotix.naitmobileprod.R.id.header_title_id, termId);
           }

           if (!StringUtils.isEmpty(termName)) {
             this.headerTitle.setTag(ca.torvotix.naitmobileprod.R.id.bookstore_label_id, termName);
           }
           this.headerTitle.setText(CourseTitleFormatter.getCourseTitle(this.selectedCourse));

           this.headerSpinner.setText(termName);
           this.headerSpinner.setVisibility(0);
           // The map button is only considered when the buildings module is enabled or a buildings
           // map exists.
           if ((AppModules.isModuleEnabled(ModuleIds.PRIMARY, ModuleIds.SECONDARY)) || (CoursesScreen.hasBuildingsMap()))
           {
             MeetingSchedule schedule = this.selectedCourse.getSchedule();

             if (schedule != null) {
               MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
               if ((meetings != null) && (meetings.length > 0)) {
                 MeetingLocation location = meetings[0].getLocation();
                 if ((location != null) && (hasMappedBuilding())) {
                   findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id).setVisibility(0);
                 }
               }
             }
           }
           TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");

           // On the first navigation after loading no fragment exists yet, so it is added instead
           // of being told which course to show.
           if (coursesFragment == null) {
             showCoursesFragment();
           }
           else if (coursesFragment.isAdded()) {
             coursesFragment.showCourse(this.selectedCourse);
           }
           // A pending term triggers the bookstore action once, after the new course is in place,
           // and is then cleared.
           if (this.hasPendingTerm) {
             onAction(ACTION_BOOKSTORE);
           }
           this.hasPendingTerm = false;
           this.pendingTerm = null;
         }
       }
     }
     catch (Exception e)
     {
       ThrowableExtension.printStackTrace(e);
     }
     openBookstoreOnStart = false;
   }

  /**
   * Picks one term from a comma-separated list. A value without a comma is returned as is;
   * otherwise the first entry containing the header's term id tag or term description tag wins,
   * and the full string is returned when either tag is empty, nothing matches or an error occurs.
   * Example: "T1,T2" with term id tag "T2" returns "T2".
   */
  private String resolveBookstoreTerm(String termId) {
     try {
       if (!termId.contains(",")) {
         return termId;
       }

       String termName = (String)this.headerTitle.getTag(ca.torvotix.naitmobileprod.R.id.header_title_id);
       String termCode = (String)this.headerTitle.getTag(ca.torvotix.naitmobileprod.R.id.bookstore_label_id);
       if ((StringUtils.isEmpty(termName)) || (StringUtils.isEmpty(termCode))) {
         return termId;
       }
       String[] terms = termId.split(",");
       for (int i = 0; i < terms.length; i++) {
         String term = terms[i];
         if ((term.contains(termName)) || (term.contains(termCode)))
           return term;
       }
     }
     catch (Exception e)
     {
       ThrowableExtension.printStackTrace(e);
     }
     return termId;
   }

  /**
   * On refresh, clears cached section state for every section of the given term key and empties
   * AppState.campusCache; a null key does nothing.
   */
  private void clearTermCache(String title) {
     if (title == null) {
       return;
     }
     try
     {
       if (CourseCache.getCoursesForTerm(title) != null) {
         CourseList.CourseItem[] items = CoursesScreen.getCourseSections(title);
         for (int i = 0; i < items.length; i++) {
           String sectionId = items[i].getSectionId();

           if (!StringUtils.isEmpty(sectionId)) {
             if (AppState.sectionStates.containsKey(sectionId))
               AppState.sectionStates.remove(sectionId);
             if (AppState.sectionData.containsKey(sectionId))
               AppState.sectionData.remove(sectionId);
           }
         }
       }
       // The campus cache is cleared for any non-null key, even when the term has no cached
       // courses.
       AppState.campusCache.clear();
     }
     catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Toggles the loading state; the course container is always hidden here and shown again by
   * onCoursesLoaded. With show true the spinner, loading message and empty container are visible;
   * with false they are hidden and the message text is switched to the no-courses text for later
   * use. Skipped while finishing.
   */
  private void showLoading(boolean show) {
     if (!(isFinishing()))
       try
       {
         findViewById(ca.torvotix.naitmobileprod.R.id.container).setVisibility(8);
         findViewById(ca.torvotix.naitmobileprod.R.id.courseProgress).setVisibility(show ? 0 : 8);
         TextView progressMsgText = (TextView)findViewById(ca.torvotix.naitmobileprod.R.id.infoMsg);
         progressMsgText.setVisibility(show ? 0 : 8);
         progressMsgText.setText(getString(show ? ca.torvotix.naitmobileprod.R.string.courses_loading_msg : ca.torvotix.naitmobileprod.R.string.msg_no_courses));
         findViewById(ca.torvotix.naitmobileprod.R.id.empty_container).setVisibility(show ? 0 : 8);
       } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
       }
   }

  /**
   * Parses a config date in strict MM/dd/yyyy form to millis at midnight of that day in the
   * default time zone; HOUR and AM_PM are both cleared to land on 12 AM. Returns 0 when the text
   * does not parse, the same value onCreate uses for a missing date.
   */
  private long parseDate(String date)
  {
    try {
       SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
       dateFormat.setLenient(false);
      Date t = dateFormat.parse(date);
       long timestamp = t.getTime();

      Calendar c = Calendar.getInstance();
       c.setTimeInMillis(timestamp);
       c.set(Calendar.HOUR, 0);
       c.set(Calendar.MINUTE, 0);
       c.set(Calendar.SECOND, 0);
       c.set(Calendar.MILLISECOND, 0);
       c.set(Calendar.AM_PM, 0);

       return c.getTimeInMillis();
     }
     catch (ParseException e) {
       ThrowableExtension.printStackTrace(e);
     }return 0L;
   }

  /**
   * Adds a new TabletCoursesFragment under the tag that every fragment lookup in this class uses;
   * navigateTerm calls this only when none is found.
   */
  private void showCoursesFragment()
  {
    FragmentManager fm =getSupportFragmentManager();
     FragmentTransaction fragmentTransaction = fm.beginTransaction();

     TabletCoursesFragment coursesFragment = new TabletCoursesFragment();

     fragmentTransaction.add(ca.torvotix.naitmobileprod.R.id.container, coursesFragment, "TabletCoursesFragmentScreen");

     fragmentTransaction.commit();
   }

  /**
   * Opens the map dialog screen for the current term key, passing the course through AppState.
   */
  private void openCourseMap() {
     Intent intent = new Intent(this, TabletCourseMapDialog.class);

     intent.putExtra("title", (String)this.headerTitle.getTag());
     AppState.selectedCourse = this.selectedCourse;
     startActivity(intent);
   }

  /**
   * Builds the course part of the bookstore POST data. Example with useCrn and CRN 12345:
   * "&courseRefId1=12345". Otherwise subject MATH, number 101, section A give
   * "&division1=&department1=MATH&course1=101&section1=A". Returns "" when neither form applies
   * and null on exception; openBookstore shows a notice for an empty result.
   */
  private String buildBookstoreQuery() {
     String result = "";
     try {
       if (this.selectedCourse != null) {
        String num = this.selectedCourse.getString("CourseNumber");
        String section = this.selectedCourse.getString("SectionNumber");
        String subj = this.selectedCourse.getString("SubjectCode");
        String crn = this.selectedCourse.getString("CRN");
         if ((this.useCrn) && (!StringUtils.isEmpty(crn))) {
           result = "&courseRefId1=" + crn;
         }
         else if ((!StringUtils.isEmpty(subj)) && (!StringUtils.isEmpty(num)) && (!StringUtils.isEmpty(section)))
         {
           result = "&division1=&department1=" + subj + "&course1=" + num + "&section1=" + section;
         }
       }
     }
     catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
       result = null;
     }
     return result;
   }

  /**
   * True when the building code of the selected course's first meeting matches, ignoring case, the
   * X-D-BLDG-ID or the id of a building stored for the current term key in
   * AppState.buildingsByTerm. False without a course, schedule or code, or before
   * CourseTermsLoadTask has filled the map.
   */
  private boolean hasMappedBuilding() {
     if (this.selectedCourse != null) {
       String buildingId = null;
      MeetingSchedule schedule = this.selectedCourse.getSchedule();
       if (schedule != null) {
         MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
         if (meetings != null) {
           MeetingLocation location = meetings[0].getLocation();
           if (location != null) {
             buildingId = location.getBuildingCode();
           }
         }
       }
       if (!StringUtils.isEmpty(buildingId)) {
         TreeSet<Section.CampusRole> termBuildings = AppState.buildingsByTerm.get(this.headerTitle.getTag());
         if (termBuildings != null) {
           for (Section.CampusRole role : termBuildings)
          {
           String campusCode = role.getString("X-D-BLDG-ID");
           String shortCode = role.getId();
             // Buildings without an X-D-BLDG-ID value are skipped before their id is compared.
             if (StringUtils.isEmpty(campusCode)) {
               continue;
             }
             if (campusCode.equalsIgnoreCase(buildingId))
               return true;
             if ((!StringUtils.isEmpty(shortCode)) && (shortCode.equalsIgnoreCase(buildingId)))
             {
               return true;
             }
           }
         }
       }
     }
     return false;
   }

  /**
   * Restores the campus the picker saved in AppCache, if any.
   */
  private void loadSelectedCampus() {
     if (AppCache.getInstance().getString("com.dub.app.map_campus_selected") != null)
       AppState.selectedCampus = new Section.CampusRole(AppCache.getInstance().getString("com.dub.app.map_campus_selected"));
   }

  /**
   * Shows a single-choice dialog of campus names; nothing happens when the list is empty. Tapping
   * an item stores its index; the positive button saves that campus in AppState and AppCache,
   * resolves the bookstore member for that campus and the current term, and opens the bookstore
   * when both a member id and active term are known.
   */
  private void showCampusPicker()
   {
     if (!(AppState.campusList.isEmpty()))
     {
      String[] campuses = new String[AppState.campusList.size()];

       for (int n = 0; n < AppState.campusList.size(); n++) {
        Section.CampusRole item = AppState.campusList.get(n);
         campuses[n] = item.getName();
       }

       DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
       {
        @Override
        public void onClick(DialogInterface dialog, int which) {
           // BUTTON_POSITIVE and BUTTON_NEGATIVE are negative constants; item taps arrive with
           // which >= 0 and fall through to default.
           switch (which) {
           case DialogInterface.BUTTON_NEGATIVE:
             return;
           case DialogInterface.BUTTON_POSITIVE:
             AppState.selectedCampus = AppState.campusList.get(TabletCoursesScreen.selectedCampusIndex);
             AppCache.getInstance().putValue("com.dub.app.map_campus_selected", AppState.selectedCampus.toStorageString());

            String termName = (String)TabletCoursesScreen.this.headerTitle.getTag(ca.torvotix.naitmobileprod.R.id.header_title_id);
            String termCode = (String)TabletCoursesScreen.this.headerTitle.getTag(ca.torvotix.naitmobileprod.R.id.bookstore_label_id);

             if ((AppState.selectedCampus != null) && (!StringUtils.isEmpty(termName)) && (!StringUtils.isEmpty(termCode)))
            {
             String campusCode = AppState.selectedCampus.getId();

               for (CoursesScreen.BookstoreMember member : AppState.bookstoreMembers) {
                // Campus-wide member: no term and no dates, used only once an active term is
                // already known; it needs a matching campus code (ignoring case) and a member id.
                if ((StringUtils.isEmpty(member.termId)) && (member.startDate == 0L) && (member.endDate == 0L) && (!StringUtils.isEmpty(TabletCoursesScreen.bookstoreActiveTermId)))
                 {
                   if ((StringUtils.isEmpty(member.campusName)) || (StringUtils.isEmpty(campusCode)) || (StringUtils.isEmpty(member.memberId)) || (!member.campusName.equalsIgnoreCase(campusCode)))
                     continue;
                   TabletCoursesScreen.this.bookstoreMemberId = member.memberId;
                   if (!StringUtils.isEmpty(member.bookstoreId))
                     TabletCoursesScreen.this.termDir = member.bookstoreId;
                   break;
                 }

                // Term member: its termId must contain the header's term id or description, and
                // campus and member id must match as above; a match also becomes the active term.
                if ((StringUtils.isEmpty(member.termId)) || (!member.termId.contains(termName)) && (!member.termId.contains(termCode)) || (StringUtils.isEmpty(member.campusName)) || (StringUtils.isEmpty(campusCode)) || (StringUtils.isEmpty(member.memberId)) || (!member.campusName.equalsIgnoreCase(campusCode)))
                 {
                   continue;
                 }

                 TabletCoursesScreen.this.bookstoreMemberId = member.memberId;
                 TabletCoursesScreen.bookstoreActiveTermId = member.termId;
                 if (!StringUtils.isEmpty(member.bookstoreId))
                   TabletCoursesScreen.this.termDir = member.bookstoreId;
                 break;
               }

               // Both values are required, including ones kept from config or earlier runs.
               if ((!StringUtils.isEmpty(TabletCoursesScreen.this.bookstoreMemberId)) && (!StringUtils.isEmpty(TabletCoursesScreen.bookstoreActiveTermId))) {
                 TabletCoursesScreen.this.openBookstore();
               }
             }
             return;
           default:
             TabletCoursesScreen.selectedCampusIndex = which;
           }
         }
       };
      String message = getString(ca.torvotix.naitmobileprod.R.string.choose_campus_title);
      Dialog dialog = DialogFactory.showChoiceDialog(this, campuses, cl, message);
       // Reset before showing, so pressing the positive button without tapping an item picks the
       // first campus.
       selectedCampusIndex = 0;
       dialog.show();
     }
   }

  /**
   * Opens the bookstore in a web screen with POST data built from member id, term and course
   * query, after clearing AppState.bookstoreSession. An empty course query shows a notice and
   * stops. Example: member M1, term T2, query "&courseRefId1=123" gives
   * "merfnbr=M1&termDir=T2&courseRefId1=123", plus "&" + tracking + "M1" when a tracking string is
   * set.
   */
  private void openBookstore() {
     try {
       AppState.bookstoreSession = null;

       String link = buildBookstoreQuery();
       if (StringUtils.isEmpty(link)) {
         Dialog dialog = DialogFactory.showConfirmDialog(this, getString(ca.torvotix.naitmobileprod.R.string.courses_bookstore_empty_option), getString(ca.torvotix.naitmobileprod.R.string.ok), null, new DialogInterface.OnClickListener()
         {
          @Override
          public void onClick(DialogInterface dialog, int which) {
             switch (which) {
             case DialogInterface.BUTTON_NEGATIVE:
               return;
             case DialogInterface.BUTTON_POSITIVE:
               dialog.dismiss();
             }
           }
         });
         dialog.show();
         return;
       }

      // This local url shadows the static field of the same name.
      String url = this.bookstoreUrl;

      String term = resolveBookstoreTerm(bookstoreActiveTermId);
       if (!(StringUtils.isEmpty(this.termDir))) {
         term = this.termDir;
       }
      String params = "merfnbr=" + this.bookstoreMemberId + "&termDir=" + term + link;

      String tracking = getString(ca.torvotix.naitmobileprod.R.string.BOOKSTORE_TRACKING);

       // The tracking resource may hold the literal text "null", which is treated as unset.
       if ((!StringUtils.isEmpty(tracking)) && (!tracking.equals("null"))) {
         params = params + "&" + tracking + this.bookstoreMemberId;
       }

       Intent in = new Intent(this, TabletSmallWebViewScreen.class);
       in.putExtra("com.dub.app.banner_title", getString(ca.torvotix.naitmobileprod.R.string.buybooks));
       in.putExtra("com.dub.app.share_title", getString(ca.torvotix.naitmobileprod.R.string.buybooks));
       in.putExtra("com.dub.app.web_url", url);

       in.putExtra("com.dub.app.class.displayDetails", 0);
       if (!(StringUtils.isEmpty(params))) {
         in.putExtra("com.dub.app.web_post_data", params);
       }
       // CLEAR_TOP with SINGLE_TOP reuses an existing web screen instead of stacking a new one.
       in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

       startActivity(in);

       EventTracker.getInstance().trackEventName("CoursesBookStore");
     }
     catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Asks for confirmation, then adds every course of the current term (the header's plain tag) to
   * the calendar in a background task; cancel only dismisses, and a term without cached courses
   * adds nothing.
   */
  private void confirmAddToCalendar() {
     DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
     {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         switch (which) {
         case DialogInterface.BUTTON_NEGATIVE:
           break;
         case DialogInterface.BUTTON_POSITIVE:
           List termData = CourseCache.getCoursesForTerm((String)TabletCoursesScreen.this.headerTitle.getTag());
           if (termData != null) {
            CourseList.CourseItem[] sections = (CourseList.CourseItem[])termData.toArray(new CourseList.CourseItem[0]);
             TabletCoursesScreen.AddToCalendarTask task = new TabletCoursesScreen.AddToCalendarTask();
             task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, sections);
           }
           break;
         default:
           // Any other button returns without dismissing the dialog.
           return;
         }
         dialog.dismiss();
       }
     };
    String message = getString(ca.torvotix.naitmobileprod.R.string.courses_calendar_warning_msg);
    String acceptText = getString(ca.torvotix.naitmobileprod.R.string.yes);
    String cancelText = getString(ca.torvotix.naitmobileprod.R.string.cancel);
    Dialog customDialog = DialogFactory.showConfirmDialog(this, message, acceptText, cancelText, cl);
     customDialog.show();
   }

  /**
   * Dispatches the ACTION constants. Bookstore has two paths. With the buildings module and a
   * buildings URL of at least two characters, a campus is required: restored, taken if only one
   * exists, asked for through the picker or loaded first; with none yet it returns and the picker
   * finishes the job later. Otherwise the member whose termId equals a header tag, or else the
   * first member, is used. Either way the bookstore opens only with a member id and active term.
   */
  @Override
  public void onAction(int actionId) {
     if (ACTION_BOOKSTORE == actionId)
     {
      // termName holds the section term id tag and termCode the term description tag, both written
      // by navigateTerm.
      String termName = (String)this.headerTitle.getTag(ca.torvotix.naitmobileprod.R.id.header_title_id);
      String termCode = (String)this.headerTitle.getTag(ca.torvotix.naitmobileprod.R.id.bookstore_label_id);

       String bLocations = null;
       if (AppModules.BuildingsConfigHolder.getConfig() != null) {
         bLocations = AppModules.BuildingsConfigHolder.getConfig().getValue("buildingsUrl");
       }
       if ((AppModules.isModuleEnabled(ModuleIds.PRIMARY, ModuleIds.SECONDARY)) && (!StringUtils.isEmpty(bLocations)) && (bLocations.length() >= 2))
       {
         if (AppState.selectedCampus == null) {
           loadSelectedCampus();
         }
         if (!(AppState.campusList.isEmpty())) {
           // With several campuses and none chosen, the picker opens and on confirm opens the
           // bookstore itself; this call then returns below.
           if ((AppState.selectedCampus == null) && (AppState.campusList.size() > 1)) {
             showCampusPicker();
           } else if (AppState.campusList.size() == 1) {
             AppState.selectedCampus = AppState.campusList.get(0);
           }

         }
         else
         {
           // No campuses yet: the task loads them and shows the picker when done.
           new CampusLoadTask(this).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
         }

         if (AppState.selectedCampus == null) {
           return;
         }
         String campusCode = AppState.selectedCampus.getId();

         for (CoursesScreen.BookstoreMember member : AppState.bookstoreMembers) {
           // Campus-wide member handling, as in the campus picker.
           if ((StringUtils.isEmpty(member.termId)) && (member.startDate == 0L) && (member.endDate == 0L) && (!StringUtils.isEmpty(bookstoreActiveTermId)))
           {
             if ((StringUtils.isEmpty(member.campusName)) || (StringUtils.isEmpty(campusCode)) || (StringUtils.isEmpty(member.memberId)) || (!member.campusName.equalsIgnoreCase(campusCode)))
               continue;
             this.bookstoreMemberId = member.memberId;
             if (!StringUtils.isEmpty(member.bookstoreId))
               this.termDir = member.bookstoreId;
             break;
           }

           // Skips the member unless its termId contains a non-empty term id or description and
           // campus and member id match; here, unlike in the picker, an empty tag never matches.
           if ((StringUtils.isEmpty(member.termId)) || ((StringUtils.isEmpty(termName)) || (!member.termId.contains(termName))) && ((StringUtils.isEmpty(termCode)) || (!member.termId.contains(termCode))) || (StringUtils.isEmpty(member.campusName)) || (StringUtils.isEmpty(campusCode)) || (StringUtils.isEmpty(member.memberId)) || (!member.campusName.equalsIgnoreCase(campusCode)))
           {
             continue;
           }

           this.bookstoreMemberId = member.memberId;
           bookstoreActiveTermId = member.termId;
           if (!StringUtils.isEmpty(member.bookstoreId))
             this.termDir = member.bookstoreId;
           break;
         }

         if ((StringUtils.isEmpty(this.bookstoreMemberId)) || (StringUtils.isEmpty(bookstoreActiveTermId))) {
           return;
         }
       } else {
         if (!(AppState.bookstoreMembers.isEmpty())) {
          List filtered = new ArrayList();

           for (CoursesScreen.BookstoreMember member : AppState.bookstoreMembers) {
             if (StringUtils.isEmpty(member.termId)) {
               continue;
             }
             // Exact match ignoring case here, rather than the containment test of the campus
             // path.
             if ((member.termId.equalsIgnoreCase(termName)) || (member.termId.equalsIgnoreCase(termCode))) {
               filtered.add(member);
             }
           }
          // Falls back to the first member when no term matches.
          CoursesScreen.BookstoreMember member = AppState.bookstoreMembers.first();

           if (!filtered.isEmpty()) {
             member = (CoursesScreen.BookstoreMember)filtered.get(0);
           }
           if (!StringUtils.isEmpty(member.memberId)) {
            this.bookstoreMemberId = member.memberId;
             if (!StringUtils.isEmpty(member.termId))
               bookstoreActiveTermId = member.termId;
             if (!StringUtils.isEmpty(member.bookstoreId)) {
               this.termDir = member.bookstoreId;
             }
           }
         }
         if ((StringUtils.isEmpty(this.bookstoreMemberId)) || (StringUtils.isEmpty(bookstoreActiveTermId))) {
           return;
         }
       }
       openBookstore();
     }
     else if (ACTION_DETAILS == actionId)
       try
       {
         // Details: the fragment shows the selected course in detail mode (second argument true);
         // ignored without an added fragment or a selected course.
         TabletCoursesFragment coursesListFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");

         if ((coursesListFragment == null) || (!coursesListFragment.isAdded()) || (this.selectedCourse == null))
           return;
         coursesListFragment.showCourse(this.selectedCourse, true);
       }
       catch (Exception e)
       {
         ThrowableExtension.printStackTrace(e);
       }
     else if (ACTION_RELOAD == actionId)
       try {
         // Reload asks the added fragment to refresh its course list.
         TabletCoursesFragment coursesListFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");

         if ((coursesListFragment == null) || (!coursesListFragment.isAdded()))
           return;
         coursesListFragment.refreshCourses();
       }
       catch (Exception e)
       {
         ThrowableExtension.printStackTrace(e);
       }
   }

  /**
   * Delegates to clearSessionAndTrack, which also wipes the stored password.
   */
  @Override
  public void requestLogin() {
     clearSessionAndTrack();
   }

  /**
   * Only request code 205, the code onClick uses when asking for WRITE_CALENDAR, is handled: a
   * first-result grant with a course selected opens the confirmation. onPermissionResultEvent also
   * calls this with an empty permissions array, which is fine because only grantResults is read.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    Log.e("CoursesScreen"," onRequestPermissionsResult : requestCode = " + requestCode);

         switch (requestCode) {
         case 205:

             if ((grantResults.length > 0) &&
                   (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                   (this.selectedCourse != null))
             {
                 confirmAddToCalendar();
             }

             break;
         }

  }

   /**
    * Stores the contact in AppState and shows it in the fragment at position 0.
    */
   @Override
   public void onContactSelected(Campus.Contact contact, int position) {
     try {
       AppState.selectedContact = contact;

       showItem(contact, 0);
     }
     catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Forwards the selection to the fragment when it is added.
   */
  @Override
  public void onItemSelected(Object item, int position) {
     try {
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
       if ((coursesFragment != null) && (coursesFragment.isAdded())) {
         coursesFragment.showItem(item, position);
       }
     } catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  @Override
  public void onStringSelected(String item, int position)
   {
   }

  @Override
  public void load(String url, ImageView imageView) {
     this.imageLoader.load(url, imageView);
   }

  @Override
  public void onContactDeselected(Campus.Contact contact, int position)
   {
   }

  /**
   * A non-null item is shown at the position in the fragment; null clears that position.
   */
  public void showItem(Object item, int position) {
     try {
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
       if ((coursesFragment != null) && (coursesFragment.isAdded())) {
         if (item != null)
           coursesFragment.showItem(item, position);
         else
           coursesFragment.clearItem(position);
       }
     } catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Forwards the refreshing indicator state to the added fragment.
   */
  @Override
  public void setRefreshing(boolean isRefreshing) {
     try {
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");

       if ((coursesFragment != null) && (coursesFragment.isAdded()))
         coursesFragment.setRefreshing(isRefreshing);
     }
     catch (Exception e)
     {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Logs out through the superclass, clears the saved password, and tracks the page named by the
   * intent extra "track" when a tracker exists.
   */
  public void clearSessionAndTrack() {
     try {
       super.requestLogin();
       AppState.saveSetting(this, "com.dub.app.auth_password", null);
       if (AppState.tracker != null)
         AppState.tracker.trackPage(getIntent().getStringExtra("track"));
     }
     catch (Exception e)
     {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * Forwards page action ids to the added fragment.
   */
  @Override
  public void onPageAction(int actionId) {
     try {
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
       if ((coursesFragment != null) && (coursesFragment.isAdded()))
         coursesFragment.performPageAction(actionId);
     } catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /** A post tapped in the thread pane (action 5 on a tablet) opens on the pane's posts page. */
  @Override
  public void openPostScreen(Object item, int action) {
     TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
     if ((coursesFragment != null) && (coursesFragment.isAdded()))
       coursesFragment.showPost(item);
   }

  /**
   * Unlike the other forwards, this one does not require the fragment to be added.
   */
  @Override
  public void onReloadRequested() {
     try {
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
       if (coursesFragment != null) {
         coursesFragment.reloadCourses();
       }
     } catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
     }
   }

  /**
   * The fragment gets the first chance at back; if it does not handle it, the shared activity
   * stack is cleared and the screen finishes. If the fragment call throws, superclass back
   * handling runs and, since result stays false, the stack is cleared and finish is called as
   * well.
   */
  @Override
  public void onBackPressed() {
     boolean result = false;
     try {
       TabletCoursesFragment coursesFragment = (TabletCoursesFragment)getSupportFragmentManager().findFragmentByTag("TabletCoursesFragmentScreen");
       if (coursesFragment != null)
         result = coursesFragment.handleBackPressed();
     }
     catch (Exception e) {
       ThrowableExtension.printStackTrace(e);
       super.onBackPressed();
     }
     if (!result) {
       SideBarActivity.activityStack.clear();
       finish();
     }
   }

  @Override
  public void onClick(View view) {
     int id = view.getId();

    switch (id)
     {
     // Both navigation buttons close the screen.
     case ca.torvotix.naitmobileprod.R.id.action_header_navigation_id:
     case ca.torvotix.naitmobileprod.R.id.header_button_left_id:
       finish();
      break;
     case ca.torvotix.naitmobileprod.R.id.header_refresh_view_id:
       // Ignored while a load is running.
       if (isBusy()) return;
       // Restores the dropdown icon that onCoursesLoaded removes after an empty load.
       if (CourseCache.isEmpty()) {
         LightingColorFilter colorFilter = new LightingColorFilter(Style.getTextBannerColor(this), 0);
         Drawable img = getResources().getDrawable(ca.torvotix.naitmobileprod.R.drawable.img_nav_ico_dropdown);
         img.setColorFilter(colorFilter);
         this.headerTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
       }
       clearTermCache((String)this.headerTitle.getTag());
       this.headerTitle.setText(getString(ca.torvotix.naitmobileprod.R.string.courses));
       this.headerSpinner.setVisibility(8);
       openBookstoreOnStart = true;
       // Reload with the refresh flag set; onCoursesLoaded then reselects the current term.
       new CourseListLoadTask(this, url, privateModule, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);

      break;
     case ca.torvotix.naitmobileprod.R.id.header_optional_view_id:
       openCourseMap();
      break;
     case ca.torvotix.naitmobileprod.R.id.header_second_optional_view_id:
       // Calendar permission is requested first when missing; the result returns through
       // onRequestPermissionsResult with code 205.
       if (AppUtils.hasCalendarPermission(TabletCoursesScreen.this)) {
         confirmAddToCalendar();
       } else {
         IntentLauncher.requestPermission(this, "android.permission.WRITE_CALENDAR", 205);
       }
      break;
     case ca.torvotix.naitmobileprod.R.id.header_title_id:
       showSectionPopup((String)this.headerTitle.getTag(), view);
      break;
     case ca.torvotix.naitmobileprod.R.id.header_spinner_view_id:
       showTermPicker(view);
      break;
     case ca.torvotix.naitmobileprod.R.id.list_item_fragment_id:
       // The course is read from the row container's tag, set in getChildView; the container must
       // be the direct parent of the tapped view.
       this.popupWindow.dismiss();

       CourseList.CourseItem item = (CourseList.CourseItem)((View)view.getParent()).getTag();

       selectCourse(item);

       EventTracker.getInstance().trackEventName("Courses Detail");

       break;
     // Term picker entry: its tag holds a term description, mapped back to the first cached term
     // key whose first course has that description ignoring case; with no match nothing changes.
     case ca.torvotix.naitmobileprod.R.id.popup_list_item_id:
       if (spinnerPopup.isShowing()) {
         spinnerPopup.dismiss();
       }
       closeMenus();
      String lbl = (String)view.getTag();
      String selectedCode = null;

       List<String> keys = CourseCache.getTermKeys();
       for (String key : keys) {
         List data = CourseCache.getCoursesForTerm(key);
         if ((data != null) && (!data.isEmpty())) {
           CourseList.CourseItem anItem = (CourseList.CourseItem)data.get(0);
           String termName = (String)anItem.getValue("SectionTermDescription");

           if ((!StringUtils.isEmpty(termName)) && (lbl.equalsIgnoreCase(termName))) {
            selectedCode = key;
            break;
           }

         }

       }

      if (!StringUtils.isEmpty(selectedCode))
         selectTerm(selectedCode);
     }
   }

  /**
   * Sets up the header, map and calendar buttons and image loader, reads intent extras and profile
   * config (bookstore settings, member list, visibility flags), takes over a pending term from
   * AppState, and only then starts the course load, whose callbacks read the fields set here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
   {
     super.onCreate(savedInstanceState);

     // Clears the notification posted under the notifications id.
     NotificationManager notificationManager = (NotificationManager)getSystemService("notification");
     if (notificationManager != null)
       notificationManager.cancel(ca.torvotix.naitmobileprod.R.id.notifications);
     setContentView(ca.torvotix.naitmobileprod.R.layout.screen_courses);
     this.headerTitle = ((TextView)findViewById(ca.torvotix.naitmobileprod.R.id.header_title_id));
     this.headerTitle.setOnClickListener(this);
     LightingColorFilter mioFilter = new LightingColorFilter(Style.getTextBannerColor(this), 0);
     Drawable dImg = getResources().getDrawable(ca.torvotix.naitmobileprod.R.drawable.img_nav_ico_dropdown);
     dImg.setColorFilter(mioFilter);
     this.headerTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, dImg, null);
     this.headerSpinner = ((TextView)findViewById(ca.torvotix.naitmobileprod.R.id.header_spinner_view_id));
     this.headerSpinner.setVisibility(8);
     this.headerSpinner.setOnClickListener(this);
     this.headerSpinner.setTextColor(Style.getTextBannerColor(this));
     // This overflow-color filter is reused for the map and calendar icons below.
     mioFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
     getResources().getDrawable(ca.torvotix.naitmobileprod.R.drawable.img_nav_ico_dropdown).setColorFilter(mioFilter);
     this.headerSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, dImg, null);
     ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
     config.setMemoryFraction(this, 0.25F);
     // Serves load() calls from fragments with caching off; it is paused and resumed with the
     // activity and shut down in onDestroy.
     this.imageLoader = new ImageFetcher(this, 100, 80);
     this.imageLoader.setPlaceholder(ca.torvotix.naitmobileprod.R.drawable.avatar);
     this.imageLoader.setCacheEnabled(false);
     this.imageLoader.init(this, config);
     this.hasPendingTerm = false;
     this.pendingTerm = null;
     if (AppState.appConfig == null) {
       CoursesScreen.loadConfigIfMissing();
     }
     if (AppState.appConfig != null) {
       String privateSet = AppState.appConfig.getValue("private");
       if (!StringUtils.isEmpty(privateSet)) {
         privateModule = "true".equals(privateSet);
       }
     }
     Intent in = getIntent();
     this.refreshRequested = in.getBooleanExtra("com.dub.app.refresh", false);
     this.pushCourseId = in.getStringExtra("com.dub.app.vanilla.push_service_course_id");
     pushActionId = in.getStringExtra("com.dub.app.vanilla.push_service_action_id");
     this.bannerTitle = in.getStringExtra("com.dub.app.banner_title");
     // Overrides the value just read from app config.
     privateModule = in.getBooleanExtra("com.dub.app.vanilla.module_private", false);
     url = AppModules.ProfileHolder.getConfig().getValue("url");
     initHeader(this.bannerTitle, this);
     setHeaderButtons(false, false, false);

     ImageView actionImage = (ImageView)findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id);
     dImg = getResources().getDrawable(ca.torvotix.naitmobileprod.R.drawable.ic_action_map);
     dImg.setColorFilter(mioFilter);
     actionImage.setImageDrawable(dImg);
     actionImage.setVisibility(8);
     actionImage.setOnClickListener(this);

     this.calendarButton = ((ImageView)findViewById(ca.torvotix.naitmobileprod.R.id.header_second_optional_view_id));
     dImg = getResources().getDrawable(ca.torvotix.naitmobileprod.R.drawable.ic_action_add_to_calendar);

     dImg.setColorFilter(mioFilter);
     this.calendarButton.setImageDrawable(dImg);
     this.calendarButton.setVisibility(0);
     this.calendarButton.setOnClickListener(this);
     ClassDataHelper.preloadLayout(this, ca.torvotix.naitmobileprod.R.raw.courses_list);
     // With accessibility on, the sidebar button is set to INVISIBLE (4) and header buttons get
     // spoken descriptions.
     if (accessibilityEnabled) {
       sidebarButtonId = ca.torvotix.naitmobileprod.R.id.sidebar_header_button_left_id;
       sidebarButtonVisibility = 4;
       findViewById(ca.torvotix.naitmobileprod.R.id.sidebar_header_button_left_id).setContentDescription(getString(ca.torvotix.naitmobileprod.R.string.talkback_navigation_drawer_button_string));
       this.calendarButton.setContentDescription(getString(ca.torvotix.naitmobileprod.R.string.talkback_addtocalendar_button_string));
       actionImage.setContentDescription(getString(ca.torvotix.naitmobileprod.R.string.talkback_map_button_string));
       findViewById(ca.torvotix.naitmobileprod.R.id.header_refresh_view_id).setContentDescription(getString(ca.torvotix.naitmobileprod.R.string.talkback_global_refresh_string));
     }
     ConfigNode node = AppModules.ProfileHolder.getConfig();
     purchasedTextbooksVisible = parseBoolean(node.getValue("purchasedTextbooksVisible"), false);

     this.useCrn = parseBoolean(node.getValue("useCRN"), false);
     this.bookstoreUrl = node.getValue("bookstoreURL");
     this.bookstoreMemberId = node.getValue("bookstoreMemberId");
     bookstoreActiveTermId = node.getValue("bookstoreActiveTermId");
     // Same restore as loadSelectedCampus.
     if (AppCache.getInstance().getString("com.dub.app.map_campus_selected") != null)
       AppState.selectedCampus = new Section.CampusRole(AppCache.getInstance().getString("com.dub.app.map_campus_selected"));
     // Each bookstoreMemberIds child becomes a BookstoreMember with campus, member id, term id,
     // start and end millis (0 when missing or unparseable), its index and bookstore id, appended
     // to AppState.bookstoreMembers.
     ConfigNode[] memberNodes = node.getChildren("bookstoreMemberIds");
     if (memberNodes != null) {
       for (int n = 0; n < memberNodes.length; n++) {
         ConfigNode item = memberNodes[n];
         String campusName = item.getValue("campusName");
         String memId = item.getValue("bookstoreMemberId");
         String id = item.getValue("termId");
         String startDate = item.getValue("termStart");
         String endDate = item.getValue("termEnd");
         String bookstoreId = item.getValue("bookstoreId");
        long start = 0L;
         long end = 0L;
         if (!StringUtils.isEmpty(startDate)) {
           start = parseDate(startDate);
         }
         if (!StringUtils.isEmpty(endDate)) {
           end = parseDate(endDate);
         }
        CoursesScreen.BookstoreMember member = new CoursesScreen.BookstoreMember(campusName, memId, id, start, end, n, bookstoreId);
         AppState.bookstoreMembers.add(member);
       }
     }
     if ((StringUtils.isEmpty(this.bookstoreUrl)) || (memberNodes == null)) {
       purchasedTextbooksVisible = false;
     }
     // A pending term is consumed only when textbooks are visible; the AppState fields are cleared
     // so it is taken once, and it becomes the active bookstore term.
     if ((purchasedTextbooksVisible) && (AppState.hasPendingTerm) && (!StringUtils.isEmpty(AppState.pendingTermId)))
     {
       this.hasPendingTerm = true;
       this.pendingTerm = AppState.pendingTermId;
       bookstoreActiveTermId = this.pendingTerm;
       AppState.hasPendingTerm = false;
       AppState.pendingTermId = null;
       AppState.pendingTermLabel = null;
     }
     if (parseBoolean(node.getValue("showDefaultGradeValue"), false)) {
       CoursesDetailScreen.showDefaultGradeValue = true;
     }
     // A push course with the refresh extra sets openBookstoreOnStart and consumes the refresh
     // request.
     if ((!StringUtils.isEmpty(this.pushCourseId)) && (this.refreshRequested)) {
       openBookstoreOnStart = true;
       this.refreshRequested = false;
     }

    IntentFilter filter = new IntentFilter();
     filter.addAction("UPDATE_ANNOUNCEMENT");

     // All five feature flags off: empty state shown and calendar and refresh hidden; the load
     // below still runs, and onCoursesLoaded keeps the list hidden.
     if ((!parseBoolean(node.getValue("announcementsvisible"), false)) && (!parseBoolean(node.getValue("assignmentsvisible"), false)) && (!parseBoolean(node.getValue("discussionsvisible"), false)) && (!parseBoolean(node.getValue("gradesvisible"), false)) && (!parseBoolean(node.getValue("rostervisible"), false)))
     {
       this.calendarButton.setVisibility(8);

       TextView progressMsgText = (TextView)findViewById(ca.torvotix.naitmobileprod.R.id.infoMsg);
       progressMsgText.setVisibility(8);
       progressMsgText.setText(getString(ca.torvotix.naitmobileprod.R.string.msg_no_courses));
       findViewById(ca.torvotix.naitmobileprod.R.id.empty_container).setVisibility(0);
       findViewById(ca.torvotix.naitmobileprod.R.id.courseProgress).setVisibility(8);
       findViewById(ca.torvotix.naitmobileprod.R.id.header_refresh_view_id).setVisibility(8);
     } else {
       this.hasVisibleModules = true;
     }
     // Initial load, without the refresh flag.
     new CourseListLoadTask(this, url, privateModule, false).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
   }

  /**
   * The image loader is shut down before super.onDestroy, and the selected course's cached section
   * data is cleared afterwards.
   */
  @Override
  public void onDestroy() {
     if (this.imageLoader != null) {
       this.imageLoader.shutdown();
     }
     super.onDestroy();

     if (this.selectedCourse != null)
       AppState.clearSection(this.selectedCourse.getSectionId());
   }

  /**
   * Dismiss listener of the campus error dialog: the screen closes when it has nothing to show.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
     if (!(hasContent()))
       finish();
   }

  /**
   * Only rows with id list_item_id are handled; other views are ignored.
   */
  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int index, long rowId) {
     if (view.getId() != ca.torvotix.naitmobileprod.R.id.list_item_id) return;
     this.popupWindow.dismiss();

     CourseList.CourseItem item = (CourseList.CourseItem)view.getTag();

     selectCourse(item);

     EventTracker.getInstance().trackEventName("Courses Detail");
   }

  @Override
  public void onPause()
   {
     if (this.imageLoader != null) {
       this.imageLoader.setPaused(true);
     }
     super.onPause();
   }

  /**
   * Delivered on the main thread: rebinds IntentLauncher to this activity and reuses the
   * permission handler.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPermissionResultEvent(PermissionResultEvent event)
   {
     IntentLauncher.bindActivity(this);

     onRequestPermissionsResult(event.requestCode,new String[]{}, event.grantResults);

   }

  @Override
  protected void onResume()
   {
     super.onResume();

     if (this.imageLoader != null)
       this.imageLoader.setPaused(false);
   }

  @Override
  protected void onStop()
   {
     super.onStop();
   }

  /**
   * Adds a term's sections to the device calendar in the background: a non-cancelable progress
   * dialog shows first, each meeting becomes a weekly recurring event, and a result dialog
   * follows.
   */
  public class AddToCalendarTask extends GenericTask
   {
     private Dialog progressDialog = null;
     /**
      * Counts sections processed, not events; more than one selects the plural success message.
      */
     private int eCount = 0;

    /**
     * 0 for null; other strings go to DateTimeUtils.parseTimestamp.
     */
    private long getTimestamp(String dateString)
     {
       if (dateString != null) {
         return DateTimeUtils.parseTimestamp(dateString);
       }
       return 0L;
     }

    /**
     * Today as yyyy-MM-dd, used in place of a missing meeting date.
     */
    private String getDateStamp() {
       Calendar c = Calendar.getInstance();

       SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

       return dateFormat.format(c.getTime());
     }

    /**
     * Formats millis as yyyyMMdd'T'HHmm followed by a literal 00 for seconds, in the default time
     * zone; "" on error. Example: 9:30 gives a value ending in T093000.
     */
    private String dateFromTime(long timestamp) {
       String result = "";
       try {
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmm'00'", Locale.ENGLISH);

         dateFormat.setLenient(false);

         Date d = new Date(timestamp);
         String dateStr = dateFormat.format(d);

         result = dateStr;
       } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
       }

       return result;
     }

    /**
     * Returns target when source is empty, else source.
     */
    private String checkDefaultTimestamp(String source, String target) {
       return StringUtils.isEmpty(source) ? target : source;
     }

    /**
     * For each section and meeting builds label, description with a location block, start millis,
     * end or duration, BYDAY days and a weekly rule until the day after the end date, adding the
     * event only when end millis is positive. Returns false at once when a meeting ends before it
     * starts (later sections are not added) or on any exception; otherwise true.
     */
    protected Boolean addEvents(CourseList.CourseItem[] sections)
     {
       boolean added = true;
       try {
         for (CourseList.CourseItem item : sections)
         {
          String description=null;
          CourseSectionItem section = new CourseSectionItem();
          section.setViewType(1);
          this.eCount += 1;
          String sectionTitle = item.getName();

           // Label is "name - title", or just the title when the name is empty.
           sectionTitle = StringUtils.isEmpty(sectionTitle) ? item.getSectionTitle() : sectionTitle + " - " + checkDefaultTimestamp(item.getSectionTitle(), "");

           section.setLabel(sectionTitle);
           description = item.getDescription();
           section.setSubtitle(description);
           MeetingSchedule schedule = item.getSchedule();
           if (schedule != null) {
             MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
             if ((meetings != null) && (meetings.length > 0)) {
              for (MeetingSchedule.MeetingTime meeting : meetings)
              {
                 MeetingLocation location = meeting.getLocation();
                String info = "";
                String start = "";
                 if (location != null) {
                  String buildingName = location.getBuildingName();
                  String shortName = location.getLocationName();
                  String code = location.getBuildingCode();
                  String room = location.getRoom();
                   if (!StringUtils.isEmpty(shortName)) {
                     info = info + shortName + "\n";
                   }
                   if (!StringUtils.isEmpty(buildingName)) {
                     info = info + "Building:" + buildingName + "\n";
                   }
                   if (!StringUtils.isEmpty(code)) {
                     info = info + code + "\n";
                   }
                   if (!StringUtils.isEmpty(room)) {
                     info = info + "Room:" + room + "\n";
                   }
                 }
                 if (!StringUtils.isEmpty(info)) {
                   description = item.getDescription() + "\nLocation=" + info;
                   section.setSubtitle(description);
                   section.setDetail(info);
                 }
                // Missing times default to "0:00 AM" and missing dates to today.
                String startTime = meeting.getStartTime() == null ? "0:00 AM" : meeting.getStartTime();

                 start = checkDefaultTimestamp(meeting.getStartDate(), getDateStamp()) + " " + startTime;
                 System.out.println("CoursesDetailScreen.AddToCalendarTask.doInBackground()" + start);
                 section.setStartMillis(getTimestamp(start));
                String endTime = meeting.getEndTime() == null ? "0:00 AM" : meeting.getEndTime();

                String end = checkDefaultTimestamp(meeting.getEndDate(), getDateStamp()) + " " + endTime;
                 System.out.println("CoursesDetailScreen.AddToCalendarTask.doInBackground()" + end);
                long endMillis = getTimestamp(end);
                 // An end before the start stops the whole task with false.
                 if (endMillis < getTimestamp(start)) {
                   return false;
                 }
                 // Without any times the event ends at the end timestamp; otherwise a duration is
                 // used.
                 if ((meeting.getStartTime() == null) && (meeting.getEndTime() == null)) {
                   section.setEndMillis(endMillis);
                 } else {
                  // Duration is measured from start to end time on the start date, in seconds.
                  // Example: 9:00 AM to 10:30 AM gives 5400 and "P5400S"; values below 1 become 0.
                  long duration = getTimestamp(checkDefaultTimestamp(meeting.getStartDate(), getDateStamp()) + " " + endTime) - getTimestamp(start);

                   duration /= 1000L;
                   if (duration < 1L) duration = 0L;

                   section.setDuration("P" + duration + "S");
                 }
                // Single-letter mode is on when the resource equals SL_ENABLE; then letters such
                // as M, T, W, R, F and S also count.
                String singleLetterDaysEnabled = getString(ca.torvotix.naitmobileprod.R.string.USE_SINGLELETTER_DAYS);
                boolean singleLetterSetting = (!StringUtils.isEmpty(singleLetterDaysEnabled)) && (singleLetterDaysEnabled.equalsIgnoreCase("SL_ENABLE"));

                StringBuilder calendarFlags = new StringBuilder();

                 // The days value is matched against localized day strings, two-letter codes and,
                 // in single-letter mode, single letters; each match appends its code and a comma.
                 // Example: "MOWE" gives "MO,WE,".
                 String meetingDays = meeting.getString("Days");
                 if (!StringUtils.isEmpty(meetingDays)) {
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_mon_string)) > -1) || (meetingDays.indexOf("MO") > -1) || ((singleLetterSetting) && (meetingDays.indexOf("M") > -1)))
                     calendarFlags.append("MO,");
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_tue_string)) > -1) || (meetingDays.indexOf("TU") > -1) || ((singleLetterSetting) && (meetingDays.indexOf("T") > -1)))
                     calendarFlags.append("TU,");
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_wed_string)) > -1) || (meetingDays.indexOf("WE") > -1) || ((singleLetterSetting) && (meetingDays.indexOf("W") > -1)))
                     calendarFlags.append("WE,");
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_thu_string)) > -1) || (meetingDays.indexOf("TH") > -1) || ((singleLetterSetting) && (meetingDays.indexOf("R") > -1)))
                     calendarFlags.append("TH,");
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_fri_string)) > -1) || (meetingDays.indexOf("FR") > -1) || ((singleLetterSetting) && (meetingDays.indexOf("F") > -1)))
                     calendarFlags.append("FR,");
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_sat_string)) > -1) || (meetingDays.indexOf("SA") > -1) || ((singleLetterSetting) && (meetingDays.indexOf("S") > -1)))
                     calendarFlags.append("SA,");
                   if ((meetingDays.indexOf(getString(ca.torvotix.naitmobileprod.R.string.peoplesoft_sun_string)) > -1) || (meetingDays.indexOf("SU") > -1))
                     calendarFlags.append("SU,");
                 }
                 if (endMillis > 0L) {
                  // UNTIL is the end plus one day (86400000 ms) so the end date itself still
                  // recurs; the trailing comma is removed before BYDAY, e.g. BYDAY=MO,WE.
                  String termRecurrence = "FREQ=WEEKLY;UNTIL=" + dateFromTime(endMillis + 86400000L) + "Z";
                   if (!(StringUtils.isEmpty(calendarFlags.toString())))
                   {
                     calendarFlags.deleteCharAt(calendarFlags.length() - 1);
                     termRecurrence = termRecurrence + ";BYDAY=" + calendarFlags;
                   }

                   section.setRecurrence(termRecurrence);
                   section.addToCalendar(TabletCoursesScreen.this);
                 }
               }

             }

           }

         }

       }
       catch (Exception e)
       {
         added = false;
       }
       return Boolean.valueOf(added);
     }

    /**
     * Dismisses the progress dialog and shows the plural success message when eCount > 1, the
     * single success message otherwise, or the error message when false.
     */
    protected void showResult(Boolean eventCount)
     {
       this.progressDialog.dismiss();
       String message = eventCount.booleanValue() ? this.eCount > 1 ? getString(ca.torvotix.naitmobileprod.R.string.msg_success_add_to_calendar) : getString(ca.torvotix.naitmobileprod.R.string.msg_single_success_add_to_calendar) : getString(ca.torvotix.naitmobileprod.R.string.msg_error_add_to_calendar);

       Dialog dialog = DialogFactory.showConfirmDialog(TabletCoursesScreen.this, message, TabletCoursesScreen.this.getString(ca.torvotix.naitmobileprod.R.string.ok), null, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
           switch (which) {
           case DialogInterface.BUTTON_NEGATIVE:
             return;
           case DialogInterface.BUTTON_POSITIVE:
             dialog.dismiss();
           }
         }
       });
       dialog.show();
     }

     @Override
     protected Object doInBackground(Object[] params)
     {
       // The params array is cast to sections; confirmAddToCalendar passes a CourseItem[] as the
       // varargs.
       return addEvents((CourseList.CourseItem[])params);
     }

     @Override
     protected void onPostExecute(Object obj) {
       showResult((Boolean)obj);
     }
    @Override
    protected void onPreExecute() {
       // Non-cancelable, so the user waits for the result dialog.
       this.progressDialog = DialogFactory.showProgressDialog(TabletCoursesScreen.this, TabletCoursesScreen.this.getString(ca.torvotix.naitmobileprod.R.string.please_wait), TabletCoursesScreen.this.getString(ca.torvotix.naitmobileprod.R.string.msg_add_to_calendar));

       this.progressDialog.setCancelable(false);
       this.progressDialog.show();
     }
   }

  /**
   * Course loading task bound to this screen: loading state before, result processing after.
   */
  private class CourseListLoadTask extends CoursesLoadTask
   {
     private TabletCoursesScreen screen;
     private boolean refresh;

     CourseListLoadTask(TabletCoursesScreen screen, String url, boolean isPrivate, boolean refresh)
     {
       super(screen, url, isPrivate, refresh);
       this.screen = screen;
       this.refresh = refresh;
     }

     /**
      * Ignored while finishing. A private module with no cached password asks for login. A
      * non-empty cache selects the current term and shows the list, or the empty state when no
      * modules are visible, and loads buildings per term when the map feature applies. An empty
      * cache shows the no-courses message and drops the dropdown icon.
      */
     protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> data) {
       if (!(this.screen.isFinishing())) {
         this.screen.showLoading(false);

         if ((TabletCoursesScreen.privateModule == true) && (StringUtils.isEmpty(AppCache.getInstance().getValue("com.dub.app.auth_password")))) {
           this.screen.requestLogin();
           return;
         }

         if (!(CourseCache.isEmpty())) {
           this.screen.selectTerm(ActivityHelper.getCurrentTermKey());
           this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.container).setVisibility(0);
           if (!(this.screen.hasVisibleModules)) {
             this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.header_second_optional_view_id).setVisibility(8);

             TextView progressMsgText = (TextView)this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.infoMsg);
             progressMsgText.setVisibility(8);
             progressMsgText.setText(this.screen.getString(ca.torvotix.naitmobileprod.R.string.msg_no_courses));
             this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.empty_container).setVisibility(0);
             this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.courseProgress).setVisibility(8);
             this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.header_refresh_view_id).setVisibility(8);
             this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.container).setVisibility(8);
             return;
           }

           // Runs on the default executor through execute.
           if ((AppModules.isModuleEnabled(ModuleIds.PRIMARY, ModuleIds.SECONDARY)) || (CoursesScreen.hasBuildingsMap()))
             new TabletCoursesScreen.CourseTermsLoadTask(this.screen, false).execute(new Object[0]);
         }
         else {
           this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.empty_container).setVisibility(0);

           TextView progressMsgText = (TextView)this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.infoMsg);
           progressMsgText.setVisibility(0);

           // Dropdown icon removed since there is nothing to pick; a refresh restores it.
           this.screen.headerTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
         }
       }
     }

    @Override
    protected void onPostExecute(Object result)
     {
       onCoursesLoaded((Map)result);
     }
    @Override
    protected void onPreExecute() {
       this.screen.showLoading(true);
     }

    @Override
    protected void onProgressUpdate(Object[] values)
     {
     }
   }

  /**
   * Loads the campus list for the bookstore with progress shown and opens the picker on success. A
   * null progress update shows the unable-to-load dialog, whose dismissal can close the screen
   * through onDismiss.
   */
  private static class CampusLoadTask extends BuildingsTask
   {
     /**
      * Static, so at most one such dialog shows across task instances.
      */
     private static Dialog campusDialog = null;

    private TabletCoursesScreen screen = null;

     CampusLoadTask(TabletCoursesScreen screen) {
       super(screen);
       this.screen = screen;
     }

     protected void onCampusesLoaded(Map<String, TreeSet<Section.CampusRole>> campusData) {
       this.screen.showProgress(false);
       if ((!(this.screen.isFinishing())) && (campusData != null))
         this.screen.showCampusPicker();
     }

     @Override
     protected void onPostExecute(Object result)
     {
           onCampusesLoaded((Map)result);
     }
    @Override
    protected void onPreExecute() {
       this.screen.showProgress(true);
     }

    @Override
    protected void onProgressUpdate(Object[] result) {
       if ((result == null) && (!(this.screen.isFinishing())))
       {
         if ((campusDialog == null) || (!(campusDialog.isShowing()))) {
           campusDialog = DialogFactory.showConfirmDialog(this.screen, this.screen.getString(ca.torvotix.naitmobileprod.R.string.unable_campus_msg), this.screen.getString(ca.torvotix.naitmobileprod.R.string.close), null, null);

           campusDialog.setOnDismissListener(this.screen);
           campusDialog.show();
         }
       }
     }
   }

  /**
   * Loads buildings, derives AppState.buildingsByTerm from them, then re-evaluates the map button
   * for the selected course.
   */
  private static class CourseTermsLoadTask extends DefaultBuildingsTask
   {
     private TabletCoursesScreen screen = null;

     CourseTermsLoadTask(TabletCoursesScreen screen, boolean refresh) {
       super(screen);
       this.screen = screen;
     }

    @Override
    protected Map<String, TreeSet<Section.CampusRole>> fetchBuildings(Object[] args)
     {
       // The by-term map is built only when it is empty and courses are cached; a map already
       // filled is left as it is.
       Map<String, TreeSet<Section.CampusRole>> results = super.fetchBuildings(args);

       if ((AppState.buildingsByTerm.size() == 0) && (!(CourseCache.isEmpty()))) {
         List<String> keys = CourseCache.getTermKeys();

         for (String key : keys) {
           // An empty set per key comes first so every term has an entry even without matching
           // buildings; CampusComparator orders each set and decides what contains treats as
           // equal.
           AppState.buildingsByTerm.put(key, new TreeSet(new Comparators.CampusComparator()));
         }

         for (String key : keys) {
           if (StringUtils.isEmpty(key)) continue;
          TreeSet termResults = AppState.buildingsByTerm.get(key);
          List<CourseList.CourseItem> data = CourseCache.getCoursesForTerm(key);
           if (data != null)
           {
             for (CourseList.CourseItem item : data) {
              MeetingSchedule schedule = item.getSchedule();
               if (schedule == null) continue;
              MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
               if (meetings == null) continue;
               for (int i = 0; i < meetings.length; i++)
               {
                 MeetingLocation location = meetings[i].getLocation();
                 if (location == null) continue;
                String code = location.getBuildingCode();
                 if (StringUtils.isEmpty(code))
                   continue;
                // the first loaded building matching the meeting's building code is kept for this term
                boolean found = false;
                 // Codes here are compared case-sensitively, and a building is added to the term's
                 // set only once.
                 for (String src : results.keySet()) {
                  TreeSet sourceBuildings = (TreeSet)results.get(src);
                   if (sourceBuildings != null)
                   {
                     for (Section.CampusRole campus : (Section.CampusRole[])sourceBuildings.toArray(new Section.CampusRole[0]))
                     {
                      String mCode = campus.getId();
                       if (code.equals(campus.getString("X-D-BLDG-ID"))) {
                         if (!(termResults.contains(campus)))
                           termResults.add(campus);
                         found = true;
                        break;
                       }
                       if ((StringUtils.isEmpty(mCode)) || (!(mCode.equals(code)))) continue;
                       if (!(termResults.contains(campus)))
                         termResults.add(campus);
                       found = true;
                      break;
                     }
                   }

                   if (found) {
                    break;
                   }
                 }
               }
             }
           }
         }
       }

       return results;
     }

    /**
     * Ignored while finishing. Hides the map button, then shows it only when the first meeting has
     * a location and hasMappedBuilding finds it in the now filled map.
     */
    protected void onBuildingsLoaded(Map<String, TreeSet<Section.CampusRole>> campusData) {
       if (this.screen.isFinishing())
         return;
       this.screen.showProgress(false);

       if (this.screen.selectedCourse == null) {
         return;
       }
       this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id).setVisibility(8);

      MeetingSchedule schedule = this.screen.selectedCourse.getSchedule();
       if (schedule == null)
         return;
      MeetingSchedule.MeetingTime[] meetings = schedule.getMeetings();
       if ((meetings == null) || (meetings.length <= 0)) {
         return;
       }
      MeetingLocation location = meetings[0].getLocation();
       if ((location == null) || (!(this.screen.hasMappedBuilding()))) return;
       this.screen.findViewById(ca.torvotix.naitmobileprod.R.id.header_optional_view_id).setVisibility(0);
     }

    @Override
    protected Object doInBackground(Object[] args)
     {
       return fetchBuildings(args);
     }

    @Override
    protected void onPostExecute(Object result)
     {
       onBuildingsLoaded((Map)result);
     }
    @Override
    protected void onPreExecute()
     {
       super.onPreExecute();

       this.screen.showProgress(true);
     }
   }

  /**
   * Two-level adapter for the section popup: groups are the role labels from groupByRole in
   * reverse text order, children are the sections in each group, and rows are laid out from the
   * courses_list column map.
   */
  private class SectionAdapter extends BaseExpandableListAdapter
   {
     private Map<String, ArrayList<CourseList.CourseItem>> sectionsByTerm = null;
    private String[] termKeys = null;
     private LayoutInflater inflater = null;

    private Context context;
     /**
      * Column map: each entry lists one or two cell definitions; kind 1 writes into the title,
      * others become grid cells.
      */
     private Map<Integer, ArrayList<ClassDataHelper.Entry>> gridConfig;

    public SectionAdapter(Context context, Map<String, ArrayList<CourseList.CourseItem>> sections)
     {
       this.context = context;
       this.sectionsByTerm = sections;
       this.termKeys = ((String[])sections.keySet().toArray(new String[0]));
       // Reverse natural order of label text, so group order depends on the localized strings.
       Arrays.sort(this.termKeys, Collections.reverseOrder());
       this.inflater = ((LayoutInflater)this.context.getSystemService("layout_inflater"));

      if (this.gridConfig == null) {
         this.gridConfig = ClassDataHelper.loadColumnMap(TabletCoursesScreen.this, ca.torvotix.naitmobileprod.R.raw.courses_list);
       }
     }

    private String checkDefaultTimestamp(String source, String target) {
       return StringUtils.isEmpty(source) ? target : source;
     }

    /**
     * Child lookup through the sorted keys; out-of-range positions throw.
     */
    public CourseList.CourseItem getItem(int groupPosition, int childPosition)
     {
      String key = this.termKeys[groupPosition];
       ArrayList data = (ArrayList)this.sectionsByTerm.get(key);

       return (CourseList.CourseItem)data.get(childPosition);
     }

     public String getTermKey(int groupPosition)
     {
       return this.termKeys[groupPosition];
     }

     @Override
     public Object getChild(int groupPosition, int childPosition)
     {
       return getItem(groupPosition, childPosition);
     }

     /**
      * Ids are all 0; hasStableIds returns false.
      */
     @Override
     public long getChildId(int groupPosition, int childPosition)
     {
       return 0L;
     }

     /**
      * Inflates or reuses a row, then sets arrow and click listeners, badge, title or grid cells
      * from the column map, waitlist icon and unread badge. The row's tag is set to the item for
      * the click handlers.
      */
     @Override
     public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
     {
       View.OnClickListener clickListener = null;
       View container = convertView;

       if (container == null) {
         container = this.inflater.inflate(ca.torvotix.naitmobileprod.R.layout.widget_flex_grid_fragment_courses, null);
       }

      CourseList.CourseItem item = getItem(groupPosition, childPosition);

       if (item == null) {
         return container;
       }

       // With no feature visible the arrow is INVISIBLE (4) and the row gets no listener;
       // otherwise row clicks go to this activity.
       ImageView arrow = (ImageView)container.findViewById(ca.torvotix.naitmobileprod.R.id.arrow);
       if (Style.hasArrowTint())
       {
         arrow.setColorFilter(Style.getArrowColor(container.getContext()));
       }if (!(CoursesScreen.isAnyFeatureVisible()))
         arrow.setVisibility(4);
       else {
         arrow.setVisibility(0);
         clickListener = TabletCoursesScreen.this;
       }
      container.setOnClickListener(clickListener);
       // The inner view always gets a listener; onClick reads the course from its parent's tag.
       container.findViewById(ca.torvotix.naitmobileprod.R.id.list_item_fragment_id).setOnClickListener(TabletCoursesScreen.this);

       TextView messageCircle = (TextView)container.findViewById(ca.torvotix.naitmobileprod.R.id.list_read_image_id);
       if (messageCircle != null) {
         Drawable typeHandle = TabletCoursesScreen.this.getResources().getDrawable(ca.torvotix.naitmobileprod.R.drawable.count_shape);
         typeHandle.setColorFilter(Style.getBadgeColor(TabletCoursesScreen.this), PorterDuff.Mode.SRC_IN);

         messageCircle.setBackgroundDrawable(typeHandle);
         messageCircle.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getBadgeShadowColor(TabletCoursesScreen.this));
         // Badge hidden by default; shown below only for current-term courses with unread items.
         messageCircle.setVisibility(8);
       }

      String label = item.getName();

       // "name - title", or the title when the name is null; used as text only when no column map
       // loaded.
       label = label == null ? item.getSectionTitle() : label + " - " + checkDefaultTimestamp(item.getSectionTitle(), "");

       TextView title = (TextView)container.findViewById(ca.torvotix.naitmobileprod.R.id.courses_list_item_text1_id);

       GridLayout grid = (GridLayout)container.findViewById(ca.torvotix.naitmobileprod.R.id.courses_list_grid_id);

       if (grid != null) {
         // Grid cleared because rows are recycled.
         grid.removeAllViews();

         if (this.gridConfig == null) {
           title.setText(label);
         } else if (!this.gridConfig.isEmpty()) {
           grid.setRowCount(this.gridConfig.size());
           grid.setColumnCount(2);

           for (Map.Entry entry : this.gridConfig.entrySet()) {
             ArrayList cellInfo = (ArrayList)entry.getValue();
            String cellText = null;
             String cellText2 = null;

             // Only the first two cell definitions of an entry are used.
             if (cellInfo.size() > 1) {
               cellText = ClassDataHelper.buildLabel(TabletCoursesScreen.this, new EnrollmentList.Enrollment(item.getRoot()), (ClassDataHelper.Entry)cellInfo.get(0), true);
               cellText2 = ClassDataHelper.buildLabel(TabletCoursesScreen.this, new EnrollmentList.Enrollment(item.getRoot()), (ClassDataHelper.Entry)cellInfo.get(1), true);
               if (((ClassDataHelper.Entry)cellInfo.get(0)).kind == 1) {
                 title.setText(cellText);
               } else {
                 ClassDataHelper.addGridItem(TabletCoursesScreen.this, grid, ca.torvotix.naitmobileprod.R.layout.widget_flex_list_grid_item, new EnrollmentList.Enrollment(item.getRoot()), cellText, cellText2, (ClassDataHelper.Entry)cellInfo.get(0), (ClassDataHelper.Entry)cellInfo.get(1));
               }
             }
             else if (cellInfo.size() == 1) {
               cellText = ClassDataHelper.buildLabel(TabletCoursesScreen.this, new EnrollmentList.Enrollment(item.getRoot()), (ClassDataHelper.Entry)cellInfo.get(0), true);

               if (((ClassDataHelper.Entry)cellInfo.get(0)).kind == 1)
                 title.setText(cellText);
               else {
                 ClassDataHelper.addGridItem(TabletCoursesScreen.this, grid, ca.torvotix.naitmobileprod.R.layout.widget_flex_list_grid_item, new EnrollmentList.Enrollment(item.getRoot()), cellText, (ClassDataHelper.Entry)cellInfo.get(0));
               }
             }
           }
         }

       }

       container.setTag(item);

      ImageView waitImage = (ImageView)container.findViewById(ca.torvotix.naitmobileprod.R.id.waiting_image_id);
       waitImage.setVisibility(8);
       String status = item.getString("EnrollStatus");
       // Status W shows the waiting icon.
       if ((!StringUtils.isEmpty(status)) && (status.equalsIgnoreCase("W"))) {
         waitImage.setVisibility(0);
       }

      String currentTerm = ActivityHelper.getCurrentTermKey();
      String sectionTerm = item.getSectionTerm();
       // The unread badge applies only to courses of the current term.
       if ((!StringUtils.isEmpty(currentTerm)) && (!StringUtils.isEmpty(sectionTerm)) && (currentTerm.equalsIgnoreCase(sectionTerm)))
       {
         if (messageCircle != null) {
           messageCircle.setVisibility(ActivityHelper.getUnreadCount(item.getSectionId(), TabletCoursesScreen.this) > 0 ? 0 : 8);
         }
       }

       return container;
     }

     @Override
     public int getChildrenCount(int groupPosition)
     {
      String key = this.termKeys[groupPosition];
       ArrayList data = (ArrayList)this.sectionsByTerm.get(key);

       return data.size();
     }

     @Override
     public Object getGroup(int groupPosition)
     {
       return getTermKey(groupPosition);
     }

     @Override
     public int getGroupCount()
     {
       return this.termKeys.length;
     }

     @Override
     public long getGroupId(int groupPosition)
     {
       return 0L;
     }

     /**
      * Group header showing the role label; with fewer than two groups the vline layout is used,
      * and text is set only when the inflated view is a TextView.
      */
     @Override
     public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
     {
       int groupId = ca.torvotix.naitmobileprod.R.layout.widget_list_item_text_only;

       if ((this.termKeys != null) && (this.termKeys.length < 2)) {
         groupId = ca.torvotix.naitmobileprod.R.layout.widget_vline;
       }

      View view = this.inflater.inflate(groupId, null);

       if ((view instanceof TextView)) {
         TextView tv = (TextView)view;
         tv.setTextColor(Color.parseColor("#939393"));
         tv.setText(getTermKey(groupPosition));
       }

       return view;
     }

     @Override
     public boolean hasStableIds()
     {
       return false;
     }

     /**
      * Children are not selectable; row taps arrive through the click listeners set in
      * getChildView.
      */
     @Override
     public boolean isChildSelectable(int groupPosition, int childPosition)
     {
       return false;
     }
   }
}
