package ca.torvotix.tasks;

import android.content.Context;

/**
 * UrlFetchTask under the name a TabletEnrollmentScreen piece uses; callers reach its nested
 * SectionsLoadTask.BaseAsyncTask, which is UrlFetchTask.BaseAsyncTask.
 */
public abstract class SectionsLoadTask extends UrlFetchTask {

	protected SectionsLoadTask(final Context context, final String url, final boolean forceRefresh) {
		super(context, url, forceRefresh);
	}
}
