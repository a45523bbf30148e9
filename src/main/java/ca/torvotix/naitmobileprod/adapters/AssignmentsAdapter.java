package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import com.appkit.core.model.AssignmentItem;
import com.c.a.util.AppUtils;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A course section's assignments: title, due date and description, with an unread badge. The selected row is AppState.selectedAssignment.
 */
public class AssignmentsAdapter extends BaseListAdapter {

	private final Context context;
	private final BaseReadUnreadFragment fragment;
	private final List<AssignmentItem.Entry> items = new ArrayList<AssignmentItem.Entry>();
	private int selectedPosition;

	public AssignmentsAdapter(Context context, BaseReadUnreadFragment fragment) {
		this.context = context;
		this.fragment = fragment;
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
			this.items.addAll((List<AssignmentItem.Entry>) (Object) items);
			notifyDataSetChanged();
		}
	}

	@Override
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		AppState.selectedAssignment = position < items.size() ? items.get(position) : null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AssignmentItem.Entry getItem(int position) {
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
		AssignmentItem.Entry item = getItem(position);
		convertView.setActivated(position == selectedPosition);
		((TextView) convertView.findViewById(R.id.courses_list_item_text1_id)).setText(item.getString((Object) "title"));
		long date = AppUtils.parseTimestamp(item.getString((Object) "DueDate"));
		((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText(date > 0 ? CommonUtil.formatDate("M/d/yy", date) : "");
		((TextView) convertView.findViewById(R.id.courses_list_item_text3_id)).setText(item.getString((Object) "description"));
		// A row is unread until its key is in the read cache; a row without a key shows no badge.
		String key = item.getString((Object) "AssignmentKey");
		boolean unread = !StringUtils.isEmpty(key) && AppState.getReadCache(context).get(key) == null;
		convertView.findViewById(R.id.list_read_image_id).setVisibility(unread ? View.VISIBLE : View.GONE);
		applyReadState(fragment, convertView, item);
		return convertView;
	}
}
