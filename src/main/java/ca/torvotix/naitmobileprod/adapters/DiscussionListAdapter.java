package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import com.c.a.model.ApiResponse;

/**
 * A course section's discussion threads: title, date and opening text, with an unread badge. The selected thread is AppState.currentDiscussion.
 */
public class DiscussionListAdapter extends CourseItemsAdapter<ApiResponse.Entry> {

	public DiscussionListAdapter(Context context, BaseReadUnreadFragment fragment) {
		super(context, fragment);
	}

	@Override
	protected void onSelected(ApiResponse.Entry item) {
		AppState.currentDiscussion = item;
		AppState.selectedListItem = AppState.currentDiscussion;
	}

	@Override
	protected void bind(View row, ApiResponse.Entry item) {
		show(row, item.getTitle(), item.getPrimaryDate(), item.getBody(), item.getString((Object) "uniqueId"));
	}
}
