package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;

import com.mobile.core.model.Roster;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A course section's roster: each person's name, user name, and whether they are staff. The
 * selected row is shown activated.
 */
public class RoasterAdapter extends BaseListAdapter {

	private final Context context;
	private final BaseReadUnreadFragment fragment;
	private final List<Roster.Contact> items = new ArrayList<Roster.Contact>();
	private int selectedPosition;

	public RoasterAdapter(Context context, BaseReadUnreadFragment fragment) {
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
			this.items.addAll((List<Roster.Contact>) (Object) items);
			notifyDataSetChanged();
		}
	}

	@Override
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Roster.Contact getItem(int position) {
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
		Roster.Contact contact = getItem(position);
		convertView.setActivated(position == selectedPosition);
		String name = contact.getString((Object) "PreferredName");
		if (StringUtils.isEmpty(name)) {
			name = contact.getString((Object) "FirstName") + " " + contact.getString((Object) "LastName");
		}
		((TextView) convertView.findViewById(R.id.courses_list_item_text1_id)).setText(name);
		((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText(
				Boolean.parseBoolean(contact.getString((Object) "isFaculty")) ? context.getString(R.string.course_roster_staff) : "");
		((TextView) convertView.findViewById(R.id.courses_list_item_text3_id)).setText(contact.getString((Object) "UserName"));
		convertView.findViewById(R.id.list_read_image_id).setVisibility(View.GONE);
		applyReadState(fragment, convertView, contact);
		return convertView;
	}
}
