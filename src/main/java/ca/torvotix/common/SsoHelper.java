package ca.torvotix.common;

import android.app.Activity;
import android.content.Intent;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.WebLoginCustomTabsActivity;
import ca.torvotix.naitmobileprod.ui.WebLoginScreen;

import com.c.a.model.ConfigNode;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

/**
 * Web (SSO) login at start, and whether the app may ask for a store review (not once the user has
 * gone to rate the app).
 */
public class SsoHelper {

	private static final String REVIEW_PROMPT_KEY = "com.dub.app.review_prompt_disabled";

	/**
	 * The start needs a web login: the session config has an "ssoUrl", nobody is logged in and the
	 * campus has private modules (login is not optional).
	 */
	public static boolean isSsoRequired(Activity activity) {
		ConfigNode session = AppState2.sessionManager.get();
		return session != null && !StringUtils.isEmpty(session.getValue("ssoUrl"))
				&& !CommonUtil.isLoggedIn() && !AppUtils.isLoginOptional(activity);
	}

	public static boolean isAvailable(Activity activity) {
		return isSsoRequired(activity);
	}

	/** Opens the web login (in a Custom Tab where the device has one); its result comes on request 5. */
	public static void startSso(Activity activity) {
		AppState.externalLoginInProgress = true;
		AppState.ssoLoginPending = true;
		if (AppUtils.useCustomTabs(activity)) {
			WebLoginCustomTabsActivity.launch(activity, true);
		} else {
			Intent intent = new Intent(activity, WebLoginScreen.class);
			intent.putExtra("com.dub.app.banner_button_label", activity.getString(R.string.cancel));
			activity.startActivityForResult(intent, 5);
		}
	}

	public static void start(Activity activity) {
		startSso(activity);
	}

	/** The home module (chat) signs in on its own: no web login is started and none is pending. */
	public static void completeSso() {
		AppState.externalLoginInProgress = false;
		AppState.ssoLoginPending = false;
	}

	public static boolean canShowReviewPrompt() {
		return !"true".equals(AppCache.getInstance().get(REVIEW_PROMPT_KEY));
	}

	public static void setEnabled(boolean enabled) {
		AppCache.getInstance().put(REVIEW_PROMPT_KEY, enabled ? null : "true");
	}
}
