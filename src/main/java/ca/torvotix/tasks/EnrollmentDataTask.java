package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;

import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppUtils;
import com.c.config.Constants;
import com.campus.sdk.model.ActionResponse;
import com.core.config.model.ServiceResponse;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

/**
 * Data loads that prepare the registration screens.
 */
public class EnrollmentDataTask {

	/**
	 * The registration service's check before anything else is loaded: an authenticated GET on
	 * url + "/auth", answered {"institution":"INST1", ...}. The institution is stored in AppCache
	 * "com.dub.app.vanilla.enrollment_institution" and AppState.institution. Gives the answer as an
	 * ActionResponse, or null (after a null progress update) on failure.
	 */
	public static class PreloadTask extends BaseTask {

		private final Context context;
		private final String url;

		public PreloadTask(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			if (StringUtils.isBlank(url) || !CommonUtil.isNetworkAvailable()) {
				publishProgress((Object[]) null);
				return null;
			}
			HttpRequest request = new HttpRequest(url.trim() + "/auth");
			request.setAuth(Credentials.getInstance());
			request.setMode(HttpRequest.MODE_RELOAD);
			request.setTimeout(2009);
			HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
			if (response == null || response.isError()) {
				if (response != null && response.getStatusCode() == 401) {
					CommonUtil.handleUnauthorized(context);
				}
				AppUtils.logError("Registration service check failed: " + url);
				publishProgress((Object[]) null);
				return null;
			}
			ServiceResponse parsed = ServiceResponse.parse(response.getBody());
			if (parsed == null) {
				publishProgress((Object[]) null);
				return null;
			}
			String institution = parsed.getString("institution");
			if (!StringUtils.isEmpty(institution)) {
				AppCache.getInstance().putString("com.dub.app.vanilla.enrollment_institution", institution);
				AppState.institution = institution;
			}
			return new ActionResponse(parsed.getRoot());
		}
	}
}
