package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one of a course section's lists (announcements, assignments, discussions, roster): three lines
 * of text and an unread badge; the subclass fills a row and records the selected item.
 */
public abstract class CourseItemsAdapter<T> extends BaseListAdapter {

	protected final Context context;
	private final BaseReadUnreadFragment fragment;
	private final List<T> items = new ArrayList<T>();
	private int selectedPosition;

	protected CourseItemsAdapter(Context context, BaseReadUnreadFragment fragment) {
		this.context = context;
		this.fragment = fragment;
	}

	/** Fills the row's three lines and its unread badge from the item. */
	protected abstract void bind(View row, T item);

	/** Records the selected item (null when the position has none). */
	protected void onSelected(T item) {
	}

	@Override
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setItems(List<Object> items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll((List<T>) (Object) items);
			notifyDataSetChanged();
		}
	}

	@Override
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		onSelected(position < items.size() ? items.get(position) : null);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.widget_list_item_courses_details, null);
		}
		T item = getItem(position);
		convertView.setActivated(position == selectedPosition);
		bind(convertView, item);
		applyReadState(fragment, convertView, item);
		return convertView;
	}

	/** Shows the lines; a row is unread until its key is in the read cache, a row without a key shows no badge. */
	protected void show(View row, String title, long date, String detail, String key) {
		((TextView) row.findViewById(R.id.courses_list_item_text1_id)).setText(title);
		((TextView) row.findViewById(R.id.courses_list_item_text2_id)).setText(date > 0 ? CommonUtil.formatDate("M/d/yy", date) : "");
		((TextView) row.findViewById(R.id.courses_list_item_text3_id)).setText(detail);
		boolean unread = !StringUtils.isEmpty(key) && AppState.getReadCache(context).get(key) == null;
		row.findViewById(R.id.list_read_image_id).setVisibility(unread ? View.VISIBLE : View.GONE);
	}
}
