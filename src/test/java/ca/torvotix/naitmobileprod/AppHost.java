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
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
	public final List<Intent> outside = new ArrayList<>();

	public AppHost() {
		try {
			server = CampusServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		server.stop();
	}

	/** Starts the launcher and follows the app until a screen settles without opening another. */
	public Activity launch() {
		// the app reads a stored config URL before its default one
		AppCache.getInstance().put("com.dub.app.config_url", server.baseUrl() + "/config.xml");
		return follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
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
				current = Robolectric.buildActivity(type, next).setup().get();
				screens.add(current);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	/** Runs the main looper until it and the background executor are idle. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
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

	/** Taps the visible view showing exactly this text, then lets the app settle. */
	public Activity tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + describe(activity));
		}
		view.performClick();
		answerPermissionRequest(activity);
		return follow(activity);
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
}
