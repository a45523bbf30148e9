/*
 * Contract the feed presenter drives to show, hide and refresh the list, switch selection mode and
 * set icon state; item lists arrive through the inherited onItemsChanged.
 */
package ca.torvotix.feedview;

import ca.torvotix.common.interfaces.ItemsListener;

public interface FeedListView extends ItemsListener {
    void clearSelection();

    void hideList();

    void hideRefresh();

    void hideSelectionMode();

    void refreshList();

    void scrollToPosition(int i);

    void selectItem(int i);

    void setCount(int i);

    void setCounts(int iconRes, int activeIconRes);

    void setSelectAllState(int i);

    void showEmpty();

    void showEmptyMessage(int i);

    void showRefresh();

    void showSelectionMode();
}
