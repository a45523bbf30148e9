/*
 * Callback set for the item list loader: loading state on and off, progress, and either the loaded
 * calendar entries or an error for a module.
 */
package ca.torvotix.agenda;

import com.c.a.model.CalendarEntryList;

import java.util.ArrayList;

public interface ItemsContract {
  public interface ItemsCallbacks {
    public void onProgress(Object... values);
    public void showLoading(String module);
    public void hideLoading(String module);
    public void showError(String module, ArrayList<CalendarEntryList.CalendarEntry> items);
    public void showItems(String module, ArrayList<CalendarEntryList.CalendarEntry> items);
  }
}
