/*
 * Backs an event list with calendar entries, binding each one into a recycled row of title,
 * description and a date line. setEvents replaces the list, and setSelectedPosition stores the
 * chosen entry in AppState.selectedEvent; each then calls notifyDataSetChanged. The date line uses
 * the calendar event's start when there is one, and otherwise the entry's own start and end times.
 * Any exception while formatting is logged at debug level and leaves the date empty.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.common.DateFormatter;
import ca.torvotix.common.helpers.TimeUtils;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.CalendarEntryList.CalendarEntry;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends BaseAdapter {

    private int selectedPosition;
    private List<CalendarEntry> events = new ArrayList<CalendarEntry>();
    private boolean isTablet;
    private final DateFormatter dateFormatter;
    private Context context;
    
    public EventListAdapter(Context context) {
        this.context = context;
        isTablet = DeviceUtil.isTablet(context);
        dateFormatter = new DateFormatter(context);
    }
    
    private String formatEventDates(CalendarEntry entry) {
        try {
            if(entry.getCalendarEvent() == null){
                return formatTimeRange(entry);
            }
            return dateFormatter.formatDate(entry.getCalendarEvent().getDateStart()) + " " + dateFormatter.formatTime(entry.getCalendarEvent().getDateStart());
        }
        catch(Exception e) {
            Log.d("EventListAdapter", e.getMessage(), e); 
            return "";
        }
    }
    
    /**
     * A zero start is replaced by the start of today, and a missing end gives a duration of 0.
     * Example: a one-hour event (3,600,000 ms) shows the date and start time. An event exactly 24
     * hours long (86,400,000 ms), one with no end, or one with a negative duration shows "All
     * Day". Both bounds, 85,800,000 and 87,000,000, still show the time.
     */
    private String formatTimeRange(CalendarEntry entry) {
        DateFormatter dateFormatter = new DateFormatter(context);

        String dateFormat = context.getString(R.string.date_string);
        String timeFormat = context.getString(R.string.time_string);

        String timeRangeString = null;

        long startTime = entry.getStartTime();

        if (startTime == 0)
            startTime = TimeUtils.startOfToday();

        timeRangeString = TimeUtils.formatDate(startTime);

        long endTime = entry.getEndTime();
        long duration = (endTime == 0) ? 0 : endTime - startTime;

        // durations within ten minutes of a whole day are shown as "All Day"
        return ((duration > 0 && (duration <= 85800000L || duration >= 87000000L)) ? timeRangeString + " " + TimeUtils.formatTime(startTime) : timeRangeString + " All Day");
    }

    public CalendarEntry getEvent(int position) {
        return events.get(position);
    }
    
    public void clear() {
        events.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored and the current events stay.
     */
    public void setEvents(List<CalendarEntry> events) {
        if (events != null) {
            this.events.clear();
            this.events.addAll(events);
            notifyDataSetChanged();
        }
    }
    
    public void setSelectedPosition(int position) {
        this.selectedPosition= position;
        // Publishes the chosen event app-wide, so the position must be in range or List.get
        // throws.
        AppState.selectedEvent = getEvent(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_events_list, null);
            holder = new EventViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.description = (TextView) convertView.findViewById(R.id.tvDescription);
            holder.date = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        } 
        else {
            holder = (EventViewHolder) convertView.getTag();
        }
        
        convertView.setBackgroundResource(isTablet ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item);
        convertView.setActivated(selectedPosition == position);
        
        
        if(Style.hasIconTint()){
            // The tint is applied on each bind only when the style defines one, so an untinted
            // recycled row keeps its default image colour.
            ImageView image = (ImageView)convertView.findViewById(R.id.ivMore);
            image.setColorFilter(Style.getIconTintColor(convertView.getContext()));                
        }

        CalendarEntry entry = getEvent(position);
        holder.title.setText(entry.getTitle());
        holder.description.setText(entry.getDescription());
        String dateText = formatEventDates(entry);
        holder.date.setText(dateText);
        return convertView;
    }

    private class EventViewHolder {
        TextView title;
        TextView description;
        TextView date;
    }

}
