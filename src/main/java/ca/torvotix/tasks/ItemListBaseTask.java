package ca.torvotix.tasks;

import ca.torvotix.AppState;
import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.CalendarEntryList;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppUtils;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads a calendar item list from the module url into AppState.itemListCache under that url and
 * returns the url as the result. A cached list is kept unless refresh or forceLoad is set;
 * refresh also bypasses the HTTP cache. On failure the cache entry is removed and "error" is
 * published as progress.
 */
public class ItemListBaseTask extends BaseTask {

	private String module;
	private boolean refresh;
	private boolean forceLoad;

	public ItemListBaseTask(final String module, final boolean refresh, final boolean forceLoad) {
		this.module = module;
		this.refresh = refresh;
		this.forceLoad = forceLoad;
	}

	private String loadItems(Object... params) {
		if (StringUtils.isBlank(module)) {
			return module;
		}
		if (!refresh && !forceLoad && AppState.itemListCache.get(module) != null) {
			return module;
		}
		final HttpRequest request = new HttpRequest(module.trim());
		request.setAuth(Credentials.getInstance());
		if (refresh) {
			request.setMode(2);
		} else {
			request.setKeepAlive(true);
		}
		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
		if (response != null && !response.isError()) {
			final CalendarEntryList list = CalendarEntryList.parse(response.getBody());
			if (list != null && list.getEntries() != null) {
				AppState.itemListCache.put(module, new ArrayList<CalendarEntryList.CalendarEntry>(Arrays.asList(list.getEntries())));
				return module;
			}
		} else {
			AppUtils.logError(((response == null) ? "Timed out waiting for a response from the network."
					: "Error: " + response.getErrorMessage()) + "\nFrom: " + module);
		}
		AppState.itemListCache.remove(module);
		publishProgressSafely(new Object[] { "error" });
		return module;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadItems(params);
	}
}
