package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;

import ca.torvotix.AppState2;
import ca.torvotix.tasks.AccountTasks;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

/**
 * Web (SSO) login or logout in a Custom Tab. Login opens the session config's "ssoUrl"; the SSO
 * service answers a successful login by opening this activity with an address whose query carries
 * "token" (see WebLoginScreen.completeLogin), and the result goes back with RESULT_OK on request 5.
 * Logout ends the session (AccountTasks.Logout) and opens the SSO service's logout page (the
 * "ssoUrl" with "login" replaced by "logout") so that the browser forgets the login too. Coming
 * back from the tab without an answer closes the screen.
 */
public class WebLoginCustomTabsActivity extends Activity {

	private static final String EXTRA_LOGIN = "com.dub.app.web_login";

	private boolean tabShown;

	private static boolean loginPending;

	public static void launch(Activity activity, boolean login) {
		Intent intent = new Intent(activity, WebLoginCustomTabsActivity.class);
		intent.putExtra(EXTRA_LOGIN, login);
		if (login) {
			activity.startActivityForResult(intent, 5);
		} else {
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (loginPending && WebLoginScreen.completeLogin(getIntent().getData())) {
			loginPending = false;
			WebLoginScreen.finishLogin(this, true);
			return;
		}
		ConfigNode session = AppState2.sessionManager.get();
		String ssoUrl = session == null ? null : session.getValue("ssoUrl");
		if (StringUtils.isBlank(ssoUrl)) {
			WebLoginScreen.finishLogin(this, false);
			return;
		}
		boolean login = getIntent().getBooleanExtra(EXTRA_LOGIN, true);
		if (!login) {
			new AccountTasks.Logout(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			ssoUrl = ssoUrl.replaceFirst("(.*)login", "$1logout");
		}
		loginPending = login;
		new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(ssoUrl.trim()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (loginPending && WebLoginScreen.completeLogin(intent.getData())) {
			loginPending = false;
			WebLoginScreen.finishLogin(this, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (tabShown && !isFinishing()) {
			loginPending = false;
			WebLoginScreen.finishLogin(this, false);
		}
		tabShown = true;
	}
}
