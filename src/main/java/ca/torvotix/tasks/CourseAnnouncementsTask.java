package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.naitmobileprod.ui.contracts.Refreshable;

/**
 * AnnouncementsTask under the name BaseSideBarActivity uses, where a nested class of its own
 * already takes the name AnnouncementsTask.
 */
public class CourseAnnouncementsTask extends AnnouncementsTask {

	public CourseAnnouncementsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode, Refreshable listener) {
		super(context, url, enabled, cacheResults, termCode, listener);
	}
}
