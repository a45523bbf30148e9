package ca.torvotix.search;

import ca.torvotix.common.interfaces.ItemsListener;

/**
 * defines what a view should handle
 */
public interface SearchView extends ItemsListener {

    /**
     * Shows or hides the search input, not the results.
     */
    void show();

    void hide();

    /**
     * re run ui diffing for the list of roles
     * */
    void refresh();

    /*
     * show the loading dialog
     * */
    void showLoading();

    void hideLoading();

}
