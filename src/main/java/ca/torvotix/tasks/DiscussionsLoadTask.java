/*
 * Fetches the discussion list of every cached course section in parallel and rebuilds
 * AppState.discussionsCache from the replies. loadDiscussions walks each term key from
 * CoursesScreen and submits one request per section with a non-blank id to an AppExecutors
 * instance. Each response is tagged with its section id. The cache is then cleared, and the
 * futures are read in submission order, storing each parsed reply under its section id along with
 * a joined post-key string in AppCache. One BadgeUpdateEvent is posted if anything was stored, and
 * onPostExecute asks the optional Refreshable to refresh.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppExecutors;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.c.a.model.ApiResponse;
import com.c.a.model.CourseList.CourseItem;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.platform.core.model.ServerResponse;
import com.platform.core.util.StringUtils;
import com.platform.core.data.cache.AppCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class DiscussionsLoadTask extends BaseTask<Object, Object, Object> {

	protected String baseUrl;
	protected String termCode;
	protected boolean useKeepAlive;

	private Context context;
    /**
     * Set only by the six-argument constructor; when it is null, onPostExecute does nothing.
     */
    private Refreshable callback;

	public DiscussionsLoadTask(Context context, String url, final boolean refresh, final boolean keepAlive, final String termCode)
	{
		this.context = context;

		this.baseUrl = url;

		this.useKeepAlive = keepAlive;
		this.termCode = termCode;
	}
	
    public DiscussionsLoadTask(Context context, String url, final boolean refresh, final boolean keepAlive, final String termCode, final Refreshable callback)
    {
        this.context = context;

		this.baseUrl = url;

        this.useKeepAlive = keepAlive;
		this.termCode = termCode;
        this.callback = callback;
    }
	
	protected ApiResponse loadDiscussions(final Object... params)
	{
		if (CommonUtil.isOnline() == false)
			return null;
		
		boolean changed = false;
		AppExecutors executorService = new AppExecutors();
		List<Future<ServerResponse>> futures = new ArrayList<Future<ServerResponse>>();
		List<String> termKeys = CoursesScreen.getAllTermKeys();
		for (final String termKey : termKeys)
		{
			List<CourseItem> termCourses = CourseCache.getSections(termKey);
			if (termCourses != null)
			{
				if (StringUtils.isBlank(baseUrl) == false)
				{
					// Captured before the cache is cleared below, so the first load (empty cache)
					// sends no keep-alive and later loads do.
					final boolean isCacheEmpty = AppState.discussionsCache.isEmpty();

					for (final CourseItem c : termCourses)
					{
						if (c == null)
							continue;

						final String sectionId = c.getSectionId();
						if (StringUtils.isBlank(sectionId) == false)
						{
							// This local shadows the field, so each request uses its own section's
							// term and never the constructor's termCode.
							final String termCode = c.getSectionTerm();

							Callable<ServerResponse> callable = new Callable<ServerResponse>()
							{	
								public ServerResponse requestDiscussions()
								{
									// With section id "S1" and term "T1", the url is baseUrl + "/"
									// + the encoded "S1" + "/discussions2?termcode=" + the encoded
									// "T1".
									String url = baseUrl.trim() + "/" + StringUtils.encode(sectionId) + "/discussions2?termcode=" + StringUtils.encode(termCode);
									HttpRequest req = new HttpRequest(url.trim());
			                        req.setAuth(Credentials.getInstance());
			                        req.setKeepAlive(!isCacheEmpty);
			                        

			                        ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
			                        if (resp != null)
			                        {
			                        	// The section id travels on the response because the
			                        	// futures are read later, apart from the loop that created
			                        	// them.
			                        	resp.setKey(sectionId);
			                        }

			                        return resp;
								}
							
							    @Override
							    public ServerResponse call()
							    {
							    	return requestDiscussions();
							    }
							};
							
							futures.add(executorService.submit(callable));
						}
					}
				}
			}
		}
		
		// populate the discussion thread ids into a local cache
		AppState.discussionsCache.clear();

		for (Future<ServerResponse> future : futures)
		{
			ServerResponse resp = null;
			try {
				// Blocks until this request finishes; an exception skips only this section,
				// and the remaining sections are still read.
				resp = future.get();
			} catch (Exception e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				continue;
			}
			
			if (resp == null)
				continue;
			
			if (resp.getStatusCode() == 401)
			{
				CommonUtil.handleUnauthorized(this.context);
				// A 401 stops the reading; replies already stored stay, and the remaining futures
				// are never read.
				break;
			}

			if (resp.isError() == true)
				continue;

			String cacheKey = resp.getKey();
			if (cacheKey == null)
				continue;
			
			ApiResponse data = ApiResponse.parse(resp.getBody());
	        AppState.discussionsCache.put(cacheKey, data);

	        final ApiResponse.Entry[] posts = data.getPosts();
	        if ((posts != null) && (posts.length > 0))
	        {
	        	String key = "";
	        	
		        for (ApiResponse.Entry post : posts)
		        {
		        	// Each call builds on the key returned by the previous one, folding every post
		        	// into a single string.
		        	key = ActivityHelper.appendKey(post, key);
		        }
		        
		        if (!StringUtils.isBlank(key))
				{
		        	AppCache.getInstance().put("discussionKeys_" + cacheKey, key);
				}
	        }

			// Counts any stored reply, even one with no posts.
			changed = true;
		}

		if (changed)
		{
			// trigger an event
			BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.coursesDiscussionsEvent);
			org.greenrobot.eventbus.EventBus.getDefault().post(evt);
		}

		// Results go only into the caches and the event, never into the return value.
		return null;
	}

	@Override
	protected Object doInBackground(Object[] arg0)
	{
		return loadDiscussions(arg0);
	}

	@Override
	protected void onPostExecute(Object o)
	{
		if (this.callback != null)
		{
			this.callback.refresh();
		}
	}
}
