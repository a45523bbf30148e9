/*
 * Decides after launch whether to show a "buy books" alert for the current course term, and shows
 * that alert. shouldShowBookAlert copies profile config into static fields and builds
 * AppState.bookstoreMembers from config the first time it runs. It then has refreshCurrentTerm
 * pick the current term from the course cache, or starts a TermRefreshTask that does this later
 * when the cache is empty. updateCurrentTerm then matches that term against the members. Dismissed
 * or opened terms persist as JSON in shared preferences, while the launch count, repeat interval
 * and per-term flags live in AppCache. The dialog's buttons update these same stores, so the next
 * shouldShowBookAlert call sees the user's choice.
 */
package ca.torvotix.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Session;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.comparators.SectionComparator;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.CoursesScreen.BookstoreMember;
import ca.torvotix.naitmobileprod.ui.HomeScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletCoursesScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.widgets.DialogFactory;

import com.app.notifications.AuthKeys;
import com.platform.core.data.DateUtils;
import com.platform.core.data.cache.AppCache;
import com.platform.core.json.JsonReader;
import com.app.parsers.JsonWriter;
import com.c.a.model.ConfigNode;
import com.c.a.model.Section.CampusRole;
import com.c.a.model.CourseList.CourseItem;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class BookstoreAlerts {
    /**
     * Name of the last tracking event sent from a dialog button.
     */
    private static String alertTrackingEvent = "";
    /**
     * Set from profile config on every shouldShowBookAlert call; updateCurrentTerm's result also
     * requires it to be true.
     */
    private static boolean purchasedTextbooksVisible;
    private static String bookstoreActiveTermId;
    private static String bookstoreMemberId;
    private static String bookstoreUrl;
    /**
     * Alert window length in days; refreshCurrentTerm also rewrites it, and 0 disables the alert
     * window.
     */
    private static long alertDayRange;

    /**
     * The only text, compared ignoring case, that parseBooleanOr treats as true.
     */
    protected static String trueValue = "true";
    /**
     * Holds the dialog from the latest showBuyBooksAlert call; each call replaces it.
     */
    public static Dialog bookAlertDialog;

    /**
     * Returns the given time after passing it through a {@link Calendar}.
     */
    public static long normalizeMillis(long dateMillis) {
        // Starts from the input so that, if the Calendar calls throw, the time comes back
        // unchanged.
        long normalizedMillis = dateMillis;
        try {
            Calendar termCalendar = Calendar.getInstance();
            termCalendar.setTimeInMillis(dateMillis);
            normalizedMillis = termCalendar.getTimeInMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return normalizedMillis;
    }

    /**
     * Parses the value into a long if it is not null or empty
     *
     * @return If unable to parse the value then return 0
     */
    public static long parseLongOrZero(String valueToParse) {
        // For example, "42" gives 42, while "abc", "" or null give 0.
        long returnVal = 0;

        if (!StringUtils.isEmpty(valueToParse)) {

            try {
                returnVal = Long.parseLong(valueToParse);

            } catch (NumberFormatException ex) {
                // do nothing
            }

        }

        return returnVal;
    }

    /**
     * Scans AppState.bookstoreMembers in config order and returns the first member whose termId
     * equals code or description, ignoring case. It returns null when either argument is empty,
     * nothing matches, or the scan throws.
     */
    private static BookstoreMember findCourseTerm(String code, String description) {
        if (!StringUtils.isEmpty(code) && !StringUtils.isEmpty(description)) {

            BookstoreMember returnMember = null;
            List<BookstoreMember> termFound = new ArrayList<BookstoreMember>();

            try {

                for (BookstoreMember eachMember : AppState.bookstoreMembers) {
                    if (!StringUtils.isEmpty(eachMember.termId) && (eachMember.termId.equalsIgnoreCase(code) || eachMember.termId.equalsIgnoreCase(description))) {
                        termFound.add(eachMember);
                    }
                }

                if (!termFound.isEmpty()) {
                    returnMember = termFound.get(0);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return returnMember;

        }
        return null;
    }

    /**
     * The count is kept as a string in AppCache and parsed back by getLaunchCount, so a missing
     * value starts from whatever CommonUtil.parseInt returns for it.
     */
    public static void incrementLaunchCount() {
        int showCount = getLaunchCount();
        showCount = showCount + 1;
        AppCache.getInstance().put("launch_books_alert_count", "" + showCount);
    }

    static void recordAlertDuration(int howManyTimeDidDuring) {
        storeAlertDuration(howManyTimeDidDuring);
    }

    static void markTermAlertShown(boolean wasShown) {
        storeTermAlertShown(wasShown);
    }

    /**
     * Returns true only when the session, config and current term all qualify, and either this
     * term's alert has not been marked shown yet or the launch count has reached a multiple of the
     * stored interval; the raw qualify result is also stored for refreshBookstoreTerm.
     */
    public static boolean shouldShowBookAlert(Context context) {
        // Cleared on every call; only the dialog's positive button sets it again.
        AppState.bookstorePending = false;
        long currentDateMills = Calendar.getInstance().getTimeInMillis();
        boolean showAlert = false;

        if (CommonUtil.isSignedIn() && Session.contains(AuthKeys.USER_KEY, AuthKeys.TOKEN_KEY) &&
                Module.isModuleEnabled("CoursesModule")) {

            // The dismissed-term map is read from preferences only while the in-memory map is
            // empty.
            if (AppState.filteredBookAlerts.isEmpty()) {
                AppState.filteredBookAlerts = loadFilteredBooks(context);
            }

            ConfigNode configNode = Session.ProfileHolder.getConfig();
            purchasedTextbooksVisible = BookstoreAlerts.parseBooleanOr(
                    configNode.getString("purchasedTextbooksVisible"), false);
            bookstoreUrl = configNode.getString("bookstoreURL");
            bookstoreMemberId = configNode.getString("bookstoreMemberId");
            bookstoreActiveTermId = configNode.getString("bookstoreActiveTermId");
            String termUrl = configNode.getString("url");

            // Reset first so that a missing or unparsable day range leaves 0, which fails the
            // alertDayRange > 0 check below.
            alertDayRange = 0;

            String daysRangeStr = configNode.getString("bookstoreAlertDayRange");

            try {
                if (!StringUtils.isEmpty(daysRangeStr)) {
                    alertDayRange = Long.parseLong(daysRangeStr);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                alertDayRange = 0;
            }

            // Members are built only while the list is empty, so later calls reuse the first list
            // built from config.
            if (AppState.bookstoreMembers.isEmpty()) {
                ConfigNode[] bookstoreMemberIds = configNode.getChildren("bookstoreMemberIds");
                String campus = AppCache.getInstance().load("com.dub.app.map_campus_selected");

                // The selected campus is used by updateCurrentTerm to choose between several
                // members that match the same term.
                if (campus != null) {
                    AppState.selectedCampus = new CampusRole(AppCache.getInstance().load("com.dub.app.map_campus_selected"));
                }

                if (bookstoreMemberIds != null) {

                    for (int idx = 0; idx < bookstoreMemberIds.length; idx++) {

                        ConfigNode row = bookstoreMemberIds[idx];
                        String campusName = row.getString("campusName");
                        String memberId = row.getString("bookstoreMemberId");
                        String termId = row.getString("termId");
                        String termStart = row.getString("termStart");
                        String termEnd = row.getString("termEnd");
                        // A missing or unparsable date stays 0; refreshCurrentTerm then falls back
                        // to the course's own start date.
                        long termStartLong = 0;
                        long termEndLong = 0;

                        if (!StringUtils.isEmpty(termStart)) {
                            termStartLong = parseTermDate(termStart);
                        }

                        if (!StringUtils.isEmpty(termEnd)) {
                            termEndLong = parseTermDate(termEnd);
                        }

                        // idx records the member's position in the config array.
                        BookstoreMember member = new BookstoreMember(campusName, memberId, termId, termStartLong, termEndLong, idx, row.getString("bookstoreId"));

                        AppState.bookstoreMembers.add(member);
                    }

                }
            }

            if (purchasedTextbooksVisible && alertDayRange > 0) {

                // Days to milliseconds in long arithmetic, for example 14 * 86400000 =
                // 1,209,600,000.
                long alertWindowMillis = alertDayRange * 86400000;

                //Refresh the cache
                if (CourseCache.isEmpty()) {
                    // The load runs in the background and calls refreshCurrentTerm when it
                    // finishes, so updateCurrentTerm below still reads the term stored by an
                    // earlier refresh.
                    new TermRefreshTask(context, termUrl, true, false).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else {
                    refreshCurrentTerm();
                }

                // Reads the stored term and sets AppState.currentTermStartDate when exactly one
                // suitable member is found.
                boolean buyBooksForTermShown = updateCurrentTerm();

                // The alert qualifies strictly after the start time and up to the end of the
                // window. With a 14-day range, a term that started 3 days ago qualifies, one
                // starting tomorrow does not, and one that started 15 days ago does not. A term
                // already in the dismissed map is also excluded.
                if (buyBooksForTermShown && !StringUtils.isEmpty(AppState.currentBookstoreTerm) &&
                        AppState.currentTermStartDate > 0 &&
                        AppState.currentTermStartDate < currentDateMills &&
                        currentDateMills <= (AppState.currentTermStartDate + alertWindowMillis) &&
                        !AppState.filteredBookAlerts.containsKey(AppState.currentBookstoreTerm)) {
                    showAlert = true;
                }

            }
        }
        // Saved so that refreshBookstoreTerm can report it without redoing these checks.
        storeShowBookAlert(showAlert);
        // A qualifying term whose alert was never marked shown returns true at once. After that,
        // with an interval of 5, it returns true only at launch counts 5, 10, 15 and so on.
        if (showAlert && !hasShownTermAlert()) {
            // Show immediately because this is a new term not seen before.
            return true;
        } else if (showAlert && getLaunchCount() > 0 && ((getLaunchCount() % getAlertDuration()) == 0)) {
            //Otherwise, only show every X launches
            return true;
        }
        return false;
    }

    /**
     * An empty value gives the default; any other value is true only if it is "true" in any case,
     * so "yes" gives false.
     */
    public static boolean parseBooleanOr(String value, boolean defaultValue) {
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        return trueValue.equalsIgnoreCase(value);
    }

    /**
     * Builds a dialog the user cannot cancel, whose two buttons decide whether the current term
     * keeps alerting.
     */
    public static void showBuyBooksAlert(final Activity activity) {

        bookAlertDialog = DialogFactory.createDialog(activity, activity.getString(R.string.buybooks_alert_msg),
                activity.getString(R.string.view_books), activity.getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Details are attached to tracking events only when a current term is set;
                        // otherwise null is sent.
                        String eventDetails = null;
                        if (!StringUtils.isEmpty(AppState.currentBookstoreTerm)) {
                            eventDetails = "\",\"TermId\":\"" + AppState.currentBookstoreTerm;
                        }

                        switch (which) {
                            // A first refusal marks the term's alert as shown, resets the launch
                            // count and sets the interval to 5, so the alert comes back every
                            // fifth counted launch. A refusal after that adds the term to the
                            // persisted dismissed map, which stops alerts for that term.
                            case DialogInterface.BUTTON_NEGATIVE:
                                alertTrackingEvent = "Buy-Books-Alert Later";
                                if (BookstoreAlerts.hasShownTermAlert() && !StringUtils.isEmpty(AppState.currentBookstoreTerm)) {
                                    alertTrackingEvent = "Buy-Books-Alert Done";
                                    EventTracker.getInstance().trackEventDetails(alertTrackingEvent, eventDetails);
                                    // Loading before adding keeps terms saved in earlier sessions
                                    // from being dropped when the map is written back.
                                    if (AppState.filteredBookAlerts.isEmpty()) {
                                        AppState.filteredBookAlerts = BookstoreAlerts.loadFilteredBooks(activity);
                                    }
                                    AppState.filteredBookAlerts.put(AppState.currentBookstoreTerm, AppState.currentBookstoreTerm);

                                    BookstoreAlerts.saveFilteredBooks(activity, (Hashtable) AppState.filteredBookAlerts);
                                } else {

                                    EventTracker.getInstance().trackEventDetails(alertTrackingEvent, eventDetails);

                                    BookstoreAlerts.markTermAlertShown(true);
                                    BookstoreAlerts.resetLaunchCounter();
                                    BookstoreAlerts.recordAlertDuration(5);
                                }
                                dialog.dismiss();
                                break;
                            // Opening the books also adds the term to the dismissed map, so it is
                            // not alerted again. It then flags a pending bookstore request for
                            // this term before switching to the courses screen.
                            case DialogInterface.BUTTON_POSITIVE:
                                alertTrackingEvent = "Buy-Books-Alert Open";
                                EventTracker.getInstance().trackEventDetails(alertTrackingEvent, eventDetails);
                                dialog.dismiss();
                                if (AppState.filteredBookAlerts.isEmpty()) {
                                    AppState.filteredBookAlerts = BookstoreAlerts.loadFilteredBooks(activity);
                                }
                                AppState.filteredBookAlerts.put(AppState.currentBookstoreTerm, AppState.currentBookstoreTerm);
                                BookstoreAlerts.saveFilteredBooks(activity, (Hashtable) AppState.filteredBookAlerts);

                                AppState.bookstorePending = true;
                                AppState.bookstorePendingId = AppState.currentBookstoreTerm;
                                openCoursesScreen(activity);

                                break;
                            default:
                                break;
                        }
                    }
                }, activity.getString(R.string.buybooks_alert_title));

        // Because the dialog cannot be cancelled, it only closes through a button, so one of the
        // branches above always records an outcome.
        bookAlertDialog.setCancelable(false);
        // Android can fail to show a window for an activity that is finishing, so the dialog is
        // shown and styled only while the activity is still alive.
        if (!activity.isFinishing()) {
            bookAlertDialog.show();
            DialogFactory.styleDialog(bookAlertDialog);
        }

    }

    /**
     * A null JSON result is stored as an empty string, which loadFilteredBooks reads as no saved
     * data. apply() writes asynchronously.
     */
    private static void saveFilteredBooks(Context context, Hashtable filteredBooks) {
        JsonWriter jsonWriter = new JsonWriter();
        String jsonFormatStr = jsonWriter.toJson(filteredBooks);

        if (jsonFormatStr == null) {
            jsonFormatStr = "";
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "com.dub.app.vanilla.push_service", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.dub.app.filtered_map_buybooks_alert", jsonFormatStr);
        editor.apply();
    }

    /**
     * Never returns null. A missing or empty entry, or JSON that does not parse to a Hashtable,
     * yields a new empty Hashtable.
     */
    private static Hashtable loadFilteredBooks(Context context) {
        Hashtable<String, Object> returnVal = null;

        JsonReader jsonReader = new JsonReader();

        SharedPreferences preferences = context.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_MULTI_PROCESS);
        String storedJsonStr = preferences.getString("com.dub.app.filtered_map_buybooks_alert", null);

        if (!StringUtils.isEmpty(storedJsonStr)) {
            Object parsedObj = jsonReader.parse(storedJsonStr);
            if (parsedObj instanceof Hashtable) {
                returnVal = (Hashtable<String, Object>) parsedObj;
            }
        }

        if (returnVal == null) {
            returnVal = new Hashtable<>();
        }

        return returnVal;
    }

    static void resetLaunchCounter() {
        clearLaunchCount();
    }

    /**
     * The count and the flags below are stored as strings under fixed AppCache keys that
     * shouldShowBookAlert, the dialog and refreshCurrentTerm share.
     */
    private static int getLaunchCount() {
        return CommonUtil.parseInt(AppCache.getInstance().get("launch_books_alert_count"));
    }

    private static void clearLaunchCount() {
        AppCache.getInstance().put("launch_books_alert_count", "0");
    }

    private static void storeAlertDuration(int duration) {
        AppCache.getInstance().put("launch_books_alert_dur", duration + "");
    }

    private static int getAlertDuration() {
        return CommonUtil.parseInt(AppCache.getInstance().get("launch_books_alert_dur"));
    }

    private static void storeTermAlertShown(boolean wasShown) {
        AppCache.getInstance().put("showed_book_term_alert", wasShown + "");
    }

    private static boolean hasShownTermAlert() {
        return CommonUtil.parseBoolean(AppCache.getInstance().get("showed_book_term_alert"));
    }

    private static void storeShowBookAlert(boolean show) {
        AppCache.getInstance().put("show_book_alert", show + "");
    }

    /**
     * Reloads the AppState term fields from the AppCache values written by refreshCurrentTerm and
     * updateCurrentTerm, and returns the show flag saved by the last shouldShowBookAlert.
     */
    public static boolean refreshBookstoreTerm() {
        AppState.currentBookstoreTerm = AppCache.getInstance().get("current_bookstore_term");
        String currentBookstoreTermStartDate = AppCache.getInstance().get("current_bookstore_term_startdate");
        long currentStartDate = parseLongOrZero(currentBookstoreTermStartDate);
        // The start date and term id are only overwritten when non-empty, so blank cached values
        // leave the earlier AppState values in place.
        if (!StringUtils.isEmpty(currentBookstoreTermStartDate)) {
            AppState.currentTermStartDate = normalizeMillis(currentStartDate);
        }

        String currentTermId = AppCache.getInstance().get("current_bookstore_term_Id");

        if (!StringUtils.isEmpty(currentTermId)) {
            AppState.currentTermId = currentTermId;
        }

        boolean currentTermVisible = CommonUtil.parseBoolean(AppCache.getInstance().get("show_book_alert"));

        return currentTermVisible;
    }

    /**
     * Parses a strict MM/dd/yyyy date, so a value like 13/40/2012 is rejected instead of rolling
     * over, and returns 0 on failure.
     */
    private static long parseTermDate(String termDate) {

        long termLong = 0;

        try {
            //e.g. string is 03/04/2012
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            sdf.setLenient(false);

            Date resultdate = sdf.parse(termDate);
            termLong = resultdate.getTime();
            Calendar termCalendar = Calendar.getInstance();
            termCalendar.setTimeInMillis(termLong);
            // HOUR 0 with AM sets the hour of day to 0, so the result marks the start of that day
            // in the default time zone.
            termCalendar.set(Calendar.HOUR, 0);
            termCalendar.set(Calendar.MINUTE, 0);
            termCalendar.set(Calendar.SECOND, 0);
            termCalendar.set(Calendar.MILLISECOND, 0);
            termCalendar.set(Calendar.AM_PM, Calendar.AM);
            termLong = termCalendar.getTimeInMillis();

        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return termLong;
    }

    /**
     * Chooses the current term from the course cache. Term keys are sorted with SectionComparator,
     * and every term inside its alert window overwrites the pick, so the last qualifying term in
     * sorted order wins; the result goes to AppState and AppCache.
     */
    public static void refreshCurrentTerm() {
        ConfigNode configNode = Session.ProfileHolder.getConfig();
        alertDayRange = 0;

        String daysRangeStr = configNode.getString("bookstoreAlertDayRange");
        try {
            if (!StringUtils.isEmpty(daysRangeStr)) {
                alertDayRange = Long.parseLong(daysRangeStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            alertDayRange = 0;
        }

        long nowMills = Calendar.getInstance().getTimeInMillis();

        List<String> termKeySet = CourseCache.getTermKeys();
        ListSorter.sortWith(termKeySet, new SectionComparator());

        String currentTerm = null;
        String currentTermDescription = null;

        long sectionTermStartDate;
        long termStartDate;
        String sectionTermDescription;
        BookstoreMember selectedTerm;

        for (String eachTermStr : termKeySet) {
            List<CourseItem> eachTerm = CourseCache.getCourses(eachTermStr);
            // Null or empty term lists are skipped, and only the first course supplies the term's
            // start date and description.
            if (eachTerm != null && !eachTerm.isEmpty()) {
                CourseItem sampleClass = eachTerm.get(0);

                sectionTermStartDate = DateUtils.toMillis(sampleClass.getValue((Object) "SectionTermStartDate"));
                sectionTermDescription = (String) sampleClass.get("SectionTermDescription");

                termStartDate = normalizeMillis(sectionTermStartDate);

                selectedTerm = findCourseTerm(eachTermStr, sectionTermDescription);

                boolean skipTerm = false;

                // Terms outside their alert window are skipped
                if (selectedTerm != null && selectedTerm.startDate > 0) {
                    skipTerm = selectedTerm.startDate >= nowMills || nowMills > selectedTerm.startDate + alertDayRange * 86400000;
                } else {
                    skipTerm = termStartDate >= nowMills || nowMills > termStartDate + alertDayRange * 86400000;
                }

                if (skipTerm) {
                    continue;
                }

                currentTerm = eachTermStr;
                currentTermDescription = sectionTermDescription;

            }
        }

        // The shown flag and launch count are reset when no term qualifies, when none was stored
        // before, or when the term changed (ignoring case). This gives a new term the immediate
        // first alert in shouldShowBookAlert.
        if (StringUtils.isEmpty(currentTerm) || StringUtils.isEmpty(AppState.currentBookstoreTerm) ||
                (!StringUtils.isEmpty(currentTerm) && !StringUtils.isEmpty(AppState.currentBookstoreTerm) &&
                        !currentTerm.equalsIgnoreCase(AppState.currentBookstoreTerm))) {
            storeTermAlertShown(false);
            clearLaunchCount();
        }

        AppState.currentBookstoreTerm = currentTerm;

        // Missing values are stored as empty strings, which updateCurrentTerm treats as no current
        // term.
        AppCache.getInstance().put("current_bookstore_term", StringUtils.isEmpty(currentTerm) ? "" : currentTerm);
        AppCache.getInstance().put("current_bookstore_term_desc", StringUtils.isEmpty(currentTermDescription) ? "" : currentTermDescription);

    }

    // Returns true if the stored current term should show a buy books alert
    private static boolean updateCurrentTerm() {
        boolean buyBooksForTermShown = false;

        // The start date and term id are blanked first, so they stay empty unless a member is
        // selected below.
        String bookTermId = AppCache.getInstance().get("current_bookstore_term");
        String bookTermDescription = AppCache.getInstance().get("current_bookstore_term_desc");

        AppCache.getInstance().put("current_bookstore_term_startdate", "");
        AppCache.getInstance().put("current_bookstore_term_Id", "");

        if (StringUtils.isEmpty(bookTermId) || StringUtils.isEmpty(bookTermDescription)) {
            return buyBooksForTermShown;
        }

        long nowMills = Calendar.getInstance().getTimeInMillis();

        List<BookstoreMember> bookstoreTerms = new ArrayList<BookstoreMember>();
        BookstoreMember selectedTerm = null;

        String campus = null;
        if (AppState.selectedCampus != null) {
            campus = AppState.selectedCampus.getName();
        }

        try {
            for (BookstoreMember eachMember : AppState.bookstoreMembers) {
                // A member counts when it matches the stored term id or description and is active.
                // Adding one day to the end date keeps the term's final day included, for example
                // an end at midnight of the last day still matches until the next midnight.
                if (!StringUtils.isEmpty(eachMember.termId) && (eachMember.termId.equalsIgnoreCase(bookTermId) ||
                        eachMember.termId.equalsIgnoreCase(bookTermDescription))) {
                    if (normalizeMillis(eachMember.startDate) <= nowMills &&
                            normalizeMillis(eachMember.endDate) + 86400000 >= nowMills) {
                        buyBooksForTermShown = true;
                        bookstoreTerms.add(eachMember);
                    }

                }
            }

            // One match is used directly. With several matches, the first whose campus name
            // matches the selected campus is used, and with no selected campus the result becomes
            // false. If no campus matches, nothing is selected and no start date or id is written.
            if (!bookstoreTerms.isEmpty()) {
                if (bookstoreTerms.size() > 1) {
                    if (!StringUtils.isEmpty(campus)) {
                        for (BookstoreMember eachMember : bookstoreTerms) {
                            if (!StringUtils.isEmpty(eachMember.campusName) &&
                                    campus.equalsIgnoreCase(eachMember.campusName)) {
                                selectedTerm = eachMember;
                                break;
                            }
                        }
                    } else {
                        buyBooksForTermShown = false;
                    }

                } else {
                    selectedTerm = bookstoreTerms.get(0);
                }

                if (selectedTerm != null) {
                    AppState.currentTermStartDate = normalizeMillis(selectedTerm.startDate);
                    AppState.currentTermId = selectedTerm.termId;
                    AppCache.getInstance().put("current_bookstore_term_startdate", Long.toString(normalizeMillis(selectedTerm.startDate)));
                    AppCache.getInstance().put("current_bookstore_term_Id", selectedTerm.termId);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The term only counts when the config also makes purchased textbooks visible.
        return purchasedTextbooksVisible && buyBooksForTermShown;
    }

    /**
     * In the sidebar layout, tablets open TabletCoursesScreen and phones open CoursesScreen, both
     * through the main activity's sidebar. A phone with no main activity starts CoursesScreen
     * directly. Otherwise the context must be a HomeScreen that opens the courses module by name.
     * Any exception, including a failed cast, is printed and nothing opens.
     */
    private static void openCoursesScreen(Context context) {
        try {
            Module module = TabListHelper.getTabById("CoursesModule");

            if (CommonUtil.isSideBarLayout(context)) {

                if (ca.torvotix.DeviceUtil.isTablet(context)) {
                    Intent intent = new Intent(context, TabletCoursesScreen.class);
                    intent.putExtra("track", EventTracker.courseListEvent);
                    intent.putExtra("routeViaSideBar", true);
                    AppState.mainActivity.openInSideBar(intent);

                    EventTracker.getInstance().trackEventName(EventTracker.courseListEvent);
                } else {
                    Intent intent = new Intent(context, CoursesScreen.class);
                    intent.putExtra("track", EventTracker.courseListEvent);
                    intent.putExtra("routeViaSideBar", true);

                    if (AppState.mainActivity != null) {
                        AppState.mainActivity.openInSideBar(intent);
                    } else {
                        context.startActivity(intent);
                    }
                }
            } else {
                HomeScreen homeActivity = (HomeScreen) context;
                homeActivity.openModuleByName(module.getModuleId().name);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Helper task that refreshes all terms in the course list. Any time the
     * term list is fetched, it will set the current term it selects.
     */
    private static class TermRefreshTask extends CoursesLoadTask {

        /**
         * Kept so the callback can check whether the activity is still alive.
         */
        private Context context;

        public TermRefreshTask(Context context, String url, boolean useCache, boolean displaySpinner) {
            super(context, url, useCache, false);
            this.context = context;
        }

        /**
         * The context must be an Activity; the current term is recomputed only while that activity
         * is not finishing and the cache now holds courses.
         */
        protected void onTermsLoaded(Map<String, TreeSet<CourseItem>> terms) {
            final Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                if (!CourseCache.isEmpty()) {
                    refreshCurrentTerm();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task result is cast to a term map, but the term is picked from CourseCache
            // rather than from this map.
            onTermsLoaded((Map) result);
        }

    }

}
