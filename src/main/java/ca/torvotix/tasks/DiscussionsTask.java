/*
 * Fetches discussions for every cached course across all terms into AppState.discussionsByCourse,
 * one course at a time on the background thread. For each course it stores an empty placeholder
 * and requests the feed. On success it replaces the placeholder with items sorted by
 * sortDiscussions and posts a discussions badge update event for that course. A further event is
 * posted after each term with a non-empty course list, and the listener is refreshed at the end.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;
import ca.torvotix.comparators.NewestFirst;
import ca.torvotix.comparators.OldestFirst;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.mobile.core.model.Body;
import com.c.a.model.CourseList.CourseItem;
import com.c.a.model.Credentials;
import com.c.a.model.FeedResult;
import com.c.a.model.FeedResult.Item;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This class will fetch the discussions from the web service
 * for the calling activity.
 *
 */
public class DiscussionsTask extends BaseTask<Object, Object, Object> {

	private Context context;
	protected String url;
	protected boolean cacheResults;
	protected String termCode;
	private Refreshable listener;

	// local constructor

	public DiscussionsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode) {

		this.context = context;
		this.url = url;
		this.cacheResults = cacheResults;
		this.termCode = termCode;
	}

	public DiscussionsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode, Refreshable listener) {

		this.context = context;
		this.url = url;
		this.cacheResults = cacheResults;
		this.termCode = termCode;
		this.listener= listener;
	}

	/**
	 * The termCode field, with spaces removed and lower-cased, chooses the order. "descending" or
	 * "newesttooldest" picks NewestFirst, and "ascending" or "oldesttonewest" picks OldestFirst.
	 * Any other text, null or empty leaves the order unchanged.
	 */
	protected void sortDiscussions(Item[] discussions) {

		if(!StringUtils.isEmpty(termCode)) {
			String key = termCode.replace(" ", "");
			Comparator comparator = null;
			if(key.toLowerCase().contains("descending") || key.toLowerCase().contains("newesttooldest")) {
				comparator = new NewestFirst();
			} else if(key.toLowerCase().contains("ascending") || key.toLowerCase().contains("oldesttonewest")) {
				comparator = new OldestFirst();
			} else {
				return; // don't sort
			}
			Arrays.sort(discussions, comparator);
		}

	}

	@Override
	protected Object doInBackground(Object... params) {

		// First, check for connection and exit if no connection available...
		if (!CommonUtil.isNetworkAvailable()) {
			return null;
		}

		boolean cleared = false;

		List<String> terms = CoursesScreen.getAllTermKeys();		
		// The local termCode shadows the field, which is used only as the sort key.
		for (String termCode : terms)
		{
			final List<CourseItem> selection = CourseCache.getCourses(termCode);			

			if (selection != null && !StringUtils.isEmpty(this.url)) {

				// Read before this run's clear; requests in a term turn keep-alive off only when
				// the map was empty at that point.
				final boolean first = AppState.discussionsByCourse.isEmpty();

				// Clears only for the first term with courses, so entries from every term remain.
				if (!cleared) {
					AppState.discussionsByCourse.clear();
					cleared = true;
				}

				for (CourseItem course : selection) {

					final String courseId = course.getSectionId();
					if(!StringUtils.isEmpty(courseId)) {

						String discussionsUrl = this.url.trim() + "/" + StringUtils.encode(courseId) + "/discussions?termcode=" + StringUtils.encode(course.getSectionTerm());

						// add an empty placeholder for the courseId
						AppState.discussionsByCourse.put(courseId, new Item[0]);

						final HttpRequest request = new HttpRequest(discussionsUrl.trim());

						// add the authentication header so that the server knows the user is authenticated
						request.setAuth(Credentials.getInstance());
						request.setKeepAlive(!first);

						// Requests run one after another; each call returns before the next course
						// is requested.
						final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);

						// validate response...
						if(response == null) {
							continue;
						} else if (response.isError()) {
							// A 401 triggers handleUnauthorized without stopping the loop; any
							// error response leaves that course's empty placeholder.
							if (response.isError() && response.getStatusCode() == 401) {
								CommonUtil.handleUnauthorized(this.context);
							}

						} else {

							// deserialize the HTTP body to a list of discussions
							final Body body = response.getBody();
							final FeedResult feed = FeedResult.parse(body);						
							// An empty or unparsable feed leaves the placeholder and posts no
							// event for that course.
							if(feed != null && feed.getItems().length > 0) {
								Item[] items = feed.getItems();
								this.sortDiscussions(items);
								AppState.discussionsByCourse.put(courseId, items);												

								// notify the calling module activity to update
								EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.coursesDiscussionsEvent));
							}
						}
					}
				}

				// notify the calling module activity to update
				if(selection.size() > 0)
					EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.coursesDiscussionsEvent));
			}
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
