package ca.torvotix.tasks;

import android.content.Context;

/**
 * CoursesLoadTask under the name DashboardScreen uses, where a nested class of its own already
 * takes the name CoursesLoadTask.
 */
public class FetchCoursesTask extends CoursesLoadTask {

	public FetchCoursesTask(final Context context, final String url, final boolean useCache, final boolean forceRefresh) {
		super(context, url, useCache, forceRefresh);
	}
}
