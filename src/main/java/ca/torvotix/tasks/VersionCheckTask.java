package ca.torvotix.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;

import com.c.a.util.AppContext;
import com.platform.core.util.StringUtils;

/**
 * Decides whether to prompt for an app upgrade. The result is Boolean.TRUE when the reminder is
 * due (no "update_pref/nextAppear" date stored, or that date has passed) and the campus config's
 * "androidVersion" names a newer version than the installed one, compared part by part as
 * numbers ("2.10" is newer than "2.9").
 */
public class VersionCheckTask extends BaseTask {

	private Context context;

	public VersionCheckTask() {
		this.context = AppContext.appContext;
	}

	private boolean isReminderDue() {
		final SharedPreferences prefs = context.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
		final long now = System.currentTimeMillis();
		return now >= prefs.getLong("nextAppear", now);
	}

	/**
	 * Missing parts count as 0 and non-numeric parts are compared as text.
	 */
	private static int compareVersions(final String a, final String b) {
		final String[] pa = a.trim().split("\\.");
		final String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			final String x = (i < pa.length) ? pa[i].trim() : "0";
			final String y = (i < pb.length) ? pb[i].trim() : "0";
			int cmp;
			try {
				cmp = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				cmp = x.compareTo(y);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private Boolean checkVersion(Object... params) {
		if (context == null || !isReminderDue() || AppState2.config.getRoot() == null) {
			return Boolean.FALSE;
		}
		final String latest = AppState2.config.getRoot().getValue("androidVersion");
		final String installed = CommonUtil.getAppVersion(context);
		if (StringUtils.isEmpty(latest) || StringUtils.isEmpty(installed)) {
			return Boolean.FALSE;
		}
		return compareVersions(latest, installed) > 0;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return checkVersion(params);
	}
}
