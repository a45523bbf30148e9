package ca.torvotix.tasks;

import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.util.AppUtils;
import com.client.config.model.ImageResponse;
import com.platform.core.util.StringUtils;

/**
 * Loads the image gallery feed: a GET on the images module url (authenticated when the module is
 * private), parsed into ImageResponse.ImageEntry records (title, url). A failed fetch publishes a
 * null progress update and returns null.
 */
public class ImageTask extends BaseTask {

	private String url;
	private boolean forceRefresh;
	private boolean authenticated;

	public ImageTask(final String url, final boolean forceRefresh, final boolean authenticated) {
		this.url = url;
		this.forceRefresh = forceRefresh;
		this.authenticated = authenticated;
	}

	private ImageResponse.ImageEntry[] loadImages(Object... params) {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		final HttpRequest request = new HttpRequest(url.trim());
		if (authenticated) {
			request.setAuth(Credentials.getInstance());
		}
		if (forceRefresh) {
			request.setMode(2);
		} else {
			request.setKeepAlive(true);
		}
		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
		if (response == null) {
			AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
		} else if (response.isError()) {
			AppUtils.logError("Error: " + response.getErrorMessage() + "\nFrom: " + url);
		} else {
			final ImageResponse images = ImageResponse.parse(response.getBody());
			if (images != null) {
				return images.getEntries();
			}
		}
		publishProgress((Object[]) null);
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadImages(params);
	}
}
