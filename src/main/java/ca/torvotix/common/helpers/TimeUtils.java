/*
 * Small time helpers built on the system clock. Millisecond arithmetic gives instants some days
 * ahead, Calendar finds local midnight and the midnights after it, and both format methods render
 * instants in GMT. withLocalOffset shifts a UTC instant by the default zone's offset, so its GMT
 * fields read as local wall-clock time.
 */
package ca.torvotix.common.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long daysFromNow(int days) {
        // 86,400,000 fits in an int, and the product with days is computed as a long. These are
        // exact 24-hour steps, so across a daylight-saving change the local time of day moves by
        // an hour, unlike startOfDaysFromNow.
        long oneDayInMillis = 24 * 60 * 60 * 1000;
        return now() + oneDayInMillis * days;
    }

    public static String formatTime(long time) {
        final DateFormat format = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        // Formats in GMT, so it pairs with values from withLocalOffset. For example, 12:00 UTC
        // shifted by a -5 hour offset shows 7:00.
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format.format(time);
    }

    public static long startOfToday() {
        // Local midnight as a real instant: callers compare it with real times and format it in the
        // default zone.
        Calendar calendar = Calendar.getInstance();
        long now = TimeUtils.now();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long startOfDaysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfToday());
        // Calendar adds calendar days, so the result stays at local midnight across
        // daylight-saving changes, and a negative count goes back in time.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static String formatDate(long time) {
        final DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format.format(time);
    }

    public static long nowWithLocalOffset() {
        long l = System.currentTimeMillis();
        return withLocalOffset(l);
    }

    public static long withLocalOffset(long time) {

        TimeZone tz = TimeZone.getDefault();
        // The offset includes any daylight saving in effect at that instant.
        long offsetFromUtc = tz.getOffset(time);
        return time + offsetFromUtc;
    }
}
