/*
 * Contract for starting and cancelling a text search over presented items.
 */
package ca.torvotix.search;

import ca.torvotix.common.interfaces.Presenter;

public interface SearchPresenter extends Presenter {

    void search(String text);

    void stopSearch();

}
