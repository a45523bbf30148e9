/*
 * Secondary surface the feed presenter controls: visibility, button icons, page title and loading.
 */
package ca.torvotix.feedview;

public interface FeedView {
    boolean isShowing();

    void setFabIcon(int i);

    void setFabIconAlt(int i);

    void setFabVisibleIcon(int i);

    void setPageTitle(int i);

    void showLoading();
}
