package ca.torvotix.naitmobileprod.ui;

import android.net.Uri;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.common.events.LoggedInEvent;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Web (SSO) login in the app: shows the session config's "ssoUrl" (or the "com.dub.app.web_url"
 * of an SSO item). The SSO service ends a successful login by sending the browser to an address
 * whose query carries "token" (and "username"); the token becomes the session password. The result
 * goes back with RESULT_OK (request 5 of the hosts); during onboarding the flow goes on instead.
 * The answer's address itself is not loaded.
 */
public class WebLoginScreen extends WebScreen {

	private boolean loggedIn;

	@Override
	protected String getUrl() {
		String url = super.getUrl();
		ConfigNode session = AppState2.sessionManager.get();
		if (StringUtils.isBlank(url) && session != null) {
			url = session.getValue("ssoUrl");
		}
		return url;
	}

	@Override
	protected boolean interceptUrl(String url) {
		if (!loggedIn && completeLogin(Uri.parse(url))) {
			loggedIn = true;
			finishLogin(this, true);
		}
		return loggedIn;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.header_button_left_id) {
			finishLogin(this, false);
		} else {
			super.onClick(view);
		}
	}

	/**
	 * Starts the session when the address is the SSO service's answer (it has a "token"); false
	 * when it is not.
	 */
	static boolean completeLogin(Uri uri) {
		String token = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("token");
		if (StringUtils.isEmpty(token)) {
			return false;
		}
		String username = uri.getQueryParameter("username");
		LoginScreen.saveSession(username == null ? "" : username, token, uri.toString());
		AppState.externalLoginInProgress = false;
		AppState.ssoLoginPending = false;
		EventBus.getDefault().post(new LoggedInEvent());
		return true;
	}

	/** Closes a web login: onboarding goes on to its next step, elsewhere the result goes back. */
	static void finishLogin(android.app.Activity activity, boolean success) {
		AppState.externalLoginInProgress = false;
		if (activity.getIntent().getBooleanExtra("ONBOARDING", false)) {
			Main.getOnboardingManager().startOnboarding(activity);
		} else {
			activity.setResult(success ? RESULT_OK : RESULT_CANCELED);
			activity.finish();
		}
	}
}
