package ca.torvotix.tasks;

import android.content.Context;

/**
 * AnnouncementsTask under the name DashboardScreen uses, where a nested class of its own already
 * takes the name AnnouncementsTask.
 */
public class FetchAnnouncementsTask extends AnnouncementsTask {

	public FetchAnnouncementsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode) {
		super(context, url, enabled, cacheResults, termCode);
	}
}
