package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;
import com.c.a.model.FeedResult;

/**
 * A course section's announcements: title, date and author, with an unread badge. The selected row is AppState.selectedAnnouncement.
 */
public class AnnouncementsAdapter extends CourseItemsAdapter<FeedResult.Item> {

	public AnnouncementsAdapter(Context context, BaseReadUnreadFragment fragment) {
		super(context, fragment);
	}

	@Override
	protected void onSelected(FeedResult.Item item) {
		AppState.selectedAnnouncement = item;
	}

	@Override
	protected void bind(View row, FeedResult.Item item) {
		show(row, item.getTitle(), item.getStartTime(), item.getAuthor(), item.getString((Object) "uniqueKey"));
	}
}
