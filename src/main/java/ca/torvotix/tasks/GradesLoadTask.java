/*
 * Fetches grades for every cached course section in parallel and rebuilds AppState.gradesCache
 * from the replies. doInBackground submits one request per section with a non-blank id across all
 * term keys from CoursesScreen and tags each response with its section id. It then clears the
 * cache and reads the futures in submission order. Only replies that parse to a non-empty grade
 * list are stored, and one BadgeUpdateEvent is posted if any were; onPostExecute then asks the
 * optional Refreshable to refresh.
 */
package ca.torvotix.tasks;

import android.content.Context;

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
import com.c.a.model.CourseList.CourseItem;
import com.c.a.model.Credentials;
import com.platform.core.model.GradeList;
import com.c.a.model.HttpRequest;
import com.platform.core.model.ServerResponse;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class GradesLoadTask extends BaseTask<Object, Object, Object> {

	protected String baseUrl;
	protected String termCode;
	protected boolean useKeepAlive;

	private Context context;
    /**
     * Set only by the six-argument constructor; when it is null, onPostExecute does nothing.
     */
    private Refreshable callback;

	public GradesLoadTask(Context context, String url, final boolean refresh, final boolean keepAlive, final String termCode)
	{
		this.context = context;

		this.baseUrl = url;

		this.useKeepAlive = keepAlive;
		this.termCode = termCode;
	}
	
    public GradesLoadTask(Context context, String url, final boolean refresh, final boolean keepAlive, final String termCode, final Refreshable callback)
    {
        this.context = context;

		this.baseUrl = url;

        this.useKeepAlive = keepAlive;
		this.termCode = termCode;
        this.callback = callback;
    }
	
	@Override
	protected Object doInBackground(Object... params)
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
					// Read before the clear below, so the first load sends no keep-alive and later
					// loads do.
					final boolean isGradesCacheEmpty = AppState.gradesCache.isEmpty();

					for (final CourseItem c : termCourses)
					{
						if (c == null)
							continue;

						final String sectionId = c.getSectionId();
						if (StringUtils.isBlank(sectionId) == false)
						{
							// Shadows the termCode field; each request carries its own section's
							// term.
							final String termCode = c.getSectionTerm();

							Callable<ServerResponse> callable = new Callable<ServerResponse>()
							{	
								public ServerResponse requestGrades()
								{
									// With section id "S1" and term "T1", the url is baseUrl + "/"
									// + the encoded "S1" + "/grades?termcode=" + the encoded "T1".
									String url = baseUrl.trim() + "/" + StringUtils.encode(sectionId) + "/grades?termcode=" + StringUtils.encode(termCode);
									HttpRequest req = new HttpRequest(url.trim());
			                        req.setAuth(Credentials.getInstance());
			                        req.setKeepAlive(!isGradesCacheEmpty);
			                        

			                        ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
			                        if (resp != null)
			                        {
			                        	resp.setKey(sectionId);
			                        }

			                        return resp;
								}
							
							    @Override
							    public ServerResponse call()
							    {
							    	return requestGrades();
							    }
							};
							
							futures.add(executorService.submit(callable));
						}
					}
				}
			}
		}

		// Cleared after all requests are submitted, so it is rebuilt only from replies read below.
		AppState.gradesCache.clear();
		for (Future<ServerResponse> future : futures)
		{
			ServerResponse resp = null;
			try {
				// Blocks until this request finishes, reading results in submission order; an
				// exception skips only that section and reading goes on.
				resp = future.get();
			} catch (Exception e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				continue;
			}
			
			if (resp == null)
				continue;
			
			if (resp.getStatusCode() == 401)
			{
				CommonUtil.handleUnauthorized(context);
				// A 401 stops reading; grades already stored stay and the remaining futures are
				// skipped.
				break;
			}

			if (resp.isError())
				continue;

			String cacheKey = resp.getKey();
			if (cacheKey == null)
				continue;
			
			GradeList grades = GradeList.parse(resp.getBody());
			// A section whose reply has zero grades is not stored and does not count as a change,
			// so it is absent from the rebuilt cache.
			if ((grades != null) && (grades.getGrades().length != 0))
			{
				changed = true;
				AppState.gradesCache.put(cacheKey, grades);
			}
		}

		if (changed)
		{
			// trigger an event
			BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.coursesGradesEvent);
			org.greenrobot.eventbus.EventBus.getDefault().post(evt);
		}

		// Results reach callers only through gradesCache and the grades event.
		return null;
	}

	@Override
	protected void onPostExecute(Object o)
	{
		if (callback != null)
		{
			callback.refresh();
		}
	}
}
