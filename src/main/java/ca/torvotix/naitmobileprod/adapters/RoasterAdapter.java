/*
 * Shows a course section's roster, one person per row: display name, a staff label, and user name.
 * Roster rows never show an unread badge. Selecting a row stores the contact in
 * AppState.selectedContact.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import com.mobile.core.model.Roster;
import com.platform.core.util.StringUtils;

/**
 * A course section's roster: each person's name, user name, and whether they are staff. The
 * selected row is shown activated.
 */
public class RoasterAdapter extends CourseItemsAdapter<Roster.Contact> {

	public RoasterAdapter(Context context, BaseReadUnreadFragment fragment) {
		super(context, fragment);
	}

	@Override
	protected void onSelected(Roster.Contact item) {
		AppState.selectedContact = item;
	}

	@Override
	protected void bind(View row, Roster.Contact contact) {
		// PreferredName wins; only when it is empty is the name built from first and last name
		// with a space.
		String name = contact.getString((Object) "PreferredName");
		if (StringUtils.isEmpty(name)) {
			// Boolean.parseBoolean is true only for "true" in any case, so a missing or other
			// isFaculty value leaves the staff line blank.
			name = contact.getString((Object) "FirstName") + " " + contact.getString((Object) "LastName");
		}
		((TextView) row.findViewById(R.id.courses_list_item_text1_id)).setText(name);
		((TextView) row.findViewById(R.id.courses_list_item_text2_id)).setText(
				Boolean.parseBoolean(contact.getString((Object) "isFaculty")) ? context.getString(R.string.course_roster_staff) : "");
		((TextView) row.findViewById(R.id.courses_list_item_text3_id)).setText(contact.getString((Object) "UserName"));
		// applyReadState runs after bind and reads this badge, so hiding it makes every roster row
		// count as read: plain title and no unread prefix in the content description.
		row.findViewById(R.id.list_read_image_id).setVisibility(View.GONE);
	}
}
