/*
 * Loads a calendar feed on a background AsyncTask, sorts its entries by date and files them into
 * per-calendar date buckets in the shared AppState maps. Each stage is reported to the callbacks
 * given at construction. load cancels any running task before starting a new one, so only the
 * latest task is left uncancelled. The task clears AppState.uniqueIds and reports the start, then
 * fetch either returns a cached response or downloads and categorizes a fresh one, and
 * handleResult gathers unique ids on the main thread and reports success or failure. The
 * date-range checks share week and month start fields, so they must run in the order
 * storeCategorized calls them.
 */
package ca.torvotix.agenda;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import ca.torvotix.AppState;
import ca.torvotix.comparators.DateComparator;
import ca.torvotix.tasks.CoursesLoadTask;

import com.c.a.model.ApiResponse;
import com.c.a.model.HttpRequest;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class FeedLoader
	implements LoadListener
{
    /**
     * Receives every load event and supplies the Context each task is built with; set once in the
     * constructor.
     */
    protected LoadListener.Callbacks callback;
    /**
     * The most recent task, kept so a new load or cancel() can cancel it.
     */
    private LoadTask task;

    // tolerance applied to the bounds of each date range
    private long toleranceMillis = TimeUnit.SECONDS.toMillis(5);

    private void cancelTask()
    {
        // Tasks already cancelled are skipped; cancel(true) also interrupts the worker thread if
        // fetch is still running, and fetch rechecks isCancelled before writing into AppState.
        if (task != null && !task.isCancelled())
            task.cancel(true);
    }

    public void cancel()
    {
        cancelTask();
    }

    public FeedLoader(LoadListener.Callbacks callback)
	{
		this.callback = callback;
	}

    /**
     * The refresh flag becomes the task's bypassCache, so true forces a download even when
     * AppState.discussionsCache holds this calendar. Cancelling first makes an older task's fetch
     * see isCancelled and skip storing its buckets, and Android then runs onCancelled for it
     * instead of onPostExecute.
     */
    public void load(String feedUrl, String icalName, boolean refresh, boolean calendar)
    {
        cancelTask();
        task = new LoadTask(feedUrl, icalName, refresh, calendar);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reset() {
    }

	/**
	 * doInBackground runs fetch on the worker thread, and onPostExecute passes the resulting
	 * ApiResponse to handleResult on the main thread.
	 */
	private class LoadTask extends CoursesLoadTask.ThreadLoadTask
	{

		/**
		 * Identifies this load in every callback; the same URL also goes to the base constructor.
		 */
		private String url2;
        private String calendarName;
        /**
         * When true, fetch skips the discussionsCache lookup and always downloads.
         */
        private boolean bypassCache;

        // set by isThisMonth and isThisWeek, read by the following range checks
        private long monthStartMillis;
        private long weekStartMillis;

        /**
         * The Context is read from the callback here, so the callback must be able to supply one
         * when load is called.
         */
        private LoadTask(String url, String calendarName, boolean bypassCache, boolean refresh)
		{
			super(FeedLoader.this.callback.getContext(), url, calendarName, true, bypassCache);
			this.url2 = url;
            this.bypassCache = bypassCache;
            this.calendarName = calendarName;
		}

        /**
         * A fresh calendar at the current instant in the default time zone, with Monday as first
         * day of week so the week checks start on Monday.
         */
        private Calendar createCalendar()
        {
            Calendar cal = new GregorianCalendar();
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.setTimeInMillis(System.currentTimeMillis());
            return cal;
        }

        /**
         * Builds ten lists for one calendar and replaces that calendar's entry in every AppState
         * map, even when entries is null or empty, in which case each map gets an empty list. The
         * buckets overlap, because each range check runs on its own: tomorrow lies inside this
         * week or next week. The inclusive bounds widened by the tolerance also put a boundary
         * entry in both neighbouring ranges; one starting exactly next Monday 00:00 lands in both
         * thisWeek and nextWeek.
         */
        private void storeCategorized(ApiResponse.Entry[] entries, String icalname) {
            ArrayList<ApiResponse.Entry> all = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> past   = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> today  = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> tomorrow = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> thisWeek   = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> nextWeek   = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> weekAfterNextWeek   = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> thisMonth   = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> nextMonth   = new ArrayList<ApiResponse.Entry>();
            ArrayList<ApiResponse.Entry> afterNextMonth   = new ArrayList<ApiResponse.Entry>();


            if (entries != null && entries.length > 0) {
                // Arrange the entries in ascending order first
                sortEvents(entries);
                // Sorting happens in place, so the caller's array is reordered too and all keeps
                // the comparator's order.
                for (ApiResponse.Entry e : entries)
                {
                    // These are compared with Calendar milliseconds; a value of zero or below
                    // counts as missing.
                    long end = e.getEndTime();
                    long start  = e.getStartTime();

                    // Add to the all events array
                    all.add(e);

                    // Only entries with a start or end time are categorized
                    if (start > 0 || end > 0) {
                        // fall back to the end time when there is no start time
                        if (start <= 0) start = end;

                        // Add this entry to the individual categories
                        e.setProperty("icalname", calendarName);
                        // Past uses exact local midnight with no tolerance, so an entry at
                        // 23:59:59 yesterday is past while one at 00:00:00 today is not.
                        if (start < getStartOfToday())
                            past.add(e);
                        // isToday compares the local calendar date, so no bounds are computed
                        // here.
                        if (DateUtils.isToday(start))
                            today.add(e);
                        if (isTomorrow(start))
                            tomorrow.add(e);
                        // isThisWeek must run before isNextWeek and isWeekAfterNext because it
                        // refreshes weekStartMillis; for the first entry those two would otherwise
                        // measure from 0.
                        if (isThisWeek(start))
                            thisWeek.add(e);
                        if (isNextWeek(start))
                            nextWeek.add(e);
                        if (isWeekAfterNext(start))
                            weekAfterNextWeek.add(e);
                        if (isThisMonth(start))
                            thisMonth.add(e);
                        if (isNextMonth(start))
                            nextMonth.add(e);
                        if (isAfterNextMonth(start))
                            afterNextMonth.add(e);
                    }
                }
            }

            // fetch passes calendarName as icalname, so each put replaces the lists stored by that
            // calendar's previous load.
            AppState.allEvents.put(icalname, all);
            AppState.pastEvents.put(icalname, past);
            AppState.todayEvents.put(icalname, today);
            AppState.tomorrowEvents.put(icalname, tomorrow);
            AppState.thisWeekEvents.put(icalname, thisWeek);
            AppState.nextWeekEvents.put(icalname, nextWeek);
            AppState.weekAfterNextEvents.put(icalname, weekAfterNextWeek);
            AppState.thisMonthEvents.put(icalname, thisMonth);
            AppState.nextMonthEvents.put(icalname, nextMonth);
            AppState.afterNextMonthEvents.put(icalname, afterNextMonth);
        }


        /**
         * Tomorrow runs from today's midnight plus one day to plus two days, both inclusive and
         * widened by 5 s; called at 14:30 on the 10th, it accepts 00:00 on the 11th through 00:00
         * on the 12th. MILLISECOND is not cleared, so each bound keeps the current sub-second
         * part, which the tolerance absorbs.
         */
        private boolean isTomorrow(long startTime) {
            long tomorrowTime, dayAfterTomorrowTime;

            Calendar c = createCalendar();
            c.clear(Calendar.HOUR);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.clear(Calendar.MINUTE);
            c.clear(Calendar.SECOND);
            tomorrowTime = c.getTimeInMillis() + TimeUnit.DAYS.toMillis(1);
            dayAfterTomorrowTime = tomorrowTime + TimeUnit.DAYS.toMillis(1);

            return (startTime >= tomorrowTime - toleranceMillis &&
                    startTime <= dayAfterTomorrowTime + toleranceMillis);
        }

        /**
         * Unlike the other bounds, this one clears milliseconds too, giving exact local midnight.
         */
        private long getStartOfToday() {
            Calendar todayCalendar = createCalendar();
            todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            todayCalendar.set(Calendar.MINUTE, 0);
            todayCalendar.set(Calendar.SECOND, 0);
            todayCalendar.set(Calendar.MILLISECOND, 0);
            return todayCalendar.getTimeInMillis();
        }

        /**
         * Moves to Monday of the current week at midnight and accepts starts from there to the
         * following Monday 00:00, widened by 5 s each way. On Wednesday the 12th it covers Monday
         * the 10th 00:00 to Monday the 17th 00:00. As a side effect it stores that Monday in
         * weekStartMillis.
         */
        private boolean isThisWeek(long startTime) {
            long startOfWeekTime;
            long nextWeekStartTime;

            Calendar t = createCalendar();
            // work out days from beginning of the week
            t.set(Calendar.DAY_OF_WEEK, t.getFirstDayOfWeek());
            t.clear(Calendar.HOUR);
            t.set(Calendar.HOUR_OF_DAY, 0);
            t.clear(Calendar.MINUTE);
            t.clear(Calendar.SECOND);
            // That would be the start of this week
            startOfWeekTime = t.getTimeInMillis();
            weekStartMillis = startOfWeekTime;
            // Now add a week and it should be next week
            nextWeekStartTime = startOfWeekTime + TimeUnit.DAYS.toMillis(7);

            return (startTime >= startOfWeekTime - toleranceMillis &&
                    startTime <= nextWeekStartTime + toleranceMillis);
        }

        /**
         * Next week is weekStartMillis plus 7 d to plus 14 d, both inclusive with tolerance; with
         * Monday the 10th as week start, that is Monday the 17th to Monday the 24th.
         */
        private boolean isNextWeek(long startTime) {
            // weekStartMillis is calculated in isThisWeek
            // adding a week to it will get us the start of next week
            long nextWeekStart;
            long weekAfterNextWeekStart;

            nextWeekStart = weekStartMillis + TimeUnit.DAYS.toMillis(7);
            weekAfterNextWeekStart = nextWeekStart + TimeUnit.DAYS.toMillis(7);

            return (startTime >= nextWeekStart - toleranceMillis &&
                    startTime <= weekAfterNextWeekStart + toleranceMillis);
        }

        private boolean isWeekAfterNext(long startTime) {
            // weekStartMillis is calculated in isThisWeek
            // the range runs from two weeks after the week start to one week after that
            long afterNextWeekStart, afterAfterNextWeekStart;

            // With W as the week start, this covers W + 14 d to W + 21 d, the week after next
            // week.
            afterNextWeekStart = weekStartMillis + TimeUnit.DAYS.toMillis(14);
            afterAfterNextWeekStart = afterNextWeekStart + TimeUnit.DAYS.toMillis(7);

            return (startTime >= afterNextWeekStart - toleranceMillis &&
                    startTime <= afterAfterNextWeekStart + toleranceMillis);
        }

        /**
         * Goes to day 1 of the current month at midnight, stores it in monthStartMillis and adds
         * the month's length in days. In April the range is 1 April 00:00 to 1 May 00:00, both
         * inclusive with 5 s tolerance.
         */
        private boolean isThisMonth(long startTime) {
            int monthMaxDays;
            long monthEndTime;

            Calendar thisMonth = createCalendar();
            // Just use the actual minimum, it is always 1, just to be sure

            thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
            thisMonth.clear(Calendar.HOUR);
            thisMonth.set(Calendar.HOUR_OF_DAY, 0);
            thisMonth.clear(Calendar.MINUTE);
            thisMonth.clear(Calendar.SECOND);

            monthStartMillis = thisMonth.getTimeInMillis();
            monthMaxDays = thisMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            monthEndTime = thisMonth.getTimeInMillis() + TimeUnit.DAYS.toMillis(monthMaxDays);

            return startTime >= monthStartMillis - toleranceMillis && startTime <= monthEndTime + toleranceMillis;
        }

        /**
         * Adds one calendar month to monthStartMillis and then that month's own length, so in
         * January it covers 1 February to 1 March whether February has 28 or 29 days.
         */
        private boolean isNextMonth(long startTime) {
            long nextMonthStart;
            long nextMonthEnd;
            int nextMonthNumberDays;

            Calendar nextMonth = createCalendar();
            nextMonth.setTimeInMillis(monthStartMillis);
            nextMonth.add(Calendar.MONTH, 1);
            nextMonthStart = nextMonth.getTimeInMillis();
            nextMonthNumberDays = nextMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            nextMonthEnd = nextMonth.getTimeInMillis() + TimeUnit.DAYS.toMillis(nextMonthNumberDays);

            return startTime >= nextMonthStart - toleranceMillis && startTime <= nextMonthEnd + toleranceMillis;
        }

        /**
         * Open-ended: anything from today's date one month ahead at midnight onwards, so on 10
         * March it starts at 10 April 00:00 less 5 s. The date is not moved to day 1, so this
         * range overlaps the later part of nextMonth.
         */
        private boolean isAfterNextMonth(long startTime) {
            long afterNextMonth;

            Calendar afterNextCal = createCalendar();
            afterNextCal.add(Calendar.MONTH, 1);

            afterNextCal.clear(Calendar.HOUR);
            afterNextCal.set(Calendar.HOUR_OF_DAY, 0);
            afterNextCal.clear(Calendar.MINUTE);
            afterNextCal.clear(Calendar.SECOND);

            afterNextMonth = afterNextCal.getTimeInMillis();

            return startTime >= afterNextMonth - toleranceMillis;
        }

        /**
         * Runs on the worker thread, and only a non-empty calendarName can hit the cache. A cached
         * response is returned as is and not recategorized, so the AppState buckets keep whatever
         * the last download stored.
         */
        @Override
        protected ApiResponse fetch(Object... params) {
            if(!StringUtils.isEmpty(calendarName) && !bypassCache && AppState.discussionsCache.containsKey(calendarName)) {
                return AppState.discussionsCache.get(calendarName);
            } else {
                ApiResponse response = super.fetch(params);
                // store it
                if (response != null) {
                    // Locking on the outer FeedLoader keeps tasks of the same loader from writing
                    // the buckets at once. The isCancelled check inside the lock lets a task
                    // cancelled by a newer load skip storing.
                    synchronized (FeedLoader.this) {
                        if (!isCancelled()) {
                            storeCategorized(response.getEntries(), calendarName);
                        }
                    }
                }
                // A null response is returned as well; handleResult treats it as a failure.
                return response;
            }
        }


        @Override
		protected void configureRequest(HttpRequest request)
		{
            request.setMode(2);
		}

        /**
         * Runs on the main thread and calls onLoadCancelled for the URL first in every case. On
         * success it re-sorts the entries and adds each entry's uniqueId property to
         * AppState.uniqueIds, which onPreExecute emptied, before passing the array to
         * onLoadFinished. An empty array still reports finished. A null result drops the calendar
         * from AppState.calendars and reports completion with null entries.
         */
        protected void handleResult(ApiResponse result) {
            FeedLoader.this.callback.onLoadCancelled(url2);
            if(result != null) {
                ApiResponse.Entry[] entries = result.getEntries();
                if (entries != null && entries.length > 0) {
                    Arrays.sort(entries, new DateComparator());
                    for (ApiResponse.Entry e : entries) { AppState.uniqueIds.add(e.getProperty((Object) "uniqueId")); }
                }
                FeedLoader.this.callback.onLoadFinished(url2, (entries));

            }
            else {
                // some kind of error occurred
                AppState.calendars.remove(calendarName);
                FeedLoader.this.callback.onLoadComplete(url2, null);
            }
        }
        protected void sortEvents(ApiResponse.Entry[] entries) {
            Arrays.sort(entries, new DateComparator());
        }

		@Override
        protected Object doInBackground(Object[] params)
		{
            return fetch(params);
		}

        @Override
        protected void onPostExecute(Object result)
		{
            handleResult((ApiResponse) result);
		}

        @Override
        protected void onPreExecute() {
            // Clearing on the main thread before the worker starts means uniqueIds only gathers
            // ids from loads started after this point.
            AppState.uniqueIds.clear();
            FeedLoader.this.callback.onLoadStarted(url2);
        }

        @Override
		protected void onProgressUpdate(Object[] values)
		{
			// Progress values are dropped; the callback is only told that progress happened.
			FeedLoader.this.callback.onProgress();
		}
	}
}
