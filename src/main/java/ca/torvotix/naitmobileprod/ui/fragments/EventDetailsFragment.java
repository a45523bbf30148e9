/*
 * Reads the shared AppState.selectedEvent each time it is needed instead of keeping its own copy.
 * A host that changes the selection therefore calls reload to redraw. Share and add-to-calendar
 * always act on the event that is selected at that moment.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.CalendarEntryList.CalendarEntry;

/**
 * Shows AppState.selectedEvent (title, start, description); shares it as text or hands it to the
 * calendar app.
 */
public class EventDetailsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_details, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view exists by now, so the first draw happens here.
		reload();
	}

	/** Shows the event selected now; with none the pane stays empty. */
	public void reload() {
		View view = getView();
		// Before onCreateView, or after the view is gone, there is nothing to fill.
		if (view == null) {
			return;
		}
		CalendarEntry event = AppState.selectedEvent;
		((TextView) view.findViewById(R.id.tvTitle)).setText(event == null ? "" : event.getTitle());
		((TextView) view.findViewById(R.id.tvDate)).setText(event == null ? "" : formatStart(event));
		((TextView) view.findViewById(R.id.tvDescription)).setText(event == null ? "" : event.getDescription());
	}

	private static String formatStart(CalendarEntry event) {
		// A start of 0 counts as unknown and gives an empty string; otherwise the date and the
		// time are joined by one space.
		long start = event.getStartTime();
		return start == 0 ? "" : TimeUtils.formatDate(start) + " " + TimeUtils.formatTime(start);
	}

	public void shareEvent() {
		CalendarEntry event = AppState.selectedEvent;
		if (event == null) {
			return;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());
		// The text is the title, then a line with the start (empty when unknown), then the
		// description only when it is not null.
		share.putExtra(Intent.EXTRA_TEXT, event.getTitle() + "\n" + formatStart(event)
				+ (event.getDescription() == null ? "" : "\n" + event.getDescription()));
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	public void addToCalendar() {
		CalendarEntry event = AppState.selectedEvent;
		if (event == null) {
			return;
		}
		// ACTION_EDIT on the event item type opens the calendar app's form already filled in; the
		// user still saves the event there.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
		// Times of 0 are left out so the calendar chooses its own.
		if (event.getStartTime() != 0) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime());
		}
		if (event.getEndTime() != 0) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTime());
		}
		// Without an app that accepts this intent, a short toast is shown instead.
		if (AppUtils.isIntentAvailable(getActivity(), intent)) {
			startActivity(Intent.createChooser(intent, getString(R.string.save_to_cal)));
		} else {
			Toast.makeText(getActivity(), getString(R.string.no_calendars_msg), Toast.LENGTH_SHORT).show();
		}
	}
}
