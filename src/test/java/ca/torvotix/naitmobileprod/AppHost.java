package ca.torvotix.naitmobileprod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ca.torvotix.naitmobileprod.ui.SplashScreen;
import standin.campus.CampusServer;

import com.platform.core.data.cache.AppCache;

/**
 * The host's part under Robolectric: starts the stand-in campus server, launches the launcher, lets each
 * screen settle (background tasks and the main looper), follows the screens the app opens, and reads what
 * a screen shows.
 */
public class AppHost {

	public final CampusServer server;
	private final List<Activity> screens = new ArrayList<>();
	private final Map<Activity, ActivityController<? extends Activity>> lifecycles = new HashMap<>();
	/** Each screen the app opened, to the screen that opened it. */
	private final Map<Activity, Activity> openers = new HashMap<>();
	public final List<Intent> outside = new ArrayList<>();

	public AppHost() {
		freshProcess();
		try {
			server = CampusServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each test is a new start of the app, but Robolectric keeps the app's classes (and so the caches
	 * it keeps for the life of its process) from test to test: those are emptied.
	 */
	private static void freshProcess() {
		ca.torvotix.common.helpers.ModuleManager.clearCachedModules();
		ca.torvotix.common.helpers.ModuleManager.clearCache();
		ca.torvotix.common.helpers.NotificationActionCache.resetCache();
		ca.torvotix.common.helpers.ItemCache.clear();
		ca.torvotix.common.cache.CourseCache.clear();
		ca.torvotix.AppState.agendaCache.clear();
		ca.torvotix.AppState.discussionItemsCache.clear();
		ca.torvotix.AppState.discussionsCache.clear();
		ca.torvotix.AppState.listCache.clear();
		ca.torvotix.AppState.gradesCache.clear();
		ca.torvotix.AppState.termBuildings.clear();
		ca.torvotix.AppState.assignmentsByCourse.clear();
		ca.torvotix.AppState.discussionsByCourse.clear();
		ca.torvotix.common.helpers.DeepLinkHelper.clearDeepLink();
		ca.torvotix.naitmobileprod.ui.SideBarActivity.activityStack.clear();
		ca.torvotix.naitmobileprod.ui.SideBarActivity.currentActivityId = null;
		ca.torvotix.naitmobileprod.ui.SideBarActivity.currentActivityTag = null;
		ca.torvotix.naitmobileprod.ui.SideBarActivity.pendingIntent = null;
		ca.torvotix.AppState.appShareMessage = null;
	}

	public void close() {
		server.stop();
	}

	/** Starts the launcher and follows the app until a screen settles without opening another. */
	public Activity launch() {
		return launch(SplashScreen.class, null);
	}

	/** Starts the screen the system starts for this intent (a link, say), and follows the app. */
	public Activity launch(Class<? extends Activity> receiver, Intent intent) {
		// the app reads a stored config URL before its default one
		AppCache.getInstance().put("com.dub.app.config_url", server.baseUrl() + "/config.xml");
		return follow(start(receiver, intent));
	}

	/** Starts the launcher and goes through onboarding (skipping, or allowing location) to the home host. */
	public Activity launchHome() {
		return pastOnboarding(launch());
	}

	/** Goes through onboarding (skipping its steps, the login step too, or allowing location) to the home host. */
	public Activity pastOnboarding(Activity screen) {
		for (int i = 0; i < 8 && (screen.getClass().getSimpleName().toLowerCase().contains("onboarding")
				|| screen.getIntent().hasExtra("com.dub.app.banner_button_label")); i++) {
			screen = tap(screen, texts(screen).contains("Skip") ? "Skip" : "Allow location access");
		}
		return screen;
	}

	/** Recreates the screen (the device turned, say) and follows the new instance of it. */
	public Activity recreate(Activity screen) {
		screen.recreate();
		settle();
		Activity again = null;
		for (Activity shown : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
				.getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
			again = shown.getClass() == screen.getClass() && shown != screen ? shown : again;
		}
		if (again == null) {
			throw new AssertionError("not recreated: " + describe(screen));
		}
		return follow(again);
	}

	/** Lets the current screen settle; when the app opens another screen, creates it and goes on. */
	public Activity follow(Activity current) {
		if (!screens.contains(current)) {
			screens.add(current);
		}
		for (int hops = 0; hops < 20; hops++) {
			settle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				return current;
			}
			if (next.getComponent() == null) {
				// another app (browser, dialer, market, share sheet): kept for the caller to check
				outside.add(next);
				System.out.println("opens outside the app: " + next);
				continue;
			}
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity opener = current;
				current = start(type, next);
				openers.put(current, opener);
				screens.add(current);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	private Activity start(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> lifecycle = Robolectric.buildActivity(type, intent).setup();
		lifecycles.put(lifecycle.get(), lifecycle);
		return lifecycle.get();
	}

	/** Runs the main looper until it and the background executor are idle. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// every task handed to the pool has ended (a task a worker has taken but not begun counts as running)
			boolean idle = pool.getCompletedTaskCount() == pool.getTaskCount()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// the app's code interrupted the main thread (a cancelled task's caller): keep waiting
			}
		}
	}

	public List<Activity> screens() {
		return screens;
	}

	/** The texts the screen shows (visible text views, buttons and fields, in layout order). */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = view instanceof EditText && ((EditText) view).length() == 0
					? ((EditText) view).getHint() : ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** A line for the screen: its class and what it shows. */
	public static String describe(Activity activity) {
		return activity.getClass().getSimpleName() + ": " + texts(activity);
	}

	/**
	 * Taps the visible view showing exactly this text (the first such view that takes taps, itself or
	 * through a clickable parent, as a module icon's label does), then lets the app settle.
	 */
	public Activity tap(Activity activity, String text) {
		View view = tapTarget(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + describe(activity));
		}
		view.performClick();
		answerPermissionRequest(activity);
		return follow(activity);
	}

	/** Taps the view with this id (an image button without text), then lets the app settle. */
	public Activity tapId(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return follow(activity);
	}

	/** The clickable view (or parent) of the first view showing the text that has one, else the first view showing it. */
	private static View tapTarget(View root, String text) {
		List<View> found = new ArrayList<>();
		findAll(root, text, found);
		for (View view : found) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isClickable()) {
					return v;
				}
			}
		}
		return found.isEmpty() ? null : found.get(0);
	}

	private static void findAll(View view, String text, List<View> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findAll(group.getChildAt(i), text, out);
			}
		}
	}

	/** Types the text into the visible field showing this hint. */
	public static void type(Activity activity, String hint, String text) {
		EditText field = findField(activity.getWindow().getDecorView(), hint);
		if (field == null) {
			throw new AssertionError("no field \"" + hint + "\" on " + describe(activity));
		}
		field.setText(text);
	}

	private static EditText findField(View view, String hint) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof EditText && ((EditText) view).getHint() != null
				&& hint.equals(((EditText) view).getHint().toString().trim())) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findField(group.getChildAt(i), hint);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A screen that finished goes back to the screen that opened it for a result, which gets the
	 * result as the system hands it; follows the app from there.
	 */
	public Activity returnFrom(Activity finished) {
		if (!finished.isFinishing()) {
			throw new AssertionError("still open: " + describe(finished));
		}
		Activity opener = openers.get(finished);
		// the opener was paused behind the finished screen: it gets the result, then resumes
		ActivityController<? extends Activity> lifecycle = lifecycles.get(opener);
		lifecycle.pause();
		shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		lifecycle.resume();
		return follow(opener);
	}

	/** Opens the header's overflow menu and taps the row showing this text, then lets the app settle. */
	public Activity chooseFromOverflow(Activity activity, String item) {
		activity.findViewById(R.id.header_overflow_view_id).performClick();
		android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View row = menu == null || !menu.isShowing() ? null : tapTarget(menu.getContentView(), item);
		if (row == null) {
			throw new AssertionError("no \"" + item + "\" in the overflow menu of " + describe(activity));
		}
		row.performClick();
		return follow(activity);
	}

	/** The open alert dialog, or null. */
	public static android.app.AlertDialog dialog() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps the button showing this text on the open alert dialog, then lets the app settle. */
	public Activity answerDialog(Activity activity, String button) {
		android.app.AlertDialog dialog = dialog();
		View view = dialog == null ? null : tapTarget(dialog.getWindow().getDecorView(), button);
		if (view == null) {
			throw new AssertionError("no dialog with \"" + button + "\" on " + describe(activity));
		}
		view.performClick();
		return follow(activity);
	}

	/** The texts the open dialog (of any kind) shows: title, items, buttons; empty when none is open. */
	public static List<String> dialogTexts() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		List<String> out = new ArrayList<>();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), out);
		}
		return out;
	}

	/** Taps the list item showing this text on the open dialog (of any kind), then lets the app settle. */
	public Activity chooseInDialog(Activity activity, String item) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View view = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), item);
		for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				answerPermissionRequest(activity);
				return follow(activity);
			}
		}
		throw new AssertionError("no dialog item \"" + item + "\" on " + describe(activity) + " " + dialogTexts());
	}

	/** Answers a pending permission request the way the system dialog does, granting what was asked. */
	private static void answerPermissionRequest(Activity activity) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) {
			return;
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the row of a list (an AdapterView) on the screen that shows this text, then lets the app settle. */
	public Activity tapListItem(Activity activity, String text) {
		List<View> found = new ArrayList<>();
		findAll(activity.getWindow().getDecorView(), text, found);
		for (View view : found) {
			for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
				if (row.getParent() instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
					int position = list.getPositionForView(row);
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
					answerPermissionRequest(activity);
					return follow(activity);
				}
			}
		}
		throw new AssertionError("no list row \"" + text + "\" on " + describe(activity));
	}

	/** Installs an app (a dialer, a calendar ...) that handles intents like this one. */
	public static void installAppFor(Intent intent) {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.example.handler";
		info.activityInfo.name = "HandlerActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The last intent for another app with this action (permission requests come in between), or null. */
	public Intent lastOutside(String action) {
		for (int i = outside.size() - 1; i >= 0; i--) {
			if (action.equals(outside.get(i).getAction())) {
				return outside.get(i);
			}
		}
		return null;
	}

	/** Starts the launcher with the campus config at this path of the stand-in server (another campus), and follows the app. */
	public Activity launchCampus(String configPath) {
		AppCache.getInstance().put("com.dub.app.config_url", server.baseUrl() + configPath);
		return follow(start(SplashScreen.class, null));
	}

	/**
	 * Starts the launcher with another campus's config and goes through onboarding to the home host, skipping
	 * the feed set-up (and taking its notice) where the config offers it.
	 */
	public Activity launchCampusHome(String configPath) {
		Activity screen = launchCampus(configPath);
		for (int i = 0; i < 8 && screen.getClass().getSimpleName().toLowerCase().contains("onboarding"); i++) {
			screen = tap(screen, texts(screen).contains("Skip") ? "Skip" : "Allow location access");
			if (dialog() != null) {
				screen = answerDialog(screen, screen.getString(R.string.ok));
			}
		}
		return screen;
	}

	/** Lets this much time pass on the main looper's clock (delayed work runs), then follows the app. */
	public Activity later(Activity current, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		return follow(current);
	}

	/** The campus map and dining data the app keeps for the life of its process, emptied for a new start. */
	public static void freshCampusData() {
		ca.torvotix.AppState.campusRoles.clear();
		ca.torvotix.AppState.buildingsByLocation.clear();
		ca.torvotix.AppState.campusLoadListeners.clear();
		ca.torvotix.AppState.selectedCampus = null;
		ca.torvotix.AppState.selectedLocation = null;
		ca.torvotix.AppState.selectedItem = null;
		ca.torvotix.AppState.allItems.clear();
		ca.torvotix.AppState.allBuildings.clear();
		ca.torvotix.AppState.buildingsByBldgId.clear();
	}

	/**
	 * Follows the app until it shows a screen of this class, for screens the app opens from background
	 * work (a settle can end just before a task handed to an idle worker starts); at most 10 s.
	 */
	public Activity followTo(Activity current, String screen) {
		long end = System.currentTimeMillis() + 10000;
		Activity shown = follow(current);
		while (!shown.getClass().getSimpleName().equals(screen) && System.currentTimeMillis() < end) {
			shown = follow(shown);
		}
		return shown;
	}

	/** Follows the app until the screen shows this text (data a background task brings), at most 10 s. */
	public Activity followUntilShown(Activity current, String text) {
		long end = System.currentTimeMillis() + 10000;
		Activity shown = follow(current);
		while (!texts(shown).contains(text) && System.currentTimeMillis() < end) {
			shown = follow(shown);
		}
		return shown;
	}

	/** Opens the screen's floating menu and taps the item showing this icon. */
	public void tapFabItem(Activity screen, int icon) {
		screen.findViewById(R.id.floatingActionButton).performClick();
		settle();
		View item = findTagged(screen.getWindow().getDecorView(), icon);
		if (item == null) {
			throw new AssertionError("no floating menu item " + screen.getResources().getResourceEntryName(icon));
		}
		item.performClick();
		follow(screen);
	}

	private static View findTagged(View view, int icon) {
		if (view instanceof android.support.design.widget.FloatingActionButton && Integer.valueOf(icon).equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findTagged(((ViewGroup) view).getChildAt(i), icon);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
