/*
 * Hosts the settings screen. On create it checks the layout for a guideline view to pick a phone
 * or tablet presenter, puts the presenter's sections into a RecyclerView, and sends clicks through
 * one onClick switch keyed by view id. Sub-screens open either as activities started for a result
 * or as fragments swapped into one container under a shared tag; onActivityResult turns the
 * returned codes into screen results through setResultCode. Event bus subscribers react to campus
 * selection, logout, email state and default-module changes. The reset, advanced-config,
 * colour-chooser and campus-switch paths call a set of clear methods in a fixed order, wiping
 * caches, prefs and AppState fields before the activity finishes.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.ui.ChatBlockedMembersMgmtFragment;
import ca.torvotix.chat.ui.ChatHiddenChannelMgmtFragment;
import ca.torvotix.chat.ui.ChatNotificationsMgmtFragment;
import ca.torvotix.chat.ui.ChatSettingFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.SsoHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.common.events.ApplyEvent;
import ca.torvotix.common.events.CampusInitEvent;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.events.LogoutEvent;
import ca.torvotix.common.events.RefreshEvent;
import ca.torvotix.common.events.ResultEvent;
import ca.torvotix.common.helpers.CampusRoleUtils;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.ItemCache;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.helpers.TabVisibilityStore;
import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.email.cache.EmailPrefs;
import ca.torvotix.email.model.EmailModel;
import ca.torvotix.email.ui.EmailSettingsActivity;
import ca.torvotix.feeds.delegates.FeedStorage;
import ca.torvotix.feedview.internals.DeletedCoursesStore;
import ca.torvotix.moduledetails.ui.ModuleDetailsFragment;
import ca.torvotix.modulesmanagement.ui.fragments.PhoneBasedFragment;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.notifications.ui.NotificationsManagementFragment;
import ca.torvotix.search.ui.CommonSearchFragment;
import ca.torvotix.search.ui.RoleViewHolder;
import ca.torvotix.services.MessagingService;
import ca.torvotix.settings.SettingsPresenter;
import ca.torvotix.settings.SettingsView;
import ca.torvotix.settings.holder.SelectableSettingsViewHolderFactory;
import ca.torvotix.settings.holder.SettingsItemViewHolder;
import ca.torvotix.settings.holder.SettingsViewHolderFactory;
import ca.torvotix.settings.internals.FingerprintLoginChecker;
import ca.torvotix.settings.internals.PhoneSettingsPresenter;
import ca.torvotix.settings.internals.ReviewAppChecker;
import ca.torvotix.settings.internals.TabletSettingsPresenterImpl;
import ca.torvotix.settings.model.SettingsItem;
import ca.torvotix.tasks.ConfigLoadTask;
import ca.torvotix.widgets.DialogFactory;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.c.a.util.AppContext;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.ConfigNode;
import com.c.a.model.Credentials;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main Settings Screen gives access to sub modules such as Notifications. Includes feedback and rate this app entries.
 */
public class SettingsScreen
        extends FingerPrintAbstractActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, SettingsView
{
    /**
     * Serves as the log tag and as the tag on every fragment placed in the container.
     * hideInstitutionSelection therefore removes whichever fragment was added last, not only the
     * institution search.
     */
    private static final String classTag = SettingsScreen.class.getCanonicalName();

    /**
     * Input dialog for a custom config URL. advancedConfirmListener sets it back to null after
     * handling it, and onPause dismisses it while it is set.
     */
    private Dialog configDialog;
    /**
     * Request code for the store intent. onActivityResult matches it either to restart the
     * presenter or, with no presenter, to hide the rate button.
     */
    private static int rateAppRequestCode = 101;
    /**
     * Counts quick taps on the header title; the third tap, if each came within 1000 ms of the one
     * before, opens the colour chooser.
     */
    private int titleTapCount = 0;
    /**
     * Time of the previous title tap in milliseconds, or -1 when no tap is pending, which makes
     * the next tap count as the first.
     */
    private long lastTitleTapTime = -1;
    /**
     * Set by a RefreshEvent. When module management returns without one of its special result
     * codes, this flag alone decides whether result 7 is reported.
     */
    private boolean defaultModuleChanged = false;
    /**
     * Set when a campus is picked from the list. Back and the reset confirmation then switch
     * campus instead of finishing or resetting.
     */
    private boolean campusChanged = false;
    private Dialog resetDialog;
    /**
     * Selected campus name. switchToSelectedCampus compares it, ignoring case, with each
     * institution's full or display name, and clearSessionData passes it to AppUtils.loadModules
     * to reload default modules.
     */
    private String campusName;
    /**
     * Institution config and filtered, sorted institution keys, both filled by initMultiCampus;
     * switchToSelectedCampus returns early unless both are set.
     */
    private ConfigNode institutionConfig;
    private String[] institutionNames;
    /**
     * Count of loads still running, from setLoading: true adds one and false subtracts one. The
     * dialog is shown when the count reaches 1 and hidden at 0.
     */
    private int loadingCount;
    private Dialog loadingDialog;
    private RecyclerView recyclerView;
    private SettingsPresenter presenter;
    /**
     * View holder factory chosen in onCreate; setSections passes it to every new RowAdapter.
     */
    private ViewHolderFactory recyclerAdapter;

    /**
     * Clear session specific data. This includes any tokens, session data and caches.
     */
    private void clearSessionData()
    {
        // Account data (passwords, counts, module and course caches, open activities) is cleared
        // first through the shared static helper; the rest of this method clears session-only data
        // on top of that.
        clearAccountState();

        // Clear session data
        final AppCache appCache = AppCache.getInstance();
        // Removes the cached login name; Credentials is cleared of it too just below, so no layer
        // keeps the old user.
        appCache.putString("com.dub.app.auth_name", null);

        // Reset courses filter option
        appCache.putString("com.dub.app.courses_filter_selected_item", "0");

        appCache.putString("com.dub.app.directory_search_text", null);
        appCache.putString("com.dub.app.directory_search_scoping_field", null);
        Credentials.getInstance().setUserName(null);

        // Clear map notifications
        AppState.viewedMapNotifications = null;
        AppState.deletedMapNotifications = null;
        AppState.filteredMapNotifications = null;
        AppState.pushedMapNotifications = null;

        // Clear previous directory cache
        AppState.directoryCache = null;

        // Clear local icon modules
        AppState.localIconModules.clear();

        AppState.sessionCache.clear();

        // Turns tracking off globally for the logged-out state.
        Constants.enableTracking = false;

        // Reload default local icon modules
        final Hashtable localModules = AppUtils.loadModules(campusName);
        // loadModules may return null, in which case no defaults are rebuilt, but the stored local
        // icon list is still removed below. Each entry is wrapped in a JsonDocument and turned
        // into a Module keyed by getKey(), so a duplicate key keeps the last module read.
        if (localModules != null) {
            final Enumeration moduleEnumeration = localModules.elements();
            while (moduleEnumeration.hasMoreElements()) {
                final Module module = Module.fromDocument(new JsonDocument((Hashtable) moduleEnumeration.nextElement()));
                AppState.localIconModules.put(module.getKey(), module);
            }
            // Save modules to cache
            AppCache.getInstance().putHashtable("com.dub.app.vanilla.default_local_icon_modules",
                    AppState.localIconModules);
        }
        // Removes the stored local icon module list while keeping the default list just written
        // under its own key.
        appCache.remove("com.dub.app.vanilla.local_icon_modules");

        // Reset previously selected campus
        CampusRoleUtils.clearSelectedCampus();

        // Flush modules list cache
        ModuleManager.resetAll();

        // Clear cache of hidden tabs
        TabVisibilityStore.clearTabVisibility();

        NotificationActionCache.clearAll();

        DeletedCoursesStore.reset();

        // Flags the app for a restart after this logout-style clear.
        AppState.needsRestart = true;

        // Keep push service running, but flush credentials
        final SharedPreferences sharedPrefs = getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        // Edits the push service prefs file. The login name is blanked rather than removed, the
        // password is removed, and both feed flags are set false; the single apply at the end
        // writes them all asynchronously.
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("com.dub.app.auth_name", "");
        editor.remove("com.dub.app.auth_password");
        editor.putString("com.dub.app.filtered_map_buybooks_alert", "");
        editor.putBoolean("key_show_feed_onboarding", false);
        editor.putBoolean("key_feed_configured", false);
        editor.apply();

        // Send logout event
        EventBus.getDefault().post(new LoggedOutEvent());

        // Cookies and the saved context are cleared after LoggedOutEvent is posted, so subscribers
        // run before these are gone.
        clearCookies();
        clearSavedContext(this);

        // Clear cached icon modules of each institution
        clearInstitutionIconCaches();

        // Marks chat inactive. The reset confirmation sets it active again after calling this
        // method.
        ChatManager.setActive(false);

        // Reset all saved feeds
        new FeedStorage(this).reset();
    }

    /**
     * Hide the loading status dialog.
     */
    private void hideLoadingDialog() {
        // Dismisses only a dialog that exists and is showing, so calling this before any load
        // started does nothing.
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Show the loading status dialog.
     */
    private void showLoadingDialog() {
        // Creates the progress dialog once and reuses it. It cannot be cancelled by back or an
        // outside touch, so it stays up until the loading count drops to zero.
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait),
                    getString(R.string.loading_configuration));
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
    }

    /**
     * Clear the cached local icon modules of each institution.
     */
    private void clearInstitutionIconCaches() {
        // Any exception in this sweep is logged at debug level; institutions not yet reached keep
        // their cached icon lists.
        try {
            String previousNameKey = AppCache.getInstance().getString("com.dub.app.config_name");
            // Runs only while a config name is still stored. Callers must therefore call this,
            // through clearSessionData, before clearConfigState nulls that key.
            if (!StringUtils.isEmpty(previousNameKey)) {

                // Uses the institution config already parsed into AppState if there is one;
                // otherwise it parses the stored JSON and caches the result for later calls.
                ConfigNode institutionConfigNode = AppState.cachedInstitutionConfig;
                if (institutionConfigNode == null) {
                    String configCache = AppState.getValue("com.dub.app.institution_config");
                    if (!StringUtils.isEmpty(configCache)) {
                        institutionConfigNode = ConfigLoadTask.parseConfig(configCache);
                        AppState.cachedInstitutionConfig = institutionConfigNode;
                    }
                }

                if (institutionConfigNode != null) {
                    // Copies the institution keys into a mutable list and drops the excluded
                    // names. List.remove(Object) removes only the first occurrence of each.
                    ArrayList<String> filteredNames = new ArrayList<>(Arrays.asList(institutionConfigNode.getKeys()));
                    for (String exclude : InstitutionsScreen.excludedNames) {
                        if (filteredNames.contains(exclude)) {
                            filteredNames.remove(exclude);
                        }
                    }
                    String[] stringArray = new String[filteredNames.size()];
                    String[] institutionNames = filteredNames.toArray(stringArray);

                    for (int i = 0; i < institutionNames.length; i++) {
                        ConfigNode conf = institutionConfigNode.getChild(institutionNames[i]);
                        String name = conf.getValue("displayName");
                        // Builds the per-institution cache key suffix. An empty display name gives
                        // no suffix, which targets the plain keys; "North Campus" gives
                        // "_NorthCampus", with the underscore added and every space removed.
                        String symbolCacheKey = name;
                        if (StringUtils.isEmpty(symbolCacheKey)) {
                            symbolCacheKey = "";
                        } else {
                            symbolCacheKey = "_" + symbolCacheKey.replace(" ", "");
                        }

                        // Local icons
                        Hashtable iconsTable = AppCache.getInstance()
                                .getHashtable("com.dub.app.vanilla.local_icon_modules" + symbolCacheKey);
                        // Removes the local icon list only when it exists and has entries; an
                        // empty table is left in place.
                        if ((iconsTable != null) && (iconsTable.size() > 0)) {
                            AppCache.getInstance().remove("com.dub.app.vanilla.local_icon_modules" + symbolCacheKey);
                        }

                        // Default local icons
                        iconsTable = AppCache.getInstance()
                                .getHashtable("com.dub.app.vanilla.default_local_icon_modules" + symbolCacheKey);
                        // Same check for the default icon list under the same suffix.
                        if ((iconsTable != null) && (iconsTable.size() > 0)) {
                            AppCache.getInstance().remove("com.dub.app.vanilla.default_local_icon_modules" + symbolCacheKey);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(classTag, ex.getMessage(), ex);
        }
    }

    /**
     * Switch to the selected campus.
     */
    private void switchToSelectedCampus() {
        try {
            // Needs initMultiCampus to have run with a usable institution config; otherwise the
            // switch is a silent no-op and the screen stays open.
            if ((institutionConfig == null) || (institutionNames == null)) {
                return;
            }

            String displayName;
            String configUrl;
            String url = null;

            // Iterate each entry, and look for an exact campus name match
            for (int i = 0; i < institutionNames.length; i++) {
                // Scans the institutions in sorted order and stops at the first match.
                ConfigNode conf = institutionConfig.getChild(institutionNames[i]);
                String value = conf.getValue("fullName");
                // Prefers fullName and falls back to displayName when it is empty, so either form
                // of the campus name can match.
                displayName = StringUtils.isEmpty(value) ? conf.getValue("displayName")
                        : value;
                configUrl = conf.getValue("configUrl");
                if (configUrl != null) {
                    // Encodes only spaces, for example "a b/c" becomes "a%20b/c"; no other
                    // characters are escaped.
                    configUrl = configUrl.replace(" ", "%20");
                }
                // Compares ignoring case, so a selection label "north campus" matches a config
                // name "North Campus".
                if (displayName.equalsIgnoreCase(campusName)) {
                    url = configUrl;
                    break;
                }
            }

            // Exit if no url was found
            if (StringUtils.isEmpty(url)) {
                // With no match or an empty URL nothing is cleared and no result is set, so the
                // activity stays open.
                return;
            }

            // Result 3 is set before the state is cleared, so the bus event, the FeedActivity code
            // and setResult are all in place when finish runs.
            setResultCode(3);

            // Clean up the config state but do not expire cookies, or clear up
            // the account state
            clearConfigState();

            // Store the new url for config to load
            AppCache.getInstance().putString("com.dub.app.config_name", campusName);
            // The campus name goes to AppCache while the URL goes to AppState; both are written
            // after clearConfigState so they are not wiped.
            AppState.putValue("com.dub.app.config_url", url);
            // Skips finish when the activity is already closing.
            if (!isFinishing()) {
                finish();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Set the resultCode for this screen.
     * 
     * @param resultCode
     *            The result code to set.
     */
    private void setResultCode(final int resultCode) {
        // Reports the code three ways: a ResultEvent on the bus, a pending code on FeedActivity
        // when it is the current activity, and this activity's own setResult.
        EventBus.getDefault().post(new ResultEvent(resultCode));

        // If activity is feed activity set its result code
        if ((AppState.currentActivity != null) && (AppState.currentActivity instanceof FeedActivity)) {
            // FeedActivity reads this static pending code, since this screen's setResult alone may
            // not reach it.
            FeedActivity.pendingResultCode = resultCode;
        }
        setResult(resultCode);
    }

    /**
     * Clear the app state.
     * 
     * @param clearFlags
     *            Indicate if the modules list should be reset.
     * @param currentCampusOnly
     *            Indicate if the map notifications should be cleared.
     * @param clearFingerprint
     *            Indicate if fingerprint prefs should be reset (true means will be cleared)
     */
    private void clearAppState(final boolean clearFlags, final boolean currentCampusOnly, boolean clearFingerprint) {
        // clearFlags controls ModuleManager.resetAll; currentCampusOnly controls clearing the
        // stored and in-memory map notification lists; clearFingerprint removes the fingerprint
        // keys from the default prefs. Search fields, counts, pull counters, open activities, the
        // selected campus and deleted courses are always reset.
        final AppCache appCache = AppCache.getInstance();

        // Clear app data
        appCache.putString("com.dub.app.directory_search_text", null);
        appCache.putString("com.dub.app.directory_search_scoping_field", null);

        // Counts
        appCache.putString("web_module_financial_aid_count", null);
        appCache.putString("web_module_holds_count", null);
        appCache.putString("com.dub.app.vanilla.push_count_notifications", null);
        appCache.putString("com.dub.app.vanilla.push_direct_count_notifications", null);
        appCache.putString("com.dub.app.vanilla.push_open_count_notifications", null);

        // Ensure no activities present
        ActivityHelper.clearActivities();

        // Same push service prefs file that clearSessionData edits; this method's changes are
        // written by the single apply further down.
        final SharedPreferences sharedPrefs = getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        final SharedPreferences.Editor pushPrefsEditor = sharedPrefs.edit();

        // Clear map notifications
        if (currentCampusOnly) {
            // Stored lists are set to empty strings while the in-memory copies are set to null, so
            // both layers start empty.
            pushPrefsEditor.putString("com.dub.app.viewed_map_notification", "");
            pushPrefsEditor.putString("com.dub.app.filtered_map_notification", "");
            pushPrefsEditor.putString("com.dub.app.deleted_map_notification", "");
            pushPrefsEditor.putString("com.dub.app.pushed_map_notification", "");
            AppState.viewedMapNotifications = null;
            AppState.pushedMapNotifications = null;
            AppState.filteredMapNotifications = null;
            AppState.deletedMapNotifications = null;
        }

        // Reset pull counters
        pushPrefsEditor.putString("com.dub.app.vanilla.pull_count_notifications", "0");
        // Pull counters are written as the string "0", not removed, so they always hold a numeric
        // value.
        pushPrefsEditor.putString("com.dub.app.vanilla.pull_count_announcements", "0");

        // Writes the push pref edits asynchronously before the fingerprint edits, which go to a
        // separate file.
        pushPrefsEditor.apply();

        if (clearFingerprint) {
            // Fingerprint keys, including the saved fingerprint login name and password, live in
            // the default shared prefs, not in the push service file.
            final SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor defaultPrefsEditor = defPrefs.edit();
            defaultPrefsEditor.remove("key_fingerprint_enabled");
            defaultPrefsEditor.remove("key_fingerprint_failure");
            defaultPrefsEditor.remove("key_finger_print_login");
            defaultPrefsEditor.remove("com.dub.app.auth_name_finger");
            defaultPrefsEditor.remove("com.dub.app.auth_password_finger");
            defaultPrefsEditor.apply();
        }

        // Reset previously selected campus
        CampusRoleUtils.clearSelectedCampus();

        DeletedCoursesStore.reset();

        // Reset modules if clearFlags is set
        if (clearFlags) {
            ModuleManager.resetAll();
        }
    }

    /**
     * Clear the saved application context.
     * 
     * @param context
     *            The current application context.
     */
    private void clearSavedContext(final Context context) {
        // Saves a null context, which drops the previously stored one.
        AppUtils.saveContext(context, null);
    }

    /** Rebuilds the module settings from the stored campus config. */
    public static void reloadSettings() {
        // Rebuilds the module setup from the stored campus config JSON; when parsing yields null
        // the current modules are left as they are.
        ConfigNode root = ConfigLoadTask.parseConfig(AppState.getValue("com.dub.app.config"));
        if (root != null) {
            ConfigLoadTask.initModules(root);
        }
    }

    /** Clears the state for the current config. */
    public static void clearConfigState() {
        // Stop the push notification service
        MessagingService.stopService();

        // Stops push messaging first, then nulls the config body, URL, name and "use" keys. A
        // caller that wants to keep the campus must read the config name before this call and
        // write it back afterwards, as onActivityResult and the advanced dialog do.
        final AppCache appCache = AppCache.getInstance();
        appCache.putString("com.dub.app.config", null);
        appCache.putString("com.dub.app.config_url", null);
        appCache.putString("com.dub.app.config_name", null);
        appCache.putString("com.dub.app.use", null);
        ItemCache.clear();
        ModuleManager.clearCache();

        NotificationActionCache.resetCache();

        // Empties the dashboard module list and module records kept in AppState.
        AppState.dashboardModules.clear();
        AppState.moduleRecords.clear();

        // Clear cached institution list
        AppState.cachedInstitutionNames = null;
    }

    /**
     * Clear the current authenticated user's cached data.
     */
    public static void clearAccountState() {
        // Clear the authorization
        final Context context = AppContext.appContext;

        // Static, so logout paths can call it without this screen's instance state; it uses the
        // application context from AppContext.
        final AppCache appCache = AppCache.getInstance();
        appCache.putString("com.dub.app.auth_password", null);
        appCache.putString("com.dub.app.auth_response", null);
        appCache.putString("com.dub.app.auto_logout_time", null);

        // Clear Counts fields
        appCache.putString("web_module_financial_aid_count", null);
        appCache.putString("web_module_holds_count", null);
        appCache.putString("com.dub.app.vanilla.push_count_notifications", null);
        appCache.putString("com.dub.app.vanilla.push_direct_count_notifications", null);
        appCache.putString("com.dub.app.vanilla.push_open_count_notifications", null);

        // Drops queued notifications along with the count fields cleared above.
        NotificationQueue.clear();

        // Clear caches
        AppState.moduleCache.clear();
        AppState.sessionCache.clear();
        CourseCache.clear();
        // Marks the app as logged out after its caches are emptied.
        AppState.loggedOut = true;

        ActivityHelper.clearActivities();

        // The password is removed from three places: AppCache above, AppState here, and the
        // Credentials singleton next.
        AppState.removeValue(context, "com.dub.app.auth_password");
        Credentials.getInstance().setPassword(null);
    }

    /**
     * Clear cookies.
     */
    public static void clearCookies() {
        try {
            // From API 21 all cookies are removed and flushed to storage. Older versions wrap the
            // deprecated removal calls in a CookieSyncManager start, stop and sync. Any exception
            // is printed and not rethrown.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(AppContext.appContext);
                cookieSyncMngr.startSync();
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Email feedback.
     */
    private void sendFeedbackEmail() {
        final String[] toArray = { "feedback@support.example" };
        // Builds a mailto SENDTO intent so only mail apps handle it; the subject is the app name
        // followed by " Feedback".
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + toArray[0]));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
        // The body starts with blank lines for the user's text, then a separator with the app
        // name, the version from getAppVersion and the Android release.
        final String emailBody = "\n\n\n\n_________________\nApp Name : " + getString(R.string.app_name)
            + "\nApp Version : " + getAppVersion() + "\nOS: Android " + Build.VERSION.RELEASE;
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        // Always shows a chooser, even when only one mail app is installed.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    @Subscribe
    public void UserPressApplyButtonEvent(final ApplyEvent event) {
        // Acts only when the event names this class's canonical name. It then goes through
        // onBackPressed, so conditions, campus switching and the loading check still apply.
        if (SettingsScreen.class.getCanonicalName().equals(event.targetActivity)) {
            onBackPressed();
        }
    }

    @Override
    public void openSetting(int id) {
        // Builds a throwaway View carrying the id and passes it to onClick, so settings opened by
        // the presenter take the same path as real clicks.
        View view = new View(getBaseContext());
        view.setId(id);
        onClick(view);
    }

    @Override
    public void removeItem(ListRow listRow) {
        // Relies on setSections always installing a RowAdapter, since the cast would fail for any
        // other adapter.
        if ((recyclerView != null)) {
            ((RowAdapter) recyclerView.getAdapter()).getItemRemover().removeRow(listRow);
        }
    }

    @Override
    public void setSections(List<? extends ListSection> items) {
        if (recyclerView != null) {
            // Each call builds a new RowAdapter over the sections with the shared holder factory.
            // Passing false swaps adapters without recycling the existing views first.
            recyclerView.swapAdapter(new RowAdapter(items, recyclerAdapter), false);
        }
    }

    @Override
    public void setDetailTitle(String title) {
        // The header title view is assumed present; unlike the subtitle it has no null check. Size
        // comes from a pixel dimension, hence COMPLEX_UNIT_PX.
        TextView titleTextView = ((TextView) findViewById(R.id.settings_header_title));
        titleTextView.setTextColor(Style.getTextBannerColor(this));
        titleTextView.setText(title);
        titleTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.module_management_recycler_child_size));
    }

    @Override
    public void setDetailSubtitle(String subtitle) {
        TextView subtitleView = (TextView) findViewById(R.id.settings_header_subtitle);
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            // Hides the subtitle when the text is empty or null and shows it otherwise.
            subtitleView.setVisibility(StringUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Nesting counter. Two overlapping loads go 1, then 2, then back to 1 (show is called
        // again on the already visible dialog), then 0 hides it, so the dialog stays up until both
        // finish.
        loadingCount += loading ? 1 : -1;

        if (loadingCount == 1) {
            showLoadingDialog();
        } else if(loadingCount == 0){
            hideLoadingDialog();
        }
    }

    @Override
    public void showModuleDetails(String name) {
        // The module name and a tablet flag are put on this activity's intent rather than on
        // fragment arguments, before the details fragment replaces the container.
        getIntent().putExtra("MODULE_DETAILS_KEY", name);
        getIntent().putExtra("MODULE_DETAILS_IS_TABLET_KEY", true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new ModuleDetailsFragment(), classTag)
                .commit();
    }

    @Override
    public boolean isLoadingInProgress() {
        // onBackPressed reads this to refuse finishing while any load is counted.
        return loadingCount != 0;
    }

    @Override
    public void setScreenTitle(final String title) {
        ((TextView) findViewById(R.id.header_title_id)).setText(title);
    }

    @Subscribe
    public void initMultiCampus(final CampusInitEvent data) {
        // Runs as a bus subscriber and is also called directly from onCreate. It reads the
        // selected campus, then the institution config from the AppState cache or from parsed
        // stored JSON.
        campusName = CampusRoleUtils.getSelectedCampusName();
        ConfigNode config = AppState.cachedInstitutionConfig;
        // When nothing is cached and the stored string is empty, institutionConfig keeps whatever
        // value it already had.
        if (config == null) {
            String configCache = AppState.getValue("com.dub.app.institution_config");
            if (!StringUtils.isEmpty(configCache)) {
                config = ConfigLoadTask.parseConfig(configCache);
                AppState.cachedInstitutionConfig = config;
                institutionConfig = config;
            }
        } else {
            institutionConfig = config;
        }

        if (institutionConfig != null) {
            // Removes the excluded institutions, then sorts the remaining keys by display name so
            // the lookup in switchToSelectedCampus scans them in that order.
            List<String> filteredNames = new ArrayList<String>(Arrays.asList(institutionConfig.getKeys()));
            for (String exclude : InstitutionsScreen.excludedNames) {
                if (filteredNames.contains(exclude)) {
                    filteredNames.remove(exclude);
                }
            }
            institutionNames = new String[filteredNames.size()];
            institutionNames = filteredNames.toArray(institutionNames);

            // Sort
            Arrays.sort(institutionNames, new SettingsScreen.InstitutionNameComparator(institutionConfig));
        }
    }

    /**
     * Get the app version.
     * 
     * @return The app version name, defaults to 0.0.0 if not available.
     */
    public String getAppVersion() {
        try {
            // Reads versionName for this package; a missing package is printed and "0.0.0"
            // returned, so the feedback body always has a version.
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ThrowableExtension.printStackTrace(ex);
            return "0.0.0";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        view.getId();
    }

    @Override
    public void showModuleManagement() {
        // Every in-screen sub-page replaces the same container with the same tag, so only one
        // sub-fragment is held there at a time.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new PhoneBasedFragment(), classTag)
                .commit();
    }

    @Override
    public void showNotificationSettings() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new NotificationsManagementFragment(), classTag)
                .commit();
    }

    @Override
    public void showChatSettings() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new ChatSettingFragment(), classTag)
                .commit();
    }

    @Override
    public void showHiddenChannels() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new ChatHiddenChannelMgmtFragment(), classTag)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Returning from the store restarts the presenter, presumably so its rate row is evaluated
        // again; without a presenter the rate button is hidden directly.
        if (requestCode == rateAppRequestCode) {
            if (presenter != null) {
                presenter.start();
            } else {
                findViewById(R.id.settings_RateApp_custom_button_id).setVisibility(View.GONE);
            }
        } else if (requestCode == 10011) {
            // Module management results: 20022 reports 3, clears the current activity reference
            // and drops the stored local icon list; 40044 refreshes modules and reports 8; any
            // other code reports 7 only if a default-module change was seen.
            if (resultCode == 20022){
                setResultCode(3);
                AppState.currentActivity = null;

                AppCache.getInstance().remove("com.dub.app.vanilla.local_icon_modules");
            }
            else if (resultCode == 40044) {
                ModuleManager.refreshModules();
                setResultCode(8);
            }else if (defaultModuleChanged) {
                setResultCode(7);
            }
        } else if (requestCode == 6) {
            // Request 6 runs the same local logout as the non-SSO branch of onLogoutEvent (result
            // 6, cookies, account state, SSO flag, LoggedOutEvent) but leaves the screen open.
            presenter.stop();

            setResultCode(6);

            clearCookies();
            clearAccountState();

            // Ensure ssoInProgress is false
            AppState.ssoInProgress = false;

            // Send logout event
            EventBus.getDefault().post(new LoggedOutEvent());
        } else if (resultCode == 1000) {
            // Matched on result code 1000 whatever the request code; the colour chooser is started
            // with request 1000. Nothing happens unless the returned intent has "reset" set to
            // true.
            if (intent.getBooleanExtra("reset", false)) {
                setResultCode(3);

                // Saved before the clears because clearConfigState nulls it; it is written back
                // afterwards together with the URL from the intent.
                final String campus = AppCache.getInstance().getString("com.dub.app.config_name");
                // clearSessionData must run before clearConfigState, because its institution icon
                // sweep needs the config name still stored. clearAppState(true, false, true) then
                // resets modules and fingerprint prefs but leaves the map notification prefs.
                clearSessionData();
                clearConfigState();
                clearAppState(true, false, true);

                // Restore the selected campus
                AppCache.getInstance().putString("com.dub.app.config_name", campus);

                final String url = intent.getStringExtra("url");
                AppCache.getInstance().putString("com.dub.app.config_url", url);
                finish();
            }
        } else {
            // Any other request and result pair goes to the base activity.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Any satisfied condition (the presenter is registered as one in onCreate) consumes the
        // back press entirely.
        if (!conditions.isEmpty()) {
            for (Condition condition : conditions) {
                if (condition.isSatisfied()) {
                    return;
                }
            }
        }
        if (!isFinishing()) {
            // A pending campus change replaces finishing with the switch; if the switch finds no
            // URL the screen stays open.
            if (campusChanged) {
                switchToSelectedCampus();
            } else if (!isLoadingInProgress()) {
                // A back press while loads are counted is ignored rather than finishing mid-load.
                finish();
            }
        }
    }

    @Subscribe
    public void onCampusNameChanged(final RoleViewHolder.SelectionEvent data) {
        // Remember the new selected campus name
        campusChanged = true;
        // Takes the label of the selected row as the campus name; it is only acted on at back or
        // reset.
        campusName = data.item.label;
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.settings_RateApp_custom_button_id:
                // Needs a store id longer than 4 characters; a shorter or empty one does nothing.
                // The market URI is tried first and tracked as RateApp; if starting it throws, the
                // web store page for the same id is opened instead and not tracked.
                final String rateAppUrl = AppState2.StoreConfig.getConfig().getValue("androidStoreUrl");
                if (StringUtils.isEmpty(rateAppUrl) || (rateAppUrl.length() <= 4)) {
                    break;
                }

                try {
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + rateAppUrl));
                    startActivityForResult(marketIntent, rateAppRequestCode);
                    EventTracker.getInstance().trackEventName("RateApp");
                } catch (Exception e) {
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + rateAppUrl));
                    startActivityForResult(marketIntent, rateAppRequestCode);
                }

                // SSO is disabled after either launch.
                SsoHelper.setEnabled(false);
                break;
            case R.id.settings_feedback_custom_button_id:
                sendFeedbackEmail();
                break;
            case R.id.settings_email_custom_button_id:
                intent = new Intent(this, EmailSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_NotificationsMgm_custom_button_id:
                intent = new Intent(this, NotificationManagementScreen.class);
                // Notification management opens without an "all" option and without the tutorial.
                intent.putExtra("com.dub.app.selector_skip_all_option", true);
                intent.putExtra("extra_tutorial", false);
                startActivity(intent);
                break;
            case R.id.settings_ModuleMgm_custom_button_id:
                intent = new Intent(this, ModuleManagementScreen.class);
                // Passes the campus only when one is set; the outcome comes back under request
                // 10011 and is handled in onActivityResult.
                if(!StringUtils.isEmpty(campusName)) {
                    intent.putExtra("com.dub.app.map_campus_selected", campusName);
                }
                startActivityForResult(intent, 10011);

                // Logged under the name "NotificationManagement" although this case opens module
                // management.
                EventTracker.getInstance().trackEventName("NotificationManagement");
                break;
            case R.id.settings_chat_container_id:
                intent = new Intent(this, ChatSettingsActivity.class);
                intent.putExtra("com.dub.app.selector_skip_all_option", true);
                intent.putExtra("extra_tutorial", false);
                startActivity(intent);
                EventTracker.getInstance().trackEventName("Chat Settings");
                break;
            case R.id.settings_reset_id:
                // Yes runs resetConfirmListener, which checks that the dialog is this resetDialog.
                resetDialog = DialogFactory.createDialog(this,
                        getString(R.string.reset_warning),
                        getString(R.string.yes), getString(R.string.no),
                        resetConfirmListener,
                        "Warning");
                resetDialog.show();

                // Remove the minimum height of the custom panel
                final Window window = resetDialog.getWindow();
                // The window and the custom panel can be absent; when present, the custom panel's
                // parent has its minimum height set to 0 so the warning dialog does not keep empty
                // space.
                if (window != null) {
                    final View viewCustom = window.findViewById(android.R.id.custom);
                    if(viewCustom != null) {
                        ((View) viewCustom.getParent()).setMinimumHeight(0);
                    }
                }

                break;
            case R.id.rlFingerPrintAuth:
                FingerPrintActivity.start(this);
                break;
            case R.id.popup_list_item_id:
                // Closes the popup first. A row tagged with the "advanced" string opens the config
                // URL input dialog; any other row toggles Constants.initialized.
                if (widget.isShowing()) {
                    widget.dismiss();
                }
                String contentDescription = (String) view.getTag();
                if (getString(R.string.advanced).equals(contentDescription)) {
                    configDialog = DialogFactory.createInputDialog(this, getString(R.string.ok), getString(R.string.cancel), advancedConfirmListener);
                    configDialog.show();
                } else {
                    Constants.initialized = !Constants.initialized;
                }
                break;
            case R.id.header_title_id:
                // Tap counting: the first tap (previous time -1) gives 1, a tap within 1000 ms of
                // the last adds one, and a slower tap restarts at 1. Taps at 0, 400 and 900 ms
                // reach 3 and open the chooser, while taps at 0 and 1500 ms stay at 1.
                titleTapCount = (lastTitleTapTime == -1) || ((System.currentTimeMillis() - lastTitleTapTime) < 1000)
                        ? titleTapCount + 1 : 1;
                lastTitleTapTime = (titleTapCount == 0) ? -1 : System.currentTimeMillis();

                if (titleTapCount == 3) {
                    // Open the color chooser
                    Intent colorIntent = new Intent(this, ColorChooser.class);
                    // Started with request 1000; a chooser result of 1000 carrying "reset" is
                    // handled in onActivityResult. Both counters are reset so the next tap starts
                    // over.
                    startActivityForResult(colorIntent, 1000);
                    titleTapCount = 0;
                    lastTitleTapTime = -1;
                }
                break;
            case R.id.tablet_modal_frame:
                // Calls the base finish directly, skipping the conditions, campus switch and
                // loading check in onBackPressed.
                super.finish();
                break;
            case R.id.settings_institution_container_id:
                break;
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                // Both header back controls go through onBackPressed so the same checks apply.
                onBackPressed();
                break;
            case R.id.header_overflow_view_id:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the tracking source inherited from the base activity.
        source = EventTracker.settingsEvent;

        setContentView(R.layout.screen_settings);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        if (recyclerView != null) {
            DefaultAdapterFactory adapterFactory;
            // A layout without the guideline view is treated as phone: the phone presenter with
            // plain settings holders. Otherwise the tablet presenter is used with selectable
            // holders.
            if (findViewById(R.id.guideline2) == null ){
                presenter = new PhoneSettingsPresenter(this, new FingerprintLoginChecker(this),
                        new ReviewAppChecker(this), this);
                adapterFactory =  new DefaultAdapterFactory(new LayoutViewHolderFactory(getLayoutInflater()),
                        new SettingsViewHolderFactory(getLayoutInflater()));
            } else {
                presenter = new TabletSettingsPresenterImpl(this, new FingerprintLoginChecker(this),
                        new ReviewAppChecker(this), this);
                adapterFactory = new DefaultAdapterFactory(new LayoutViewHolderFactory(getLayoutInflater()),
                        new SelectableSettingsViewHolderFactory(getLayoutInflater()));
            }

            recyclerAdapter = adapterFactory;
            // The presenter observes this lifecycle, so its start and stop follow the activity;
            // onDestroy removes the observer again.
            getLifecycle().addObserver(presenter);

            if (savedInstanceState != null) {
                // Restores presenter state saved in onSaveInstanceState before the header and
                // click wiring use it.
                presenter.restoreState(savedInstanceState);
            }

            // The presenter is the header's click handler and a back-press condition, so it can
            // intercept navigation while a sub-page is open.
            setupHeader(getString(R.string.settings), getString(R.string.close), presenter);
            findViewById(R.id.header_title_id).setOnClickListener(presenter);
            addCondition(presenter);

            // Registered only when the recycler exists; onDestroy unregisters in all cases through
            // the same safe helper.
            EventBusHelper.registerSafely(this);

            recyclerView.addItemDecoration(new ItemDividerDecoration.Builder(this)
                    .setDrawable(R.drawable.module_management_divider)
                    .build());

            // Load the campus list if a campus config is set
            if (AppCache.getInstance().getString("com.dub.app.config_name") != null) {
                // Calls the subscriber directly to load the campus list, but only when a campus
                // config name is stored.
                initMultiCampus(new CampusInitEvent());
            }
        }
    }

    @Subscribe
    public void onDefaultModuleChanged(final RefreshEvent event) {
        // Remembered for the module management result; it is reported at once only if a presenter
        // exists.
        defaultModuleChanged = true;

        if (presenter != null) {
            setResultCode(7);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Device state is cleared only for a tablet launch, after the base onDestroy has run.
        if (DeviceUtil.isTablet(this)
                && DeviceUtil.isTabletLaunch(getIntent())) {
            DeviceUtil.getInstance().clearState();
        }

        EventBusHelper.unregisterSafely(this);
        
        if (presenter != null) {
            getLifecycle().removeObserver(presenter);
        }
    }

    @Subscribe
    public void onEmailEnableChangedEvent(EmailModel event) {
        if (isFinishing()) {
            return;
        }

        if (recyclerView == null) {
            return;
        }

        // Walks the adapter positions looking for a bound holder whose item is the email row.
        // Positions without a bound view return null and are skipped, so the subtitle is only
        // updated when the row has a view.
        int itemCount = ((RowAdapter) recyclerView.getAdapter()).getItemCount();

        for (int i = 0; i < itemCount; i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof SettingsItemViewHolder) {
                SettingsItemViewHolder itemViewHolder = (SettingsItemViewHolder) viewHolder;
                SettingsItem item = itemViewHolder.item;

                if (item.labelResId == R.string.email) {
                    // Sets the subtitle to the reason email is disabled, updates the visible view
                    // directly, then refreshes the list and stops scanning.
                    item.subtitle = EmailPrefs.getDisabledReason(this);
                    ((SettingsItemViewHolder) viewHolder).subtitleView.setText(item.subtitle);
                    this.refreshItems();
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(final LogoutEvent logoutEvent) {
        if (isFinishing()) {
            return;
        }

        // Returns without action when logout is not allowed or the screen is closing.
        if (!CommonUtil.canLogout()) {
            return;
        }

        // With a session config that has an SSO URL, logout goes to the web: custom tabs when web
        // login is available, otherwise a LogoutTask. LoggedOutEvent is then posted and the method
        // returns without clearing local account state.
        if (AppState2.sessionManager.getConfig() != null) {
            if (!StringUtils.isEmpty(AppState2.sessionManager.getConfig().getValue("ssoUrl"))) {
                AppState.ssoInProgress = true;
                if (AppUtils.isWebLoginAvailable(this)) {
                    if (presenter != null) {
                        presenter.stop();
                    }

                    WebLoginCustomTabsActivity.launch(this, false);
                    AppState.ssoInProgress = false;
                } else {
                    new AbstractScreen.LogoutTask(this).execute();
                }

                EventBus.getDefault().post(new LoggedOutEvent());

                return;
            }

            // Without an SSO URL the logout is local: result 6, cookies and account cleared, SSO
            // flag reset, LoggedOutEvent posted, then finish. With no session config at all
            // nothing happens.
            setResultCode(6);

            clearCookies();
            clearAccountState();

            // Ensure ssoInProgress is false
            AppState.ssoInProgress = false;

            // Send logout event
            EventBus.getDefault().post(new LoggedOutEvent());
            finish();
        }
    }

    /**
     * Cancel dialogs if we get paused.
     */
    @Override
    protected void onPause() {
        // Dismisses the config dialog when the activity pauses without finishing, so it is not
        // left showing; the field itself is not cleared here.
        if (!isFinishing() && (configDialog != null)) {
            configDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            // Pairs with restoreState in onCreate so presenter state survives recreation.
            presenter.saveState(outState);
        }
    }

    /**
     * Acts only for the current configDialog. On OK it saves the campus name, clears session,
     * config and app state (modules reset, map notifications kept, fingerprint cleared), restores
     * the name, stores the typed URL, reports 3 and finishes. Any button leaves configDialog null
     * afterwards.
     */
    private android.content.DialogInterface.OnClickListener advancedConfirmListener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Check AlertDialog
            if (dialog.equals(configDialog)) {
                configDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Reset the app state and store the entered config url
                    String prevName = AppCache.getInstance().getString("com.dub.app.config_name");

                    clearSessionData();
                    clearConfigState();
                    clearAppState(true, false, true);

                    // The input field is read after dismiss, from the same dialog's view tree; the
                    // name is saved before clearing because clearConfigState nulls it.
                    final EditText edittext = (EditText) configDialog.findViewById(R.id.dialog_editor_id);
                    AppCache.getInstance().putString("com.dub.app.config_name", prevName);
                    AppCache.getInstance().putString("com.dub.app.config_url", edittext.getText().toString());

                    setResultCode(3);
                    finish();
                }
                configDialog = null;
            }
        }
    };


    /**
     * Orders institution keys by each child's displayName, ignoring case. A missing name is
     * treated as "0000", so it sorts ahead of names that start with letters or higher digits.
     */
    public static class InstitutionNameComparator implements Comparator {
        private ConfigNode config;

        public InstitutionNameComparator(ConfigNode config) {
            this.config = config;
        }

        public int compareNames(final String key1, final String key2) {
            // Assumes both keys are children of the config; a missing child would throw from
            // getValue.
            final ConfigNode conf1 = config.getChild(key1);
            final ConfigNode conf2 = config.getChild(key2);

            String pName1 = conf1.getValue("displayName");
            String pName2 = conf2.getValue("displayName");

            if (pName1 == null) {
                pName1 = "0000";
            }
            if (pName2 == null) {
                pName2 = "0000";
            }
            return pName1.compareToIgnoreCase(pName2);
        }

        @Override
        public int compare(Object x, Object y) {
            // Raw Comparator: both objects are cast to String, so only institution key arrays can
            // be sorted with it.
            return compareNames((String) x, (String) y);
        }
    }

    @Override
    public void showPushNotificationSettings() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new ChatNotificationsMgmtFragment(), classTag)
                .commit();
    }

    @Override
    public void showBlockedMembers() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new ChatBlockedMembersMgmtFragment(), classTag)
                .commit();
    }

    @Override
    public void showInstitutionSelection() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new CommonSearchFragment(), classTag)
                .commitAllowingStateLoss();
    }

    @Override
    public void refreshItems() {
        if (recyclerView != null) {
            // Rebinds every row without structural change events.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Forwards to the two-argument form with no options bundle.
        super.startActivity(intent, null);
    }

    @Override
    public void hideInstitutionSelection() {
        // Removes the fragment found by the shared tag, whichever sub-page was placed last.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(classTag);
        getSupportFragmentManager().
               beginTransaction()
                .remove(fragment)
                .commit();
    }

    /**
     * Acts only for the current resetDialog. With a pending campus change Yes switches campus
     * instead of resetting. Otherwise it clears session data and app state (modules are not reset
     * here, but clearSessionData has already reset them; map notifications and fingerprint are
     * cleared), closes the image fetcher, reports 3, reactivates chat and finishes. Config state
     * is kept, unlike the advanced path.
     */
    private final DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Check AlertDialog
            if (dialog.equals(resetDialog)) {
                resetDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (campusChanged) {
                        // Switch to selected campus and exit
                        switchToSelectedCampus();
                    } else {
                        // Reset the app state
                        clearSessionData();
                        clearAppState(false, true, true);
                        if (ImageGridFragment.imageFetcher != null) {
                            // The shared image fetcher is closed and nulled so a later screen
                            // creates a fresh one.
                            ImageGridFragment.imageFetcher.close();
                            ImageGridFragment.imageFetcher = null;
                        }

                        setResultCode(3);

                        if (DeviceUtil.isTablet(SettingsScreen.this)) {
                            // clearSessionData has already set this flag, so it is always true
                            // here whether or not the device is a tablet.
                            AppState.needsRestart = true;
                        }

                        // Reset ChatManager
                        ChatManager.setActive(true);

                        finish();
                    }
                }
                // Cleared for any button, so a later reset builds a new dialog.
                resetDialog = null;
            }
        }
    };
}
