/*
 * Contract taking two ListRow entries to swap with each other.
 */
package ca.torvotix.common.interfaces;

import ca.torvotix.common.list.ListRow;

public interface Swapper {
    void swap(ListRow listRow, ListRow listRow2);
}
