/*
 * Builds the courses section of the feed. For each course-section key it keeps the courses whose
 * term start date falls in a window around app launch, and wraps them in one expandable section
 * row. buildItems must run before getCount, setDeleted or setAllHidden have anything to act on,
 * since those walk the items it produced. Deleted state lives in DeletedCoursesStore, which both
 * filters rows here and receives them from setDeleted.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;
import android.util.Log;

import ca.torvotix.Comparators;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.CourseList;
import com.platform.core.util.StringUtils;

import ca.torvotix.feedview.model.CourseItem;
import ca.torvotix.feedview.model.DetailItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class CourseFeedBuilder
{
    private static final String LOG_TAG = CourseFeedBuilder.class.getCanonicalName();

    /**
     * Captured once when the class loads, so every window check in the process measures against
     * the same moment rather than the time of each build.
     */
    private static final long launchTime = System.currentTimeMillis();
    private static final long oneWeekMillis = TimeUnit.DAYS.toMillis(7);
    private static final long windowAfterMillis = 3 * oneWeekMillis;

    private Context context;
    private Map<String, TreeSet<CourseList.CourseItem>> coursesByKey;
    private List<CourseItem> items = new ArrayList<>();
    /**
     * Parses term start dates as year-month-day. A value that fails to parse is logged, and that
     * course is skipped.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    CourseFeedBuilder(Map<String, TreeSet<CourseList.CourseItem>> coursesByKey, Context context)
    {
        // A null map is replaced by an empty one so that buildItems can call isEmpty without a
        // null check.
        this.coursesByKey = coursesByKey == null ? Collections.emptyMap() : coursesByKey;
        this.context = context;
    }

    private List<DetailItem> filterByStartDate(TreeSet<CourseList.CourseItem> courses)
    {
        List<DetailItem> details = new ArrayList<>();
        for (CourseList.CourseItem entry : courses) {
            Date startDate = null;
            try {
                String termStart = entry.getSectionTermStartDate();
                if (!StringUtils.isEmpty(termStart)) {
                    startDate = dateFormat.parse(termStart);
                }
            } catch (ParseException e) {
                Log.d(LOG_TAG, "parsed start date failed, value:" + entry.getSectionTermStartDate());
            }

            if (startDate != null && isInWindow(startDate.getTime())) {
                details.add(new DetailItem(entry));
            }
        }
        return details;
    }

    /**
     * True when launch falls after one week before the start and before three weeks after it.
     * Example: a start on day 10 accepts launch times from just after day 3 to just before day 31,
     * and both ends are exclusive.
     */
    private boolean isInWindow(long startDate)
    {
        return launchTime > startDate - oneWeekMillis && launchTime < startDate + windowAfterMillis;
    }

    public int getCount()
    {
        if (items == null) return 0;
        return items.size();
    }

    public void setDeleted(boolean deleted)
    {
        if (items == null) return;
        for (CourseItem item: items) {
            if (deleted) {
                DeletedCoursesStore.cacheItem(item);
            } else {
                DeletedCoursesStore.uncacheItem(item);
            }
        }
    }

    /**
     * Sections are sorted with the section comparator first, so row order does not depend on the
     * map's iteration order. A section is dropped when none of its courses is in the window or
     * when its label was marked deleted.
     */
    List<? extends CourseItem> buildItems()
    {
        items = Collections.emptyList();
        if (!coursesByKey.isEmpty()) {

            String[] sections = coursesByKey.keySet().toArray(new String[]{});
            Arrays.sort(sections, new Comparators.SectionComparator());

            items = new ArrayList<>();

            for (String courseSection : sections) {

                final List<DetailItem> details = filterByStartDate(coursesByKey.get(courseSection));

                if (!details.isEmpty()) {
                    if (items == Collections.<CourseItem>emptyList()) items = new ArrayList<>();
                    CourseItem section = new CourseItem(details) {{
                        isSection = true;
                        // The header uses only the first kept course's term description, and the
                        // accessibility text appends a suffix string to that label.
                        label = context.getString(R.string.feed_view_courses_format, details.get(0).entry.getSectionTermDescription());
                        isSelectable = false;
                        isExpandable = true;
                        accessibilityLabel = label + context.getString(R.string.accessibility_courses_sufix);
                        colorRes = R.color.feed_view_courses_text_default_color;
                        heightRes = R.dimen.module_management_default_row_height;
                    }};
                    if (!DeletedCoursesStore.isDeleted(section)) items.add(section);
                }
            }
        }
        return items;
    }

    public void setAllHidden(boolean hidden)
    {
        if (items == null) return;
        for(CourseItem item: items) {
            item.hidden = hidden;
        }
    }
}
