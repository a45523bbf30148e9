/*
 * Supplies threaded discussion rows to CourseTermItemsScreen from the responses cached per
 * section, and opens a tapped thread itself instead of showing its text. Each row's item is a
 * two-element array of the entry and its section, which open and getText unpack.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.R;

import com.app.config.tracking.EventTracker;
import com.c.a.model.ApiResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.platform.core.util.StringUtils;

import java.util.List;

/**
 * The threaded discussions of every course of a term (from AppState.discussionsCache), opened from
 * the dashboard. A thread opens in ThreadDiscussionScreen.
 */
public class CoursesThreadedDiscussionsScreen extends CourseTermItemsScreen {

	@Override
	protected void addRows(CourseList.CourseItem section, String courseTitle, List<Row> rows) {
		ApiResponse response = AppState.discussionsCache.get(section.getSectionId());
		if (response != null) {
			for (ApiResponse.Entry entry : response.getEntries()) {
				// The section is kept beside the entry because open needs its id and term.
				rows.add(new Row(new Object[] {entry, section}, entry.getTitle(), courseTitle, entry.getPrimaryDate(), entry.getString((Object) "uniqueId")));
			}
		}
	}

	@Override
	protected void open(Row row) {
		ApiResponse.Entry entry = (ApiResponse.Entry) ((Object[]) row.item)[0];
		CourseList.CourseItem section = (CourseList.CourseItem) ((Object[]) row.item)[1];
		ConfigNode config = AppState2.profileHolder.getConfig();
		String url = config == null ? null : config.getValue("url");
		// Before ThreadDiscussionScreen starts, the entry becomes both the current discussion and
		// the current thread, and the section becomes both the selected and the current course.
		AppState.currentDiscussion = entry;
		AppState.currentThread = entry;
		AppState.selectedCourse = section;
		AppState.currentCourse = section;
		Intent intent = new Intent(this, ThreadDiscussionScreen.class);
		intent.putExtra("com.dub.app.banner_title", entry.getTitle());
		// The web url extra is left out when the config has no url; the section term is always
		// passed.
		if (!StringUtils.isEmpty(url)) {
			intent.putExtra("com.dub.app.web_url", url + "/" + StringUtils.encode(section.getSectionId())
					+ "/discussions2?termcode=" + StringUtils.encode(section.getSectionTerm()));
		}
		intent.putExtra("com.dub.app.course.sectionterm", section.getSectionTerm());
		startActivity(intent);
	}

	@Override
	protected String getText(Row row) {
		return ((ApiResponse.Entry) ((Object[]) row.item)[0]).getBody();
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
