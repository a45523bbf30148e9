/*
 * Finds course sections by section id and decides whether a calendar event may be shown. Events
 * whose category is in a fixed code list are shown only when a matching section is found under one
 * of the term keys, the user is authenticated, private access holds, and CoursesModule is enabled.
 * Events in any other category always pass. One variant searches CoursesScreen's course sections,
 * and the other searches a map the caller supplies.
 */
package ca.torvotix.common.helpers;

import android.text.TextUtils;
import android.util.Log;

import ca.torvotix.AppSession;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import com.c.a.model.CourseList;
import com.app.notifications.AuthKeys;
import com.platform.core.util.StringUtils;
import com.platform.core.data.cache.AppCache;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ModuleUtils {
    /**
     * These are the categories that need course access. They are compared case-sensitively in
     * isInCategoryList.
     */
    private static List<String> categoryCodes = Arrays.asList("an", "as", "g", "di", "dr");

    /**
     * Returns the first section whose id matches case-insensitively. It returns null when either
     * argument is empty, when nothing matches, or when any exception is thrown; exceptions are
     * printed.
     */
    public static CourseList.CourseItem findCourse(String course, String section) {
        try {
            if (!StringUtils.isEmpty(course) && !StringUtils.isEmpty(section)) {
                CourseList.CourseItem[] courseData = CoursesScreen.getCourseSections(course);

                for (int i = 0; i < courseData.length; i++) {
                    String sectionId = courseData[i].getSectionId();
                    if (!StringUtils.isEmpty(sectionId) && sectionId.equalsIgnoreCase(section)) {
                        return courseData[i];
                    }
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return null;
    }

    public static CourseList.CourseItem findCourseIn(String courseName, String section,
                                                Map<String, TreeSet<CourseList.CourseItem>> data) {
        // Returns null when either name is empty or the map is empty. Any exception during the
        // lookup is logged, and null is returned.
        try {
            if (!StringUtils.isEmpty(courseName) && !StringUtils.isEmpty(section) &&
                    !data.isEmpty()) {

                for (CourseList.CourseItem courseItem : data.get(courseName)) {
                    String sectionId = courseItem.getSectionId();
                    if (!StringUtils.isEmpty(sectionId) && sectionId.equalsIgnoreCase(section)) {
                        return courseItem;
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("FeedViewUtils", ex.getMessage(), ex);
        }
        return null;
    }

    public static boolean isVisibleCategory(NotificationStore.CalendarEvent itemObj) {
        // Hides events with no category and those whose category is "n" or "em", ignoring case.
        return !TextUtils.isEmpty(itemObj.getCategory()) &&
                !"n".equalsIgnoreCase(itemObj.getCategory()) &&
                !"em".equalsIgnoreCase(itemObj.getCategory());
    }

    private static boolean passesAccessRules(
            NotificationStore.CalendarEvent event,
            List<String> termKeys) {
        CourseList.CourseItem courseItem = null;
        // Term keys are tried in order, and the first one that yields a section wins.
        for (String termKey : termKeys) {
            courseItem = ModuleUtils.findCourse(termKey, event.getSectionId());
            if (courseItem != null) {
                break;
            }
        }

        // Private access here means a non-empty password in AppCache. The course search above runs
        // even for events this rule lets through.
        return !isInCategoryList(event) || (
                (courseItem != null) &&
                        !StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password")) &&
                        AppSession.isAuthenticated(AuthKeys.user, AuthKeys.token) &&
                        Module.isModuleEnabled("CoursesModule")
        );
    }

    private static boolean passesAccessRulesWithMap(
            NotificationStore.CalendarEvent event,
            List<String> termKeys,
            Map<String, TreeSet<CourseList.CourseItem>> map) {
        CourseList.CourseItem courseItem = null;
        for (String termKey : termKeys) {
            courseItem = ModuleUtils.findCourseIn(termKey, event.getSectionId(), map);
            if (courseItem != null) {
                break;
            }
        }

        return !isInCategoryList(event) || (
                (courseItem != null) &&
                        CommonUtil.canAccessPrivate() &&
                        AppSession.isAuthenticated(AuthKeys.user, AuthKeys.token) &&
                        Module.isModuleEnabled("CoursesModule")
        );
    }

    public static boolean isAllowed(NotificationStore.CalendarEvent event,
                                    Map<String, TreeSet<CourseList.CourseItem>> map) {
        // The term keys are taken from the same map that is searched.
        List<String> termKeys = CoursesScreen.getActiveTermKeys(map);
        return passesAccessRulesWithMap(event, termKeys, map);
    }

    public static boolean isAllowedForUser(NotificationStore.CalendarEvent event) {
        // Uses the current term keys and searches CoursesScreen's own course sections.
        return passesAccessRules(event, CoursesScreen.getCurrentTermKeys());
    }

    private static boolean isInCategoryList(NotificationStore.CalendarEvent event) {
        String category = event.getCategory();
        for (String code : categoryCodes) {
            // A null category matches no code and returns false.
            if (code.equals(category)) {
                return true;
            }
        }
        return false;
    }
}
