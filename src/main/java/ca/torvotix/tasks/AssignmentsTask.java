/*
 * Fetches assignments for every cached course in all terms and stores each non-empty list in
 * AppState.assignmentsByCourse by section id. All requests are submitted to a fresh AppExecutors
 * first. Only then is the map cleared and the futures read in submit order, so the map stays empty
 * while responses are awaited. If any course returned assignments, it posts one badge update event
 * for the assignments module. The listener, when given, is refreshed afterwards.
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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.mobile.core.model.AssignmentList;
import com.c.a.model.CourseList.CourseItem;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * This class will fetch the assignments for all cached courses
 * into the AppState.assignmentsByCourse collection.
 */
public class AssignmentsTask extends BaseTask<Object, Object, Object> {

	private Context context;
	protected String url;
	protected boolean cacheResults;
	protected String termCode;
	private Refreshable listener;

	// local constructor
	public AssignmentsTask(Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode) {

		this.context = context;
		this.url = url;
		this.cacheResults = cacheResults;
		this.termCode = termCode;

	}

	public AssignmentsTask(Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode, Refreshable listener) {

		this.context = context;
		this.url = url;
		this.cacheResults = cacheResults;
		this.termCode = termCode;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {

		// First, check for connection and exit if no connection available...
		if (!CommonUtil.isNetworkAvailable()) {
			return null;
		}

		final AppExecutors executor = new AppExecutors();
		final List<Future<HttpResponse>> requests = new ArrayList<Future<HttpResponse>>();

		// check all the terms
		List<String> terms = CoursesScreen.getAllTermKeys();		
		for (String termCode : terms)
		{
			final List<CourseItem> selection = CourseCache.getCourses(termCode);			

			if (selection != null && !StringUtils.isEmpty(this.url)) {

				// Evaluated before this run's clear below; each request turns keep-alive off only
				// when the map was empty at that point.
				final boolean first = AppState.assignmentsByCourse.isEmpty();

				for (CourseItem course : selection) {

					final String courseId = course.getSectionId();
					final String term = course.getSectionTerm();
					
					// No placeholder or duplicate check is kept here. A section id listed under
					// two terms is requested twice, and the later-read non-empty list overwrites
					// the earlier one.
					if(!StringUtils.isEmpty(courseId)) {

						final Callable<HttpResponse> task = new Callable<HttpResponse>() {

							public HttpResponse request() {
								final String targetUrl = AssignmentsTask.this.url.trim() + "/" + StringUtils.encode(courseId) + "/assignments?termcode=" + StringUtils.encode(term);
								final HttpRequest request = new HttpRequest(targetUrl.trim());
								request.setAuth(Credentials.getInstance());
								request.setKeepAlive(!first);
								final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
								if(response != null) {
									response.setCourseId(courseId);
								}
								return response;
							}

							@Override
							public HttpResponse call() {
								return request();
							}

						};
						requests.add(executor.submit(task));
					}
				}
			}

		}

		// Cleared only after every request is queued, so the previous run's results stay visible
		// while requests are built and are dropped before any new response is read.
		AppState.assignmentsByCourse.clear();
		boolean badgeUpdate = false;

		for (Future<HttpResponse> requested : requests) 
		{

			HttpResponse response = null;
			try
			{
				response = requested.get();
			}
			catch (Exception e)
			{
				ThrowableExtension.printStackTrace(e);
				// The map was already cleared, so the failing course is missing until the next
				// run; later courses are still read.
				continue;
			}

			if(response == null) {
				continue;
			}

			// A 401 triggers handleUnauthorized and stops reading; courses stored before it stay
			// in the map, and later futures are left unread.
			if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
				CommonUtil.handleUnauthorized(this.context);
				break;
			} else if(response.isError()) {
				continue;
			}

			final String courseId = response.getCourseId();
			if(courseId == null) {
				continue;
			}

			// A course whose list fails to parse or is empty is left out of the map altogether,
			// not stored as empty.
			final AssignmentList assignments = AssignmentList.parse(response.getBody());
			if(assignments == null || assignments.getItems().length == 0) {
				continue;
			}

			badgeUpdate = true;

			AppState.assignmentsByCourse.put(courseId, assignments);
		}	

		if(badgeUpdate) {
			// notify the calling module activity to update
			EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.coursesAssignmentEvent));
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {

		if(listener != null) {
			listener.refresh();
		}		
	}

}
