package ca.torvotix.tasks;

import android.content.Context;

/**
 * UrlFetchTask under the name a TabletEnrollmentScreen piece uses; callers reach its nested
 * SectionsTask.BaseAsyncTask, which is UrlFetchTask.BaseAsyncTask.
 */
public abstract class SectionsTask extends UrlFetchTask {

	protected SectionsTask(final Context context, final String url, final boolean forceRefresh) {
		super(context, url, forceRefresh);
	}
}
