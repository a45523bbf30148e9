/*
 * Runs the app's home screen: it shows module tiles either as pages of a grid in a ViewPager or as
 * a ListView, opens modules when they are tapped, and keeps badges and the dashboard and
 * notification icons current. onCreate builds the header, footer and layout from the home config
 * and starts ModuleListTask. onResume first handles deep links, push extras, pending module links
 * or a saved pendingIntent, and otherwise refreshes the adapters and runs refreshAllData. Private
 * targets are parked in the static pendingIntent while the user logs in, and are launched when the
 * login screens come back through onActivityResult with request codes 2 or 5. Badge counts are
 * computed on the shared thread pool and applied on the main thread, and event-bus events received
 * between onStart and onDestroy trigger recounts and list refreshes.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.ModuleIds;
import ca.torvotix.ProfileUpdater;
import ca.torvotix.Style;
import ca.torvotix.common.BadgeCountManager;
import ca.torvotix.common.BookstoreAlerts;
import ca.torvotix.common.ModuleLauncher;
import ca.torvotix.common.PushHelper;
import ca.torvotix.common.SsoHelper;
import ca.torvotix.common.events.AlertsUpdatedEvent;
import ca.torvotix.common.events.BadgeCountChangedEvent;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.helpers.DeepLinkHelper;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.ItemCache;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.ModuleProvider;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.common.routing.ScreenRouter;
import ca.torvotix.comparators.ItemComparator;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.AlertFeed;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;
import ca.torvotix.naitmobileprod.ui.fragments.HomeFragment;
import ca.torvotix.tasks.AccountTasks;
import ca.torvotix.tasks.AlertsTask;
import ca.torvotix.tasks.AnnouncementsTask;
import ca.torvotix.tasks.AssignmentsTask;
import ca.torvotix.tasks.BadgesTask;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.tasks.DiscussionsLoadTask;
import ca.torvotix.tasks.DiscussionsTask;
import ca.torvotix.tasks.GradesLoadTask;
import ca.torvotix.tasks.HomeTask;
import ca.torvotix.tasks.UrlFetchTask;
import ca.torvotix.tasks.VersionCheckTask;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.BackgroundLayout;
import ca.torvotix.widgets.BadgeView;
import ca.torvotix.widgets.DefaultPageIndicator;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.PopupMenuWindow;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.BannerResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.mobile.sdk.model.LogoutResult;
import com.c.a.model.ResultData;
import com.app.notifications.AuthKeys;
import com.app.notifications.ConfigKeys;
import com.core.app.modules.DashboardKeys;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the single click listener for the header, the footer, the tiles and the overflow
 * popup. Any dialog that uses this activity as its dismiss listener finishes the screen, and
 * Refreshable.refresh starts a badge recount.
 */
public class HomeScreen extends FragmentActivity 
	implements View.OnClickListener, DialogInterface.OnDismissListener, Refreshable {	
    
	/**
	 * Static, so it is shared by every instance. onActivityResult sets it after a login whose
	 * pending intent carried the courses icon. refreshDashboardItems consumes it once, skipping
	 * one refresh and clearing the flag. onCreate resets it.
	 */
	private static boolean skipNextRefresh = false;
	/**
	 * Static and kept across instances. onCreate sets it to the list when the chosen layout string
	 * contains "List" and to the pager when it contains "Grid". A null value or any other string
	 * keeps whatever an earlier instance chose, and the default is the pager.
	 */
	private static int homeLayoutId = R.id.home_pager_id;
	/**
	 * Option menu ids. Settings is added in onCreateOptionsMenu, and logout is added or removed on
	 * every onPrepareOptionsMenu depending on authentication.
	 */
	private static final int MENU_SETTINGS = 100;
    private static final int MENU_LOGOUT = 200;    
	/**
	 * Screen to open once a login finishes. openModule, openWebModule, openDashboard,
	 * openNotifications and result 401 set it. It is launched and cleared in onActivityResult for
	 * request codes 2 and 5, or in onResume once the user is authenticated.
	 */
	public static Intent pendingIntent = null;
	/**
	 * Recomputed in every onCreate. It is true only when both background-image config values are
	 * present and neither equals "false".
	 */
	public static boolean backgroundImageEnabled = false;
		
	private DefaultPageIndicator pageIndicator;
	private ViewPager viewPager;
	private Button loginButton;
	/**
	 * Created afresh on each showOverflowMenu call. onClick dismisses it before acting on a popup
	 * item, so a popup click depends on the menu having been shown.
	 */
	private PopupMenuWindow overflowMenu;
	/**
	 * Last view passed to onClick. onWindowFocusChanged brings it to the front and requests focus
	 * for it whenever the window regains focus.
	 */
	private View focusedView;
	/**
	 * Confirmation dialog from logout. The listener acts only when the dialog it receives equals
	 * this field, and onPause dismisses it.
	 */
	private Dialog logoutDialog;
	
	
	/**
	 * Non-null only in grid mode. Several methods use a null value to decide they are in list
	 * mode.
	 */
	public  ModulePagerAdapter pagerAdapter;
	
	/**
	 * Always looked up and made visible in onCreate, even in grid mode. List-mode branches also
	 * require it to be a ListView.
	 */
	public  ViewGroup listContainer;	
	/**
	 * Dispatches modules whose names start with "App Module". The callback passed in ignores the
	 * intent it receives.
	 */
	ModuleLauncher moduleDispatcher = new ModuleLauncher(this, intent -> {});
	/**
	 * Screen name tracked by onResume, only on the default path where no deep link, push, module
	 * link or pending intent was handled.
	 */
	private String pendingScreenName = "";
	
	
	/**
	 * Should show / hide the "Announcements" dashboard if the user is authenticated
	 */
	private boolean shouldShowAnnouncements(){
	    // All four conditions must hold: the AuthKeys flag, a profile value "announcementsvisible"
	    // that is present and not "false" (ignoring case, so any other text counts as on), an
	    // AuthKeys node in the home moduleList, and an authenticated user.
	    // updateNotificationBadges uses the result to add the alert count.
	    boolean show = false;
	    if ( AppState2.hasFlag(AuthKeys.type, AuthKeys.id) ) {
	        String isVisible = AppState2.profileHolder.get() == null ? null : AppState2.profileHolder.get()
	            .getValue("announcementsvisible");
	        boolean isConfigured = (isVisible != null && !isVisible.equalsIgnoreCase("false"));
	        if ( AppState2.homeConfig != null) {
	            ConfigNode homeProfile = AppState2.homeConfig.get();
	            if (homeProfile != null) {
	                ConfigNode module = AppState2.findNode(homeProfile.getChild("moduleList"), 
	                        AuthKeys.type, AuthKeys.id);
	                if (module != null && isConfigured && CommonUtil.isAuthenticated() ) {
	                   show = true;
	                }
	            }
	        }
	    }
	    return show;
	}
		
	/**
	 * Gates the notification icon setup in onCreate, the AlertsTask in refreshAllData, and
	 * notification badge counting.
	 */
	private boolean hasNotificationsAccess() {
		return CommonUtil.canReceiveNotifications();
	}
	
	/**
	 * Shown only while the activity is alive. The positive button opens the market listing for
	 * Main.packageName. The negative button postpones the reminder by a week. The dialog is styled
	 * after show() is called.
	 */
	private void showUpgradeDialog() {
		if (getApplicationContext() != null && !isFinishing()) {
			Dialog upgradeDialog = DialogFactory.create(HomeScreen.this, 
				getString(R.string.upgrade_app_now), 
		        getString(R.string.ok), 
		        getString(R.string.reminder_upgrade_app_later), 
		        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		            	switch (which) {
		                    case DialogInterface.BUTTON_POSITIVE:
		                        Intent intent = new Intent(Intent.ACTION_VIEW, 
		                        	Uri.parse("market://details?id=" + Main.packageName));
		                        
		                        startActivity(intent);
		                    	dialog.dismiss();
		                        break;
		                    case DialogInterface.BUTTON_NEGATIVE:
		                    	postponeUpgradeReminder(); 
		                    	dialog.dismiss();
		                        break;
		                    default:
		                    	break;
		                }
		            }
		        }
		    );
			upgradeDialog.show();
			DialogFactory.styleDialog(upgradeDialog);
		}
	}	
	
	private void postponeUpgradeReminder() {
		// 1000*60*60*24*7 is 604,800,000 ms, which is seven days. The product fits in an int
		// before it is added to the long current time.
		long nextAppear = System.currentTimeMillis() + (1000*60*60*24*7);
        getSharedPreferences("update_pref", 0)
        	.edit()
        	.putLong("nextAppear", nextAppear)
        	.apply();
	}
	
	private boolean isUpgradeReminderDue() {
		// With nothing stored, the default is the current time, so the comparison passes and the
		// first check is always due.
		long nextAppear = getSharedPreferences("update_pref", 0).getLong("nextAppear", System.currentTimeMillis());
		if (System.currentTimeMillis() >= nextAppear)
			return true;
		return false;
	}

	private boolean isDashboardEnabled() {
		
		// Without a widget config the dashboard is off, whatever the flags say.
		ConfigNode widgetConfig = AppState2.widgetConfig.get();
		if (widgetConfig == null) return false;
		
		boolean hasDashboardConfig = AppState2.hasFlag(DashboardKeys.type, DashboardKeys.id);
		
		Module module = AppState.modules.get("Dashboard");
		// A missing Dashboard module record counts as enabled. Only a record that exists and is
		// disabled hides the dashboard.
		boolean hasModule = (module != null) ? module.isEnabled() : true;
		
		return (hasDashboardConfig && hasModule);
	}
	
	/**
	 * Requires the dashboard to be enabled, notification access, and a
	 * "notificationsWidgetVisible" value that is present and not "false".
	 */
	private boolean isNotificationsWidgetVisible() {
		if (!isDashboardEnabled()) 
			return false;
		
		if (AppState2.widgetConfig.get() == null)
			return false;
		
		String notificationsVisible = (AppState2.widgetConfig.get() == null ? null : 
			AppState2.widgetConfig.get().getValue("notificationsWidgetVisible"));
		
		if ( hasNotificationsAccess()) {
		    boolean isConfigured = (notificationsVisible != null && !notificationsVisible.equalsIgnoreCase("false"));
			return isConfigured;
		} 
		
		return false;
	}
	
	/**
	 * Requires the dashboard to be enabled, the AuthKeys flag, and a "coursesWidgetVisible" value
	 * that is present and not "false". Unlike the notifications widget, it does not need
	 * notification access.
	 */
	private boolean isCoursesWidgetVisible() {		
		
		if (!isDashboardEnabled()) 
			return false;
		
		if (AppState2.widgetConfig.get() == null) 
			return false;
		
		String coursesVisible = (AppState2.widgetConfig.get() == null ? null : 
			AppState2.widgetConfig.get().getValue("coursesWidgetVisible"));
		
		{
		    boolean isConfigured = 
		        (coursesVisible != null && !coursesVisible.equalsIgnoreCase("false"));
			return (AppState2.hasFlag(AuthKeys.type, AuthKeys.id) && isConfigured);
		} 
	}
	
	/**
	 * Runs only for a logged-in user (a profile plus a stored password) whose profile url is not
	 * blank. Courses load first. Only after onPostExecute delivers them, and only if the user is
	 * authorized and CourseCache is not still loading, does it start one detail task per dashboard
	 * item. The task is picked by the item's title, compared ignoring case against the
	 * assignments, grades, discussions or announcements string. Items with other titles start
	 * nothing, and duplicate titles start duplicate tasks.
	 */
	private void refreshDashboardItems() 
	{
		// The skip flag is consumed, so only the first call after it was set returns early.
		if (skipNextRefresh) {
			skipNextRefresh = false;
			return;
		}
			
		if (AppState2.profileHolder.get() != null && !StringUtils
				.isBlank(AppCache.getInstance()
					.get("com.dub.app.auth_password"))) {
		
			final String url = AppState2.profileHolder.get()
				.getValue("url");
		
			if ( !StringUtils.isBlank(url)) {
				
				final boolean authorized = AppState2.hasFlag(AuthKeys.type, AuthKeys.id);
				
				// The dashboard list is filled only while it is empty and the user is authorized.
				// An unauthorized user leaves it empty, so no detail tasks start.
				if (authorized && DashboardScreen.dashboardItems.isEmpty()) 
					DashboardScreen.populateDashboardItems(this);
								
				CoursesLoadTask courseLoadTask = 
					new CoursesLoadTask(this, url, true, false) {
	
					protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> coursesBySection) {
						
						// The activity may have finished while the courses were loading. In that
						// case the results are dropped.
						if (getApplicationContext() != null && !isFinishing()) { 
							
							if (authorized && !CourseCache.isLoading()) {	
							
								for (CourseListItem item : DashboardScreen.dashboardItems) {	
									if (item.title
										.equalsIgnoreCase(getString(R.string.assignments))) {
										new AssignmentsTask(HomeScreen.this, url, true, 
											true, "descending", HomeScreen.this)
												.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
									        (Void)null);
									} else if (item.title.equalsIgnoreCase(getString(R.string.grades))) {
										new GradesLoadTask(HomeScreen.this, url, true, true, 
											"descending", HomeScreen.this)
											.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
											(Void)null);
										
									} else if (item.title.equalsIgnoreCase(getString(R.string.discussions))) {
										// AppState.discussionsV2 selects which of the two
										// discussion loaders runs. Both get the same url, flags,
										// sort order and refresh target.
										if (AppState.discussionsV2)
											new DiscussionsLoadTask(HomeScreen.this, url, 
												true, true, "descending", 
												HomeScreen.this)
												.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
												(Void)null);
										else
											new DiscussionsTask(HomeScreen.this, url, true, 
												true, "descending", 
												HomeScreen.this)
												.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
												(Void)null);	
									} else if (item.title
											.equalsIgnoreCase(getString(R.string.announcements))) {
										new AnnouncementsTask(HomeScreen.this, url, true, true, 
											"descending", HomeScreen.this)
												.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
												(Void)null);
										
									}
								}
							}
						}
					}

					// Hands the raw task result, cast to the section map, to onCoursesLoaded. The
					// superclass onPostExecute is not called.
					@Override
					protected void onPostExecute(Object result) {
						onCoursesLoaded((Map) result);
					}
				};
				
				// run in parallel 
				courseLoadTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
			}
		}		
	}
		
	/**
	 * Runs at the end of onCreate. At most one branch runs, in this priority: bookstore alert,
	 * SSO, push setup, update check. Each needs AppState.resumePending. The bookstore and SSO
	 * branches clear that flag, but the push and update branches leave it set. Any exception is
	 * printed and swallowed, so onCreate still finishes.
	 */
	private void runStartupTasks() {
	    try {
    		if ( AppState.resumePending  
    				&& BookstoreAlerts.shouldShowBookAlert(this) ) {
                AppState.resumePending = false;
                BookstoreAlerts.showBuyBooksAlert(this);
    		} else if (AppState.resumePending && SsoHelper.isAvailable(this)) { 
    			AppState.resumePending = false;
    			SsoHelper.start(this);
    		} else if (AppState.resumePending && PushHelper.isAvailable(this) && PushHelper.isEnabled()) {
    			PushHelper.start(this);
    		} else if (AppState.resumePending) {    			
    			checkAppUpdate();
    		}
	    } catch (Exception e) {
	        ThrowableExtension.printStackTrace(e);
	    }
	}
	
	/**
	 * Uses the same two-stage pattern as refreshDashboardItems, but picks detail tasks from
	 * ActivityHelper's has-checks instead of dashboard titles, so each kind starts at most once
	 * per call. It is called when the dashboard is off but the user is logged in.
	 */
	private void loadModuleData() {
	    
	    if ( AppState2.profileHolder.get() != null && !StringUtils.isBlank(AppCache.getInstance()
	            .get("com.dub.app.auth_password"))) {
            
            final String url = AppState2.profileHolder.get().getValue("url");
            if ( !StringUtils.isBlank(url)) {
                final boolean authorized = AppState2.hasFlag(AuthKeys.type, AuthKeys.id);                  
                CoursesLoadTask courseLoadTask = new CoursesLoadTask(this, url, true, false) {
                    protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> coursesBySection) {
                        // Only isFinishing is checked here. The dashboard variant also checks the
                        // application context.
                        if (!isFinishing()) {                                    
                            if (authorized && !CourseCache.isLoading() ) {
                                if ( ActivityHelper.hasAssignments()) {
                                    new AssignmentsTask(HomeScreen.this, url, true, true, 
                                            "descending", HomeScreen.this)
                                            .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
                                            (Void)null);
                                }
                                if (ActivityHelper.hasGrades()) {
                                    new GradesLoadTask(HomeScreen.this, url, true, true, 
                                            "descending", HomeScreen.this)
                                        .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
                                        (Void)null);        
                                }
                                if (ActivityHelper.hasDiscussions()) {
                                    if (AppState.discussionsV2)
                                        new DiscussionsLoadTask(HomeScreen.this, url, 
                                                true, true, "descending", 
                                                HomeScreen.this)
                                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
                                                (Void)null);
                                    else
                                        new DiscussionsTask(HomeScreen.this, url, true, 
                                                true, "descending", 
                                                HomeScreen.this)
                                                .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
                                                (Void)null);                                        
                                }                                                                                                        
                                
                                if ( ActivityHelper.hasAnnouncements()) {
                                    new AnnouncementsTask(HomeScreen.this, url, true, true, 
                                            "descending", HomeScreen.this)
                                            .executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
                                            (Void)null);
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onCoursesLoaded((Map) result);
                    }
                };
                
                // run in parallel 
                courseLoadTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
            }
	    }
	}
	
	/**
	 * Logged in means a profile exists and a non-blank password is cached. The same test guards
	 * refreshDashboardItems and loadModuleData.
	 */
	private boolean isLoggedIn()
	{
		return (AppState2.profileHolder.get() != null && !StringUtils.isBlank(
			AppCache.getInstance()
				.get("com.dub.app.auth_password")));
	}
	
	/**
	 * Called by ModuleListTask after the module list loads. It needs only the session manager url,
	 * and unlike fetchModuleBadges it does not check for a stored password.
	 */
	private void fetchBadges() {
		if (AppState2.sessionManager.get() != null) {
			String banner_url = AppState2.sessionManager.get().getValue("url");
			if (!StringUtils.isBlank(banner_url)) {		
				// Replaces the last "login" in the URL with "badges" to derive the badges endpoint
				// from the login URL.
				String badges_url = banner_url.replaceFirst("(.*)login", "$1badges");
				new BadgesTask(this, badges_url, false, true, this).executeOnExecutor(
					BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
			}
		}
	}
	
	/**
	 * Starts one BadgeCountTask per AppState.badgeKeys entry whose value is not blank, all in
	 * parallel. It runs only with a stored password, and the badges url is derived the same way as
	 * in fetchBadges.
	 */
	private void fetchModuleBadges() {
	    
	    if ( AppState2.sessionManager.get() != null 
	            && !StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password")) ) {
	        String banner_url = AppState2.sessionManager.get().getValue("url");
	        if (!StringUtils.isBlank(banner_url)) {     
	            String badgesUrl = banner_url.replaceFirst("(.*)login", "$1badges");
	            for ( String moduleKey : AppState.badgeKeys.keySet()) {
	                String badgeKey = AppState.badgeKeys.get(moduleKey);
	                if ( !StringUtils.isBlank( badgeKey )) {
	                    new BadgesTask.BadgeCountTask(this, badgesUrl, true, true, badgeKey, this) 
	                            .executeOnExecutor (
	                                    BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
	                }
	            }       
	        }
	    }
	} 
	
	/**
	 * Settings is always listed, and Logout only when authenticated. A selection comes back to
	 * onClick as popup_list_item_id with the label string as its tag, so these labels must match
	 * the strings compared there.
	 */
	private void showOverflowMenu(View v) {
		overflowMenu = PopupMenuWindow.create(this);
		
		String[] values = {getString(R.string.settings), getString(R.string.logout)};
		if (!CommonUtil.isAuthenticated()) 
			values = new String[]{ getString(R.string.settings) };
			
		overflowMenu.setItems(values);
		overflowMenu.show(v);
	}
	
	/**
	 * URLSpan taps respond only when the TextView uses LinkMovementMethod. It is installed only if
	 * no link movement method is set and the view allows link clicks.
	 */
	private void enableLinkClicks(TextView view) {
		MovementMethod m = view.getMovementMethod();
		boolean isMovementLink = ((m == null) ? false : m instanceof LinkMovementMethod);
		if (!isMovementLink && view.getLinksClickable()) 
			view.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Loads a remote header only when the image config lists "use_images" and the url starts with
	 * "http". Otherwise it shows the bundled logo_header, as a bitmap on an ImageView or as the
	 * background of any other view. With the feature on but a blank or non-http url, it returns
	 * without setting anything.
	 */
	private void loadHeaderImage(String bannerTitle, int w, int h, View target) {	        
		String url =(AppState2.imageConfig != null 
				&& AppState2.imageConfig.get() != null) ? 
					AppState2.imageConfig.get().getValue("image_url") : null;
				
		if (AppState2.imageConfig.get() != null && Arrays.asList(
				AppState2.imageConfig.get().getFeatures()).contains("use_images")) {

		    if (StringUtils.isBlank(url) || !url.startsWith("http")) 
				return;
			// Picks the query separator. For title "Home" and a url with no '?', the suffix is
			// "?t=Home&w=270&h=70". A url that already has a query gets "&t=Home&w=270&h=70". The
			// requested size is fixed at 270x70, and w and h only cap and scale the shown bitmap.
			String suffix = url.contains("?") ? "&" : "?";
			String bannerText = Uri.encode(bannerTitle);			
			String params = suffix + "t=" + bannerText + "&w=270&h=70";
			
			// Caps the ImageView height before the asynchronous load, so the layout holds its size
			// while the image is loading.
			if (target instanceof ImageView) 
				((ImageView)target).setMaxHeight(h);
			
			new HeaderImageTask(this, url + params, target, w, h).start();
			
		} else {
			if (target instanceof ImageView) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_header);
				((ImageView)target).setImageBitmap(bitmap);
			} else if (target instanceof View) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_header);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				target.setBackgroundDrawable(drawable);
			}
		}
	}
	
	/**
	 * The mailto URI carries the address and the extra carries the subject. The chooser lets the
	 * user pick a mail app. It is used for the feedback item in openModule.
	 */
	private void sendEmail(String address, String subject) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
	}
	
	/**
	 * True when either sponsor text or sponsor link is non-blank. A missing home config or any
	 * exception gives false. ModulePagerAdapter uses it to keep nine tiles per page on tablets.
	 */
	public boolean hasSponsor() {
		try {
			if (AppState2.homeConfig.get() != null) {
				String sponsorText = AppState2.homeConfig.get().getValue("sponsorText");
				String sponsorLink = AppState2.homeConfig.get().getValue("sponsorLink");
				boolean hasSponsor = StringUtils.isBlank(sponsorText) && StringUtils.isBlank(sponsorLink) ? false : true;
				return hasSponsor;
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return false;
	}
	
	/**
	 * Only "true", ignoring case, marks a module private. A missing "private" value means public.
	 */
	private boolean isPrivateModule(ConfigNode module) {
		String privateValue = module.getValue("private");
		return (privateValue != null && privateValue.equalsIgnoreCase("true")) ? true : false;
	}
		
	/**
	 * Shows the banner only when sponsorText is non-blank. With a link, the whole text becomes one
	 * tappable span in the foreground color, which tracks "Sponsor" before the URLSpan opens the
	 * link. Without a link, it shows plain text. Exceptions are printed and swallowed, so a bad
	 * banner config cannot stop onCreate.
	 */
	private void loadSponsorBanner() {
		try {
			if (AppState2.homeConfig.get() != null) {
				String sponsorText = AppState2.homeConfig.get().getValue("sponsorText");
				String sponsorLink = AppState2.homeConfig.get().getValue("sponsorLink");
				if (!StringUtils.isBlank(sponsorText)) {
					TextView bannerText = (TextView)findViewById(R.id.home_sponsor_text_id);
					bannerText.setVisibility(View.VISIBLE); 
					
					if (!StringUtils.isBlank(sponsorLink)) {
						final String link = 
							(!sponsorLink.startsWith("http://") && !sponsorLink.startsWith("https://")) ? 
							"http://" + sponsorLink : sponsorLink;
						SpannableString spannableString = SpannableString.valueOf(sponsorText);
						URLSpan urlSpan = new URLSpan(link) {
							@Override
							public void onClick (View widget) {
								EventTracker.getInstance().track("Sponsor");
								super.onClick(widget);
							}
						};
						// The span runs from 0 to the text length, covering all of it. The color
						// span below covers the same range.
						spannableString.setSpan(urlSpan, 0, sponsorText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						spannableString.setSpan(new 
							ForegroundColorSpan(Style.getForegroundColor(this)), 
							0, sponsorText.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						// append adds to any text the layout already gives the view, instead of
						// replacing it.
						bannerText.append(spannableString);
						enableLinkClicks(bannerText);
						// Returning true marks every long press as handled, so a long press on the
						// banner does nothing else.
						bannerText.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return true;
							}
						});
					} else {
						bannerText.setText(sponsorText);
					}
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Matches on item.name, not item.title, ignoring case. The first match in ItemCache's sorted
	 * order wins. It returns null when no item matches or every candidate has a blank name.
	 */
	private static CourseListItem findModuleByTitle(String moduleName) {
		for (CourseListItem item : ItemCache.getSortedItems()) {
			if (!StringUtils.isBlank(item.name) 
				  && (item.name.equalsIgnoreCase(moduleName))) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Opens a module from a tile tap, a deep link, a pending module link or openModuleByName. It
	 * returns early when the activity is finishing or the item is null, and any exception is
	 * printed and swallowed. Items with an activityClass take one of three routes: external web
	 * items go to openWebModule, SSO-login items open web login, and the rest launch activityClass
	 * with extras. Items without an activityClass are dispatched by name.
	 */
	private  void openModule(CourseListItem item) 
	{
		try {	
			if (isFinishing()) return;
			if (item == null) 
				return;
			
			if (item.activityClass != null) {
				// Clears AppState.pendingLaunch before any launch route runs.
				resetPendingState();
				
				if (item.external) { 
					openWebModule(item);
				} else if (!StringUtils.isBlank(item.loginType) && item.loginType.equalsIgnoreCase("sso")) {
				    
					// Both web-login routes set the SSO flag. The custom-tabs route returns
					// without tracking the module name, and only the WebLoginScreen route tracks
					// it.
					AppState.ssoLoginPending = true;
					
					if (AppUtils.supportsCustomTabs(this)) {
						WebLoginCustomTabsActivity.launch(this, true);
						return;
					} else {
	                    Intent intent = new Intent(HomeScreen.this, WebLoginScreen.class);                                                                      
	                    intent.putExtra("com.dub.app.icon_id", item.iconId);
	                    intent.putExtra("com.dub.app.banner_title", item.title);                                                                    
	                    intent.putExtra("com.dub.app.web_url", item.webUrl);
	                    startActivity(intent);
					}
				    
					if (!StringUtils.isBlank(item.name))
					EventTracker.getInstance().track(item.name);
				} else {
					Intent intent = new Intent(HomeScreen.this, item.activityClass);
					
					// The customtabs extra is added only when the target is WebCustomTabsActivity.
					if ((item.activityClass == WebCustomTabsActivity.class)) {
						intent.putExtra("customtabs", true);
					}
					
					intent.putExtra("com.dub.app.icon_id", item.iconId);
					intent.putExtra("com.dub.app.banner_title", item.title);
					
					if (item.webUrl != null)
						intent.putExtra("com.dub.app.web_url", item.webUrl);
					
		    		// The mobile_ready extra mirrors item.mobileReady, and the image url is passed
		    		// only when the item is ready.
		    		boolean ready = false;
		    		if (item.mobileReady) {
		    			ready = true;
		    			intent.putExtra("com.dub.app.image_url", item.imageUrl);
		    		}    
		    		
		    		intent.putExtra("senddubtime", item.sendTime);
		    		// key_need_refresh is set only for module ids listed in
		    		// ModuleIds.needsRefresh.
		    		if (needsRefresh(item))
		    			intent.putExtra("key_need_refresh", true); 
		    		
		    		intent.putExtra("com.dub.app.mobile_ready", ready);
		    		intent.putExtra("com.dub.app.vanilla.module_private", item.isPrivate);
	                // SINGLE_TOP with CLEAR_TOP reuses an instance of the target already in the
	                // task and removes the activities above it, instead of stacking a second copy.
	                intent.setFlags ( Intent.FLAG_ACTIVITY_SINGLE_TOP | 
	                		Intent.FLAG_ACTIVITY_CLEAR_TOP );

	                // launch unless private and not authenticated
	                if (!(item.isPrivate && StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password"))) ) {

	                    startActivity(intent);
						if (!StringUtils.isBlank(item.name))
							EventTracker.getInstance().track(item.name);

	                // launch authentication for private module - login view or web login
	                } else if (AppState2.sessionManager.get() != null) {
						// resumePending is cleared here. onActivityResult sets it again once the
						// login returns with a password and a pending intent.
						AppState.resumePending = false;
						
	                    pendingIntent = intent;
	                    if (StringUtils.isBlank(AppState2.sessionManager.get().getValue("ssoUrl"))) {					                        
	                        CommonUtil.launchAuthFlow(HomeScreen.this);
						} else {
							AppState.ssoLoginPending = true;
							
							if (!AppUtils.supportsCustomTabs(this)) {
								Intent loginIntent = new Intent(HomeScreen.this, WebLoginScreen.class);
								// Request code 5 sends the outcome to the login case in
								// onActivityResult, which launches pendingIntent.
								startActivityForResult(loginIntent, 5);
							} else
								WebLoginCustomTabsActivity.launch(this, true);
						}

	                // no login available for the private module
	                } else {
	                    // With no session manager there is no way to log in, so the user only gets
	                    // "<title> <private statement>" and nothing launches.
	                    Toast toast = Toast.makeText(HomeScreen.this, item.title + " " 
	                    		+ getString(R.string.private_stmt), Toast.LENGTH_SHORT);
	                    toast.show();
	                    return;
	                }	
				}
			}	else {
			
				// Names starting with "App Module" go to moduleDispatcher. The feedback name opens
				// a mail chooser with the item's address and subject. Any other name only toasts
				// the title.
				if (item.name.startsWith("App Module")) {
					launchAppModule(item);				
					EventTracker.getInstance().track(item.name);
				} else if (item.name.equals(EventTracker.feedbackEvent)) { 
					EventTracker.getInstance().track(EventTracker.feedbackEvent);
					sendEmail(item.emailAddress, item.emailSubject);
				} else {
					Toast toast = 
							Toast.makeText(HomeScreen.this, item.title, Toast.LENGTH_SHORT);	
					toast.show();
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Callers pass true from the login button, the overflow menu and the options menu, and false
	 * from the guest custom button. A guest with false clears the config and restarts at
	 * SplashScreen. Otherwise a session manager is required. Without a stored password the user is
	 * not logged in, so the login screen opens with request code 2 (unless the logged-out dialog
	 * is up) instead of asking. With a password, the confirmation dialog is shown and
	 * logoutDialogListener handles it.
	 */
	private void logout(boolean confirm) {
		
		/* guest config: clear the config state and restart from the splash screen */
		if (AppState2.isGuest() && !confirm) {							
			SettingsScreen.clearConfigState();
			startActivity(new Intent(this, SplashScreen.class));			
			finish(); return;
		} 
			
		if (AppState2.sessionManager.get() != null) {
			final String password = AppCache.getInstance().get("com.dub.app.auth_password");
			if (StringUtils.isBlank(password)) {
			    if ( !LoggedOutDialogActivity.isShowing ) {
	                CommonUtil.launchLogin(this, 2);
			    }
				return;
			}
			    logoutDialog = DialogFactory.create(this, getString(R.string.logout_warning_msg),
			    getString(R.string.yes), getString(R.string.no),
			    logoutDialogListener, getString(R.string.logout)); 
			    logoutDialog.show();
		}
	}	

	/**
	 * Returns false only when "private" equals "false", ignoring case. A missing value gives true.
	 * openDashboard opens without a login when this is false or the user is authenticated.
	 */
	private boolean isModuleVisible(ConfigNode module) {
		String privateValue = module.getValue("private");
		return (privateValue == null || !privateValue.equalsIgnoreCase("false"));
	}
	
	/**
	 * ACTION_VIEW on webUrl opens the address in whichever app handles it. A public item, or any
	 * stored password, opens at once, and a missing handler gives a toast. A private item while
	 * logged out saves the intent and starts web login (request 5) or the login screen. Both are
	 * skipped while the logged-out dialog is showing, but the intent stays saved. With no session
	 * manager, only a toast is shown.
	 */
	private void openWebModule(CourseListItem item) 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(item.webUrl));
		
		String protectedValue = AppCache.getInstance().get("com.dub.app.auth_password");
		if (!item.isPrivate || !StringUtils.isBlank(protectedValue))  {
			
			try {
				startActivity(intent);
				
			} catch (android.content.ActivityNotFoundException e) {
				Toast toast = Toast.makeText(HomeScreen.this, 
					getString(R.string.no_app_found_msg), Toast.LENGTH_LONG);
				toast.show();
			}
			
		} else if (AppState2.sessionManager.get() != null) {
			
			pendingIntent = intent;
			
			String ssoUrl = AppState2.sessionManager.get().getValue("ssoUrl");
			if ( !LoggedOutDialogActivity.isShowing ) {
				if ( !StringUtils.isBlank(ssoUrl) ) {
					AppState.ssoLoginPending = true;
					
					if (!AppUtils.supportsCustomTabs(this)) {					
						Intent loginIntent = new Intent(HomeScreen.this, WebLoginScreen.class);
						startActivityForResult(loginIntent, 5);
					} else
						WebLoginCustomTabsActivity.launch(this, true);
				} else {
					CommonUtil.launchLogin(this, null);
				}
			}
			
		} else {
			Toast toast = Toast.makeText(HomeScreen.this, getString(R.string.web_module_string) 
				+ " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT);			
			toast.show();						
		}
	}
	
	/**
	 * Linear scan over the configured ids. Because each array entry's equals is called with the
	 * moduleId, a null moduleId never matches.
	 */
	private boolean needsRefresh(CourseListItem idx) {
		String[] modules = ModuleIds.needsRefresh;
		for (String item : modules) 
			if (item.equals(idx.moduleId))
				return true;
		return false;
	}
	
	/**
	 * Always starts the per-module badge counts, then the first applicable branch: an AlertsTask
	 * when notification access exists, else the dashboard refresh, else module data. With
	 * notification access, the list refresh comes later from onAlertsUpdatedEvent through
	 * refreshModuleLists.
	 */
	private void refreshAllData() {
		fetchModuleBadges();
		if (hasNotificationsAccess()) {
			new AlertsTask().execute();
		} else if (isDashboardEnabled()) {
			refreshDashboardItems();
		} else if (isLoggedIn()) {
			loadModuleData();
		}	
	}
	
	/**
	 * The non-alert half of refreshAllData, run after alerts are updated. A logged-out user with
	 * no dashboard gets nothing.
	 */
	private void refreshModuleLists() {
		if (isDashboardEnabled()) {
		    refreshDashboardItems();
		} else if (isLoggedIn()) {
		    loadModuleData();
		}
	}
	
	/**
	 * Called on a local logout and after LogoutTask finishes, before the UI is rebuilt.
	 */
	private void clearSettingsCache() {
		SettingsScreen.clearAccountState();
	}
	
	/**
	 * Clears cookies and updates the notification icon even when finishing. Only a live activity
	 * rebuilds the pager through its adapter's notifyDataSetChanged, or notifies the list adapter
	 * in list mode.
	 */
	private void refreshUi() {
		
		SettingsScreen.clearCookies();
		updateNotificationIcon();
		
		if (getApplicationContext() != null && !isFinishing()) { 
			
			if (pagerAdapter != null) {
				pagerAdapter.notifyDataSetChanged();
				
			} else if (listContainer != null 
					&& listContainer instanceof ListView) {
				BaseAdapter adapter = (BaseAdapter) ((ListView)listContainer).getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called once from onCreate, after loginButton has already been set GONE. No session manager
	 * makes it INVISIBLE. In a timed session, a parseable stored logout time that is positive and
	 * already past triggers refreshUi. A stored "0" or a negative number is ignored, and a
	 * non-numeric value is only logged.
	 */
	private void setupLoginWidget()
	{
		if (AppState2.sessionManager.get() == null) {
			loginButton.setVisibility(View.INVISIBLE);
		} else if (AppState2.isSessionTimed()) {					
					
			String autologout = AppCache.getInstance()
				.get("com.dub.app.auto_logout_time");
					
			if (!StringUtils.isBlank(autologout)) {	
				try {
					long logoutTime = Long.parseLong(autologout);    				
					if (logoutTime > 0 && System.currentTimeMillis() > logoutTime) {
						refreshUi();
					}
				} catch (NumberFormatException e) {
					Log.i("CampusMobile", "HomeScreen.loginWidgetInit, Long parse error, value:\""
						+ autologout + "\", exception:" + e.getMessage());
				}
			}
		}
			
		// Guest mode hides the login button and the overflow. The custom button, when present,
		// becomes visible and calls logout(false).
		if (AppState2.isGuest()) {
						
			loginButton.setVisibility(View.GONE);
			ImageButton customButton = 
				(ImageButton)findViewById(R.id.home_custom_button_id);
						
			if (customButton != null) {
				customButton.setOnClickListener(customButtonListener);			
				customButton.setVisibility(View.VISIBLE);
			}
						
			findViewById(R.id.header_overflow_view_id)
				.setVisibility(View.GONE);
		}
	}
			
	/**
	 * Opens the dashboard, asking for a login first when it is private and the user is not authenticated.
	 */
	private void openDashboard() {
		// Does nothing without a widget config or a Dashboard node in the home moduleList. The
		// node's "title" becomes the banner title, and a successful launch tracks "Dashboard".
		if (AppState2.widgetConfig.get() != null && AppState2.homeConfig != null) {
			ConfigNode homeProfile = AppState2.homeConfig.get();
			if (homeProfile != null) {
				ConfigNode module = AppState2.findNode(homeProfile.getChild("moduleList"), 
						DashboardKeys.type, DashboardKeys.id);
				if (module != null) {
					String title = module.getValue("title");
					boolean visible = isModuleVisible(module); 
					Intent intent = new Intent(HomeScreen.this, DashboardScreen.class);    
					intent.putExtra("com.dub.app.banner_title", title);
					intent.setFlags ( Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_CLEAR_TOP );
					if (!visible || CommonUtil.isAuthenticated()) {
						startActivity(intent);
						EventTracker.getInstance().track("Dashboard");
					} else if (AppState2.sessionManager.get() != null) {
						pendingIntent = intent;
						String ssoUrl = AppState2.sessionManager.get().getValue("ssoUrl");
						if ( !LoggedOutDialogActivity.isShowing ) {
							if ( !StringUtils.isBlank(ssoUrl) ) {
								AppState.ssoLoginPending = true;
								if (!AppUtils.supportsCustomTabs(this)) {					
									Intent loginIntent = new Intent(HomeScreen.this, WebLoginScreen.class);									
									startActivityForResult(loginIntent, 5);
								} else
									WebLoginCustomTabsActivity.launch(this, true);
							} else {
								CommonUtil.launchLogin(this, null);
							}
						}
					} else {
						Toast toast = Toast.makeText(HomeScreen.this, 
								getString(R.string.notifications) + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		}
	}
	
	/**
	 * When the notification config is private and no password is stored, it saves the intent and
	 * starts a login, or shows a toast without a session manager. Push extras are cleared on both
	 * of these outcomes, so the next onResume does not take the push branch again.
	 */
	private void openNotifications() {                

		Intent intent = new Intent(HomeScreen.this, NotificationsScreen.class);
		if ( isPrivateModule(AppState2.notificationConfig.get()) 
		        && StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password")) ) { 
			if (AppState2.sessionManager.get() != null) {
				pendingIntent = intent; // save pending view
				String ssoUrl = AppState2.sessionManager.get().getValue("ssoUrl");
				if (!StringUtils.isBlank(ssoUrl)) {
					
					AppState.ssoLoginPending = true;										
					
					if (!AppUtils.supportsCustomTabs(this)) {			
						Intent loginIntent = new Intent(HomeScreen.this, WebLoginScreen.class);						
						startActivityForResult(loginIntent, 5);	
					} else
						WebLoginCustomTabsActivity.launch(this, true);
				} else {								
				    CommonUtil.launchLogin(this, null);
				}
			} else {								
				Toast toast = Toast.makeText(HomeScreen.this, 
						getString(R.string.notifications) + " " 
				                + getString(R.string.private_stmt), Toast.LENGTH_SHORT);
				toast.show();
			}	
			PushNotificationHelper.clearPushExtras();
			return;
		} 
		
		// launch notification screen
		Intent view = new Intent(HomeScreen.this, NotificationsScreen.class);
		// Request code 1 makes onActivityResult run refreshAllData on return, unless the result
		// code is 3.
		startActivityForResult(view, 1);
		EventTracker.getInstance().track(EventTracker.notificationsEvent);
	}
	
	private void openInfo() {		
		Intent intent = new Intent(HomeScreen.this, InfoScreen.class);
		startActivity(intent);		
		EventTracker.getInstance().track(EventTracker.infoEvent);
	}			
	
	/**
	 * Shows the button whenever the dashboard is enabled. When disabled, it hides the button only
	 * if it is currently shown. onCreate starts it GONE, and ModuleListTask or a pending refresh
	 * in onResume call this to reveal it.
	 */
	private void updateDashboardButton() {
	    
        ImageView dashboardBtn = (ImageView) findViewById(R.id.home_dashboard_button_id);
        if ( dashboardBtn != null ) {
            if (isDashboardEnabled()) 
                dashboardBtn.setVisibility(View.VISIBLE);
            else {
                if ( dashboardBtn.isShown() ) 
                    dashboardBtn.setVisibility(View.GONE);
            }
        }
	}	
			
	/**
	 * The total adds the notification badge count, when allowed, and the announcement alert count,
	 * when shouldShowAnnouncements holds. For example, 2 notification badges plus 1 alert give 3,
	 * which selects the alert footer icon. The dashboard icon is updated afterwards only when the
	 * dashboard is enabled.
	 */
	private void updateNotificationBadges() {
	    
	    // determine badge count
	    int totalBadges = 0;
	    if ( hasNotificationsAccess() ) {
	        if ( CommonUtil.canReceiveNotifications()) {
	            totalBadges += BadgeCountManager.getBadgeCount ( EventTracker.notificationsEvent );
	        }
	    }
	    if ( shouldShowAnnouncements()) {
	        totalBadges += ActivityHelper.getAlertCount ( this );
	    }
	    
	    if ( totalBadges > 0 ) {
	        ((ImageView) findViewById(R.id.home_trans_notification_icon_id)).setImageResource(R.drawable.icon_alert_notifications);
	    } else {
	        ((ImageView) findViewById(R.id.home_trans_notification_icon_id)).setImageResource(R.drawable.icon_notifications);
	    }
	    
	    if (!isDashboardEnabled()) 
                  return;
	    
	    Drawable d;
		
		// Icon priority: an alert icon when there are badges and the notifications widget is
		// visible. Otherwise, when the courses widget is visible, the unread course count decides,
		// so 0 gives the plain icon and 3 the alert icon. Otherwise the plain icon is used.
		if (totalBadges > 0 && isNotificationsWidgetVisible()) {
			d = getResources().getDrawable(R.drawable.icon_alert_dashboard);
			if (d == null) 
				return;
			
		} else if (isCoursesWidgetVisible()) {
			int unreadCount = ActivityHelper.getUnreadCount(EventTracker.courseListEvent, this);
			d = (unreadCount > 0) ? 
					getResources().getDrawable(R.drawable.icon_alert_dashboard) 
					: getResources().getDrawable(R.drawable.icon_dashboard);
			if (d == null) 
				return;
			
		} else {
			d = getResources().getDrawable(R.drawable.icon_dashboard);
			if (d == null) 
				return;
		}
		((ImageView)findViewById(R.id.home_dashboard_button_id)).setImageDrawable(d);
	}
	
	public void launchAppModule(CourseListItem item) {
		this.moduleDispatcher.launchModule(item);
	}	
		
	/**
	 * Public entry by module name. It is ignored while finishing or for a blank name, and unknown
	 * names are dropped silently. After opening, it notifies the registered Loadables.
	 */
	public void openModuleByName(String moduleName) {
		if (isFinishing()) 
			return;
		
		if (StringUtils.isBlank(moduleName)) 
			return;
		CourseListItem item = findModuleByTitle(moduleName);
		if (item != null) {
			openModule(item);
			notifyModuleListeners();
		}
	}
	
	/**
	 * The Handler binds to the calling thread's looper, so this needs a looper thread such as the
	 * main thread. After 1000 ms it calls onReady on every Loadable in AppState.loadables.
	 */
	public void notifyModuleListeners() {
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				for (Loadable l : AppState.loadables) {
					l.onReady();	
				}
			}
		}, 1000);
    }
	
	/**
	 * Compares raw pixels, not dp, against the current orientation's height. For example, a
	 * display that is 1280 pixels tall in portrait qualifies, but the same device at 720 pixels
	 * tall in landscape does not.
	 */
	public boolean isTabletLayout() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (metrics.heightPixels > 900) 
			return true;
		return false;
	}
	
	/**
	 * Builds the displayed set from ItemCache. Items with no cached Module record are dropped, and
	 * each kept item takes its count and position from its record. The TreeSet orders items by
	 * ItemComparator, and items that compare equal collapse into one.
	 */
	public TreeSet<CourseListItem> getVisibleModules() {
		CourseListItem[] items = ItemCache.getSortedItems().toArray(new CourseListItem[]{});		
		Module record = null;
		List<Module> catalog = ModuleProvider.getModules();
		TreeSet<CourseListItem> visible = 
				new TreeSet<CourseListItem>(
					new ItemComparator());
		
		for (CourseListItem item : items) {
			if ((record = ModuleManager.findCachedModule(catalog, item.name)) != null) {
				item.count = record.getCount();
				item.position = record.getPosition();
				// Working through the two tests: a disabled module is skipped. An enabled module
				// that needs a remote icon, has no local icon and has an image url gets a
				// ModuleImageTask and is kept. Every other enabled module goes to the else branch
				// and is kept.
				if ((record.needsRemoteIcon() && !record.hasLocalIcon() && 
						!StringUtils.isBlank(item.imageUrl)) || !record.isEnabled()) {
					if (!record.needsRemoteIcon() || StringUtils.isBlank(item.imageUrl) || !record.isEnabled())
						continue;
					new ModuleImageTask(this, item)
						.executeOn(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
				}
				else {
					if (record.hasLocalIcon() && !StringUtils.isBlank(item.imageUrl)) {
						// A local-icon module whose image is not in AppState.imageCache is marked
						// not loaded.
						if (AppState.imageCache.get(item.imageUrl) == null) {							
							record.setIconLoaded(false);
						}
					}
				}
				visible.add(item);
			}
		}
		return visible;
	}
	
	protected void resetPendingState() 
	{
		AppState.pendingLaunch = null;	
	}	
		
	/**
	 * Reached from runStartupTasks. VersionCheckTask's Boolean result decides whether the dialog
	 * appears.
	 */
	public void checkAppUpdate() {
		if (isUpgradeReminderDue()) {             
			new UpgradePromptTask().execute(new Void[]{});
		} 
	}	    
	
	/**
	 * Two switches run in turn: first on the request code, then on the result code, so one return
	 * can trigger both. Request 1 (settings or notifications) refreshes data unless the result is
	 * 3. Requests 2 and 5 are logins. Request 6 redraws and refreshes everything.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		switch (requestCode) {
			case 1:
				if (resultCode != 3) {		
					refreshAllData();
				}
				break;
				
			case 2:
			case 5:		
				// A stored password after returning means the login succeeded. Only then is the
				// pending screen opened and module badges refetched.
				if (!(StringUtils.isBlank(AppCache.getInstance().get("com.dub.app.auth_password")))) {
				    if (HomeScreen.pendingIntent != null) {
						fetchModuleBadges();
						AppState.resumePending = true;
						// launch pending intent
						try {
							startActivity(HomeScreen.pendingIntent);
						} catch (android.content.ActivityNotFoundException e) {
							Toast toast = Toast.makeText(HomeScreen.this, 
								getString(R.string.no_app_found_msg), Toast.LENGTH_LONG);
							toast.show();
						}
					}
										        
					// Read after the launch, while pendingIntent is still set. Courses as the
					// pending target sets skipNextRefresh, so the next dashboard refresh is
					// skipped.
					int iconId = HomeScreen.pendingIntent == null 
						? 0 : HomeScreen.pendingIntent.getIntExtra("com.dub.app.icon_id", 0);
								
					if (iconId == R.drawable.icon_courses) {
						skipNextRefresh = true;
					}
				    
				    // With the ConfigKeys flag, an AnnouncementLookupTask runs against the config
				    // manager url 10,000 ms (ten seconds) later, on the main thread's handler.
				    if ( AppState2.hasFlag(ConfigKeys.type, ConfigKeys.id)) {
				        String urlStr = AppState2.configManager.get().getValue("url");                    
				        new android.os.Handler().postDelayed(new Runnable() {                        
				            @Override
				            public void run() {
				                new AnnouncementLookupTask (HomeScreen.this, urlStr, false).execute();
				            }
				        }, 10000);
				    }
				}
		    	// Cleared for both login codes whatever the outcome, so a failed login drops the
		    	// saved target.
		    	HomeScreen.pendingIntent = null;

		    	break;
				
		    case 6:
				refreshUi();
				refreshAllData();
		    	break;
		}
		
		// Result codes: 3 restarts at SplashScreen, 4 finishes, 6 updates the notification icon, 8
		// rebuilds the pager, and 401 stores the returned intent as pending and starts the auth
		// flow, unless the logged-out dialog is up.
		switch (resultCode) {
			case 3:
				startActivity(new Intent(HomeScreen.this, SplashScreen.class));
				finish(); return;	
			case 4:
				finish(); return;
			case 6:
				updateNotificationIcon();
				return;
			case 8:								
				if (pagerAdapter != null) 
					pagerAdapter.notifyDataSetChanged();										
				return;
			case 401: 
				updateNotificationIcon();
				HomeScreen.pendingIntent = data;
				if ( !LoggedOutDialogActivity.isShowing ) 
					CommonUtil.launchAuthFlow(HomeScreen.this);
				return;
		}
	}	

	
	/**
	 * Ignores null events and events without alerts. It stores the current notification badge
	 * count as a string setting, then refreshes the dashboard or module lists.
	 */
	@Subscribe
	public void onAlertsUpdatedEvent(AlertsUpdatedEvent event) {
		if (isFinishing())
			return;
		
	    if ( event != null ) {
	        if ( event.alerts == null ) return;
	        
	        List<AlertFeed.Alert> alerts = event.alerts;
	        AppState.saveSetting(this, "com.dub.app.vanilla.pull_count_notifications", 
	                String.valueOf ( BadgeCountManager.getBadgeCount ( EventTracker.notificationsEvent )));
	        refreshModuleLists();
	    }
	}

	@Subscribe
	public void onBadgeCountChangedEvent(BadgeCountChangedEvent event) {
		if (isFinishing())
			return;
		
		// Any badge change recounts every badge through BadgeUpdateTask.
		refresh();
	}

	@Override
	public void onClick(View v) 
	{
		// Recorded first, so even clicks with an unhandled id restore focus in
		// onWindowFocusChanged.
		this.focusedView = v;
		
		switch (v.getId()) {
		
			case R.id.HOME_ICON: {
				// Tiles carry their CourseListItem as the view tag. A tile without a tag is
				// ignored.
				CourseListItem item = (CourseListItem)v.getTag();
				
				if (item != null) {
					openModule(item);
					notifyModuleListeners();
				}
				break;
			}
			
			case R.id.home_header_login_id:
				logout(true);
				break;
				
			case R.id.home_dashboard_button_id:
				openDashboard();	
				break;
			
			case R.id.header_overflow_view_id:
				showOverflowMenu(v);
				break;
				
			case R.id.popup_list_item_id: {
				if (overflowMenu.isShowing())
					overflowMenu.dismiss();
				
				// The popup item's tag is its label string, matched against the same strings that
				// showOverflowMenu used.
				String tag = (String)v.getTag();
				
				if (getString(R.string.settings).equals(tag)) {
					Intent i = new Intent(HomeScreen.this, SettingsScreen.class);
					// Request code 1 refreshes the data when settings return, unless the result is
					// 3.
					startActivityForResult(i, 1);
				} else if (getString(R.string.logout).equals(tag))
					logout(true);
				break;
			}
			case R.id.home_trans_notification_icon_id: {
			    openNotifications();
			    break;
			}
			case R.id.home_trans_info_icon_id: {
				openInfo();
			}
		}
	}
		
	/**
	 * When ScreenRouter resolves the sidebar layout, the intent is forwarded and this activity
	 * finishes without building anything. Otherwise setup runs in this order: sponsor banner,
	 * header, footer, login widget, layout choice, adapters, module loading, label or header
	 * image, background, and startup tasks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = ScreenRouter.resolve(this, "SidebarLayout");
		
		if (intent != null) {
			super.startActivity(intent, null);
			finish();	
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_home);	
			
			pendingScreenName = EventTracker.homeEvent;
			// Resets the static target, so a screen saved by an earlier instance is not launched
			// by this instance's onResume.
			pendingIntent = null;
			
			loadSponsorBanner();
			DisplayMetrics metrics = getApplicationContext()
					.getResources()
					.getDisplayMetrics();
			
			ImageView home_header_logo = (ImageView)findViewById(R.id.home_header_logo_id);
			// Converts 180x47 dp to pixels and truncates. At density 2.0 that is 360x94. At 1.5 it
			// is 270x70.5, which becomes 270x70.
			int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, metrics);
			int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47, metrics);
			home_header_logo.setMaxHeight(h);
			home_header_logo.setMaxWidth(w);
						
			skipNextRefresh = false;
			
			// Only "true", ignoring case, turns off the footer background. This line and the other
			// home-config reads here expect homeConfig to hold a value.
			String disableLeftSeparator = AppState2.homeConfig.get().getValue("disableHomeFooterBackground");
			boolean disableline = !StringUtils.isBlank(disableLeftSeparator) 
					&& disableLeftSeparator.equalsIgnoreCase("true") ? true : false;
			
			if (disableline) {
				findViewById(R.id.home_trans_notification_line1_id).setVisibility(View.INVISIBLE);
				findViewById(R.id.home_trans_notification_line2_id).setVisibility(View.INVISIBLE);
				findViewById(R.id.home_transparent_footer_id).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				
				ImageButton  notifications = (ImageButton)findViewById(R.id.home_trans_notification_icon_id);
				if (notifications != null)
					notifications.setBackgroundDrawable(BackgroundLayout.getBackground(this));
							
				ImageButton  info = (ImageButton)findViewById(R.id.home_trans_info_icon_id);
				if (info != null)
					info.setBackgroundDrawable(BackgroundLayout.getBackground(this));
			}	
			
			// The notification icon becomes clickable only with notification access and a
			// non-blank notification url. Otherwise it is hidden.
			if ( hasNotificationsAccess()) {
				if (!StringUtils.isBlank(AppState2.notificationConfig
						.get().getValue("url"))) {
					findViewById(R.id.home_trans_notification_icon_id).setOnClickListener(this);			
				} else {
					findViewById(R.id.home_trans_notification_icon_id).setVisibility(View.INVISIBLE);	
				}
			} else {
				findViewById(R.id.home_trans_notification_icon_id).setFocusable(false);
				findViewById(R.id.home_trans_notification_icon_id).setEnabled(false);	
				findViewById(R.id.home_trans_notification_icon_id).setVisibility(View.INVISIBLE);	
			}
			
			if (AppState2.infoConfig.get() != null) {	
				findViewById(R.id.home_trans_info_icon_id).setOnClickListener(this);	
			} else {
				findViewById(R.id.home_trans_notification_icon_id).setFocusable(false);
				findViewById(R.id.home_trans_info_icon_id).setEnabled(false);				
			}
			
			loginButton = (Button)findViewById(R.id.home_header_login_id);
			loginButton.setVisibility(View.GONE);
			
			// A LightingColorFilter with add 0 multiplies each color channel by the configured
			// color, tinting the overflow icon.
			int colorFilter = Style.getActionbarOverflowColor(this);
			LightingColorFilter lightingFilter = new LightingColorFilter(colorFilter, 0);						
			
			// Only "true", ignoring case, hides the header.
			String hideHeader = AppState2.homeConfig.get().getValue("hideHomeHeader"); 
			boolean hideheader = !StringUtils.isBlank(hideHeader)
					&& hideHeader.equalsIgnoreCase("true") ? true : false;
			
			AccessibilityManager a11yManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
			// Accessibility state is read once here, so labels set below do not follow later
			// changes to the setting.
			boolean a11yEnabled = a11yManager.isEnabled();
			
			if (hideheader) {
				findViewById(R.id.home_header_logo_id).setVisibility(View.INVISIBLE);				
				findViewById(R.id.header_overflow_view_id).setVisibility(View.INVISIBLE);
				findViewById(R.id.home_header_separator_id).setVisibility(View.INVISIBLE);
				findViewById(R.id.home_header_id).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));				
				
			} else {
				((LinearLayout)findViewById(R.id.header_overflow_id)).setVisibility(View.VISIBLE);
				ImageView overflowMenu = (ImageView)findViewById(R.id.header_overflow_view_id);
				Drawable d = getResources().getDrawable(R.drawable.icon_action_overflow);
				d.setColorFilter(lightingFilter);
				overflowMenu.setImageDrawable(d);					
				overflowMenu.setOnClickListener(this);
				overflowMenu.setVisibility(View.VISIBLE);
			}
			
			/* accessibility */
			if (a11yEnabled) {
				findViewById(R.id.header_overflow_view_id).setContentDescription(
						getString(R.string.talkback_global_menu_button_string));

				findViewById(R.id.home_trans_notification_icon_id).setContentDescription(
						getString(R.string.talkback_global_notification_button_string) + " "
						+ getString(R.string.talkback_global_open_string));
				findViewById(R.id.home_trans_info_icon_id).setContentDescription(
						getString(R.string.talkback_global_info_button_string) + " "
						        + getString(R.string.talkback_global_open_string));				
			}
		    
			if (isDashboardEnabled()) {
				ImageView dashboardButton =(ImageView)findViewById(R.id.home_dashboard_button_id);
				Drawable dashboardIcon = getResources().getDrawable(R.drawable.icon_dashboard);
				dashboardButton.setImageDrawable(dashboardIcon);			
				// The button starts GONE even when the dashboard is enabled. updateDashboardButton
				// shows it later.
				dashboardButton.setVisibility(View.GONE);
				dashboardButton.setOnClickListener(this);
				
				if (a11yEnabled) {
					((ImageView)findViewById(R.id.home_dashboard_button_id)).setContentDescription(
							getString(R.string.talkback_home_dashboard_btn_string) + " "
							        + getString(R.string.talkback_global_open_string));
					
					setTitle(getString(R.string.talkback_home_screen_string));
				}
			}			
			
			setupLoginWidget();
			
			String layoutPrefStr = AppState2.homeConfig.get().getValue("designLayout");
			// A non-blank design override replaces the config's "designLayout".
			String layoutOverride = AppUtils.getDesignOverride(this);
			
			if (!StringUtils.isBlank(layoutOverride))
				layoutPrefStr = layoutOverride;
			
			if (layoutPrefStr != null) {
				if (layoutPrefStr.contains("List")) 
					homeLayoutId = R.id.home_list_id;
				else if (layoutPrefStr.contains("Grid")) 
					homeLayoutId = R.id.home_pager_id;
			}
						
			listContainer = (ViewGroup)findViewById(R.id.home_list_id);
			listContainer.setVisibility(View.VISIBLE);
			// Pager references are reset first, so list mode leaves them null, which list-mode
			// checks elsewhere rely on.
			pagerAdapter = null;
			viewPager = null;
			pageIndicator = null;
			
			if (homeLayoutId == R.id.home_pager_id) {
				// The adapter starts with a page count of 0 and shows no pages until
				// notifyDataSetChanged runs, for example from ModuleListTask or onResume.
				pagerAdapter = new ModulePagerAdapter(
						getSupportFragmentManager(), 
						this, 
						ItemCache.getSortedItems());
				
				viewPager = (ViewPager)findViewById(R.id.home_pager_id);
				viewPager.setVisibility(View.VISIBLE);
				viewPager.setAdapter(pagerAdapter);
				
				pageIndicator = (DefaultPageIndicator)findViewById(R.id.pager_indicator_id);
				pageIndicator.setViewPager(viewPager);
				pageIndicator.setVisibility(View.VISIBLE);
				
				
			} else if (listContainer instanceof ListView) {

				ca.torvotix.naitmobileprod.adapters.ModuleListAdapter listAdapter = 
					new ca.torvotix.naitmobileprod.adapters.ModuleListAdapter(
						this,
						ItemCache.getSortedItems());
				
				((ListView)listContainer).setAdapter(listAdapter);
			}
			
			/* load and set badge counts in the background */ 
			ModuleListTask moduleTask = new ModuleListTask(this);
			moduleTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR);
			
			// When a config name is stored, a value present and not "false" shows it as a text
			// label. Otherwise a header image titled "Home" is loaded. With no config name,
			// neither is set.
			String showUniversityNameLabel = 
					AppState2.homeConfig.get().getValue("showUniversityNameLabel");
			boolean showLabel = (showUniversityNameLabel != null && 
					!showUniversityNameLabel.equalsIgnoreCase("false")) ? true : false;
					
			String configName = AppState.getSetting("com.dub.app.config_name");
			
			if (configName != null){
				
				if (showLabel) {
					((TextView)findViewById(R.id.home_header_logo_text)).setTextColor(Style.getTextBannerColor(this));
					((TextView)findViewById(R.id.home_header_logo_text)).setText(configName);	
					
				} else {
					loadHeaderImage("Home", w, h, home_header_logo);
				}
			}
				
			String showBackgroundImage = 
				AppState2.homeConfig.get().getValue("showBackgroundImage");
								
			boolean showBackgroundImageFlag = 
					showBackgroundImage != null 
						&& !showBackgroundImage.equalsIgnoreCase("false") ? true : false;
						
			String showBGImageAndroid = 
					AppState2.homeConfig.get().getValue("showBGImageAndroid");
						
			boolean showBGImageAndroidFlag = showBGImageAndroid != null 
						&& !showBGImageAndroid.equalsIgnoreCase("false") ? true : false;
						
			backgroundImageEnabled = showBackgroundImageFlag && showBGImageAndroidFlag;
			
			if (backgroundImageEnabled)
				findViewById(R.id.home_mainLyt_id).setBackgroundResource(R.drawable.home_splash);
					
			// Runs after the layout and adapters are set up.
			runStartupTasks();
		}
	}
	
	/**
	 * Only Settings is added here, and logout is handled in onPrepareOptionsMenu. With hideMenu
	 * set, the menu stays empty but still returns true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if (!AppState.hideMenu) {
			menu.add(0, MENU_SETTINGS, 0, getString(R.string.settings))
				.setIcon(android.R.drawable.ic_menu_manage);
			
			return super.onCreateOptionsMenu(menu);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregisters here, balancing the registration in onStart.
		EventBusHelper.unregisterSafely(this);
		super.onDestroy();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	   // Finishes the screen when any dialog that uses this activity as its dismiss listener
	   // closes.
	   finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Consumes a long press of the menu key, so it has no effect.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) 
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// With hideMenu set, selections are ignored. The method always returns true.
		if (!AppState.hideMenu) {
			switch (item.getItemId()) {
				case MENU_LOGOUT:
					logout(true);
					break;
				case MENU_SETTINGS: {
					Intent i = new Intent(HomeScreen.this, SettingsScreen.class);
					startActivityForResult(i, 1);
					break;
				}      
			}
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		// Closes the logout confirmation before the activity pauses.
		if (logoutDialog != null)
			logoutDialog.dismiss();
		
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (!AppState.hideMenu) {		
			// Adds Logout once while authenticated, and removes it otherwise, so the item follows
			// the login state each time the menu opens.
			if ( CommonUtil.isAuthenticated() ) {				
				MenuItem logoutItem = menu.findItem(MENU_LOGOUT);
				if (logoutItem == null) {
					menu.add(0, MENU_LOGOUT, 0, getString(R.string.logout))
						.setIcon(android.R.drawable.ic_lock_power_off);
				}
			} else {
				menu.removeItem(MENU_LOGOUT);
			}
		}
		return true;
	}	
	
	@Override
	protected void onResume() 
	{
		// Only the first applicable case runs, in this priority: deep link, push extras, pending
		// module link, pending intent, then the default refresh.
		super.onResume();
	
		if (DeepLinkHelper.isDeepLinkValid() 
				&& DeepLinkHelper.getModuleFromDeepLink() != null) {
			CourseListItem item = 
				findModuleByTitle(DeepLinkHelper.getModuleFromDeepLink());
			if (item != null) {
					openModule(item);
			}
		} else if (PushNotificationHelper.hasPushExtras()) {
			openNotifications();
		} else if (AppState.pendingModuleLink != null) {
			CourseListItem item = 
				findModuleByTitle(AppState.pendingModuleLink.getKey());
			if (item != null) 
				openModule(item);
			// Cleared even when no item matched the link, so an unknown module link is dropped.
			AppState.pendingModuleLink = null;
			
		} else {
			if (pendingIntent != null) {	
				
				// While not authenticated, the saved intent stays pending and a login starts,
				// unless there is no session manager or the logged-out dialog is showing. Once
				// authenticated, it is launched and cleared.
				if ( !CommonUtil.isAuthenticated() ) {
					if (AppState2.sessionManager.get() != null && !LoggedOutDialogActivity.isShowing ) { 
						                        
						String ssoUrl = AppState2.sessionManager.get().getValue("ssoUrl");
						if (!StringUtils.isBlank(ssoUrl)) {	
							AppState.ssoLoginPending = true;										
							
							if (!AppUtils.supportsCustomTabs(this)) {			
								Intent intent = new Intent(HomeScreen.this, WebLoginScreen.class);						
								startActivityForResult(intent, 5);							
							} else 
								WebLoginCustomTabsActivity.launch(this, true);
							
						} else CommonUtil.launchAuthFlow(this);
					} 
				} else {
					startActivity(pendingIntent); 
					pendingIntent = null;
				}
			} else {			
				if (!StringUtils.isBlank(pendingScreenName)) 
					EventTracker.getInstance().track(pendingScreenName);					
				
				// The pager adapter rebuilds its module list from getVisibleModules. In list mode,
				// the list adapter is notified instead.
				if (viewPager != null && viewPager.getAdapter() != null) {
					viewPager.getAdapter().notifyDataSetChanged();
					
				} else if (listContainer != null && pagerAdapter == null 
						&& (listContainer instanceof ListView)) {
					
					BaseAdapter adapter = 
						((BaseAdapter) ((ListView)listContainer).getAdapter());
						adapter.notifyDataSetChanged();
				}
				

				// refreshPending is consumed once, and it re-evaluates whether the dashboard
				// button should show.
				if (AppState.refreshPending) {
					AppState.refreshPending = false;
					updateDashboardButton();
					
					if (pagerAdapter != null) {
						pagerAdapter.notifyDataSetChanged();
					}
				}
				
				// Every default resume refetches badges and, through the branches in
				// refreshAllData, alerts or module data.
				refreshAllData();
			}
						
            AccessibilityManager a11yManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
			if (a11yManager != null 
					&& a11yManager.isEnabled()) {
				
                final Runnable focusTask = 
                    new Runnable() {
                        @Override
                        public void run() {
                            ImageView  view  = (ImageView)findViewById(R.id.home_dashboard_button_id);
                            if (view == null) return;
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            view.setFocusable(true);
                        }
                };
                
			    // Sends accessibility focus to the dashboard button five seconds after resume, on the
			    // main thread.
			    getWindow().getDecorView().postDelayed(focusTask, TimeUnit.SECONDS.toMillis(5));
			}
		}
		
		// Cleared after every resume, whether or not a module matched, so one deep link is handled
		// at most once.
		DeepLinkHelper.clearDeepLink();		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Cleared on every start. ProfileUpdater runs between onStart and onStop.
		AppState.lastScreen = null;
				
		ProfileUpdater.start
			(this);

		// Registers for the alert and badge events from here until onDestroy.
		EventBusHelper.registerSafely(this);
	}
	
	@Override
	protected void onStop() {
		// Releases CountProvider and stops ProfileUpdater, reversing onStart's work except for the
		// event-bus registration.
		CountProvider.release(this);
		ProfileUpdater.stop(this);
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restores focus to the last clicked view whenever the window regains focus.
		if (hasFocus && this.focusedView != null) {			
			this.focusedView.bringToFront();
			this.focusedView.requestFocus();
		}
	}

	// interface Refreshable
	@Override
	public void refresh() {
		
	    // Recounts badges off the main thread. The call is ignored while finishing.
	    if (!isFinishing()) { 
		   BadgeUpdateTask badgeTask = new BadgeUpdateTask(this); 
		   badgeTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, new Void[]{ (Void)null }); 
	   }
	}

	private void updateNotificationIcon()
	{
		// Without a notification config the icon is hidden. Otherwise badge counts choose its
		// image.
		if (AppState2.notificationConfig.get() == null) {
			findViewById(R.id.home_trans_notification_icon_id)
					.setVisibility(View.INVISIBLE);
		} else {
		    updateNotificationBadges();
		}
	}
		
	/**
	 * Recomputes module badge counts in the background and, on the main thread, updates the icons
	 * and redraws the module list only when something changed.
	 */
	private class BadgeUpdateTask extends BaseTask {
		
		private HomeScreen screen;
		
		BadgeUpdateTask(final HomeScreen screen) {
			this.screen = screen;
		}
		
		/**
		 * Returns "true" when any Module badge count was changed, and null when nothing changed or
		 * an exception was caught and printed. Course and per-module counts are applied only for
		 * an authenticated user.
		 */
		protected String computeBadges(Void... params) {
			String result = null;
			
			try { 
				boolean canReceive = CommonUtil.isAuthenticated();
				
				Module courseModule = AppState.modules.get(EventTracker.courseListEvent);
				if (courseModule != null && canReceive) {
						int unreadCount = 
							ActivityHelper.getUnreadCount(EventTracker.courseListEvent, screen);
						if (courseModule.getBadgeCount() != unreadCount) {
							courseModule.setBadgeCount(unreadCount);
							result = Boolean.toString(true);
						}
				}
				// The dashboard badge sums unread courses (courses widget visible and
				// authenticated) and notification badges (notifications widget visible). For
				// example, 2 unread courses plus 3 notifications give 5.
				int badgeCount = 0;
				if (!screen.isFinishing() 
					&& screen.isCoursesWidgetVisible() && canReceive) 
					badgeCount += ActivityHelper.getUnreadCount(EventTracker.courseListEvent, screen);
							  
				if (!screen.isFinishing() && screen.isNotificationsWidgetVisible() ) {
				    badgeCount += BadgeCountManager.getBadgeCount ( EventTracker.notificationsEvent );
				}

				Module dashboardModule = AppState.modules.get("Dashboard");
				if (dashboardModule != null) {
					if (dashboardModule.getBadgeCount() != badgeCount) {
						dashboardModule.setBadgeCount(badgeCount);
						result = Boolean.toString(true);
					}
				}							
				if (canReceive) {
					for (String key : AppState.modules.keySet()) {						
						Module module = AppState.modules.get(key);
						
						if (module == null || !module.hasSetting("showBadge")) continue;
						
						// Only the two named badge keys add unread counts. Any other key leaves
						// the counter at 0, so that module's badge is set to 0.
						String badgeKey = module.getSetting("BadgeKey");
						if (StringUtils.isBlank(badgeKey)) continue;
						
						int badgeCounter = 0;
						
						if (badgeKey.equalsIgnoreCase("WebModule107")) 	                                    
						    badgeCounter += ActivityHelper.getUnreadCount(badgeKey , screen);
						
						if (badgeKey.equalsIgnoreCase("WebModule106")) 
						    badgeCounter += ActivityHelper.getUnreadCount(badgeKey, screen);							
						
						if (module.getBadgeCount() != badgeCounter) {
							module.setBadgeCount(badgeCounter);
							result = Boolean.toString(true);
						}
					}
				}
							
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return result;
		}
		
		/**
		 * Always refreshes the footer and dashboard icons. The module list is redrawn only when
		 * computeBadges reported a change.
		 */
		protected void applyBadges(String result) {
			
			if (screen != null 
				&& screen.getApplicationContext() != null
				&& !screen.isFinishing()) {
			
				try {
					screen.updateNotificationBadges();
					if (result == null)
						return;
					
					if (screen.viewPager != null && screen.viewPager.getAdapter() != null) {
						screen.viewPager.getAdapter().notifyDataSetChanged();
						
					} else if (listContainer != null && pagerAdapter == null 
							&& (listContainer instanceof ListView)) {
						
						BaseAdapter adapter = 
							((BaseAdapter) ((ListView)listContainer).getAdapter());
							adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return computeBadges();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			applyBadges((String)result);
		}
	}
	
	/**
	 * Handles the logout confirmation. The positive button logs out through web login or
	 * LogoutTask when SSO is in use, or clears local state and refreshes otherwise. Both routes
	 * then post LoggedOutEvent.
	 */
	private DialogInterface.OnClickListener logoutDialogListener = 
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(logoutDialog)) {
            	logoutDialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        boolean isWebLogin=false;
                        if (AppState2.sessionManager.get() != null
        					&& !StringUtils.isBlank(AppState2.sessionManager.get()
        						.getValue("ssoUrl"))) 
                            isWebLogin = true;
                                                   
                        // Web logout is chosen when the session has an SSO url or an SSO login is
                        // already pending.
                        if (isWebLogin || AppState.ssoLoginPending) {
                        	AppState.ssoLoginPending = true;
                        	
                        	if (AppUtils.supportsCustomTabs(HomeScreen.this)) {
								// The custom-tabs route passes false to the launcher, whereas the
								// login routes in this class pass true.
								WebLoginCustomTabsActivity.launch(HomeScreen.this, false);
							} else {
								new LogoutTask(HomeScreen.this)
									.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, 
									(Void)null);
							}
                            
                            // The SSO flag is set while the logout starts and reset right
                            // afterwards.
                            AppState.ssoLoginPending = false;
                            
                        } else {
                        	// Non-SSO logout is local only: it clears account state, redraws,
                        	// refetches data and relabels the button.
                        	clearSettingsCache();
                        	refreshUi();
                            refreshAllData();
                        	if (loginButton != null)
                        		loginButton.setText(getString(R.string.login));
                        }
                        
                        EventBus.getDefault().post ( new LoggedOutEvent() );                            
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                    default:
                        break;
                }
                logoutDialog = null;
            }
        }
	};
	
	/**
	 * Server logout for devices without custom tabs. A progress dialog is shown only in that case,
	 * and when it finishes the same cleanup as a local logout runs.
	 */
	private class LogoutTask extends AccountTasks.Logout {
		
		Context   context;
		Dialog progressDialog;
		
		LogoutTask(Context context) {
			super(context);
			this.context = context;
		}
		
		protected void onLogoutFinished(LogoutResult result) {
		    // Matches the condition in onPreExecute, so the dialog is dismissed only when it was
		    // created.
		    if (!AppUtils.supportsCustomTabs(context)) 
			progressDialog.dismiss();
			
			clearSettingsCache();
			refreshUi();
			refreshAllData();		
			
			if (loginButton != null )
				loginButton.setText(getString(R.string.login));
		}
	
		@Override
		protected void onPostExecute(Object result) {
			onLogoutFinished((LogoutResult)result);
		}
		
		@Override
		protected void onPreExecute(){
		    if (!AppUtils.supportsCustomTabs(context)) 
			{
				progressDialog = DialogFactory.create(context, 
					context.getString(R.string.please_wait), 
					context.getString(R.string.logging_out));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
	}

	/**
	 * Wired to the guest custom button. logout(false) resets a guest config. Exceptions are
	 * printed and swallowed.
	 */
	private View.OnClickListener customButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
	        try {
				logout(false);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	};
	
	/**
	 * Static, so it holds no reference to the activity. It fetches the module icon at 96x96.
	 * showBitmap only marks the module record, looked up by name, as loaded. The bitmap itself is
	 * not stored here.
	 */
	private static class ModuleImageTask extends ca.torvotix.tasks.ImageLoadTask {
		private CourseListItem module;
		
		ModuleImageTask(Context context, CourseListItem module) {
			super(context, module.imageUrl, 96, 96, false , true);
			this.module = module;
		}
		
		@Override
		protected void showBitmap(Bitmap bitmap) {
			Module record = AppState.modules.get(module.name);
			if (record != null) {
				record.setIconLoaded(true);
			}
		}
	}
	
	/**
	 * Loads the module list in the background. On success it redraws the grid or list, shows the
	 * dashboard button if enabled, and fetches badges. A null list shows the network message
	 * instead.
	 */
	private class ModuleListTask extends HomeTask {
		
	    private HomeScreen screen;
	    
	    public ModuleListTask(HomeScreen home) {
	        super(home);
	        this.screen = home;
	    }
	    
		protected void onModulesLoaded(List<CourseListItem> items) {			
			if (screen == null  
					|| screen.getApplicationContext() == null
					|| screen.isFinishing()) 
				return;			
			if (items != null) {
				// In grid mode it goes through the pager's adapter, which rebuilds the module list
				// and page count.
				if (pagerAdapter != null) {
					screen.viewPager.getAdapter().notifyDataSetChanged();
				} else if (listContainer != null 
						&& listContainer instanceof ListView) {
					BaseAdapter adapter = 
						(BaseAdapter) ((ListView)listContainer).getAdapter();
					adapter.notifyDataSetChanged();
				}	
				screen.updateDashboardButton();
				fetchBadges(); // update module badges
			} else {
				Toast.makeText(screen, screen.getResources()
						.getString(R.string.msg_network)
, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onModulesLoaded((List) result);
		}
	}
	
	/**
	 * Runs the follow-up request and ignores its result.
	 */
	private class SilentResultTask extends UrlFetchTask.FollowUpTask {
		SilentResultTask(Context context, String url) {
			super(context, url);
		}
		
		protected void onResultIgnored(ResultData result) { }
		
		@Override
		protected void onPostExecute(Object result) {
			onResultIgnored((ResultData)result);
		}
	}
	
	/**
	 * Loads banners and keeps one in AppState.pendingBanner, then always runs a follow-up request
	 * on the same url, even when nothing was loaded.
	 */
	private class AnnouncementLookupTask extends UrlFetchTask{
		String url;
		
		AnnouncementLookupTask(Context context, String url, boolean loaded) {
			super(context, url, loaded);
			this.url = url;
		}

		protected void onAnnouncementsLoaded(BannerResponse.Banner[] announcements) {
			int active_index = 0;
			if (announcements != null && announcements.length > 0) {
				for (int i = 0; i < announcements.length; i++) {
					BannerResponse.Banner banner = announcements[i];
					long start = banner.getStart();
					long end = banner.getEnd();
					long now = System.currentTimeMillis();
					// Picks the first banner whose start is before now and whose end is at or
					// after now. With three banners where only the second is active, index 1 is
					// used. If none is active, index 0 stays, so the first banner is used anyway.
					if (start < now && end >= now) {
						active_index = i;
						break;
					}
				}
				AppState.pendingBanner = announcements[active_index];
			}
			new SilentResultTask(HomeScreen.this, url).execute();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onAnnouncementsLoaded((BannerResponse.Banner[])result);
		}
	}
	
	/**
	 * Shows the remote header. An ImageView gets the bitmap scaled to the target size, and any
	 * other view gets it unscaled as its background.
	 */
	private class HeaderImageTask extends ca.torvotix.tasks.ImageLoadTask {
		
		private View  target;
		private int   targetWidth;
		private int   targetHeight;
		
		HeaderImageTask(Context context, String url, View target, int width, int height) {
			super(context, url, width, height , false , false);
			this.target = target;
			this.targetWidth = width;
			this.targetHeight = height;
		}
		
		@Override
		protected void showBitmap(Bitmap bitmap) {
			
			// Nothing is drawn after the activity finishes or when the load returned no bitmap.
			if (getApplicationContext() != null && !isFinishing() && bitmap != null) {
				if (target instanceof ImageView) { 
					((ImageView)target)
						.setImageBitmap(Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true));
				} else if (target != null) {
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					target.setBackgroundDrawable(drawable);
				}
			}
		}
	}
	 
	private class UpgradePromptTask  extends VersionCheckTask {
		
	    /**
	     * Calls the parent's onPostExecute with the result first, then shows the dialog when the
	     * reminder is due.
	     */
	    protected void onReminderChecked(Boolean isReminderDue) {
	        super.onPostExecute(isReminderDue);
	        if (isReminderDue) 
	            showUpgradeDialog();
	    }

		@Override
		protected void onPostExecute(Object result) {
			onReminderChecked((Boolean) result);
		}
	}

	/**
	 * Public and static, so other screens can drive a BadgeView. It counts unread items for one
	 * badge key in the background and then shows, updates or hides the badge.
	 */
	public static class BadgeCountTask extends BaseTask {
		
		private BadgeView badgeView = null;
		private String badgeKey = null;
		private Context context = null;
		private View view = null;
		private String description = null;
		
		public BadgeCountTask(BadgeView badgeView, String badgeKey, 
			Context context, View view, String description) {
			this.badgeView = badgeView;
			this.badgeKey = badgeKey;
			this.context = context;
			this.view = view;
			this.description = description;
		}
		
		protected Integer countUnread(Void... v) {
			int unread = ActivityHelper
				.getUnreadCount(badgeKey, context);
			return unread;
		}
		
		/**
		 * With a count above zero, the content description reads "description ? N<unread text> ?
		 * <double-tap text>". For example, 4 unread puts "4" before the unread text.
		 */
		protected void onCountLoaded(Integer unreadCount) {
			if (unreadCount > 0) {
				view.setContentDescription(
						description + " ? " 
						+ unreadCount	+ context.getString(R.string.talkback_global_unread_notitication_string) 
						+ " ? " 
						+ context.getString(R.string.double_tap_to_open_content_desc));
				if (!badgeView.isShown()) {
					badgeView.setText(String.valueOf(unreadCount));
					badgeView.show();
				} else {
					// The tag keeps the last shown count, so the text is reset only when the count
					// differs. A count of zero hides the badge and clears the tag.
					Integer count = (Integer)badgeView.getTag();
					if (count == null || !count.equals(unreadCount)) {
						badgeView.setText(String.valueOf(unreadCount));
					}
				}
				badgeView.setTag(unreadCount);
			} else {
				badgeView.hide();
				badgeView.setTag(null);
			}
		}
		
		@Override
		protected Object doInBackground(Object[] v) {
			return countUnread((Void[])v);
		}
		@Override
		protected void onPostExecute(Object result) {
			onCountLoaded((Integer)result);
		}
	}
	
	/**
	 * Splits the visible modules into pages of nine (or twelve on tablets without a sponsor). Each
	 * HomeFragment shares the adapter's modules list, so rebuilding that list in
	 * notifyDataSetChanged updates every page.
	 */
	public class ModulePagerAdapter extends FragmentPagerAdapter  {
		
		public ArrayList<CourseListItem> modules = new ArrayList<CourseListItem>();
		private int columnsPerPage = 9;
		private int pageCount = 0;
		private HashMap<Integer, HomeFragment> fragmentsList =
			new HashMap<Integer, HomeFragment>();
		
		public HomeScreen screen;
		
		ModulePagerAdapter(FragmentManager fm, HomeScreen screen, List<CourseListItem> modules) {
			super(fm);					
			this.screen = screen;
			// Copies the initial items. notifyDataSetChanged later replaces the contents in place
			// with getVisibleModules.
			this.modules= new ArrayList<CourseListItem>(modules);
			this.pageCount = 0;

			if (this.screen.isTabletLayout() && !this.screen.hasSponsor())
				this.columnsPerPage = 12;
		}
		
		/**
		 * Refreshes every fragment created so far, including pages beyond the current count.
		 */
		void refreshFragments() {
			Iterator<Integer> rangeValues = fragmentsList.keySet().iterator();
			while (rangeValues.hasNext()) {
				fragmentsList.get(rangeValues.next()).refresh();	
			}
		}

		@Override
		public int getCount() {
			return pageCount;
		}
		
		@Override
		public Fragment getItem(int pager) {
			// Each page gets its index and the shared list, read through
			// HomeScreen.this.pagerAdapter, which is this adapter once onCreate has assigned it.
			HomeFragment fragment = new HomeFragment(
				pager, 
				HomeScreen.this, 
				HomeScreen.this.pagerAdapter
					.modules);
			
			// Keyed by page index, and replaced when a page is recreated.
			fragmentsList.put(pager, fragment);
			return fragment;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as changed, so the ViewPager rebuilds all pages on
			// each notifyDataSetChanged.
			return POSITION_NONE; 
		}

		@Override
		public void notifyDataSetChanged() {
			
			try {
			    if (screen == null  
			            || screen.getApplicationContext() == null
			            || screen.isFinishing()) 
			        return;                 
	
				// Skipped while finishing. Otherwise it rebuilds the shared list from
				// getVisibleModules, recomputes the page count, sets the indicator and refreshes
				// the pages before notifying the pager.
				modules.clear();
				modules.addAll(HomeScreen.this.getVisibleModules());
				// Integer division, plus 0.5 when there is a remainder, then Math.round, which
				// rounds up. With 9 per page: 10 modules give 1+0.5, which rounds to 2 pages. 9
				// give 1. 5 give 0.5, which rounds to 1. 0 give 0.
				pageCount = Math.round(
					(modules.size() / columnsPerPage)
						+ (modules.size() % columnsPerPage == 0 ? 0 : 0.5f));
				
				if (pageIndicator != null ) {
					// The indicator shows only with two or more pages.
					if (pageCount < 2) {
						pageIndicator.setVisibility(View.GONE);
					} else {
						pageIndicator.setVisibility(View.VISIBLE);
					}
				}
				refreshFragments();
				super.notifyDataSetChanged();
		    } catch (IllegalStateException e) {
		        ThrowableExtension.printStackTrace(e);
		    }	    
		}
	}
}
