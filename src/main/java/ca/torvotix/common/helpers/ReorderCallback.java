/*
 * Handles drag-to-reorder on a RowAdapter whose flat rows list holds each section header followed
 * by its rows. Only rows that are Checkers and return true from check() get drag flags, and
 * swiping is off. Each move swaps two rows only if the target stays inside the dragged row's
 * section, then tells the Swapper. onMoved widens a range of touched positions, and clearView
 * refreshes that range once when the drag ends and then resets it.
 */
package ca.torvotix.common.helpers;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.interfaces.Checker;
import ca.torvotix.common.interfaces.Swapper;

import java.util.Collections;

public class ReorderCallback extends ItemTouchHelper.Callback {

    protected RowAdapter adapter;
    private Swapper listener;
    /**
     * The starting values make min greater than max, which means nothing has moved since the last
     * reset.
     */
    private int maxPosition = Integer.MIN_VALUE;
    private int minPosition = Integer.MAX_VALUE;

    public ReorderCallback(RowAdapter adapter, Swapper listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    private ListSection findSectionOf(ListRow row) {
        ListSection result = null;
        // Returns the section that contains the row. If no section contains it, the last section
        // is returned, and null is returned if there are no sections.
        for (ListSection section : adapter.sections) {
            result = section;
            if (section.rows.contains(row)) {
                break;
            }
        }
        return result;
    }

    private boolean isLastSection(ListSection section) {
        return adapter.sections.indexOf(section) == adapter.sections.size() - 1;
    }

    // Section following the one that holds the row; null when that one is the last section.
    private ListSection findNextSection(ListRow row) {
        ListSection result = null;
        boolean isPrevious = false;
        for (ListSection section : adapter.sections) {
            result = section;
            if (isPrevious) {
                break;
            }
            if (section.rows.contains(row)) {
                isPrevious = true;
                if (isLastSection(section)) {
                    // Since this is the last section, the loop ends right after the continue, so
                    // null is returned.
                    result = null;
                    continue;
                }
            }
        }
        return result;
    }

    private void resetRange() {
        minPosition = Integer.MAX_VALUE;
        maxPosition = Integer.MIN_VALUE;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows that are not pinned get no drag direction, so ItemTouchHelper will not drag them.
        int pinnedFlags = isPinned(viewHolder) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int dragFlags = pinnedFlags;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Returning false tells ItemTouchHelper the move did not happen, so the dragged view stays
        // where it is.
        return swapItems(source.getAdapterPosition(), target.getAdapterPosition());
    }

    protected boolean isPinned(RecyclerView.ViewHolder viewHolder) {
        // Rows that are not Checkers are never draggable.
        ListRow row = adapter.rows.get(viewHolder.getAdapterPosition());
        if (row instanceof Checker) {
            return ((Checker) row).check();
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        // Keeps the lowest and highest positions touched during this drag.
        minPosition = Math.min(minPosition, Math.min(fromPos, toPos));
        maxPosition = Math.max(maxPosition, Math.max(fromPos, toPos));
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (minPosition <= maxPosition) {
            // The count includes both ends; for example, min 2 and max 5 refresh 4 rows starting
            // at 2.
            adapter.notifyItemRangeChanged(minPosition, maxPosition - minPosition + 1);
        }
        resetRange();
    }

    // Rows may only move within the bounds of their own section.
    public boolean swapItems(int indexFrom, int indexTo) {
        ListRow row = adapter.rows.get(indexFrom);
        ListSection section = findSectionOf(row);
        // The header object itself sits in rows, so its index marks where the section starts. The
        // next header, or the list size, marks where it ends.
        int sectionStart = adapter.rows.indexOf(section);
        ListSection nextSection = findNextSection(row);
        int sectionEnd = nextSection == null ? adapter.rows.size() : adapter.rows.indexOf(nextSection);
        // The target must lie strictly between the bounds, so a row can never take a header's
        // place. With a header at 3, rows at 4 to 6 and the next header at 7, only targets 4, 5
        // and 6 are accepted.
        if (sectionStart < indexTo && indexTo < sectionEnd) {
            Collections.swap(adapter.rows, indexFrom, indexTo);
            adapter.notifyItemMoved(indexFrom, indexTo);
            // After the swap, indexFrom holds the former target row and indexTo holds the dragged
            // row.
            listener.swap(adapter.rows.get(indexFrom), adapter.rows.get(indexTo));
            return true;
        }
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is disabled, which is why onSwiped does nothing.
        return false;
    }
}
