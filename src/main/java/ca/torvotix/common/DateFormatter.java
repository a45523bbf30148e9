/*
 * Turns times into display text. The instance methods use the short date and time formats given by
 * the context's locale and the user's 12/24-hour setting, read once in the constructor, so later
 * setting changes reach only new instances; the static methods need no instance.
 */
package ca.torvotix.common;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: by pattern, relative to now ("5 minutes ago"), or in the device's date and time
 * formats.
 */
public class DateFormatter {
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;

	public DateFormatter(Context context) {
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	public String formatDate(Date date) {
		return dateFormat.format(date);
	}

	public String formatTime(Date date) {
		return timeFormat.format(date);
	}

	public static String formatPattern(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	public static String formatRelative(Context context, long time, long now) {
		// Minute resolution: spans under a minute are not shown in seconds.
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}
}
