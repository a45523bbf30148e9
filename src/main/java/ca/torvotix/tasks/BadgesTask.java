/*
 * Loads the list of badge-bearing module actions into AppState.badgeActions, then fetches each
 * action's count in parallel. BadgesTask requests url/status and stores each action name with its
 * code. When it finishes, onPostExecute builds a count URL from the session login URL and starts
 * one BadgeCountTask per non-empty code on THREAD_POOL_EXECUTOR. Each BadgeCountTask requests
 * url/count/code, stores a financial aid or holds count in AppCache, posts a badge update event
 * and refreshes the shared listener.
 */
package ca.torvotix.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;
import ca.torvotix.naitmobileprod.model.BadgeStatusList;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;
import ca.torvotix.settings.SessionManager;

import com.c.config.Constants;
import com.platform.core.data.cache.AppCache;
import com.app.config.tracking.EventTracker;
import com.mobile.core.model.Body;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;
import com.jsonlib.core.JsonArray;
import com.parser.json.core.JsonException;
import com.parser.json.core.JsonString;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * This task will fetch badge number for module actions.
 *
 */
public class BadgesTask extends BaseTask<Object, Object, Object> {

	protected String url;
	protected boolean showErrors;
	protected boolean showProgress;
	private Refreshable listener;
	private Context context;

	// local constructor
	public BadgesTask(Context context, final String url, final boolean showErrors, final boolean showProgress, Refreshable listener) {
		
		this.context = context;
		this.url = url;
		this.showErrors = showErrors;
		this.showProgress = showProgress;
		this.listener= listener;
	}

	@Override
	protected Object doInBackground(Object... params) {

		// First, check for connection and exit if no connection available...
		if (!CommonUtil.isNetworkAvailable()) {
			return null;
		}

		// Once the map holds any action, later runs skip the status request; the map has to be
		// empty for a new fetch.
		if(!AppState.badgeActions.isEmpty()) {
			// do nothing if for now so we don't call this again for this user
			return null;
		}

		AppState.badgeActions.clear();
		if(!StringUtils.isEmpty(this.url)) {
				
			final String badgesUrl = this.url.trim() + "/status";
			final HttpRequest request = new HttpRequest(badgesUrl.trim());
			request.setAuth(Credentials.getInstance());
			request.setKeepAlive(true);
			final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);

			// validate response...
			if(response != null) {
				if(response.isSuccessful()) {

					final Body body = response.getBody();
					final BadgeStatusList messages = BadgeStatusList.parse(body);
					final BadgeStatusList.BadgeAction[] actions = messages.getActions();
					if(actions != null && actions.length > 0) {
						for(BadgeStatusList.BadgeAction action: actions) {
							AppState.badgeActions.put(action.getName(), action.getCode());
						}
					}
				
				} else {
					response.getStatusCode();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {

		// Reads the stored map rather than the result, so counts are also requested when
		// doInBackground returned early because actions were already stored.
		if (CommonUtil.isNetworkAvailable()) {
			final String loginUrl = SessionManager.getSession().get("url");

			if(!StringUtils.isEmpty(loginUrl))
			{
				// The count URL comes from the session login URL, not from this.url. Its last "login"
				// becomes "badges", e.g. ".../login" gives ".../badges".
				String badgesUrl= loginUrl.replaceFirst("(.*)login", "$1badges");

				// Each value is an action code. Each BadgeCountTask runs separately and may finish
				// in any order, and each one refreshes the listener when it completes.
				for (String action : AppState.badgeActions.keySet()) {

					String value = AppState.badgeActions.get(action);
					if (!StringUtils.isEmpty(value)) {
						BadgeCountTask message = new BadgeCountTask(this.context, badgesUrl, true, true, value, listener);
						message.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void) null);
					}
				}
		}
		}

	}

	/**
	 * Fetches the count for one action code; several instances run at once, one per code, all
	 * sharing the parent's listener.
	 */
	public static class BadgeCountTask extends BaseTask<Object, Object, Object> {

		protected String url;
		protected boolean showErrors;
		protected boolean showProgress;
		private Refreshable listener;
		/**
		 * The action code, sent in the URL and expected back in the response's code field.
		 */
		private String action;
		private Context context;

		// local constructor
		public BadgeCountTask(Context context, final String url, final boolean showErrors, final boolean showProgress, String action, Refreshable listener) {
			this.context=context;
			this.url = url;
			this.showErrors = showErrors;
			this.showProgress = showProgress;
			this.listener = listener;
			this.action = action;
		}

		protected Map<String, String> fetchCount(Object... params) {

			// First, check for connection and exit if no connection available...
			if (!CommonUtil.isNetworkAvailable()) {
				return null;
			}
			if((!TextUtils.isEmpty(this.url)))
			{
				if(TextUtils.isEmpty(action)) {
					return null;
				}
				
				HttpResponse response;
				String courseBadgesUrl = "";

				// Example: the badges URL ".../badges" with action " FI " gives
				// ".../badges/count/fi". The code is trimmed and lower-cased only here; the
				// response check below compares against the action as stored.
				courseBadgesUrl = this.url.trim() + "/count/" + action.trim().toLowerCase();
								
				final HttpRequest request = new HttpRequest(courseBadgesUrl.trim());
				request.setKeepAlive(true);
				request.setCancelled(true);

				// add the authentication header so that the server knows the user is authenticated
				request.setAuth(Credentials.getInstance());

				response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
				if (response == null || response.isError())
				{
					return null;
				}
				Body body = response.getBody();
				if (body != null)
				{
					String jsonResponse = body.toString().trim();
					JsonString jsobj = null;
					try {
						// An array response uses only its first element; an empty array leaves
						// jsobj null, and nothing is stored.
						if (jsonResponse.startsWith("["))
						{
							final JsonArray messages = new JsonArray(
									jsonResponse);
							if (messages.length() > 0) {
								jsobj = messages.getObject(0);
							}
						} else {
							jsobj = new JsonString(jsonResponse);
						}
					} catch (JsonException e) {
						Log.i("MobileApp", "BadgesTask error deserializing JSON web service response for action:" 
								+ action + ", exception:" + e.getMessage());
					}
					if (jsobj != null) {
						String code = jsobj.getString("code");
						if(!StringUtils.isEmpty(code)) {
							String count =  jsobj.getString("count");
							// The returned code must equal the stored action exactly and the count
							// must be non-empty before anything is stored or posted.
							if(code.equals(this.action) && !StringUtils.isEmpty(count)) {
								// "fi" is matched case-sensitively and "h" in any case. A matching
								// code other than these still posts the event but stores no count.
								if(code.equals("fi")) {
									AppCache.getInstance().put("web_module_financial_aid_count", count);
								} else if(code.equalsIgnoreCase("h")) {
									AppCache.getInstance().put("web_module_holds_count", count);
								}
								EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.courseListEvent));
							}
							
						}
						
					}
				}
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchCount(params);
		}

		@Override
		protected void onPostExecute(Object result) {

			if (listener != null) {
				listener.refresh();
			}
		}
	}
}
