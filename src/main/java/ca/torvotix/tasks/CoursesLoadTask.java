/*
 * Background tasks that fetch course, discussion-thread, grade, item and list data over the
 * network and keep the results in shared caches in AppState and CourseCache. Each task's
 * doInBackground hands off to one fetch method. That method returns null at once when offline,
 * sends an authenticated HttpRequest through NetworkClient, parses the body and stores it, and
 * most tasks then post a BadgeUpdateEvent on the default EventBus. A 401 reply goes to
 * CommonUtil.handleUnauthorized, and most tasks also clear CourseCache and set
 * AppState.forceRefresh, so the next course load runs in mode 2 instead of keep-alive. The static
 * helpers updateCurrentTerm and updateDiscussion fold a fresh thread response back into the
 * selected term and section and into an already cached discussion list.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.BadgeCountManager.BadgeUpdateEvent;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.c.a.model.ApiResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.CourseList.CourseItem;
import com.c.a.model.Credentials;
import com.platform.core.model.DiscussionItem;
import com.platform.core.model.GradeList;
import com.c.a.model.HttpRequest;
import com.platform.core.model.ItemList;
import com.platform.core.model.ServerResponse;
import com.platform.core.util.StringUtils;
import com.c.a.util.AppContext;
import com.c.a.util.AppUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class CoursesLoadTask extends BaseTask
{
	/**
	 * Used only to pass to CommonUtil.handleUnauthorized when the server answers 401.
	 */
	private Context context;
	/**
	 * Course list endpoint; when blank, loadCourses skips the network and just returns whatever
	 * CourseCache holds.
	 */
	private String url;

	public CoursesLoadTask()
	{
		// Falls back to the application-wide context held by AppContext.
		this(AppContext.appContext);
	}

	public CoursesLoadTask(final Context context)
	{
		this.context = context;
		if (AppState2.ProfileHolder != null)
		{
			final ConfigNode group = AppState2.ProfileHolder.getProfile();
			if (group != null)
			{
				// Left null when there is no profile holder or profile, which makes loadCourses
				// return the cached courses without a request.
				this.url = group.getValue("url");
			}
		}
	}

	public CoursesLoadTask(final Context context, final String url, final boolean useCache, final boolean forceRefresh)
	{
		this.context = context;
		this.url = url;

		// This only ever raises the shared flag: a true left by a 401 or an earlier caller is not
		// reset by passing false here, and loadCourses clears it after using it once.
		if (AppState.forceRefresh == false)
		{
			AppState.forceRefresh = forceRefresh;
		}
	}
	
	/**
	 * Swaps AppState.selectedTerm for the entry in the response with the same id
	 * (case-insensitive), then swaps AppState.selectedSection for the new term's child whose title
	 * matches. Screens holding the selection therefore see the refreshed posts. A null response,
	 * no selected term or a blank id leaves the selection untouched.
	 */
	static void updateCurrentTerm(final ApiResponse itemList)
	{
		try
		{
			if ((itemList != null) && (AppState.selectedTerm != null))
			{
				String id = AppState.selectedTerm.getId();
				if (StringUtils.isBlank(id) == false)
				{
					final ApiResponse.Entry[] terms = itemList.getPosts();
					if ((terms != null) && (terms.length > 0))
					{
						for (int i = 0; i < terms.length; i++)
						{
							final ApiResponse.Entry t = terms[i];
							if (StringUtils.isBlank(t.getId()) == false)
							{
								if (t.getId().equalsIgnoreCase(id))
								{
									AppState.selectedTerm = t;

									// Without a selected section, only the term is replaced.
									if ((AppState.selectedTerm == null) || (AppState.selectedSection == null))
									{
										return;
									}

									// Sections are matched by title, not id, so "Week 1" in the
									// old selection matches "WEEK 1" in the new term.
									String sectionTitle = AppState.selectedSection.getTitle();
									if (StringUtils.isBlank(sectionTitle) == false)
									{
										final ApiResponse.Entry[] sections = AppState.selectedTerm.getPosts();
										if ((sections != null) && (sections.length > 0))
										{
											for (int k = 0; k < sections.length; k++)
											{
												final ApiResponse.Entry s = sections[k];
												if (StringUtils.isBlank(s.getTitle()) == false)
												{
													if (s.getTitle().equalsIgnoreCase(sectionTitle))
													{
														AppState.selectedSection = s;
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only printed, so the term may already be replaced when a section lookup
			// fails.
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Rebuilds CourseCache from a parsed course list, filing every section under one term key per
	 * trimmed SectionTermDescription. For example, section A has term "T1" and description "Fall
	 * ", and section B has term "T2" and description "Fall". The first pass maps "Fall" to "T2",
	 * because the later section overwrites the earlier one. Both sections are then cached under
	 * "T2".
	 */
	private void cacheCourses(final CourseList course)
	{
		// use a single term key for each term description
		Map<String, String> updateKeys = new TreeMap<String, String>();

		CourseItem[] sections = null;
		if (course != null)
		{
			sections = course.getCourses();
			for (final CourseItem section : sections)
			{
				String keyValue = section.getSectionTerm();
				String description = (String) section.getAttribute("SectionTermDescription");
				if (StringUtils.isBlank(description) == false)
				{
					final String courseKey = description.trim();

					if (StringUtils.isBlank(keyValue))
					{
						// A section with a description but a blank term uses the description
						// itself as its key.
						keyValue = courseKey;
					}

					@SuppressWarnings("unused")
					String value = updateKeys.get(courseKey);
					// A repeated description overwrites the earlier entry, so the last section
					// seen decides the key.
					updateKeys.put(courseKey, keyValue);
				}
			}
		}

		if (course != null)
		{
			// Cleared just before the refill, so the cache ends up holding only this response's
			// sections.
			CourseCache.clear();

			for (final CourseItem section : sections)
			{
				String keyValue = section.getSectionTerm();
				String description = (String) section.getAttribute("SectionTermDescription");
				if (StringUtils.isBlank(description) == false)
				{
					// Sections without a description keep their own term value as the key.
					keyValue = updateKeys.get(description.trim());
				}

				if (AppUtils.parseTimestamp(section.getAttributeValue((Object) "SectionTermStartDate")) == 0L)
				{
					final Date parseDate = new Date(AppUtils.parseTimestamp(section.getAttributeValue((Object) "SectionTermStartDate")));
					section.setAttribute("SectionTermStartDate", parseDate);
				}

				CourseCache.addSection(keyValue, section);
			}
		}
	}

	/**
	 * Merges a single-thread response into the discussion list already cached under termKey. The
	 * cached entry whose id matches threadId (case-insensitive) is replaced by the response's only
	 * post. Nothing happens unless the cache already holds termKey and the response has exactly
	 * one post.
	 */
	static void updateDiscussion(final String termKey, final String threadId, final ApiResponse itemList)
	{
		try
		{
			final ApiResponse.Entry[] posts = itemList.getPosts();
			if (AppState.discussionsCache.isEmpty() == false && AppState.discussionsCache.containsKey(termKey))
			{
				if (posts.length == 1)
				{
					ApiResponse current = AppState.discussionsCache.get(termKey);
					if (current != null)
					{
						final ApiResponse.Entry[] existingPosts = current.getPosts();
						if ((existingPosts != null) && (existingPosts.length > 0))
						{
							for (int i = 0; i < existingPosts.length; i++)
							{
								final ApiResponse.Entry p = existingPosts[i];
								if (StringUtils.isBlank(p.getId()) == false)
								{
									if (p.getId().equalsIgnoreCase(threadId))
									{
										// Replacement happens in place; when no id matches, the
										// array stays as it was and the new post is not appended.
										existingPosts[i] = posts[0];
										break;
									}
								}
							}
						}

						current.setProperty("posts", (ApiResponse.Entry[]) null);
						current.setProperty("posts", existingPosts);
						// The same object is stored again under the same key, so callers holding
						// it also see the change.
						AppState.discussionsCache.put(termKey, current);
					}
				}
			}
		}
		catch (Exception e)
		{
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Runs the load synchronously on the calling thread, unlike execute().
	 */
	public Map<String, TreeSet<CourseItem>> getCourses()
	{
		return loadCourses("");
	}

	/**
	 * Returns null only when offline. In every other case, including HTTP errors and timeouts, it
	 * returns CourseCache.getAll(). That is the freshly filled cache after a success, an emptied
	 * one after a 401, and the previous contents otherwise.
	 */
	protected Map<String, TreeSet<CourseItem>> loadCourses(final Object... params)
	{
		if (CommonUtil.isOnline() == false)
			return null;

		if (StringUtils.isBlank(url) == false)
		{
			HttpRequest req = new HttpRequest(url.trim());
			req.setAuth(Credentials.getInstance());
			if (AppState.forceRefresh)
			{
				req.setMode(2);
				// The shared flag is consumed by a single request, so the following loads go back
				// to keep-alive.
				AppState.forceRefresh = false;
			}
			else
			{
				req.setKeepAlive(true);
			}
			req.setTimeout(2009);

			ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
			if (resp != null)
			{
				if (resp.isError() == false)
				{
					CourseList courses = CourseList.parse(resp.getBody());
					if (courses != null)
					{
						// Reset on every successful parse so the flag follows the latest response;
						// only the value "2" (any case) turns it on.
						AppState.discussionsV2 = false;
						String discussionsVersion = courses.getAttributeValue((Object) "discussionsVersion");
						if (StringUtils.isBlank(discussionsVersion) == false)
						{
							if (discussionsVersion.equalsIgnoreCase("2"))
								AppState.discussionsV2 = true;
						}

						// The cache is filled before the event is posted, so listeners reading
						// CourseCache get the new sections.
						cacheCourses(courses);

						// trigger an event
						BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.courseListEvent);
						org.greenrobot.eventbus.EventBus.getDefault().post(evt);
					}
				}
				else
				{
					if (resp.getStatusCode() == 401)
					{
						// The cache is emptied and the next load is forced into mode 2 before the
						// unauthorized handling runs.
						CourseCache.clear();
						AppState.forceRefresh = true;
						CommonUtil.handleUnauthorized(this.context);
					}
					else
					{
						AppUtils.logError("Error: " + resp.getMessage() + "\nFrom: " + url);
						// Non-401 failures are logged and a fixed message is published as
						// progress.
						publishProgressSafely(new Object[] { "Currently there are no courses." });
					}
				}
			}
			else
			{
				AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
				publishProgressSafely(new Object[] { "Timed out waiting for a response from the network." });
			}
		}

		return CourseCache.getAll();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return loadCourses(params);
	}

	/**
	 * Sends the post prepared in AppState.pendingPost to url and, on success, starts a
	 * ThreadLoadTask that reloads the discussion list from the same url into the cache under url2.
	 */
	public static class PostSubmitTask extends BaseTask
	{
		protected Context context;
		private String url; // request url
		private String url2; // discussion cache key

		public PostSubmitTask(final Context context, final String url, final String url2, final boolean refresh)
		{
			this.context = context;
			this.url = url;
			this.url2 = url2;
		}

		/**
		 * Returns the parsed reply with responseCode and responseMessage added, or null when
		 * offline, when url is blank, on an HTTP error or on a timeout.
		 */
		protected ApiResponse submitPost(final Object... params)
		{
			// skip if there's no network connection
			if (CommonUtil.isOnline() == false)
				return null;

			if (StringUtils.isBlank(this.url) == false)
			{
				ApiResponse result = null;
				HttpRequest req = new HttpRequest(url.trim());
				req.setMode(2);
				req.setAuth(Credentials.getInstance());
				req.setPayload(AppState.pendingPost);
				req.setRetryCount(1);
				req.setTimeout(2009);
				req.setKeepAlive(AppState.useKeepAlive);
				// the post's parameters, left by the poster (ReplyPresenterImpl) in AppState
				if (AppState.pendingPostParams instanceof com.c.a.model.JsonDocument) req.setPayload((com.c.a.model.JsonDocument) AppState.pendingPostParams);

				ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
				if (resp != null)
				{
					if (resp.isError() == false)
					{
						result = ApiResponse.parse(resp.getBody());
						result.setProperty("responseCode", Integer.toString(resp.getStatusCode()));
						result.setProperty("responseMessage", resp.getMessage());

						final String termId = (AppState.selectedTerm != null) ? AppState.selectedTerm.getId() : null;

						// follow up with a refresh request immediately
						ThreadLoadTask refreshTask = new ThreadLoadTask(context, url, url2, true, false);
						// The five-argument constructor leaves threadId null and forceRefresh
						// false. The follow-up therefore reloads the whole list with keep-alive
						// and stores it in discussionsCache under url2. It runs asynchronously, so
						// this method returns before the refresh completes.
						refreshTask.execute();

						// trigger an event
						BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.coursesDiscussionsEvent);
						org.greenrobot.eventbus.EventBus.getDefault().post(evt);

						return result;
					}
					else // error
					{
						if (resp.getStatusCode() == 401)
						{
							// Unlike the other tasks, a 401 here does not clear CourseCache, and
							// the error is still logged below.
							CommonUtil.handleUnauthorized(this.context);
						}

						AppUtils.logError("Error: " + resp.getMessage() + "\nFrom: " + url);
					}
				}
				else
				{
					AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
				}
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return submitPost(params);
		}
	}

	/**
	 * Loads a discussion list, or with a threadId a single thread, and stores it under the cache
	 * key url2.
	 */
	public static class ThreadLoadTask extends BaseTask
	{
		private Context context;
		private String url; // our list url
		private String url2; // our base key
		private String threadId; // our thread id, if any
		private boolean forceRefresh;

		public ThreadLoadTask(final Context context, final String url, final String key, final String threadId, final boolean useCache, final boolean forceRefresh)
		{
			this.context = context;
			this.url = url;
			this.url2 = key;
			this.threadId = threadId;
			this.forceRefresh = forceRefresh;
		}

		/**
		 * With no threadId, fetch stores the whole response under url2 instead of merging one
		 * thread.
		 */
		public ThreadLoadTask(final Context context, final String url, final String key, final boolean useCache, final boolean forceRefresh)
		{
			this.context = context;
			this.url = url;
			this.url2 = key;
			this.forceRefresh = forceRefresh;
		}

		/**
		 * On success it returns the parsed response; on any failure, offline or with a blank url,
		 * it returns null.
		 */
		protected ApiResponse fetch(final Object... params)
		{
			if (CommonUtil.isOnline() == false)
				return null;

			if (StringUtils.isBlank(this.url) == false)
			{
				ApiResponse result = null;

				String newUrl = this.url.trim();
				if (StringUtils.isBlank(this.threadId) == false)
				{
					// The url needs to carry a query string already; for example "list?course=9"
					// with threadId "42" becomes "list?course=9&threadId=42".
					newUrl = this.url.trim() + "&threadId=" + this.threadId;
				}

				HttpRequest req = new HttpRequest(newUrl);
				req.setAuth(Credentials.getInstance());
				configureRequest(req);

				ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
				if (resp != null)
				{
					if (resp.isError() == false)
					{
						result = ApiResponse.parse(resp.getBody());
						if (StringUtils.isBlank(this.threadId))
						{
							// A full list replaces the cached entry; a single thread goes through
							// updateDiscussion, which merges it only when the list is already
							// cached.
							AppState.discussionsCache.put(url2, result);
						}
						else
						{
							updateDiscussion(url2, threadId, result);
						}

						if (this.forceRefresh)
						{
							// Only forced refreshes also re-point the selected term and section at
							// the new data.
							updateCurrentTerm(result);
						}

						// trigger an event
						BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.coursesDiscussionsEvent);
						org.greenrobot.eventbus.EventBus.getDefault().post(evt);

						return result;
					}
					else
					{
						if (resp.getStatusCode() == 401)
						{
							CourseCache.clear();
							AppState.forceRefresh = true;
							CommonUtil.handleUnauthorized(this.context);
						}
						else
						{
							AppUtils.logError("Error: " + resp.getMessage() + "\nFrom: " + url);
						}
					}
				}
				else
				{
					AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
				}
			}
			return null;
		}

		/**
		 * Forced loads use mode 2; others ask for keep-alive.
		 */
		protected void configureRequest(final HttpRequest req)
		{
			if (this.forceRefresh)
			{
				req.setMode(2);
			}
			else
			{
				req.setKeepAlive(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetch(params);
		}
	}

	/**
	 * Returns the grade list cached under url2 when there is one, and otherwise fetches it with
	 * mode 2, caches it and posts a grades event.
	 */
	public static class SectionGradesTask extends BaseTask
	{
		private Context context;
		private String url; // url for request
		private String url2; // url cache key
		private boolean forceRefresh;

		public SectionGradesTask(final Context context, final String url, final String key, final boolean useCache, final boolean forceRefresh)
		{
			this.context = context;
			this.url = url;
			this.url2 = key;
			this.forceRefresh = forceRefresh;
		}

		protected GradeList fetchInBackground(final Object... params)
		{
			// The online check comes before the cache lookup, so this returns null while offline
			// even when grades are cached.
			if (CommonUtil.isOnline() == false)
				return null;

			GradeList result = AppState.gradesCache.get(url2);
			// A cache hit skips the network and posts no event; the forceRefresh field is not
			// consulted here.
			if (result != null)
				return result;

			if (StringUtils.isBlank(this.url) == false)
			{
				HttpRequest req = new HttpRequest(url.trim());
				req.setAuth(Credentials.getInstance());
				req.setMode(2);

				ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
				if (resp != null)
				{
					if (resp.isError() == false)
					{
						result = GradeList.parse(resp.getBody());
						AppState.gradesCache.put(url2, result);

						// trigger an event
						BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.coursesGradesEvent);
						org.greenrobot.eventbus.EventBus.getDefault().post(evt);
					}
					else
					{
						if (resp.getStatusCode() == 401)
						{
							CourseCache.clear();
							AppState.forceRefresh = true;
							CommonUtil.handleUnauthorized(this.context);
						}
						else
						{
							AppUtils.logError("Error: " + resp.getMessage() + "\nFrom: " + url);
						}
					}
				}
				else
				{
					AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
				}
			}
			// Null after an HTTP error or timeout, since nothing was found in the cache either.
			return result;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetchInBackground(params);
		}
	}

	/**
	 * Same cache-first flow as SectionGradesTask, but for a single DiscussionItem. It uses
	 * discussionItemsCache and posts the assignment event. Its request mode follows forceRefresh.
	 */
	public static class DiscussionItemTask extends BaseTask
	{
		private Context context;
		private String url; // url for request
		private String url2; // url cache key
		private boolean forceRefresh;

		public DiscussionItemTask(final Context context, final String url, final String key, final boolean refresh, final boolean forceRefresh)
		{
			this.context = context;
			this.url = url;
			this.url2 = key;
			this.forceRefresh = forceRefresh;
		}

		protected com.mobile.framework.model.ItemResult fetchInBackground(final Object... params)
		{
			if (CommonUtil.isOnline() == false)
				return null;

			DiscussionItem result = AppState.discussionItemsCache.get(url2);
			if (result != null)
				return result;

			if (StringUtils.isBlank(this.url) == false)
			{
				HttpRequest req = new HttpRequest(url.trim());
				req.setAuth(Credentials.getInstance());
				configureRequest(req);

				ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
				if (resp != null)
				{
					if (resp.isError() == false)
					{
						result = DiscussionItem.parse(resp.getBody());
						AppState.discussionItemsCache.put(url2, result);

						// trigger an event
						BadgeUpdateEvent evt = new BadgeUpdateEvent(EventTracker.coursesAssignmentEvent);
						org.greenrobot.eventbus.EventBus.getDefault().post(evt);
					}
					else
					{
						if (resp.getStatusCode() == 401)
						{
							CourseCache.clear();
							AppState.forceRefresh = true;
							CommonUtil.handleUnauthorized(this.context);
						}
						else
						{
							AppUtils.logError("Error: " + resp.getMessage() + "\nFrom: " + url);
						}
					}
				}
				else
				{
					AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
				}
			}
			return result;
		}

		protected void configureRequest(final HttpRequest req)
		{
			if (this.forceRefresh)
			{
				req.setMode(2);
			}
			else
			{
				req.setKeepAlive(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetchInBackground(params);
		}
	}

	/**
	 * Cache-first loader for an ItemList stored in listCache under url2. Unlike the other tasks,
	 * it posts no event after a successful fetch.
	 */
	public static class ListLoadTask extends BaseTask
	{
		private Context context;
		private String url; // url for request
		private String url2; // url cache key

		@SuppressWarnings("unused")
		public ListLoadTask(final Context context, final String url, final String key, final boolean refresh, final boolean forceRefresh)
		{
			this.context = context;
			this.url = url;
			this.url2 = key;
		}

		protected com.app.core.model.UserDirectory fetchInBackground(final Object... params)
		{
			if (CommonUtil.isOnline() == false)
				return null;

			ItemList result = AppState.listCache.get(url2);
			if (result != null)
				return result;

			if (StringUtils.isBlank(this.url) == false)
			{
				HttpRequest req = new HttpRequest(url.trim());
				// The timeout set next is applied after this hook, so an override of
				// configureRequest cannot change it.
				configureRequest(req);
				req.setAuth(Credentials.getInstance());
				req.setTimeout(2009);

				ServerResponse resp = NetworkClient.execute(req, Constants.retryDelayMillis * 3L);
				if (resp != null)
				{
					if (resp.isError() == false)
					{
						result = ItemList.parse(resp.getBody());
						AppState.listCache.put(url2, result);

					}
					else
					{
						if (resp.getStatusCode() == 401)
						{
							CourseCache.clear();
							AppState.forceRefresh = true;
							CommonUtil.handleUnauthorized(this.context);
						}
						else
						{
							AppUtils.logError("Error: " + resp.getMessage() + "\nFrom: " + url);
						}
					}
				}
				else
				{
					AppUtils.logError("Timed out waiting for a response from the network.\nFrom: " + url);
				}
			}
			return result;
		}

		protected void configureRequest(final HttpRequest req)
		{
			req.setKeepAlive(true);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetchInBackground(params);
		}
	}
}
