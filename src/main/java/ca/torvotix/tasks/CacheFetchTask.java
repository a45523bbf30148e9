/*
 * Downloads a URL with the stored credentials on a background thread, parses the body as an
 * ApiResponse and stores it in AppState.responseCache under the given cache key. A badge update
 * event is posted after each successful store. A 401 reply is passed to
 * CommonUtil.handleUnauthorized with the task's context. The task itself always returns null, so
 * readers take the data from the cache.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.ApiResponse;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;

import org.greenrobot.eventbus.EventBus;

public class CacheFetchTask extends BaseTask<Object, Object, Object> {

    private Context context;
    private String CACHE_KEY;
    protected String url;
    protected boolean useCache;
    protected String title;

    public CacheFetchTask(Context context, String url, String cacheKey, boolean refreshOnly, boolean useCache, String title) {
        this.context = context;
        this.url = url;
        this.useCache = useCache;
        this.title = title;
        this.CACHE_KEY = cacheKey;
    }

    protected ApiResponse fetchAndCache(Object... params) {
        // Without private access no request is sent at all.
        if (!CommonUtil.canAccessPrivate()) return null;
        // Both the cache key and the URL must be non-empty, or nothing is fetched or cached.
        if (!StringUtils.isEmpty(CACHE_KEY) && !StringUtils.isEmpty(url)) {

            HttpRequest request = new HttpRequest(url.trim());
            request.setAuth(Credentials.getInstance());

            // The second argument is three times the shared retry delay constant.
            HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
            boolean success = response != null && !response.hasError();

            if (success) {
                ApiResponse apiResponse = ApiResponse.parse(response.getBody());
                // The parsed response replaces any earlier entry for the same key.
                AppState.responseCache.put(CACHE_KEY, apiResponse);
                EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.coursesDiscussionsEvent));
            } else if (response != null && response.getStatusCode() == 401) {
                CommonUtil.handleUnauthorized(context);
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] os) {
        return fetchAndCache(os);
    }

}
