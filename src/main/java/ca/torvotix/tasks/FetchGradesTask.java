/*
 * Gives GradesLoadTask the name DashboardScreen uses, passing every constructor argument through
 * unchanged.
 */
package ca.torvotix.tasks;

import android.content.Context;

/**
 * GradesLoadTask under the name DashboardScreen uses.
 */
public class FetchGradesTask extends GradesLoadTask {

	public FetchGradesTask(final Context context, final String url, final boolean refresh, final boolean keepAlive, final String termCode) {
		super(context, url, refresh, keepAlive, termCode);
	}
}
