package ca.torvotix.naitmobileprod.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;

import java.util.List;

/**
 * Base of the course list adapters: a list of rows that is replaced whole by a filter, one
 * selected row, and the read state shown on each row.
 */
public abstract class BaseListAdapter extends BaseAdapter {

	public abstract void clear();

	public abstract void setItems(List<Object> items);

	public abstract void setSelectedPosition(int position);

	public void clearItems() {
		clear();
	}

	public void addItems(List<Object> items) {
		setItems(items);
	}

	public void setSelected(int position) {
		setSelectedPosition(position);
	}

	/**
	 * An unread row (its unread badge showing) has a bold title and says so to accessibility
	 * services; a read row has a plain title.
	 */
	protected void applyReadState(BaseReadUnreadFragment fragment, View row, Object item) {
		View badge = row.findViewById(R.id.list_read_image_id);
		TextView title = (TextView) row.findViewById(R.id.courses_list_item_text1_id);
		boolean unread = badge != null && badge.getVisibility() == View.VISIBLE;
		if (title != null) {
			title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (fragment != null && fragment.isAdded() && title != null) {
			row.setContentDescription(unread ? fragment.getString(R.string.course_item_unread) + ", " + title.getText() : title.getText());
		}
	}
}
