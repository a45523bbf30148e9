/*
 * Keeps the adapter's flat row list in step with a section's visibility. bind either splices the
 * section's rows in right after its header row or takes them out, and then reports the same range
 * to the adapter.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.interfaces.Bindable;

public class ListChangeHandler implements Bindable {
    private RowAdapter adapter;

    ListChangeHandler(RowAdapter adapter){
        this.adapter = adapter;
    }

    // Position right after the section's header row, or 0 if the header is not in the list.
    private int findInsertIndex(ListSection section) {
        int index = 0;
        for (int i = 0; i < adapter.rows.size(); i++) {
            // The header is matched by identity, not by equals.
            if (adapter.rows.get(i) == section) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    @Override
    public void bind(ListSection section) {
        if (adapter == null) return;
        if (section.visible) {
            int index = findInsertIndex(section);
            int count = section.rows.size();

            // Both branches compute the index before changing the list, so the notified range
            // starts just after the header.
            adapter.rows.addAll(index, section.rows);
            adapter.notifyItemRangeInserted(index, count);
        } else {
            int index = findInsertIndex(section);
            int count = section.rows.size();

            // removeAll drops rows by equality, and the notified range assumes they sat next to
            // each other directly after the header.
            adapter.rows.removeAll(section.rows);
            adapter.notifyItemRangeRemoved(index, count);
        }
    }

}
