package ca.torvotix.naitmobileprod;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.common.helpers.NetworkChecker;
import ca.torvotix.common.helpers.OrientationHelper;
import ca.torvotix.database.entities.LocalFeedModel;
import ca.torvotix.onboarding.OnboardingFlow;

import com.c.a.util.AppContext;

import io.objectbox.BoxStore;

/**
 * The application. It gives the rest of the app its context, the onboarding flow, the network
 * checker and the package id used for market links.
 */
public class Main extends Application {

	public static Context context;
	public static String packageName;
	public static String packageId;

	private static Main instance;
	private OnboardingFlow onboardingFlow;
	private NetworkChecker networkChecker;
	private BoxStore objectBox;
	private boolean feedConfigurationReset;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		AppContext.appContext = context;
		packageName = getPackageName();
		packageId = packageName;
		networkChecker = new NetworkChecker(context);
		onboardingFlow = new OnboardingFlow(context, new OrientationHelper(context));
		// Each start of the app makes the home host run its startup tasks (book alert, SSO, push or upgrade check):
		// the springboard reads the flag as resumePending, the sidebar and feed hosts as startupPending
		AppState.resumePending = true;
		AppState.startupPending = true;
		// Badge counts follow BadgeUpdateEvent, and push registration follows login and logout, for the life of the app
		ca.torvotix.common.BadgeCountManager.getInstance().registerBus();
		ca.torvotix.services.SessionEventHandler.getInstance().register();
	}

	/** The local store of the public feed's read and deleted flags (database/), opened when first used. */
	public synchronized BoxStore getObjectBox() {
		if (objectBox == null) {
			objectBox = LocalFeedModel.buildModel().androidContext(this).build();
		}
		return objectBox;
	}

	/** The public feed's sources were cleared (FeedStorage.reset): its screen reloads its state when shown again. */
	public void onFeedConfigurationReset() {
		feedConfigurationReset = true;
	}

	/** True once after a reset of the public feed's sources. */
	public boolean takeFeedConfigurationReset() {
		boolean reset = feedConfigurationReset;
		feedConfigurationReset = false;
		return reset;
	}

	public static Main getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getContext() {
		return context;
	}

	public static OnboardingFlow getOnboardingManager() {
		return instance.onboardingFlow;
	}

	public static NetworkChecker getNetworkChecker() {
		return instance.networkChecker;
	}

	public static Main getSession() {
		return instance;
	}

	public static Main getNavigator() {
		return instance;
	}

	/** Ready once the campus config is loaded. */
	public boolean isReady() {
		return AppState2.appConfig.getNode() != null;
	}

	/** Runs the remaining onboarding steps, then opens the home screen of the chosen layout. */
	public void start(Activity activity) {
		onboardingFlow.startOnboarding(activity);
	}

	public void goHome(Activity activity) {
		start(activity);
	}

	public boolean isGuestMode() {
		return AppState2.isGuest();
	}
}
