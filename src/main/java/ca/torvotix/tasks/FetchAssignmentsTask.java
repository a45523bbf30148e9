package ca.torvotix.tasks;

import android.content.Context;

/**
 * AssignmentsTask under the name DashboardScreen uses, where a nested class of its own already
 * takes the name AssignmentsTask.
 */
public class FetchAssignmentsTask extends AssignmentsTask {

	public FetchAssignmentsTask(final Context context, final String url, final boolean enabled, final boolean cacheResults, String termCode) {
		super(context, url, enabled, cacheResults, termCode);
	}
}
