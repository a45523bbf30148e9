package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;

import com.c.config.Constants;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppUtils;
import com.platform.core.util.StringUtils;

/**
 * Tasks on the user's account with the campus session service.
 */
public class AccountTasks {

	/**
	 * Ends the session on the server: an authenticated request to the session config's login
	 * "url" with "login" replaced by "logout" (".../login" gives ".../logout"). Whatever the
	 * server answers, the local account state (stored password, Credentials, session caches) is
	 * cleared afterwards. The result is the server's response, or null when offline, when no
	 * session url is configured or when the request timed out.
	 */
	public static class Logout extends BaseTask {

		/**
		 * The logout needs no context; callers hand over the one they run in.
		 */
		public Logout(final Context context) {
		}

		private HttpResponse logout(Object... params) {
			HttpResponse response = null;
			final String loginUrl = (AppState2.sessionManager.get() != null)
					? AppState2.sessionManager.get().getValue("url") : null;
			if (!StringUtils.isBlank(loginUrl) && CommonUtil.isNetworkAvailable()) {
				final String logoutUrl = loginUrl.trim().replaceFirst("(.*)login", "$1logout");
				final HttpRequest request = new HttpRequest(logoutUrl);
				request.setAuth(Credentials.getInstance());
				request.setMode(2);
				request.setTimeout(2009);
				response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
				if (response == null) {
					AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + logoutUrl);
				} else if (response.isError()) {
					AppUtils.logError("Error: " + response.getErrorMessage() + "\nFrom: " + logoutUrl);
				}
			}
			SettingsScreen.clearAccountState();
			return response;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return logout(params);
		}
	}
}
