package ca.torvotix.naitmobileprod.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ca.torvotix.AppState2;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.events.LoggedInEvent;
import ca.torvotix.common.helpers.EncryptedPrefs;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

import com.c.a.model.ConfigNode;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.config.Constants;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Logs the user in with a user name and password: both are sent as HTTP Basic authorization to the
 * session config's login "url", and a successful answer starts the session. The result goes back
 * with RESULT_OK (the hosts open their pending module on request 5); during onboarding the flow
 * goes on instead. The header button (its label from "com.dub.app.banner_button_label") leaves
 * without logging in.
 */
public class LoginScreen extends Activity implements View.OnClickListener {

	private EditText usernameField;
	private EditText passwordField;
	private TextView messageView;
	private View loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_login);
		setupHeader(getString(R.string.login), getIntent().getStringExtra("com.dub.app.banner_button_label"), this);
		usernameField = (EditText) findViewById(R.id.login_username_id);
		passwordField = (EditText) findViewById(R.id.login_password_id);
		messageView = (TextView) findViewById(R.id.login_message_id);
		loginButton = findViewById(R.id.login_button_id);
		loginButton.setOnClickListener(this);
		usernameField.setText(AppCache.getInstance().get("com.dub.app.auth_name"));
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.login_button_id) {
			login();
		} else if (view.getId() == R.id.header_button_left_id) {
			leave();
		}
	}

	@Override
	public void onBackPressed() {
		leave();
	}

	private void login() {
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (username.length() == 0) {
			showMessage(getString(R.string.login_empty_username));
			usernameField.requestFocus();
			return;
		}
		if (password.length() == 0) {
			showMessage(getString(R.string.login_empty_password));
			passwordField.requestFocus();
			return;
		}
		ConfigNode session = AppState2.sessionManager.get();
		String loginUrl = session == null ? null : session.getValue("url");
		if (StringUtils.isBlank(loginUrl)) {
			showMessage(getString(R.string.login_no_service));
			return;
		}
		hideKeyboard();
		messageView.setVisibility(View.GONE);
		loginButton.setEnabled(false);
		setProgressVisible(true);
		new LoginTask(this, loginUrl.trim(), username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onLoginFinished(boolean success) {
		setProgressVisible(false);
		loginButton.setEnabled(true);
		if (!success) {
			showMessage(getString(R.string.login_failed));
			return;
		}
		EventBus.getDefault().post(new LoggedInEvent());
		if (getIntent().getBooleanExtra("ONBOARDING", false)) {
			Main.getOnboardingManager().startOnboarding(this);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	/** Without a login: onboarding goes on to its next step, elsewhere the screen closes. */
	private void leave() {
		if (getIntent().getBooleanExtra("ONBOARDING", false)) {
			Main.getOnboardingManager().startOnboarding(this);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void showMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the session: the user name, the password (or token) that later requests send, and the
	 * login service's answer are stored; the screens hear of it through LoggedInEvent.
	 */
	static void saveSession(String username, String password, String response) {
		Credentials.getInstance().setUsername(username);
		Credentials.getInstance().setPassword(password);
		AppCache cache = AppCache.getInstance();
		cache.put("com.dub.app.auth_name", username);
		cache.put("com.dub.app.auth_password", password);
		cache.put("com.dub.app.auth_response", response);
		EncryptedPrefs.putSecureString("com.dub.app.auth_name", username);
	}

	private static class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private final LoginScreen screen;
		private final String url;
		private final String username;
		private final String password;

		LoginTask(LoginScreen screen, String url, String username, String password) {
			this.screen = screen;
			this.url = url;
			this.username = username;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Credentials credentials = new Credentials();
			credentials.setUsername(username);
			credentials.setPassword(password);
			HttpRequest request = new HttpRequest(url, credentials);
			request.setMode(HttpRequest.MODE_RELOAD);
			HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
			if (response == null || response.isError()) {
				return false;
			}
			saveSession(username, password, response.getBody() == null ? "" : response.getBody().toString());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!screen.isFinishing()) {
				screen.onLoginFinished(success);
			}
		}
	}
}
