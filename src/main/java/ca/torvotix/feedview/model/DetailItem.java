/*
 * List row wrapping one course entry, with an empty title and view type 13.
 */
package ca.torvotix.feedview.model;

import com.c.a.model.CourseList;

import ca.torvotix.common.list.ListRow;

public class DetailItem extends ListRow {
    public final CourseList.CourseItem entry;

    public DetailItem(CourseList.CourseItem entry) {
        this.title = "";
        this.entry = entry;
    }

    @Override
    public int getViewType() {
        return 13;
    }
}
