/*
 * Deletes one row from a RowAdapter's flat row list and from the section that owns it, then tells
 * the RecyclerView which position disappeared.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;

public class ItemRemover {
    private RowAdapter adapter;

    public ItemRemover(RowAdapter adapter) { this.adapter = adapter; }

    private void detachFromSections(ListRow row) {
        // Stops at the first section whose children contained the row, so a row is taken from at
        // most one section.
        for (ListSection s : adapter.sections) { if (s.children.remove(row)) break; }
    }

    public void removeRow(ListRow row) {
        int position = adapter.rows.indexOf(row);

        if (position >= 0) {
            adapter.rows.remove(position);
            detachFromSections(row);
            // Uses the position found before removal, since indexOf can no longer find the row
            // afterwards.
            adapter.notifyItemRemoved(position);
        }
    }
}
