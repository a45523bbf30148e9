/*
 * Supplies assignment rows to CourseTermItemsScreen from the assignment lists cached per section.
 * Each row is dated by its parsed due date and keyed by its assignment key, and shows the
 * assignment's description as its text.
 */
package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;

import com.app.config.tracking.EventTracker;
import com.appkit.core.model.AssignmentItem;
import com.c.a.model.CourseList;
import com.c.a.util.AppUtils;
import com.mobile.core.model.AssignmentList;

import java.util.List;

/**
 * The assignments of every course of a term with their due dates (from
 * AppState.assignmentsByCourse), opened from the dashboard.
 */
public class CoursesAssignmentsScreen extends CourseTermItemsScreen {

	@Override
	protected void addRows(CourseList.CourseItem section, String courseTitle, List<Row> rows) {
		AssignmentList list = AppState.assignmentsByCourse.get(section.getSectionId());
		if (list != null) {
			for (AssignmentItem.Entry item : list.getItems()) {
				// Title, due date and key are looked up by field name on each entry; the due date
				// string is turned into the row's time by AppUtils.parseTimestamp.
				rows.add(new Row(item, item.getString((Object) "title"), courseTitle,
						AppUtils.parseTimestamp(item.getString((Object) "DueDate")), item.getString((Object) "AssignmentKey")));
			}
		}
	}

	@Override
	protected String getText(Row row) {
		return ((AssignmentItem.Entry) row.item).getString((Object) "description");
	}

	@Override
	protected String getReadCategory() {
		return EventTracker.coursesAssignmentEvent;
	}

	@Override
	protected int getEmptyMessage() {
		return R.string.msg_no_assignments;
	}
}
