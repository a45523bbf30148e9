/*
 * Loads one calendar's events on a background AsyncTask, either from AppState.calendarCache or
 * through the base feed fetch. Freshly fetched events are split into date buckets (past, today,
 * tomorrow, this, next and following week, this and next month, later), which are stored in
 * AppState maps under the calendar name. Each load asks the previous task to cancel. onPreExecute
 * clears the unique-id set, doInBackground fetches and buckets, and onPostExecute sorts, caches
 * and reports through the Callbacks. Bucket writes hold a lock on the loader and are skipped once
 * the task is cancelled.
 */
package ca.torvotix.agenda;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import ca.torvotix.AppState;
import ca.torvotix.comparators.LegacyItemComparator;
import ca.torvotix.tasks.BaseFeedTask;

import com.platform.core.util.StringUtils;
import com.c.a.model.FeedResult;
import com.c.a.model.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class CalendarEventsLoader implements LoadListener {

  /**
   * Passed to the base feed task constructor as its day window; it is static, so every loader
   * instance shares it.
   */
  private static int windowDays = 365;
  protected LoadListener.Callbacks callback;
  private CalendarEventsTask task;
  /**
   * Five seconds of slack added to both ends of every window test, so an event a few seconds
   * before a window opens or after it closes still falls in it.
   */
  private long toleranceMillis = TimeUnit.SECONDS.toMillis(5);

  public CalendarEventsLoader(Callbacks cb) {
    callback = cb;
  }

  private void cancelTask() {
    if (task != null && !task.isCancelled()) {
      task.cancel(true);
    }
  }

  @Override
  public void cancel() {
    cancelTask();
  }

  @Override
  public void load(String module, String source, boolean refresh, boolean forceload) {
    // Cancelling the running task first lets the old task's fetchInBackground see isCancelled and
    // skip writing its buckets over the new load's.
    cancelTask();
    task = new CalendarEventsTask(module, source, refresh, forceload);
    // The single argument true reaches doInBackground as params and is handed on unchanged to the
    // base fetchInBackground.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
  }

  @Override
  public void release() {

  }

  /**
   * Runs one load. weekStart and monthStart are scratch values: isThisWeek and isThisMonth set
   * them, and isNextWeek, isWeekAfterNext and isNextMonth read them, so for each item those calls
   * must come in that order.
   */
  private class CalendarEventsTask extends BaseFeedTask {
    private String name;
    private String calName;
    private long monthStart, weekStart;
    protected final boolean refresh;

    private CalendarEventsTask(String module, String source, boolean refresh, boolean forceLoad) {
      super(callback.getContext(), module, refresh, true, "descending", windowDays);
      this.name = module;
      this.calName = source;
      this.refresh = refresh;
    }

    /**
     * Fresh calendar at the current time with weeks starting on Monday, which makes isThisWeek
     * anchor to Monday.
     */
    private Calendar nowCalendar() {
      Calendar cal = new GregorianCalendar();
      cal.setFirstDayOfWeek(Calendar.MONDAY);
      cal.setTimeInMillis(System.currentTimeMillis());
      return cal;
    }

    /**
     * Midnight at the start of the current local day; events before it count as past.
     */
    private long todayStart() {
      Calendar cal = nowCalendar();
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTimeInMillis();
    }

    private boolean isTomorrow(long time) {
      Calendar calendar = nowCalendar();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      // Tomorrow spans next midnight to the midnight after. With the tolerance, an event at
      // exactly that second midnight still counts as tomorrow, and it can land in other buckets
      // too.
      long from = (calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
      long to = from + TimeUnit.DAYS.toMillis(1);

      return (time >= (from - toleranceMillis)) && (time <= (to + toleranceMillis));
    }

    private boolean isThisWeek(long time) {
      Calendar calendar = nowCalendar();
      // Moves to Monday of the current week, then truncates to midnight.
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // Stored for isNextWeek and isWeekAfterNext, which read it without recomputing; until
      // isThisWeek runs, it holds its default of zero or an earlier value.
      weekStart = calendar.getTimeInMillis();

      long from = weekStart;
      long to = from + TimeUnit.DAYS.toMillis(7);

      return (time >= (from - toleranceMillis)) && (time <= (to + toleranceMillis));
    }

    private boolean isNextWeek(long time) {
      // Next week runs from weekStart+7d to weekStart+14d, for example from Monday 00:00 of the
      // following week to the Monday after.
      long from = weekStart + TimeUnit.DAYS.toMillis(7);
      long to = from + TimeUnit.DAYS.toMillis(7);

      return (time >= (from - toleranceMillis)) && (time <= (to + toleranceMillis));
    }

    /**
     * The 7 days after next week: weekStart+14d to weekStart+21d.
     */
    private boolean isWeekAfterNext(long time) {
      long from = weekStart + TimeUnit.DAYS.toMillis(14);
      long to = from + TimeUnit.DAYS.toMillis(7);

      return (time >= (from - toleranceMillis)) && (time <= (to + toleranceMillis));
    }

    private boolean isThisMonth(long time) {
      Calendar calendar = nowCalendar();
      calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      long from = calendar.getTimeInMillis();
      // Saved for isNextMonth, which depends on isThisMonth having run first.
      monthStart = from;
      int daysThisMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      // The end is the day count times 24 h. For example, a 31-day month gives from + 31 days,
      // which is the first of next month at midnight when no clock change falls in between.
      long to = calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(daysThisMonth);

      return (time >= (from - toleranceMillis)) && (time <= (to + toleranceMillis));
    }

    private boolean isNextMonth(long time) {
      Calendar calendar = nowCalendar();
      // Starts from monthStart rather than now, so next month runs from the first of the following
      // month for that month's own number of days, for example 28 or 29 for February.
      calendar.setTimeInMillis(monthStart);
      calendar.add(Calendar.MONTH, 1);

      long from = calendar.getTimeInMillis();

      int daysNextMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      long to = calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(daysNextMonth);

      return (time >= (from - toleranceMillis)) && (time <= (to + toleranceMillis));
    }

    private boolean isLater(long time) {
      Calendar calendar = nowCalendar();
      // Later starts at midnight on the same day one month ahead and has no upper bound. For
      // example, March 15 14:00 gives April 15 00:00, so April 15 to 30 events are also in next
      // month.
      calendar.add(Calendar.MONTH, 1);

      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      long from = (calendar.getTimeInMillis());

      return time >= (from - toleranceMillis);
    }

    /**
     * Rebuilds all ten bucket lists for one calendar and replaces the AppState entries under
     * cacheKey; a null or empty array stores ten empty lists. The buckets are tested
     * independently, so one event can sit in several lists, such as today, this week and this
     * month.
     */
    private void cacheItems(FeedResult.Item[] items, String cacheKey) {
      ArrayList<FeedResult.Item> calendarItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> todayItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> tomorrowItems = new ArrayList<FeedResult.Item>();

      ArrayList<FeedResult.Item> pastItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> weekItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> nextWeekItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> weekAfterNextItems = new ArrayList<FeedResult.Item>();

      ArrayList<FeedResult.Item> monthItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> nextMonthItems = new ArrayList<FeedResult.Item>();
      ArrayList<FeedResult.Item> laterItems = new ArrayList<FeedResult.Item>();

      if (items != null && items.length > 0) {
        // Sorting in place first keeps every bucket in the comparator's order.
        sortItems(items);
        for (FeedResult.Item item : items) {
          // Normalized before its time is read, so bucketing uses the time as it is after
          // normalize.
          item.normalize();

          long itemTime = item.getTimeMillis();

          calendarItems.add(item);

          // Events with no positive time go only into the all-items list and get no icalname
          // property.
          if (itemTime > 0) {
            item.setProperty("icalname", calName);

            if (itemTime < todayStart()) {
              pastItems.add(item);
            }

            if (DateUtils.isToday(itemTime)) {
              todayItems.add(item);
            }

            if (isTomorrow(itemTime)) {
              tomorrowItems.add(item);
            }

            // This call sets weekStart for the next two tests, so it must stay ahead of them.
            if (isThisWeek(itemTime)) {
              weekItems.add(item);
            }

            if (isNextWeek(itemTime)) {
              nextWeekItems.add(item);
            }

            if (isWeekAfterNext(itemTime)) {
              weekAfterNextItems.add(item);
            }

            // This call sets monthStart for isNextMonth below.
            if (isThisMonth(itemTime)) {
              monthItems.add(item);
            }

            if (isNextMonth(itemTime)) {
              nextMonthItems.add(item);
            }

            if (isLater(itemTime)) {
              laterItems.add(item);
            }

          }
        }
      }
      // Each map entry is replaced, not merged, so the buckets reflect only this fetch.
      AppState.calendarAll.put(cacheKey, calendarItems);
      AppState.calendarPast.put(cacheKey, pastItems);
      AppState.calendarToday.put(cacheKey, todayItems);
      AppState.calendarTomorrow.put(cacheKey, tomorrowItems);
      AppState.calendarThisWeek.put(cacheKey, weekItems);
      AppState.calendarNextWeek.put(cacheKey, nextWeekItems);
      AppState.calendarWeekAfterNext.put(cacheKey, weekAfterNextItems);
      AppState.calendarThisMonth.put(cacheKey, monthItems);
      AppState.calendarNextMonth.put(cacheKey, nextMonthItems);
      AppState.calendarLater.put(cacheKey, laterItems);
    }

    @Override
    protected void configure(HttpRequest request) {
      request.setMode(2);
    }

    /**
     * For a non-null array, it sorts, caches under calName and records every uniqueId before
     * onLoadFinished. For null, it removes the entry keyed by calName and reports
     * completion with null.
     */
    protected void deliverItems(FeedResult.Item[] items) {
      // Called first on both paths, ahead of onLoadFinished or onLoadComplete.
      callback.onLoadCancelled(name);

      if (items != null) {
        // Sorts in place, so calendarCache and onLoadFinished receive the same sorted array
        // instance.
        Arrays.sort(items, new LegacyItemComparator());

        AppState.calendarCache.put(calName, items);

        for (FeedResult.Item item : items) {
          // Refills the set cleared in onPreExecute, adding each item's uniqueId property.
          AppState.calendarUniqueIds.add(item.getProperty("uniqueId"));
        }
        callback.onLoadFinished(name, items);
      } else {
        AppState.calendarCache.remove(calName);
        callback.onLoadComplete(name, null);
      }
    }

    @Override
    protected void sortItems(FeedResult.Item[] items) {
      Arrays.sort(items, new LegacyItemComparator());
    }

    @Override
    protected FeedResult.Item[] fetchInBackground(Object... params) {
      // A cache hit needs a non-empty calendar name and no refresh. It returns the stored array
      // without re-running cacheItems, so the buckets from the earlier fetch stay in place.
      if (!StringUtils.isEmpty(calName)
          && !refresh
          && AppState.calendarCache.containsKey(calName)) {
        return AppState.calendarCache.get(calName);
      }

      FeedResult.Item[] items = super.fetchInBackground(params);
      if (items != null) {
        // A task cancelled by a newer load leaves the buckets to it.
        synchronized (CalendarEventsLoader.this) {
          if (!isCancelled()) {
            cacheItems(items, calName);
          }
        }
      }
      return items;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchInBackground(params);
    }

    @Override
    protected void onPostExecute(Object object) {
      deliverItems((FeedResult.Item[]) object);
    }

    @Override
    protected void onPreExecute() {
      // clear out unique ids data
      AppState.calendarUniqueIds.clear();
      // Runs on the UI thread before doInBackground, so the id set stays empty until deliverItems
      // refills it.
      callback.onLoadStarted(name);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      callback.onProgress();
    }
  }
}
