package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.BannerResponse;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.ResultData;
import com.c.a.util.AppUtils;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

/**
 * Loads the term list of the enrollment service: an authenticated GET on url + "/terms", parsed
 * into BannerResponse.Banner records (id, name, career, term code, start and end). A failed fetch
 * publishes a null progress update and returns null.
 */
public class UrlFetchTask extends BaseTask {

	Context context;
	String url;
	boolean forceRefresh;

	public UrlFetchTask(final Context context, final String url, final boolean forceRefresh) {
		this.context = context;
		this.url = url;
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Sends an authenticated GET and returns the response, or null when offline or when the
	 * request failed; both publish a null progress update. A 401 also runs the unauthorized
	 * handling.
	 */
	HttpResponse fetch(final String requestUrl) {
		if (!CommonUtil.isNetworkAvailable()) {
			publishProgress((Object[]) null);
			return null;
		}
		final HttpRequest request = new HttpRequest(requestUrl);
		request.setAuth(Credentials.getInstance());
		if (forceRefresh) {
			request.setMode(2);
		} else {
			request.setKeepAlive(true);
		}
		request.setTimeout(2009);

		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
		if (response == null) {
			AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + requestUrl);
		} else if (response.isError()) {
			if (response.getStatusCode() == 401) {
				CommonUtil.handleUnauthorized(context);
			}
			AppUtils.logError("Error: " + response.getErrorMessage() + "\nFrom: " + requestUrl);
		} else {
			return response;
		}
		publishProgress((Object[]) null);
		return null;
	}

	private BannerResponse.Banner[] loadTerms(Object... params) {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		final HttpResponse response = fetch(url.trim() + "/terms");
		if (response == null) {
			return null;
		}
		final BannerResponse terms = BannerResponse.parse(response.getBody());
		return (terms != null) ? terms.getBanners() : null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadTerms(params);
	}

	/**
	 * The check that runs before the term list: an authenticated GET on url + "/auth". The
	 * institution it names is stored in AppCache "com.dub.app.vanilla.enrollment_institution"
	 * and AppState.institution, where the enrollment screens read it. Returns null on failure.
	 */
	public static class BaseAsyncTask extends UrlFetchTask {

		public BaseAsyncTask(final Context context, final String url) {
			super(context, url, true);
		}

		private ResultData checkAuth(Object... params) {
			if (StringUtils.isBlank(url)) {
				return null;
			}
			final HttpResponse response = fetch(url.trim() + "/auth");
			if (response == null) {
				return null;
			}
			final ResultData result = ResultData.parse(response.getBody());
			if (result != null) {
				final String institution = result.getValue("institution");
				if (!StringUtils.isEmpty(institution)) {
					AppCache.getInstance().putString("com.dub.app.vanilla.enrollment_institution", institution);
					AppState.institution = institution;
				}
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return checkAuth(params);
		}
	}

	/**
	 * The same check, run again after the terms were loaded (HomeScreen ignores its result).
	 */
	public static class FollowUpTask extends BaseAsyncTask {

		public FollowUpTask(final Context context, final String url) {
			super(context, url);
		}
	}
}
