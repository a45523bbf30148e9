/*
 * Callbacks a detail view implements to show an event or course item, show an error, or hide
 * progress.
 */
package ca.torvotix.naitmobileprod.ui.contracts;

import com.c.a.model.CourseList;
import ca.torvotix.naitmobileprod.data.NotificationStore;

public interface DetailView {

  void showItem(NotificationStore.CalendarEvent event, Integer configNode);

  void showList(CourseList.CourseItem courseItem);

  void showError(String message);

  void hideProgress();

}
