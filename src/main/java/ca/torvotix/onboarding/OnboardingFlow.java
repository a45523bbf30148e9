/*
 * Runs the onboarding sequence and records progress as boolean flags in a private
 * SharedPreferences file. startOnboarding is called from the activity currently on screen. It
 * first marks the step that activity belongs to as done, then asks each OnboardingStep in list
 * order for an intent and launches the first non-null one, finishing the caller. When no step
 * needs showing, the flow is recorded complete and OnboardingLauncher routes to the starting
 * screen. The steps read the same flags the mark methods write, while touchIdSkipped lives only in
 * this instance.
 */
package ca.torvotix.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.common.helpers.OrientationHelper;
import ca.torvotix.email.cache.OnboardingCache;
import ca.torvotix.email.ui.EmailOnboardingActivity;
import ca.torvotix.naitmobileprod.ui.ChatOnBoardingActivity;
import ca.torvotix.naitmobileprod.ui.ChatOnBoardingProfileActivity;
import ca.torvotix.naitmobileprod.ui.FeedOnBoardingActivity;
import ca.torvotix.naitmobileprod.ui.FingerPrintActivity;
import ca.torvotix.naitmobileprod.ui.LoginScreen;
import ca.torvotix.naitmobileprod.ui.NotificationManagementScreen;
import ca.torvotix.naitmobileprod.ui.NotificationTutorialEntryActivity;
import ca.torvotix.naitmobileprod.ui.WebLoginScreen;
import ca.torvotix.onboarding.activities.LocationOnboardingActivity;
import ca.torvotix.settings.internals.FingerprintLoginChecker;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFlow {

    private final SharedPreferences preferences;
    private final List<OnboardingStep> steps;
    /**
     * Set only by skipTouchIdPrompt and never cleared. It is not persisted, but the flag
     * skipTouchIdPrompt writes keeps the fingerprint step hidden for any later instance.
     */
    private boolean touchIdSkipped;

    public OnboardingFlow(Context context, OrientationHelper orientationHelper) {
        this.preferences = context.getSharedPreferences("STORAGE_NAME", Context.MODE_PRIVATE);
        this.steps = createSteps(orientationHelper);
    }

    /**
     * List order is the order screens are offered, because startOnboarding launches the first step
     * that returns an intent. FeedStep is left out when getOrientationType returns 1. The trailing
     * numbers are labels only, so with the feed step removed LocationStep is the sixth element.
     * The orientation is read once, at construction.
     */
    private List<OnboardingStep> createSteps(OrientationHelper orientationHelper) {
        List<OnboardingStep> steps = new ArrayList<OnboardingStep>() {{
            add(new LoginStep());          // 1
            add(new TouchIdStep());        // 2
            add(new PushStep());           // 3
            add(new EmailStep());          // 4
            add(new ChatStep());           // 5

            if (orientationHelper.getOrientationType() != 1) {
                add(new FeedStep());       // 6
            }
            add(new LocationStep());       // 7
        }};
        return steps;
    }

    /**
     * Records the login step when the caller is either login screen or a user is already logged
     * in, and clears the ONBOARDING extra on the caller's intent. For a logged-in user it also
     * calls skipTouchIdPrompt, which persists the fingerprint flag, so TouchIdStep returns null
     * for that user.
     */
    private void markLoginCompleted(Activity activity) {
        if (activity instanceof LoginScreen || activity instanceof WebLoginScreen || CommonUtil.isUserLoggedIn()) {
            activity.getIntent().putExtra("ONBOARDING", false);
            preferences.edit().putBoolean("LOGIN_SCREEN_FLOW_COMPLETED", true).apply();

            if (CommonUtil.isUserLoggedIn()) {
                skipTouchIdPrompt();
            }
        }
    }

    private void markTouchIdCompleted(Activity activity) {
        if (activity instanceof FingerPrintActivity) {
            activity.getIntent().putExtra("ONBOARDING", false);
            preferences.edit().putBoolean("LOGIN_TOUCH_ID_FLOW_COMPLETED", true).apply();
        }
    }

    /**
     * The push flag is set only when the caller is NotificationManagementScreen, although PushStep
     * itself launches NotificationTutorialEntryActivity.
     */
    private void markPushCompleted(Activity activity) {
        if (activity instanceof NotificationManagementScreen) {
            preferences.edit().putBoolean("PUSH_NOTIFICATION_FLOW_COMPLETED", true).apply();
        }
    }

    private boolean isOnboardingComplete() {
        // a completed flow counts as incomplete again while the chat step is still pending
        boolean isOnboardingFlowCompleted = preferences.getBoolean("IS_ONBOARDING_FLOW_COMPLETED", false);
        // Reopens the flow only when chat is enabled, neither chat flag is set and ChatManager
        // reports it is not initialized. In that case it also calls ChatManager.initialize before
        // returning false, so this check has a side effect.
        if (isOnboardingFlowCompleted) {
            boolean chatFlowCompleted = preferences.getBoolean("CHAT_FLOW_COMPLETED", false);
            boolean chatFlowSkipped = preferences.getBoolean("CHAT_FLOW_SKIPPED", false);
            boolean needsChat = CommonUtil.isChatEnabled();
            if (!chatFlowCompleted && !chatFlowSkipped && needsChat && !ChatManager.isInitialized()) {
                ChatManager.initialize();
                isOnboardingFlowCompleted = false;
            }
        }
        return isOnboardingFlowCompleted;
    }

    private void markFeedCompleted(Activity activity) {
        if (activity instanceof FeedOnBoardingActivity) {
            preferences.edit().putBoolean("FEED_FLOW_COMPLETED", true).apply();
        }
    }

    private void markChatOnboardingCompleted(Activity activity) {
        if (activity instanceof ChatOnBoardingActivity || activity instanceof ChatOnBoardingProfileActivity) {
            activity.getIntent().putExtra("ONBOARDING", false);
            preferences.edit().putBoolean("CHAT_FLOW_COMPLETED", true).apply();
        }
    }

    /**
     * Email completion is kept in OnboardingCache rather than in these preferences, and EmailStep
     * reads it from there.
     */
    private void markEmailOnboardingDone(Activity activity) {
        if (activity instanceof EmailOnboardingActivity) {
            OnboardingCache.setOnboardingDone(true);
        }
    }

    private void markLocationCompleted(Activity activity) {
        if (activity instanceof LocationOnboardingActivity) {
            preferences.edit().putBoolean("LOCATION_FLOW_COMPLETED", true).apply();
        }
    }

    /**
     * Public so callers can suppress the fingerprint screen. It persists the touch-ID flag, which
     * TouchIdStep checks first, and sets touchIdSkipped so later calls on this instance skip
     * markTouchIdCompleted.
     */
    public void skipTouchIdPrompt() {
        touchIdSkipped = true;
        preferences.edit().putBoolean("LOGIN_TOUCH_ID_FLOW_COMPLETED", true).apply();
    }

    public void startOnboarding(Activity activity) {
        OnboardingLauncher launcher;
        if (isOnboardingComplete()) {
            launcher = new OnboardingLauncher(activity);
        } else {
            // Marking must come before the step loop. Each mark method sets its flag only when the
            // caller is that step's screen, so the screen just shown reads as done and is not
            // offered again. markLoginCompleted must run first because it can set touchIdSkipped,
            // which then skips markTouchIdCompleted.
            markLoginCompleted(activity);
            if (!touchIdSkipped) {
                markTouchIdCompleted(activity);
            }
            markChatOnboardingCompleted(activity);
            markEmailOnboardingDone(activity);
            markPushCompleted(activity);
            markFeedCompleted(activity);
            markLocationCompleted(activity);

            for (OnboardingStep step : steps) {
                Intent nextIntent = step.nextIntent(activity);
                // The first step that returns an intent wins: its screen starts with ONBOARDING
                // set to true and the caller finishes. Routing then waits for a later
                // startOnboarding call from that screen.
                if (nextIntent != null) {
                    nextIntent.putExtra("ONBOARDING", true);
                    activity.startActivity(nextIntent);
                    activity.finish();
                    return;
                }
            }
            // Reached only when every step returned null. Later calls then take the fast path
            // until isOnboardingComplete reopens the flow for chat.
            preferences.edit().putBoolean("IS_ONBOARDING_FLOW_COMPLETED", true).apply();
            launcher = new OnboardingLauncher(activity);
        }

        launcher.routeToStart();
    }

    /**
     * Lets chat screens record their outcome directly. Either chat flag stops ChatStep and keeps
     * isOnboardingComplete from reopening the flow.
     */
    public void markChatSkipped() {
        preferences.edit().putBoolean("CHAT_FLOW_SKIPPED", true).apply();
    }

    public void markChatCompleted() {
        preferences.edit().putBoolean("CHAT_FLOW_COMPLETED", true).apply();
    }

    /**
     * A step returns the intent for its screen while that screen still needs showing, or null when
     * it is done or does not apply, and startOnboarding then moves on to the next step.
     */
    interface OnboardingStep {
        Intent nextIntent(Activity activity);
    }

    class LoginStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            boolean isLoginFlowCompleted = preferences.getBoolean("LOGIN_SCREEN_FLOW_COMPLETED", false);
            // A non-empty ssoUrl on the session node turns on AppState.ssoEnabled; nothing here
            // sets it back to false.
            ConfigNode configNode = AppState2.SessionManager.getNode();
            if (configNode != null) {
                String ssoUrl = configNode.getValue("ssoUrl");
                if (!StringUtils.isEmpty(ssoUrl)) {
                    AppState.ssoEnabled = true;
                }
            }
            // With SSO on and login optional, the login step is recorded as done without showing
            // any screen.
            if ((AppState.ssoEnabled && AppUtils.isLoginOptional(activity))) {
                preferences.edit().putBoolean("LOGIN_SCREEN_FLOW_COMPLETED", true).apply();
                isLoginFlowCompleted = true;
            }
            if (!isLoginFlowCompleted) {
                // WebLoginScreen is chosen when the session node has a non-empty ssoUrl, otherwise
                // LoginScreen; a null session node, for example, gives LoginScreen.
                ModuleChecker checker = new ModuleChecker();
                if (checker.isModuleEnabled()) {
                    Class activityClass = configNode == null || TextUtils.isEmpty(configNode.getValue("ssoUrl")) ? LoginScreen.class : WebLoginScreen.class;
                    Intent loginIntent = new Intent(activity, activityClass);
                    loginIntent.putExtra("com.dub.app.banner_button_label", "Skip");
                    return loginIntent;
                }
            }
            return null;
        }
    }

    class TouchIdStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            // The fingerprint checker is built only while the flag is unset, and the screen
            // appears only when both canUseFingerPrint and hasFingerPrintSupport return true.
            boolean isTouchIdUsed = preferences.getBoolean("LOGIN_TOUCH_ID_FLOW_COMPLETED", false);

            boolean showTouchId = false;
            if (!isTouchIdUsed) {
                FingerprintLoginChecker loginChecker = new FingerprintLoginChecker(activity);
                showTouchId = loginChecker.canUseFingerPrint() && loginChecker.hasFingerPrintSupport();
            }
            return showTouchId ? new Intent(activity, FingerPrintActivity.class) : null;
        }
    }

    class PushStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            boolean isPushFlowCompleted = preferences.getBoolean("PUSH_NOTIFICATION_FLOW_COMPLETED", false);
            // The tutorial shows only when push is enabled, NotificationActionCache is empty and
            // the push flag is unset. It receives the current design layout.
            boolean needToShow = CommonUtil.isPushEnabled() && NotificationActionCache.isCacheEmpty();
            if (!isPushFlowCompleted && needToShow) {
                Intent pushIntent = new Intent(activity, NotificationTutorialEntryActivity.class);
                pushIntent.putExtra("com.dub.app.vanilla.app.design.layout", CommonUtil.getDesignLayout(activity));
                return pushIntent;
            }
            return null;
        }
    }

    class FeedStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            boolean isFeedFlowCompleted = preferences.getBoolean("FEED_FLOW_COMPLETED", false);
            // With no app config node the override reads as an empty string, which Boolean.valueOf
            // treats as false, so the feed screen is not shown. Only "true", in any letter case,
            // shows it.
            String userLayoutCheck = AppState2.appConfig.getNode() != null ? AppState2.appConfig.getNode().getValue("UserLayoutOverride") : "";
            if (!isFeedFlowCompleted && Boolean.valueOf(userLayoutCheck)) {
                Intent feedIntent;
                feedIntent = new Intent(activity, FeedOnBoardingActivity.class);

                feedIntent.putExtra("com.dub.app.vanilla.app.design.layout", CommonUtil.getDesignLayout(activity));
                return feedIntent;
            }
            return null;
        }
    }

    class ChatStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            boolean isChatFlowCompleted = preferences.getBoolean("CHAT_FLOW_COMPLETED", false);
            boolean isChatFlowSkipped = preferences.getBoolean("CHAT_FLOW_SKIPPED", false);
            boolean needsChat = CommonUtil.isChatEnabled();

            // without a logged-in user the chat step is recorded as skipped
            if (!CommonUtil.isUserLoggedIn()) {
                // This flag is persisted, so once it is written this step keeps returning null on
                // later runs, even after a login.
                preferences.edit().putBoolean("CHAT_FLOW_SKIPPED", true).apply();
                isChatFlowSkipped = true;
            }

            if (!isChatFlowCompleted && !isChatFlowSkipped && needsChat) {
                Intent chatIntent = new Intent(activity, ChatOnBoardingActivity.class);
                chatIntent.putExtra("com.dub.app.banner_button_label", "Skip");
                chatIntent.putExtra("key_no_back_button", true);
                return chatIntent;
            }
            return null;
        }
    }

    class EmailStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            // Three guards run in order: a logged-in user, email onboarding enabled, and
            // OnboardingCache not yet marked done. If any fails, the step returns null.
            if (!CommonUtil.isUserLoggedIn()) {
                return null;
            }
            boolean showEmailOnBoarding = AppUtils.isEmailOnboardingEnabled();
            if (!showEmailOnBoarding) {
                return null;
            }

            boolean isEmailOnboardingDone = OnboardingCache.isOnboardingDone();
            if (isEmailOnboardingDone) {
                return null;
            }
            return new Intent(activity, EmailOnboardingActivity.class);
        }
    }

    class LocationStep implements OnboardingStep {

        @Override
        public Intent nextIntent(Activity activity) {
            boolean isLocationFlowCompleted = preferences.getBoolean("LOCATION_FLOW_COMPLETED", false);
            // A granted location permission skips the screen even though the flag was never set;
            // only markLocationCompleted writes the flag.
            if (!isLocationFlowCompleted && !AppUtils.hasLocationPermission(activity)) {
                return new Intent(activity, LocationOnboardingActivity.class);
            }
            return null;
        }
    }
}
