/*
 * Presenter contract for the feed screen, joining lifecycle, back-press condition and
 * floating-button callbacks with feed loading, tab position and header updates.
 */
package ca.torvotix.feedview;

import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

public interface FeedPresenter extends Presenter, Condition, DubLabFabButtonCoordinator.FabClickHandler,
        DubLabFabButtonCoordinator.SelectionModeListener, DubLabFabButtonCoordinator.SelectionStateProvider {
    void attachView(FeedView feedView);

    void loadFeed();

    void setPosition(int position);

    void updateHeader();
}
