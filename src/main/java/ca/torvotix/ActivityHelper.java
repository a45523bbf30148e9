package ca.torvotix;

import android.content.Context;

import com.c.a.model.ApiResponse;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.FeedResult;
import com.appkit.core.model.AssignmentItem;
import com.mobile.core.model.AssignmentList;
import com.platform.core.model.GradeList;

import ca.torvotix.common.cache.CourseCache;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import java.util.Map;

/**
 * The unread activity of the courses module (announcements, assignments, discussions, grades), the
 * notification and web-module counts behind the badges, and the course term in view. The course
 * counts are counted from the cached course items against the items marked read; the other counts
 * are kept in AppCache as numbers in text.
 */
public class ActivityHelper {

	private static final String ANNOUNCEMENTS = "com.dub.app.vanilla.pull_count_announcements";
	private static final String ASSIGNMENTS = "com.dub.app.vanilla.pull_count_assignments";
	private static final String DISCUSSIONS = "com.dub.app.vanilla.pull_count_discussions";
	private static final String GRADES = "com.dub.app.vanilla.pull_count_grades";
	private static final String UNREAD_PREFIX = "com.dub.app.vanilla.unread_count.";
	private static final String PUSH_KEYS_PREFS = "com.dub.app.pending_actions";

	// ---- which course activities the courses module shows ----

	public static boolean hasAnnouncements() {
		return isVisible("announcementsvisible");
	}

	public static boolean hasAssignments() {
		return isVisible("assignmentsvisible");
	}

	public static boolean hasDiscussions() {
		return isVisible("discussionsvisible");
	}

	public static boolean hasGrades() {
		return isVisible("gradesvisible");
	}

	/** Shown by the courses module (the dashboard's academic widget lists these, with their unread counts). */
	public static boolean isAnnouncementsActive() {
		return hasAnnouncements();
	}

	public static boolean isAssignmentsActive() {
		return hasAssignments();
	}

	public static boolean isDiscussionsActive() {
		return hasDiscussions();
	}

	public static boolean isGradesActive() {
		return hasGrades();
	}

	// ---- counts ----

	/**
	 * The unread items of the current term's courses, counted from the items the courses tasks
	 * cached (AppState.announcementsByCourse, assignmentsByCourse, gradesCache, discussionsCache or,
	 * for discussions before version 2, discussionsByCourse) against the items marked read.
	 */
	public static int getAnnouncementsCount(Context context) {
		int n = 0;
		for (String section : currentSections()) {
			n += countAnnouncements(section, context);
		}
		return n;
	}

	public static int getAnnouncementCount(Context context) {
		return getAnnouncementsCount(context);
	}

	public static int getAlertCount(Context context) {
		return getAnnouncementsCount(context);
	}

	public static int getAssignmentsCount(Context context) {
		Map<String, String> read = AppState.getReadCache(context);
		int n = 0;
		for (String section : currentSections()) {
			AssignmentList list = AppState.assignmentsByCourse.get(section);
			for (AssignmentItem.Entry item : list == null ? new AssignmentItem.Entry[0] : list.getItems()) {
				n += unread(read, item.getString((Object) "AssignmentKey"));
			}
		}
		return n;
	}

	public static int getDiscussionsCount(Context context) {
		Map<String, String> read = AppState.getReadCache(context);
		int n = 0;
		for (String section : currentSections()) {
			if (AppState.discussionsV2) {
				ApiResponse threads = AppState.discussionsCache.get(section);
				for (ApiResponse.Entry thread : threads == null ? new ApiResponse.Entry[0] : threads.getEntries()) {
					n += unread(read, thread.getString((Object) "uniqueId"));
				}
			} else {
				FeedResult.Item[] items = AppState.discussionsByCourse.get(section);
				for (FeedResult.Item item : items == null ? new FeedResult.Item[0] : items) {
					n += unread(read, item.getString((Object) "uniqueKey"));
				}
			}
		}
		return n;
	}

	public static int getGradesCount(Context context) {
		Map<String, String> read = AppState.getReadCache(context);
		int n = 0;
		for (String section : currentSections()) {
			GradeList grades = AppState.gradesCache.get(section);
			for (GradeList.Grade grade : grades == null ? new GradeList.Grade[0] : grades.getGrades()) {
				n += unread(read, grade.getString((Object) "uniqueKey"));
			}
		}
		return n;
	}

	/** The section ids of the current term's courses. */
	private static java.util.List<String> currentSections() {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		String term = getCurrentTermKey();
		java.util.List<CourseList.CourseItem> sections = term == null ? null : CourseCache.getSections(term);
		if (sections != null) {
			for (CourseList.CourseItem section : sections) {
				ids.add(section.getSectionId());
			}
		}
		return ids;
	}

	/** 1 for an item with a key that is not marked read. */
	private static int unread(Map<String, String> read, String key) {
		return !StringUtils.isEmpty(key) && read.get(key) == null ? 1 : 0;
	}

	/** The queued alerts the user has not read. */
	public static int getNotificationsCount(Context context) {
		Map<String, String> read = AppState.getReadCache(context);
		int unread = 0;
		for (ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent alert : ca.torvotix.common.helpers.NotificationQueue.snapshot()) {
			if (!read.containsKey(alert.getUniqueId())) {
				unread++;
			}
		}
		return unread;
	}

	public static int getBadgeCount(Context context) {
		return getNotificationsCount(context);
	}

	/** The unread count kept for a module, badge or course section. */
	public static int getUnreadCount(String key, Context context) {
		// the course list's count is the total the badge counts keep
		if (com.app.config.tracking.EventTracker.courseListEvent.equals(key)) {
			return ca.torvotix.common.BadgeCountManager.getBadgeCount(key);
		}
		return count(UNREAD_PREFIX + key);
	}

	/** The section's unread announcements, as the dashboard's tasks or the course's tab cached them. */
	public static int countAnnouncements(String sectionId, Context context) {
		FeedResult.Item[] items = AppState.announcementsByCourse.get(sectionId);
		if (items == null) {
			items = AppState.agendaCache.get(sectionId);
		}
		Map<String, String> read = AppState.getReadCache(context);
		int n = 0;
		for (FeedResult.Item item : items == null ? new FeedResult.Item[0] : items) {
			n += unread(read, item.getString((Object) "uniqueKey"));
		}
		return n;
	}

	/** The count of a web module: financial aid (WebModule106) or holds (WebModule107). */
	public static int getWebModuleCount(String moduleKey, Context context) {
		if ("WebModule106".equals(moduleKey)) {
			return count("web_module_financial_aid_count");
		}
		if ("WebModule107".equals(moduleKey)) {
			return count("web_module_holds_count");
		}
		return 0;
	}

	/** Forgets every course activity count (at logout). */
	public static void clearActivities() {
		AppCache cache = AppCache.getInstance();
		cache.remove(ANNOUNCEMENTS);
		cache.remove(ASSIGNMENTS);
		cache.remove(DISCUSSIONS);
		cache.remove(GRADES);
	}

	/** A pushed action was consumed: the counts are read again from the next loads. */
	public static void refreshSession(Context context) {
		clearActivities();
		AppState.refreshNeeded = true;
	}

	// ---- terms ----

	/** The course term in view: the current term's id, else the bookstore's current term. */
	/** The term chosen last, else the first term in session now (or the last one) of the cached courses. */
	public static String getCurrentTermKey() {
		if (!StringUtils.isEmpty(AppState.currentTermId)) {
			return AppState.currentTermId;
		}
		if (!StringUtils.isEmpty(AppState.currentBookstoreTerm)) {
			return AppState.currentBookstoreTerm;
		}
		java.util.List<String> current = ca.torvotix.naitmobileprod.ui.CoursesScreen.getCurrentTermKeys();
		return current.isEmpty() ? null : current.get(0);
	}

	public static String getCurrentTerm() {
		return getCurrentTermKey();
	}

	public static String getSelectedTermKey() {
		return getCurrentTermKey();
	}

	// ---- keys ----

	/** The key of a discussion's posts: the post ids, comma-separated. */
	public static String appendKey(ApiResponse.Entry post, String key) {
		String id = post == null ? null : post.getId();
		if (StringUtils.isEmpty(id)) {
			return key;
		}
		return StringUtils.isEmpty(key) ? id : key + "," + id;
	}

	/** Keeps the pushed notification keys still to act on. */
	public static void savePushKeys(Context context) {
		android.content.SharedPreferences.Editor editor =
				context.getSharedPreferences(PUSH_KEYS_PREFS, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, String> e : AppState.getPushKeys(context).entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.apply();
	}

	private static boolean isVisible(String key) {
		ConfigNode courses = AppState2.profileHolder.get();
		return courses != null && !"false".equalsIgnoreCase(courses.getValue(key));
	}

	private static int count(String key) {
		return CommonUtil.parseInt(AppCache.getInstance().get(key));
	}
}
