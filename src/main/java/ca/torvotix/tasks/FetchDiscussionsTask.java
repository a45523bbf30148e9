package ca.torvotix.tasks;

import android.content.Context;

/**
 * DiscussionsTask (the "/discussions" feed) under the name DashboardScreen uses, where a nested
 * class of its own already takes the name DiscussionsTask.
 */
public class FetchDiscussionsTask extends DiscussionsTask {

	public FetchDiscussionsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode) {
		super(context, url, enabled, cacheResults, termCode);
	}
}
