/*
 * Callback receiving a list of ListSection items when they change.
 */
package ca.torvotix.common.interfaces;

import java.util.List;

import ca.torvotix.common.model.ListSection;

public interface ItemsListener {
    void onItemsChanged(List<? extends ListSection> list);
}
