/*
 * Fetches a course's dated items through the inherited request task, files them by due date into
 * ten overlapping AppState bucket maps, and reports back through the callbacks. load cancels the
 * running task and starts a new one. onPreExecute clears the id set and, on a forced refresh, the
 * cached entry; fetchInBackground fetches when forced or uncached and groups the result;
 * deliverResults sorts, records ids and calls back. The due-date cache, id set and buckets are
 * shared AppState state keyed by course id.
 */
package ca.torvotix.agenda;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import ca.torvotix.AppState;
import ca.torvotix.Comparators;
import ca.torvotix.tasks.CoursesLoadTask;

import com.c.a.model.HttpRequest;
import com.mobile.framework.model.ItemResult;
import com.c.a.model.JsonDocument;
import com.platform.core.util.StringUtils;
import com.c.a.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class DueDateLoader implements LoadListener
  {
  // Slack allowed on both ends of each date range.
  private long toleranceMillis = TimeUnit.SECONDS.toMillis(5);
  private DueDateFetchTask task;
  protected LoadListener.Callbacks callbacks;

  private void cancelTask()
    {
    if (task != null && !task.isCancelled())
      task.cancel(true);
    }

  public DueDateLoader(LoadListener.Callbacks callbacks)
    {
    this.callbacks = callbacks;
    }

  public void cancel()
    {
    cancelTask();
    }

  /**
   * Cancels the running task first, then starts a new one on AsyncTask's shared thread pool, which
   * leaves the newest request running.
   */
  public void load(String requestKey, String courseId, boolean forceRefresh, boolean thisCourse)
    {
    cancelTask();
    task = new DueDateFetchTask(requestKey, courseId, forceRefresh, thisCourse);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

  public void reset()
    {
    }

  // Reads the due date under either key spelling.
  private static String readDueDate(JsonDocument doc)
    {
    // Returns null when neither key is present, and the upper-case key wins when both are.
    String str = doc.getString((Object) "DueDate");
    if (str == null)
      str = doc.getString((Object) "dueDate");
    return str;
    }

  private class DueDateFetchTask extends CoursesLoadTask.DiscussionItemTask
    {
    private String requestKey;
    private String courseId;
    private boolean forceRefresh;
    private long weekStart;
    private long monthStart;

    /**
     * Reads the context from the outer loader's callbacks, so the loader must have been built with
     * non-null callbacks before load is called.
     */
    private DueDateFetchTask(String requestKey, String courseId, boolean forceRefresh, boolean thisCourse)
      {
      super(callbacks.getContext(), requestKey, courseId, thisCourse, forceRefresh);
      this.requestKey = requestKey;
      this.forceRefresh = forceRefresh;
      this.courseId = courseId;
      }

    private Calendar newCalendar()
      {
      Calendar calendar = new GregorianCalendar();
      calendar.setFirstDayOfWeek(Calendar.MONDAY);
      calendar.setTimeInMillis(System.currentTimeMillis());
      return calendar;
      }

    /**
     * Rebuilds every bucket under key from parsed due dates and stores empty lists for null or
     * empty input; buckets overlap, so one item can appear in several.
     */
    private void groupByDate(ItemResult.Item[] items, String key)
      {
      ArrayList<ItemResult.Item> all = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> past = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> today = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> tomorrow = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> thisWeek = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> nextWeek = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> weekAfterNext = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> thisMonth = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> nextMonth = new ArrayList<ItemResult.Item>();
      ArrayList<ItemResult.Item> later = new ArrayList<ItemResult.Item>();
      if (items != null && items.length > 0)
        {
        sortItems(items);
        String str;
        long dueTime;
        for (ItemResult.Item item : items)
          {
          str = readDueDate(item);
          // A missing or empty due date becomes 0, so the item lands only in all and is not tagged
          // with the course.
          dueTime = !StringUtils.isEmpty(str) ? AppUtils.parseTimestamp(str) : 0;
          all.add(item);
          if (dueTime > 0)
            {
            item.setField("icalname", courseId);
            if (dueTime < startOfToday())
              past.add(item);
            if (DateUtils.isToday(dueTime))
              today.add(item);
            if (isTomorrow(dueTime))
              tomorrow.add(item);
            // isThisWeek and isThisMonth must precede the next-week and next-month checks because
            // they set the weekStart and monthStart those read.
            if (isThisWeek(dueTime))
              thisWeek.add(item);
            if (isNextWeek(dueTime))
              nextWeek.add(item);
            if (isWeekAfterNext(dueTime))
              weekAfterNext.add(item);
            if (isThisMonth(dueTime))
              thisMonth.add(item);
            if (isNextMonth(dueTime))
              nextMonth.add(item);
            if (isLater(dueTime))
              later.add(item);
            }
          }
        }
      AppState.dueAll.put(key, all);
      AppState.duePast.put(key, past);
      AppState.dueToday.put(key, today);
      AppState.dueTomorrow.put(key, tomorrow);
      AppState.dueThisWeek.put(key, thisWeek);
      AppState.dueNextWeek.put(key, nextWeek);
      AppState.dueWeekAfterNext.put(key, weekAfterNext);
      AppState.dueThisMonth.put(key, thisMonth);
      AppState.dueNextMonth.put(key, nextMonth);
      AppState.dueLater.put(key, later);
      }

    /**
     * The window runs from tomorrow's midnight to the next one, widened 5 seconds on each side, so
     * an item at exactly the following midnight also matches.
     */
    private boolean isTomorrow(long dueTime)
      {
      Calendar calendar = newCalendar();
      calendar.clear(Calendar.HOUR);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.clear(Calendar.MINUTE);
      calendar.clear(Calendar.SECOND);
      long timeStart = calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1);
      long timeEnd = timeStart + TimeUnit.DAYS.toMillis(1);
      return (dueTime >= timeStart - toleranceMillis && dueTime <= timeEnd + toleranceMillis);
      }

    private long startOfToday()
      {
      Calendar calendar = newCalendar();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTimeInMillis();
      }

    /**
     * Goes back to Monday 00:00 of this week (two days from a Wednesday, for example), saves it in
     * weekStart and tests seven days from there.
     */
    private boolean isThisWeek(long dueTime)
      {
      Calendar calendar = newCalendar();
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
      calendar.clear(Calendar.HOUR);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.clear(Calendar.MINUTE);
      calendar.clear(Calendar.SECOND);
      long timeStart = calendar.getTimeInMillis();
      weekStart = timeStart;
      long timeEnd = timeStart + TimeUnit.DAYS.toMillis(7);
      return (dueTime >= timeStart - toleranceMillis && dueTime <= timeEnd + toleranceMillis);
      }

    /**
     * Given week start W, this checks W+7d to W+14d, and isWeekAfterNext checks W+14d to W+21d.
     */
    private boolean isNextWeek(long dueTime)
      {
      long timeStart = weekStart + TimeUnit.DAYS.toMillis(7);
      long timeEnd = timeStart + TimeUnit.DAYS.toMillis(7);
      return (dueTime >= timeStart - toleranceMillis && dueTime <= timeEnd + toleranceMillis);
      }

    private boolean isWeekAfterNext(long dueTime)
      {
      long timeStart = weekStart + TimeUnit.DAYS.toMillis(14);
      long timeEnd = timeStart + TimeUnit.DAYS.toMillis(7);
      return (dueTime >= timeStart - toleranceMillis && dueTime <= timeEnd + toleranceMillis);
      }

    /**
     * Runs from day 1 of this month, saved as monthStart, for the month's length in days, so a
     * 31-day month ends at midnight on the next month's first.
     */
    private boolean isThisMonth(long dueTime)
      {
      Calendar calendar = newCalendar();
      calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
      calendar.clear(Calendar.HOUR);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.clear(Calendar.MINUTE);
      calendar.clear(Calendar.SECOND);
      long timeStart = monthStart = calendar.getTimeInMillis();
      int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      long timeEnd = calendar.getTimeInMillis();
      timeEnd += TimeUnit.DAYS.toMillis(lastDay);
      return (dueTime >= timeStart - toleranceMillis && dueTime <= timeEnd + toleranceMillis);
      }

    /**
     * Starts one month after monthStart and spans that month's own length in days.
     */
    private boolean isNextMonth(long dueTime)
      {
      Calendar calendar = newCalendar();
      calendar.setTimeInMillis(monthStart);
      calendar.add(Calendar.MONTH, 1);
      long timeStart = calendar.getTimeInMillis();
      int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      long timeEnd = calendar.getTimeInMillis();
      timeEnd += TimeUnit.DAYS.toMillis(lastDay);
      return (dueTime >= timeStart - toleranceMillis && dueTime <= timeEnd + toleranceMillis);
      }

    /**
     * Open-ended from midnight one month ahead on the same day, so on March 10 anything from April
     * 10 onward matches.
     */
    private boolean isLater(long dueTime)
      {
      Calendar calendar = newCalendar();
      calendar.add(Calendar.MONTH, 1);
      calendar.clear(Calendar.HOUR);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.clear(Calendar.MINUTE);
      calendar.clear(Calendar.SECOND);
      long timeStart = calendar.getTimeInMillis();
      return (dueTime >= timeStart - toleranceMillis);
      }

    /**
     * Only a forced or uncached load runs the inherited fetch and regroups; otherwise the buckets
     * from the earlier load stay. Either way the result is whatever dueDateCache holds for
     * courseId at the end, which may be null.
     */
    @Override
    protected ItemResult fetchInBackground(Object... params)
      {
      if (forceRefresh || AppState.dueDateCache.get(courseId) == null)
        {
        ItemResult result = super.fetchInBackground(params);
        // A task cancelled by a newer load leaves the buckets to it.
        if (result != null)
          synchronized (DueDateLoader.this)
            {
            if (!isCancelled())
              groupByDate(result.getItems(), courseId);
            }
        }
      return AppState.dueDateCache.get(courseId);
      }

    @Override
    protected void configureRequest(HttpRequest request)
      {
      request.setMode(2);
      }

    /**
     * onLoadCancelled always comes first. A non-null result has its items sorted and their
     * uniqueIds added to dueDateIds before onLoadFinished, which may receive null or empty items;
     * a null result leads to onLoadComplete with null.
     */
    protected void deliverResults(ItemResult result)
      {
      callbacks.onLoadCancelled(requestKey);
      if (result != null)
        {
        ItemResult.Item[] items = result.getItems();
        if (items != null && items.length > 0)
          {
          Arrays.sort(items, new Comparators.ItemComparator2());
          for (ItemResult.Item item : items)
            AppState.dueDateIds.add(item.getString((Object) "uniqueId"));
          }
        callbacks.onLoadFinished(requestKey, items);
        }
      else
        {
        AppState.dueDateIds.remove(courseId);
        callbacks.onLoadComplete(requestKey, null);
        }
      }

    protected void sortItems(ItemResult.Item[] items)
      {
      Arrays.sort(items, new Comparators.ItemComparator2());
      }

    @Override
    protected Object doInBackground(Object[] params)
      {
      return fetchInBackground(params);
      }

    @Override
    protected void onPostExecute(Object result)
      {
      deliverResults((ItemResult) result);
      }

    @Override
    protected void onPreExecute()
      {
      // The id set is cleared here, before the background fetch, so deliverResults refills it only
      // with this load's items.
      AppState.dueDateIds.clear();
      // Clear existing cache on a forced refresh.
      if (!StringUtils.isEmpty(courseId) && forceRefresh)
        if (AppState.dueDateCache.containsKey(courseId))
          AppState.dueDateCache.remove(courseId);
      callbacks.onLoadStarted(requestKey);
      }

    @Override
    protected void onProgressUpdate(Object... values)
      {
      callbacks.onProgress();
      }
    }
  }
