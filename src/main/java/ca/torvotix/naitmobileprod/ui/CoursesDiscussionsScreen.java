/*
 * Turns the discussion items cached per course section into rows of the term's course list, and
 * gives the base screen each row's text, its tracking category and its empty message.
 */
package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;

import com.app.config.tracking.EventTracker;
import com.c.a.model.CourseList;
import com.c.a.model.FeedResult;

import java.util.List;

/**
 * The discussions (first version, not threaded) of every course of a term (from
 * AppState.discussionsByCourse), opened from the dashboard.
 */
public class CoursesDiscussionsScreen extends CourseTermItemsScreen {

	@Override
	protected void addRows(CourseList.CourseItem section, String courseTitle, List<Row> rows) {
		FeedResult.Item[] items = AppState.discussionsByCourse.get(section.getSectionId());
		// A section with no cached discussions adds no rows.
		if (items != null) {
			for (FeedResult.Item item : items) {
				// The item itself is kept in the row so that getText can read it back.
				rows.add(new Row(item, item.getTitle(), courseTitle, item.getStartTime(), item.getString((Object) "uniqueKey")));
			}
		}
	}

	@Override
	protected String getText(Row row) {
		// This cast holds because addRows stores only FeedResult.Item values as row items.
		return ((FeedResult.Item) row.item).getDescription();
	}

	@Override
	protected String getReadCategory() {
		return EventTracker.coursesDiscussionsEvent;
	}

	@Override
	protected int getEmptyMessage() {
		return R.string.msg_no_discussions;
	}
}
