package ca.torvotix.tasks;

import android.content.Context;

/**
 * DiscussionsLoadTask (the threaded "/discussions2" feed) under the name DashboardScreen uses.
 */
public class FetchThreadedDiscussionsTask extends DiscussionsLoadTask {

	public FetchThreadedDiscussionsTask(final Context context, final String url, final boolean refresh, final boolean keepAlive, final String termCode) {
		super(context, url, refresh, keepAlive, termCode);
	}
}
