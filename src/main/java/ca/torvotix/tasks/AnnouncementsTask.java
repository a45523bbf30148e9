/*
 * Loads announcements for every cached course across all terms into
 * AppState.announcementsByCourse, then asks the listener to refresh. doInBackground walks each
 * term's cached course list, puts an empty placeholder for each new section id, and submits one
 * request per course to a fresh AppExecutors. It then reads the futures in submit order and
 * replaces placeholders with feed items sorted by sortAnnouncements, which keys on the termCode
 * field. When any course returned items, it posts one badge update event for the announcements
 * module on the EventBus.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;
import ca.torvotix.comparators.NewestFirst;
import ca.torvotix.comparators.OldestFirst;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.c.a.model.CourseList.CourseItem;
import com.c.a.model.Credentials;
import com.c.a.model.FeedResult;
import com.c.a.model.FeedResult.Item;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * This task will fetch the announcements from the
 * web service for the calling activity.
 *
 */
public class AnnouncementsTask extends BaseTask<Object, Object, Object> {

	/**
	 * Used only to pass to CommonUtil.handleUnauthorized when a 401 response arrives.
	 */
	private Context context;
	protected String url;
	protected boolean cacheResults;
	/**
	 * Holds the sort-order key read by sortAnnouncements; the term loop in doInBackground uses its
	 * own local termCode and never reads this field.
	 */
	protected String termCode;
	private Refreshable listener;

	/*
	 * local constructor
	 */
	public AnnouncementsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode) {

		this.context = context;
		this.url = url;
		this.cacheResults = cacheResults;
		this.termCode = termCode;
	}

	public AnnouncementsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode, Refreshable listener) {

		this.context = context;
		this.url = url;
		this.cacheResults = cacheResults;
		this.termCode = termCode;
		this.listener = listener;
	}

	/**
	 * Sorts the array in place by the termCode key, with spaces removed and lower-cased. For
	 * example, "Newest To Oldest" becomes "newesttooldest" and picks NewestFirst, and "Oldest to
	 * newest" picks OldestFirst. The descending words are checked first. A null or empty key, or
	 * any other text, leaves the feed order unchanged.
	 */
	protected void sortAnnouncements(Item[] announcements) {

		if(!StringUtils.isEmpty(this.termCode)) {
			String key = this.termCode.replace(" ", "");
			Comparator comparator = null;
			if(key.toLowerCase().contains("descending") || key.toLowerCase().contains("newesttooldest")) {
				comparator = new NewestFirst();
			} else if(key.toLowerCase().contains("ascending") || key.toLowerCase().contains("oldesttonewest")) {
				comparator = new OldestFirst();
			}else {
				return; // don't sort
			}
			// Arrays.sort on an object array is stable, so items that compare equal keep their
			// feed order.
			Arrays.sort(announcements, comparator);
		}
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
		boolean cleared = false;
		// Each value is a term key from CoursesScreen, used only to look up that term's cached
		// courses.
		for (String termCode : terms)
		{
			final List<CourseItem> selection = CourseCache.getCourses(termCode);			
            if (selection != null && !StringUtils.isEmpty(this.url)) {

                // Read before the clear below, so for the first term it reflects the map left by
                // the previous run, and for later terms the placeholders added so far. Each
                // request turns keep-alive off only when this was true.
                final boolean first = AppState.announcementsByCourse.isEmpty();
                
                // This clears once, at the first term with courses, so placeholders from every
                // such term remain.
                if (!cleared) {
                    AppState.announcementsByCourse.clear();
                    cleared = true;
                }

                for (CourseItem course : selection) {

                    final String courseId = course.getSectionId();
                    final String term = course.getSectionTerm();
                    
                    if(!StringUtils.isEmpty(courseId)) {

                    	// Only a section id not yet in the map is requested, so a course listed
                    	// under several terms gets one request and one placeholder.
                    	if(!AppState.announcementsByCourse.containsKey(courseId)) {
                    		// add an empty placeholder for the courseId
                    		AppState.announcementsByCourse.put(courseId, new Item[0]);

                    		final Callable<HttpResponse> task = new Callable<HttpResponse>() {

                    			public HttpResponse request() {
                    				// Gives base/{encoded section
                    				// id}/announcements?termcode={encoded term}, where only the
                    				// base URL is trimmed.
                    				final String url = AnnouncementsTask.this.url.trim() + "/" + StringUtils.encode(courseId) + "/announcements?termcode=" + StringUtils.encode(term);
                    				final HttpRequest request = new HttpRequest(url);
                    				request.setAuth(Credentials.getInstance());
                    				request.setKeepAlive(!first);
                    				final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
                    				if(response != null) {
                    					// Tags the response with its course id, because the
                    					// reading loop finds the course only through the response,
                    					// not through the future.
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

		}
		boolean badgeUpdate = false; 
               
        // A course whose request throws, errors, fails to parse or has no id keeps its empty
        // placeholder.
        for (Future<HttpResponse> requested : requests) {

            HttpResponse response = null;
            try {
                // Blocks in submit order. An exception skips only this course; the rest are still
                // read.
                response = requested.get();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                continue;
            }

            if (response == null) {
    			continue; // try the next one
    		}
            // A 401 clears every entry, placeholders included, hands off to handleUnauthorized and
            // stops reading; futures after it are left unread.
            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
    			AppState.announcementsByCourse.clear();
    			CommonUtil.handleUnauthorized(this.context);
    			break;
    		}

    		if (response.isError()) {
    			continue;
    		}

    		final FeedResult feed = FeedResult.parse(response.getBody());
    		if (feed == null) {
    			continue;
    		}

    		final String courseId = response.getCourseId();
    		if (courseId == null) {
    			continue;
    		}

    		// An empty feed leaves the placeholder in place and does not count toward the badge
    		// update.
    		if (feed.getItems().length > 0) {
    			badgeUpdate = true;
    			Item[] items = feed.getItems();
    			sortAnnouncements(items);
    			AppState.announcementsByCourse.put(courseId, items);                  
    		}
		}
        // Posted at most once per run, after all responses are read, not once per course.
        if(badgeUpdate) {
        	// notify the calling module activity to update
        	EventBus.getDefault().post(new BadgeUpdateEvent(EventTracker.coursesAnnouncementEvent));
        }

        return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {

		// The listener is null when the five-argument constructor was used, so nothing is
		// refreshed then.
		if(listener != null) {
			listener.refresh();
		}		
	}

}
