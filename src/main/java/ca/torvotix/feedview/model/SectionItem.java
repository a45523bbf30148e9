/*
 * List section of rows with a mutable label, reported as view type 12.
 */
package ca.torvotix.feedview.model;

import java.util.List;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;

public class SectionItem extends ListSection {
    public String label;

    public SectionItem(List<? extends ListRow> rows) {
        super(rows);
    }

    @Override
    public int getViewType() {
        return 12;
    }
}
