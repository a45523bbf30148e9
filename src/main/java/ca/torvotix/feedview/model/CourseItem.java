/*
 * List section of course rows; its view type 15 is the value the presenter checks before casting a
 * selected section to CourseItem.
 */
package ca.torvotix.feedview.model;

import java.io.Serializable;
import java.util.List;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;

public class CourseItem extends ListSection implements Serializable {
    public CourseItem(List<? extends ListRow> rows) {
        super(rows);
    }

    @Override
    public int getViewType() {
        return 15;
    }
}
