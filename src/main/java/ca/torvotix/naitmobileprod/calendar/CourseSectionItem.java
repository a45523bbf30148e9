package ca.torvotix.naitmobileprod.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * One class meeting of a course section as a device calendar event: title, description, location,
 * start, and either an end time or an iCalendar duration with a recurrence rule (RRULE).
 * addToCalendar writes it into the first visible calendar of the device.
 */
public class CourseSectionItem {

	/** The kind of event; 1 is a class meeting. */
	private int type;
	private String title;
	private String description;
	private String location;
	private long start;
	private long endTime;
	private String duration;
	private String recurrenceRule;

	public void setType(int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setRecurrenceRule(String recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
	}

	// The same setters under the names the tablet course screen uses.

	public void setViewType(int type) {
		setType(type);
	}

	public void setLabel(String title) {
		setTitle(title);
	}

	public void setSubtitle(String description) {
		setDescription(description);
	}

	public void setDetail(String location) {
		setLocation(location);
	}

	public void setStartMillis(long start) {
		setStart(start);
	}

	public void setEndMillis(long endTime) {
		setEndTime(endTime);
	}

	public void setRecurrence(String recurrenceRule) {
		setRecurrenceRule(recurrenceRule);
	}

	/**
	 * Inserts the event; returns its uri, or null when the device has no visible calendar or the
	 * insert fails. Needs the calendar permissions. A recurring event is stored with its duration
	 * (the calendar provider wants no end time for it; without one it lasts from start to endTime); a
	 * single event ends at endTime.
	 */
	public Uri addToCalendar(Context context) {
		ContentResolver resolver = context.getContentResolver();
		long calendarId = -1;
		Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID},
				CalendarContract.Calendars.VISIBLE + " = ?", new String[] {"1"}, CalendarContract.Calendars._ID + " ASC");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					calendarId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		if (calendarId < 0) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DESCRIPTION, description);
		values.put(CalendarContract.Events.EVENT_LOCATION, location);
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		if (duration != null) {
			values.put(CalendarContract.Events.DURATION, duration);
		} else if (recurrenceRule != null) {
			values.put(CalendarContract.Events.DURATION, "P" + Math.max(0L, (endTime - start) / 1000L) + "S");
		} else {
			values.put(CalendarContract.Events.DTEND, endTime);
		}
		if (recurrenceRule != null) {
			values.put(CalendarContract.Events.RRULE, recurrenceRule);
		}
		try {
			return resolver.insert(CalendarContract.Events.CONTENT_URI, values);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
