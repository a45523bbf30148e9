package ca.torvotix.naitmobileprod.ui.tablet;

import android.os.Bundle;

import ca.torvotix.AppState;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.naitmobileprod.ui.CoursesMapScreen;

/**
 * The map of the buildings where AppState.selectedCourse meets, opened over the tablet courses
 * screen; titled with the course when no banner title is given.
 */
public class TabletCourseMapDialog extends CoursesMapScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent().getStringExtra("com.dub.app.banner_title") == null && AppState.selectedCourse != null) {
			getIntent().putExtra("com.dub.app.banner_title", CourseTitleFormatter.getCourseTitle(AppState.selectedCourse));
		}
		setFinishOnTouchOutside(true);
		super.onCreate(savedInstanceState);
	}
}
