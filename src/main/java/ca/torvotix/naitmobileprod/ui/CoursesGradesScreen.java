package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;

import com.app.config.tracking.EventTracker;
import com.c.a.model.CourseList;
import com.platform.core.model.GradeList;

import java.util.List;

/**
 * The grades of every course of a term (from AppState.gradesCache), opened from the dashboard. A
 * grade opens as its title with the grade and points.
 */
public class CoursesGradesScreen extends CourseTermItemsScreen {

	@Override
	protected void addRows(CourseList.CourseItem section, String courseTitle, List<Row> rows) {
		GradeList grades = AppState.gradesCache.get(section.getSectionId());
		if (grades != null) {
			for (GradeList.Grade grade : grades.getGrades()) {
				rows.add(new Row(grade, grade.getString((Object) "title"), courseTitle, 0, grade.getString((Object) "uniqueKey")));
			}
		}
	}

	@Override
	protected String getText(Row row) {
		GradeList.Grade grade = (GradeList.Grade) row.item;
		String points = grade.getString((Object) "points");
		String gradeValue = grade.getString((Object) "grade");
		return getString(R.string.course_grade_text, gradeValue == null ? "" : gradeValue, points == null ? "" : points);
	}

	@Override
	protected String getReadCategory() {
		return EventTracker.coursesGradesEvent;
	}

	@Override
	protected int getEmptyMessage() {
		return R.string.msg_no_items;
	}
}
