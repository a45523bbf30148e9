/*
 * Loads a user directory on a background task, using AppState.userDirectoryCache when allowed.
 * After a fetch, each user becomes a contact stored in all, faculty and non-faculty lists keyed by
 * source. Each load asks the previous task to cancel. onPreExecute drops the cache entry on
 * refresh, fetchInBackground fetches and builds the lists, and onPostExecute sorts the users and
 * reports through the Callbacks. List writes hold a lock on the loader and are skipped once the
 * task is cancelled.
 */
package ca.torvotix.agenda;

import android.os.AsyncTask;

import ca.torvotix.AppState;
import ca.torvotix.comparators.UserComparator;
import ca.torvotix.tasks.CoursesLoadTask;

import com.platform.core.util.StringUtils;
import com.c.a.model.Campus;
import com.c.a.model.HttpRequest;
import com.app.core.model.UserDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class UserDirectoryLoader implements LoadListener {

  private UserDirectoryTask task;
  private static int windowDays = 365;
  private long toleranceMillis = TimeUnit.SECONDS.toMillis(5);

  protected LoadListener.Callbacks callback;

  public UserDirectoryLoader(Callbacks cb) {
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
      String source,
      boolean refresh,
      boolean cached
    ) {
    cancelTask();
    task = new UserDirectoryTask(module, source, refresh, cached);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void release() {

  }

  private class UserDirectoryTask extends CoursesLoadTask.ListLoadTask {
    private String cacheKey;
    private String key;
    private boolean refresh;

    /**
     * source becomes the key for both the directory cache and the three user lists.
     */
    private UserDirectoryTask(String module, String source, boolean refresh, boolean cached) {
      super(callback.getContext(), module, source, cached, refresh);
      this.key = module;
      this.refresh = refresh;
      this.cacheKey = source;
    }

    /**
     * Replaces the three lists under cacheKey; a null or empty array stores three empty lists.
     * Users are sorted first, so each list follows the comparator's order.
     */
    private void cacheUsers(UserDirectory.User[] items, String cacheKey) {
      // users object cache
      ArrayList<Campus.Contact> allUsers = new ArrayList<Campus.Contact>();
      ArrayList<Campus.Contact> facUsers = new ArrayList<Campus.Contact>();
      ArrayList<Campus.Contact> nonFacUsers = new ArrayList<Campus.Contact>();

      if (items != null && items.length > 0) {
        sortUsers(items);
        for (UserDirectory.User user : items) {

          Hashtable<String, String> properties = new Hashtable<String, String>();

          String firstName = user.getFirstName();
          String lastName = user.getLastName();

          // Empty strings stand in for missing values because Hashtable rejects null values with a
          // NullPointerException.
          properties.put("LastName", StringUtils.isEmpty(lastName) ? "" : lastName);
          properties.put("FirstName", StringUtils.isEmpty(firstName) ? "" : firstName);
          // Joined with a space even when a part is missing. For example, first name Ana with no
          // last name gives "Ana ", and neither name gives a single space.
          properties.put("PreferredName", (StringUtils.isEmpty(firstName) ? "" : firstName) + " " + (StringUtils.isEmpty(lastName) ? "" : lastName));
          properties.put("UserName", StringUtils.isEmpty(user.getUserName()) ? "" : user.getUserName());

          // The isFaculty key exists only for faculty; non-faculty contacts have no such key at
          // all.
          if (user.isFaculty()) {
            properties.put("isFaculty", "true");
          }

          Campus.Contact contact = new Campus.Contact(properties);

          allUsers.add(contact);

          // Each contact goes into exactly one of the faculty and non-faculty lists, and every
          // contact into allUsers.
          if (user.isFaculty()) {
            facUsers.add(contact);
          } else {
            nonFacUsers.add(contact);
          }

        }
      }

      AppState.allUsers.put(cacheKey, allUsers);
      AppState.nonFacultyUsers.put(cacheKey, nonFacUsers);
      AppState.facultyUsers.put(cacheKey, facUsers);

    }

    @Override
    protected UserDirectory fetchInBackground(Object... params) {
      // Fetches when refresh is set or no directory is cached. A cache hit returns the stored
      // directory and leaves the existing lists as they are.
      if (refresh || AppState.userDirectoryCache.get(cacheKey) == null) {
        UserDirectory result = super.fetchInBackground(params);
        if (result != null) {
          // A task cancelled by a newer load leaves the lists to it.
          synchronized (UserDirectoryLoader.this) {
            if (!isCancelled()) {
              cacheUsers(result.getUsers(), cacheKey);
            }
          }
        }
        return result;
      } else {
        return AppState.userDirectoryCache.get(cacheKey);
      }
    }

    @Override
    protected void configureRequest(HttpRequest request) {
      request.setMode(2);
    }

    protected void deliverResult(UserDirectory result) {
      // Called first on both paths, ahead of onLoadFinished or onLoadComplete.
      callback.onLoadCancelled(key);
      if (result != null) {

        UserDirectory.User[] items = result.getUsers();

        // sort contents
        if (items != null && items.length > 0) {
          // Sorts the directory's own array in place; onLoadFinished is still called when that
          // array is null or empty.
          Arrays.sort(items, new UserComparator());
        }

        callback.onLoadFinished(key, items);
      } else {
        // A null result evicts the cached directory so the next load fetches again.
        AppState.userDirectoryCache.remove(cacheKey);
        callback.onLoadComplete(key, null);
      }
    }

    protected void sortUsers(UserDirectory.User[] items) {
      Arrays.sort(items, new UserComparator());
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchInBackground(params);
    }

    @Override
    protected void onPostExecute(Object object) {
      deliverResult((UserDirectory) object);
    }

    @Override
    protected void onPreExecute() {
      // On refresh the entry is removed before the background step, so fetchInBackground takes the
      // fetch path.
      if (!StringUtils.isEmpty(cacheKey) && refresh && AppState.userDirectoryCache.containsKey(cacheKey)) {
        AppState.userDirectoryCache.remove(cacheKey);
      }
      callback.onLoadStarted(key);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      callback.onProgress();
    }

  }

}
