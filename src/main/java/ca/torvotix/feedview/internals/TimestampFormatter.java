/*
 * Produces display strings for notification times. The constructor fixes the bounds of today and
 * yesterday once, in local time, and formatTimestamp uses them to pick a format. Times from today
 * get a relative phrase, yesterday's a bare time, and all others a full date.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;

import ca.torvotix.CommonUtil;
import ca.torvotix.tasks.BaseFeedTask;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimestampFormatter {
    private Context context;
    private final long todayEnd;
    private final long todayStart;
    private final long yesterdayEnd;
    private final long yesterdayStart;

    public TimestampFormatter(Context context) {
        this.context = context;
        // Bounds of today and yesterday, used to pick the display format
        Calendar instance = new GregorianCalendar();
        // Calendar fields 11, 12, 13 and 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, and 5
        // below is DAY_OF_MONTH; today starts at 00:00:00.001 local.
        instance.set(11, 0);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 1);
        this.todayStart = instance.getTimeInMillis();
        // 86400000 ms is 24 hours, so a start of 00:00:00.001 gives an end of 00:00:00.000 on the
        // next day.
        this.todayEnd = this.todayStart + 86400000L - 1L;
        instance.add(5, -1);
        instance.set(11, 0);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 1);
        this.yesterdayStart = instance.getTimeInMillis();
        // Yesterday ends at 23:59:59.000.
        instance.set(11, 23);
        instance.set(12, 59);
        instance.set(13, 59);
        instance.set(14, 0);
        this.yesterdayEnd = instance.getTimeInMillis();
    }

    public String formatInRange(long time, long start, long end) {
        // Null signals out of range so callers can fall back; a time of 0 is formatted as the
        // current time.
        if (time < start || time > end) {
            return null;
        }
        return BaseFeedTask.formatRelativeTime(this.context, time == 0L ? System.currentTimeMillis() : time,
                System.currentTimeMillis());
    }

    public String formatSince(long time, long start) {
        if (time < start || time > System.currentTimeMillis()) {
            return null;
        }
        return BaseFeedTask.formatRelativeTime(this.context, time == 0L ? System.currentTimeMillis() : time,
                System.currentTimeMillis());
    }

    public String formatTimestamp(long time) {
        String formatInRange = formatInRange(time, this.todayStart, this.todayEnd);
        if (formatInRange != null) {
            return formatInRange;
        }
        // Yesterday shows only the time, upper-cased, such as "9:05 PM"; all other times,
        // including those after todayEnd, get "M/d/yy h:mm a".
        return (time < this.yesterdayStart || time > this.yesterdayEnd) ? CommonUtil.formatDate("M/d/yy h:mm a", time) : CommonUtil.formatDate("h:mm a", time).toUpperCase();
    }
}
