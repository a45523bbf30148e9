/*
 * Loads a course list on a background task, serving AppState.sectionGradesCache when allowed, then
 * sorts the courses and records their unique ids before reporting through the Callbacks. Each load
 * asks the previous task to cancel. onPreExecute drops the cache entry on refresh,
 * fetchInBackground falls back to the base fetch on a miss, and onPostExecute hands the result to
 * deliverResult.
 */
package ca.torvotix.agenda;

import android.os.AsyncTask;

import ca.torvotix.AppState;
import ca.torvotix.comparators.CourseComparator;
import ca.torvotix.tasks.CoursesLoadTask;

import com.platform.core.util.StringUtils;
import com.c.a.model.CourseList;

import java.util.Arrays;

public class CourseListLoader implements LoadListener {

  protected LoadListener.Callbacks callback;
  private CourseListTask task;

  public CourseListLoader(Callbacks cb) {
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
  public void load(
      String module,
      String cacheKey,
      boolean refresh,
      boolean forceLoad
    ) {
    cancelTask();
    task = new CourseListTask(module, cacheKey, refresh, forceLoad);
    // No params are passed, so fetchInBackground receives an empty array.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void release() {}

  private class CourseListTask extends CoursesLoadTask.SectionGradesTask {

    private String cacheKey;
    private String key;
    private boolean refresh;

    private CourseListTask(
        String module,
        String cacheKey,
        boolean refresh,
        boolean forceLoad
      ) {
      super(callback.getContext(), module, cacheKey, true, refresh);
      this.key = module;
      this.refresh = refresh;
      this.cacheKey = cacheKey;
    }

    @Override
    protected CourseList fetchInBackground(Object... params) {
      // Fetches when a refresh is asked for or nothing is cached for cacheKey; otherwise it
      // returns the cached list without a request.
      if (refresh || AppState.sectionGradesCache.get(cacheKey) == null) {
        return super.fetchInBackground(params);
      } else {
        return AppState.sectionGradesCache.get(cacheKey);
      }
    }

    protected void deliverResult(CourseList result) {
      callback.onLoadCancelled(key);
      // Stays null when the result has no courses array, and onLoadFinished is still called with
      // that null.
      CourseList.CourseItem[] items = null;
      if (result != null) {
        items = result.getCourses();

        if (items != null && items.length > 0) {

          // sort contents
          Arrays.sort(items, new CourseComparator());

          // Cleared again here so the set holds only this list's courses.
          AppState.courseUniqueIds.clear();
          if (items.length > 0) {
            for (CourseList.CourseItem course : items) {
              AppState.courseUniqueIds.add(course.getProperty("uniqueId"));
            }
          }
        }
        callback.onLoadFinished(key, items);
      } else {
        // A null result evicts the cached list so the next load fetches again.
        AppState.sectionGradesCache.remove(cacheKey);
        callback.onLoadComplete(key, null);
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchInBackground(params);
    }

    @Override
    protected void onPostExecute(Object object) {
      deliverResult((CourseList) object);
    }

    @Override
    protected void onPreExecute() {
      AppState.courseUniqueIds.clear();
      // On refresh with a non-empty key, the entry is removed before the background step, which
      // then finds nothing cached and fetches.
      if (!StringUtils.isEmpty(cacheKey) && refresh && AppState.sectionGradesCache.containsKey(cacheKey)) {
        AppState.sectionGradesCache.remove(cacheKey);
      }
      callback.onLoadStarted(key);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      callback.onProgress();
    }

  }

}
