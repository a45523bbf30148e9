/*
 * Runs an item list task for one module, showing and hiding a loading state through ItemsCallbacks
 * and then reading the entries from AppState.itemListCache. The background step comes from
 * ItemListBaseTask; its result is the module key, which onPostExecute uses to look up the cached
 * list. Each load asks the previous task to cancel.
 */
package ca.torvotix.agenda;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.tasks.ItemListBaseTask;

import com.c.a.model.CalendarEntryList;

import java.util.ArrayList;

public class ItemListLoader implements ItemsContract {

  protected ItemsCallbacks callback;
  private ItemListTask task;

  public ItemListLoader(ItemsCallbacks cb) {
    callback = cb;
  }

  private void cancelTask() {
    if (task != null && !task.isCancelled()) {
      task.cancel(true);
    }
  }

  public void cancel() {
    cancelTask();
  }

  public void load(final Context context, String module, boolean refresh, boolean forceLoad) {
    cancelTask();
    task = new ItemListTask(module, refresh, forceLoad);
    task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void release() {}

  private class ItemListTask extends ItemListBaseTask {

    private String key;

    private ItemListTask(String module, boolean refresh, boolean forceLoad) {
      super(module, refresh, forceLoad);
      this.key = module;
    }

    @Override
    protected void onPreExecute() {
      callback.showLoading(key);
    }

    protected void deliverResult(String module) {
      callback.hideLoading(module);
      // The lookup uses the key the task returned as its result, not the one it was built with.
      ArrayList<CalendarEntryList.CalendarEntry> items = AppState.itemListCache.get(module);
      if (items != null) {
        callback.showItems(module, items);
      } else {
        // A missing list leads to showError with null items.
        AppState.itemListCache.remove(module);
        callback.showError(module, items);
      }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      callback.onProgress();
    }

    @Override
    protected void onPostExecute(Object object) {
      deliverResult((String) object);
    }

  }

}
