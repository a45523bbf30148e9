/*
 * Builds display titles for course items and loads the course map for the signed-in profile. A
 * title is the course name, or the name plus " - " and the section title when both exist, or the
 * localized unavailable string when the name is empty. loadCourseMap runs CoursesLoadTask only
 * when the profile config has a non-empty "url" value; otherwise it returns null.
 */
package ca.torvotix.common.helpers;

import android.content.Context;

import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.CoursesLoadTask;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList.CourseItem;
import com.platform.core.util.StringUtils;

import java.util.Map;
import java.util.TreeSet;

public class CourseTitleFormatter {
    private static Map<String, TreeSet<CourseItem>> courseCache;

    public static String getCourseTitle(CourseItem course) {
        // Uses the application context from Main, so this overload can be called where no Activity
        // is at hand.
        Context context = Main.getAppContext();
        return getCourseTitle(course, context);
    }

    public static String getCourseTitle(CourseItem course, Context context) {
        String unavailable = context.getResources().getString(R.string.course_unvailable);
        String courseName = course.getName();
        String sectionTitle = course.getSectionTitle();
        // For example, name "Biology" with section "Lab A" gives "Biology - Lab A". An empty name
        // gives the unavailable string even when a section title exists.
        String format = !StringUtils.isEmpty(courseName) ? courseName : unavailable;
        if (!StringUtils.isEmpty(courseName) && !StringUtils.isEmpty(sectionTitle)) {
            format = courseName + " - " + sectionTitle;
        }
        return format;
    }



    public static Map<String, TreeSet<CourseItem>> loadCourseMap(Context context) {
        // Callers must handle null, which is returned when there is no profile holder, no config
        // or no URL.
        Map<String, TreeSet<CourseItem>> courseMap = null;
        if (AppState2.ProfileHolder != null) {
            ConfigNode config = AppState2.ProfileHolder.getConfig();
            if (config != null && !StringUtils.isEmpty(config.getValue("url"))) {
                CoursesLoadTask coursesTask = new CoursesLoadTask(context);
                courseMap = coursesTask.getCourses();
            }
        }
        return courseMap;
    }
}
