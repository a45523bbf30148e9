/*
 * Shows a course section's assignments with title, due date and description lines and an unread
 * badge keyed by AssignmentKey; selecting a row stores its entry in AppState.selectedAssignment.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import com.appkit.core.model.AssignmentItem;
import com.c.a.util.AppUtils;

/**
 * A course section's assignments: title, due date and description, with an unread badge. The selected row is AppState.selectedAssignment.
 */
public class AssignmentsAdapter extends CourseItemsAdapter<AssignmentItem.Entry> {

	public AssignmentsAdapter(Context context, BaseReadUnreadFragment fragment) {
		super(context, fragment);
	}

	@Override
	protected void onSelected(AssignmentItem.Entry item) {
		AppState.selectedAssignment = item;
	}

	@Override
	protected void bind(View row, AssignmentItem.Entry item) {
		// The due date string is parsed to a timestamp before show(), which leaves the date line
		// empty unless that value is above 0; an empty AssignmentKey shows no badge.
		show(row, item.getString((Object) "title"), AppUtils.parseTimestamp(item.getString((Object) "DueDate")),
				item.getString((Object) "description"), item.getString((Object) "AssignmentKey"));
	}
}
