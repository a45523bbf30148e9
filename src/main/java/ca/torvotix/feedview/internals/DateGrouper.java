package ca.torvotix.feedview.internals;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import ca.torvotix.Comparators;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Groups notifications under localized date-range headings. The ranges come from the current time
 * in the device's default time zone.
 */
public class DateGrouper
{
    private final static String TAG = DateGrouper.class.getCanonicalName();

    /**
     * Sorts every group by time.
     *
     * @param scratchMap the groups to sort
     * @return a new map holding the sorted groups
     */
    private static Map<String, ArrayList<CalendarEvent>> sortEachGroup(Map<String, ArrayList<CalendarEvent>> scratchMap) {
        // The new map holds the same list objects as scratchMap, each sorted with
        // Comparators.ByTime. HashMap keeps no key order, so callers sort the keys themselves.
        Map<String, ArrayList<CalendarEvent>> resultMap = new HashMap<>();
        for ( Map.Entry<String, ArrayList<CalendarEvent>> entry : scratchMap.entrySet() ) {
            ArrayList<CalendarEvent> value = entry.getValue();
            ListSorter.sortWith(value, new Comparators.ByTime( ));
            resultMap.put(entry.getKey(), value);
        }
        return resultMap;
    }
    /**
     * Groups the items into lists keyed by a localized date-range heading (today, yesterday,
     * this week, last week, this month, last month, older), each list sorted by time.
     * Items that fall in none of the ranges are left out.
     *
     * @param items the items to group
     * @param c context for the headings; without one the items are grouped under an empty key and dropped
     * @return the groups by heading
     */
     public static Map<String, ArrayList<CalendarEvent>> groupByDate(CalendarEvent[] items, Context c) {
        Map<String, ArrayList<CalendarEvent>> theMap = new HashMap<>();

        int listIndex;
        try {
            if ( items != null ) {
                Calendar calendar = new GregorianCalendar();

                // Today runs from 00:00:00.000 to start + DAY_IN_MILLIS - 1, which is
                // 23:59:59.999 of the same day.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Set beginning time of today
                long timeInMillisToday = calendar.getTimeInMillis();

                // Set ending time of today
                long timeInMillisEndOfToday = timeInMillisToday + DateUtils.DAY_IN_MILLIS - 1;   // "milliseconds in a day"

                // Set beginning time of yesterday
                calendar.add(Calendar.DATE, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long timeInMillisYesterday = calendar.getTimeInMillis();

                // Set ending time of yesterday
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                // Yesterday ends at 23:59:59.999.
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                long timeInMillisEndOfYesterday = calendar.getTimeInMillis();

                // Reset Calendar back to where we were at the beginning.
                calendar.add(Calendar.DATE, 1);

                // Set beginning time of this week.
                // Sets the day of the week to Sunday.
                calendar.add(Calendar.DATE, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // This week spans seven days from this start. Last week is the seven days before,
                // with both bounds obtained by subtracting 7 days rather than from the calendar.
                long timeInMillisThisWeek = calendar.getTimeInMillis();
                // Set end time of this week
                long timeInMillisEndOfThisWeek = timeInMillisThisWeek + TimeUnit.DAYS.toMillis(7) - 1; //add week and remove 1 millisecond from calc above.


                // Set beginning time of last week.
                long timeInMillisLastWeek = timeInMillisThisWeek - TimeUnit.DAYS.toMillis(7);

                // Set end time of last week.
                long timeInMillisEndOfLastWeek = timeInMillisEndOfThisWeek - TimeUnit.DAYS.toMillis(7);


                // Set begin time of this month.
                calendar.setTime(new Date());
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                // The calendar is reset to the current time, so the month taken is the current one.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long timeInMillisThisMonth = calendar.getTimeInMillis();

                // Set end time of this month.
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                long timeInMillisThisMonthEnd = calendar.getTimeInMillis();

                // Set begin time for prev. month.
                calendar.setTime(new Date());
                // Restarting from the current time, after the calendar was moved to the end of
                // this month, makes the one-month step back land in the previous month.
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long timeInMillisPrevMonthBegin = calendar.getTimeInMillis();

                // Set end time for prev. month
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                long timeInMillisPrevMonthEnd = calendar.getTimeInMillis();

                // The ranges overlap, since today and yesterday also lie in this week or this
                // month. The first matching test wins, so the narrowest ranges are tested first.
                for (listIndex = 0; listIndex < items.length; ++listIndex) {
                    CalendarEvent notificationItem = items[listIndex];
                    long timeInMillis = notificationItem.getTimestamp();
                    if ( timeInMillis == 0 ) {
                        // an item without a time counts as current
                        timeInMillis = System.currentTimeMillis();
                    }
                    String key = null;
                    try {
                        if ((timeInMillis >= timeInMillisToday) && (timeInMillis <= timeInMillisEndOfToday)) {
                            if ( c != null )
                                key = c.getString(R.string.atoday);
                            else
                                key = "";
                        } else if ((timeInMillis >= timeInMillisYesterday) && (timeInMillis <= timeInMillisEndOfYesterday)) {
                            if ( c != null )
                                key = c.getString(R.string.yesterday);
                            else
                                key = "";
                        } else if ((timeInMillis >= timeInMillisThisWeek && timeInMillis <= timeInMillisEndOfThisWeek)) {
                            if ( c != null )
                                key = c.getString(R.string.this_week);
                            else
                                key = "";
                        } else if ((timeInMillis >= timeInMillisLastWeek) && (timeInMillis <= timeInMillisEndOfLastWeek)) {
                            if ( c != null )
                                key = c.getString(R.string.last_week);
                            else
                                key = "";
                        } else if ((timeInMillis >= timeInMillisThisMonth) && (timeInMillis <= timeInMillisThisMonthEnd)) {
                            if ( c != null )
                                key = c.getString(R.string.this_month);
                            else
                                key = "";
                        } else if ((timeInMillis >= timeInMillisPrevMonthBegin) && (timeInMillis <= timeInMillisPrevMonthEnd)) {
                            if ( c != null )
                                key = c.getString(R.string.last_month);
                            else
                                key = "";
                        } else if ( timeInMillis < timeInMillisPrevMonthBegin ) {
                            if ( c != null )
                                key = c.getString(R.string.more_than_a_month_ago);
                            else
                                key = "";
                        } else {
                            // fits none of the ranges: leave the item out
                            continue;
                        }
                    }
                    catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();
                    }

                    // If key generated above, add item to list with
                    // that time, or make a new list if necessary
                    ArrayList<CalendarEvent> containedValueArray = theMap.get(key);
                    if (containedValueArray != null) {

                        // remember the item's original index
                        notificationItem.putExtra("position",listIndex);

                        containedValueArray.add(notificationItem);

                    } else if ( !StringUtils.isEmpty(key)) {  // no group for empty keys
                        ArrayList<CalendarEvent> newGroup = new ArrayList<>();

                        // remember the item's original index
                        notificationItem.putExtra("position",listIndex);

                        newGroup.add(notificationItem);
                        theMap.put(key, newGroup);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception ends the grouping; the groups built so far are still sorted and
            // returned.
            Log.d(TAG, e.getMessage(), e);;
        }
        // Sort each group by time
        return sortEachGroup(theMap);
    }

}
