/*
 * Fetches a course's agenda feed in the background, caches the parsed items per course in
 * AppState, and files them into ten overlapping time buckets. load cancels the running FetchTask
 * and starts another. onPreExecute clears the shared id set and reports the start,
 * fetchAssignments fetches when forced or uncached and calls groupByDate, and deliverResults hands
 * the outcome to the callbacks. The cache, id set and buckets are shared AppState maps keyed by
 * course id.
 */
package ca.torvotix.agenda;

import android.text.format.DateUtils;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Comparators;
import ca.torvotix.NetworkClient;
import ca.torvotix.common.BadgeCountManager;
import ca.torvotix.naitmobileprod.ui.CoursesDetailScreen;
import ca.torvotix.tasks.BaseTask;

import com.c.config.Constants;
import com.c.a.model.Credentials;
import com.c.a.model.FeedResult;
import com.c.a.model.FeedResult.Item;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;
import com.app.config.tracking.EventTracker;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class AgendaLoader implements LoadListener
  {
  // Slack allowed on both ends of each date range.
  private long toleranceMillis = TimeUnit.SECONDS.toMillis(5);
  private FetchTask task;
  protected LoadListener.Callbacks callbacks;

  public AgendaLoader(LoadListener.Callbacks callbacks)
    {
    this.callbacks = callbacks;
    }

  private void cancelTask()
    {
    if (task != null && !task.isCancelled())
      task.cancel(true);
    }

  public void cancel()
    {
    cancelTask();
    }

  /**
   * Cancels the running task before starting a new FetchTask on the BaseTask thread pool, so the
   * latest request is the only one left running.
   */
  public void load(String requestKey, String courseId, boolean forceRefresh, boolean isGroup)
    {
    cancelTask();
    task = new FetchTask(requestKey, courseId, forceRefresh, isGroup);
    task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR);
    }

  public void reset()
    {
    }

  /**
   * weekStart and monthStart are scratch values that isThisWeek and isThisMonth write and the
   * next-week and next-month checks read; courseId can be replaced during fetchAssignments.
   */
  private class FetchTask extends BaseTask
    {
    private String requestKey;
    private String courseId;
    private boolean forceRefresh;
    private long weekStart;
    private long monthStart;

    private FetchTask(String requestKey, String courseId, boolean forceRefresh, boolean isGroup)
      {
      this.requestKey = requestKey;
      this.courseId = courseId;
      this.forceRefresh = forceRefresh;
      }

    /**
     * Each range check starts from a fresh calendar at the current time in the default time zone,
     * with weeks starting on Monday.
     */
    private Calendar newCalendar()
      {
      Calendar calendar = new GregorianCalendar();
      calendar.setFirstDayOfWeek(Calendar.MONDAY);
      calendar.setTimeInMillis(System.currentTimeMillis());
      return calendar;
      }

    /**
     * Rebuilds all ten buckets under key, and null or empty input stores empty lists that clear
     * earlier ones. Buckets overlap, so an item later today sits in today, thisWeek and thisMonth,
     * and one from earlier this week can be in both past and thisWeek.
     */
    private void groupByDate(Item[] items, String key)
      {
      ArrayList<Item> all = new ArrayList<Item>();
      ArrayList<Item> past = new ArrayList<Item>();
      ArrayList<Item> today = new ArrayList<Item>();
      ArrayList<Item> tomorrow = new ArrayList<Item>();
      ArrayList<Item> thisWeek = new ArrayList<Item>();
      ArrayList<Item> nextWeek = new ArrayList<Item>();
      ArrayList<Item> weekAfterNext = new ArrayList<Item>();
      ArrayList<Item> thisMonth = new ArrayList<Item>();
      ArrayList<Item> nextMonth = new ArrayList<Item>();
      ArrayList<Item> later = new ArrayList<Item>();
      long startTime, endTime;
      if (items != null && items.length > 0)
        {
        Arrays.sort(items, new Comparators.LegacyItemComparator());
        for (Item item : items)
          {
          startTime = item.getStartTime();
          endTime = item.getEndTime();
          all.add(item);
          // Items with neither time set go only into all, and an item with only an end time is
          // bucketed by that end time.
          if (startTime > 0 || endTime > 0)
            {
            if (startTime <= 0)
              startTime = endTime;
            item.setField("icalname", courseId);
            if (startTime < startOfToday())
              past.add(item);
            if (DateUtils.isToday(startTime))
              today.add(item);
            if (isTomorrow(startTime))
              tomorrow.add(item);
            // isThisWeek and isThisMonth must run before the next-week and next-month checks,
            // since they set the weekStart and monthStart those read.
            if (isThisWeek(startTime))
              thisWeek.add(item);
            if (isNextWeek(startTime))
              nextWeek.add(item);
            if (isWeekAfterNext(startTime))
              weekAfterNext.add(item);
            if (isThisMonth(startTime))
              thisMonth.add(item);
            if (isNextMonth(startTime))
              nextMonth.add(item);
            if (isLater(startTime))
              later.add(item);
            }
          }
        }
      AppState.agendaAll.put(key, all);
      AppState.agendaPast.put(key, past);
      AppState.agendaToday.put(key, today);
      AppState.agendaTomorrow.put(key, tomorrow);
      AppState.agendaThisWeek.put(key, thisWeek);
      AppState.agendaNextWeek.put(key, nextWeek);
      AppState.agendaWeekAfterNext.put(key, weekAfterNext);
      AppState.agendaThisMonth.put(key, thisMonth);
      AppState.agendaNextMonth.put(key, nextMonth);
      AppState.agendaLater.put(key, later);
      }

    /**
     * Tomorrow runs from the next midnight to the one after, each end widened by 5 seconds; with
     * today's midnight at M, items at M+36h and at exactly M+48h both match.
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

    /**
     * Zeroes milliseconds as well, giving exact local midnight, and anything before it counts as
     * past.
     */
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
     * Moves back to Monday 00:00 of the current week (two days back from a Wednesday, for example)
     * and tests a seven-day window from there.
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
     * With week start W, next week is W+7d to W+14d, and isWeekAfterNext shifts this to W+14d to
     * W+21d, both with the slack.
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
     * The window starts on day 1 at 00:00, saved as monthStart, and adds the month's length in
     * days, so a 30-day month ends at the next month's first midnight.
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
     * Starts one month after monthStart and spans that month's own length, for example 28 or 29
     * days when it is February.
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
     * Open-ended from midnight on the same day one month ahead, so on March 10 anything from April
     * 10 counts, which overlaps the end of nextMonth.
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
     * Returns null when offline or when no current course or id is found, an empty array when the
     * request fails, and otherwise the course's cached array. Only a forced or uncached load
     * fetches and regroups; a cache hit returns without regrouping and leaves the earlier buckets.
     */
    protected Item[] fetchAssignments(Object... params)
      {
      if (!CommonUtil.isNetworkAvailable())
        return null;
      if (forceRefresh || AppState.agendaCache.get(courseId) == null)
        {
        if (CoursesDetailScreen.currentCourse == null)
          return null;
        // Prefers the id of the course on screen over the constructor argument and falls back to
        // its key; the result replaces courseId for the rest of the task.
        String key = CoursesDetailScreen.currentCourse.getCourseId();
        if (StringUtils.isEmpty(key))
          key = CoursesDetailScreen.currentCourse.getCourseKey();
        if (StringUtils.isEmpty(key))
          return null;
        courseId = key;
        String term = CoursesDetailScreen.currentCourse.getTerm();
        boolean updateServerBadge = true;
        if (term != null)
          updateServerBadge = term.equals(CoursesDetailScreen.currentCourse.getTerm());
        // The cache is seeded with an empty array before the request. An empty response therefore
        // leaves a non-null entry, and later non-forced loads return it without going to the
        // network. A failed request drops the entry so the next load tries the network again.
        AppState.agendaCache.put(courseId, new Item[0]);
        HttpRequest request = new HttpRequest(requestKey);
        request.setAuth(Credentials.getInstance());
        request.setMode(2);
        HttpResponse response = NetworkClient.send(request, Constants.retryDelayMillis * 3L);
        if (response != null && !response.isError())
          {
          FeedResult result = FeedResult.parse(response.getBody());
          // A null parse or an empty list keeps the empty seed cached, so the course reads as
          // having no items rather than as uncached.
          if (result != null)
            if (result.getItems().length > 0)
              {
              Item[] items = result.getItems();
              for (Item item : items)
                AppState.agendaIds.add(item.getString((Object) "uniqueId"));
              sortByDueDate(items);
              AppState.agendaCache.put(courseId, items);
              if (updateServerBadge)
                EventBus.getDefault().post(new BadgeCountManager.BadgeUpdateEvent(EventTracker.coursesAnnouncementEvent));
              }
          }
        // Runs on both outcomes; after a failure it groups the empty seed, which empties the
        // course's buckets before its cache entry is dropped.
        groupByDate(AppState.agendaCache.get(courseId), courseId);
        if (response == null || response.isError())
          {
          AppState.agendaCache.remove(courseId);
          return new Item[0];
          }
        }
      return AppState.agendaCache.get(courseId);
      }

    protected void sortByDueDate(Item[] items)
      {
      Arrays.sort(items, new Comparators.LegacyItemComparator());
      }

    @Override
    protected Object doInBackground(Object[] params)
      {
      return fetchAssignments(params);
      }

    @Override
    protected void onPostExecute(Object result)
      {
      deliverResults((Item[]) result);
      }

    @Override
    protected void onPreExecute()
      {
      AppState.agendaIds.clear();
      callbacks.onLoadStarted(requestKey);
      }

    /**
     * onLoadCancelled always comes first, then onLoadFinished with the items, or, when
     * fetchAssignments returned null, onLoadComplete with null after the course's cache entry is
     * removed.
     */
    protected void deliverResults(Item[] items)
      {
      callbacks.onLoadCancelled(requestKey);
      if (items != null)
        callbacks.onLoadFinished(requestKey, items);
      else
        {
        AppState.agendaCache.remove(courseId);
        callbacks.onLoadComplete(requestKey, items);
        }
      }

    @Override
    protected void onProgressUpdate(Object... values)
      {
      callbacks.onProgress();
      }
    }
  }
