package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.ModuleRegistry;
import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.Section;
import com.c.a.util.AppUtils;
import com.platform.core.util.StringUtils;

/**
 * Loads the campus important numbers: a GET on the important-numbers module's config "url",
 * parsed as a Section whose roles are the numbers. The result is a Section.CampusRole[], null
 * when no url is configured or the request failed (failures publish "error" as progress).
 */
public class ContextTask extends BaseTask {

	/**
	 * The load itself needs no context; callers hand over the one they run in.
	 */
	public ContextTask(final Context context) {
	}

	private Section.CampusRole[] loadNumbers(Object... params) {
		final String url = (ModuleRegistry.importantNumbersHolder.getConfig() != null)
				? ModuleRegistry.importantNumbersHolder.getConfig().getValue("url") : null;
		if (StringUtils.isBlank(url)) {
			return null;
		}
		final HttpRequest request = new HttpRequest(url.trim());
		request.setKeepAlive(true);
		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
		if (response == null) {
			AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
		} else if (response.isError()) {
			AppUtils.logError("Error: " + response.getErrorMessage() + "\nFrom: " + url);
		} else {
			final Section numbers = Section.parse(response.getBody());
			return (numbers != null) ? numbers.getRoles() : null;
		}
		publishProgressSafely(new Object[] { "error" });
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadNumbers(params);
	}
}
