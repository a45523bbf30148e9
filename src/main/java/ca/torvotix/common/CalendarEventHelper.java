/*
 * Turns a notification's calendar event into a calendar edit intent and launches it through a
 * chooser, or shows a toast when no calendar app can handle it.
 */
package ca.torvotix.common;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import ca.torvotix.ui.FragmentActivity;

import com.platform.core.util.StringUtils;

import org.jsoup.Jsoup;

public class CalendarEventHelper {
    private FragmentActivity activity;

    public CalendarEventHelper(FragmentActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Copies the title and start time into the intent, strips HTML from the description with
     * Jsoup, and omits the description when the text is empty. The event is marked as not all-day,
     * and no end time is set.
     */
    public static Intent buildCalendarIntent(ActionEvent event) {
        CalendarEvent calEvent = event.notification;
        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra(Events.TITLE, calEvent.getTitle());

        final String eventDesc = Jsoup.parse(calEvent.getDescription()).text();
        if (!StringUtils.isEmpty(eventDesc))
            calIntent.putExtra(Events.DESCRIPTION, eventDesc);

        calIntent.putExtra(Events.ALL_DAY, false);

        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calEvent.getStartTime());

        return calIntent;
    }


    /**
     * Shows a chooser only if some activity can handle the intent; otherwise a short toast says no
     * calendar is available.
     */
    public void addToCalendar(Intent intent) {
        if (ca.torvotix.AppUtils.isIntentAvailable(activity, intent)) {


            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.save_to_cal)));


        } else {
            Toast.makeText(activity, activity.getString(R.string.no_calendars_msg), Toast.LENGTH_SHORT).show();
        }
    }

}
