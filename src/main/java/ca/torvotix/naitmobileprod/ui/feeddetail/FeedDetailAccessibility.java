/*
 * Sets spoken accessibility descriptions on the feed detail screen's controls, reading each string
 * resource through the screen passed to the constructor. Each setter does nothing when its view or
 * coordinator is null, so a missing control is skipped. The FAB coordinator gets three labels:
 * mark unread, mark read and delete.
 */
package ca.torvotix.naitmobileprod.ui.feeddetail;

import android.widget.ImageView;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.NotificationDetailScreen;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

public class FeedDetailAccessibility {

    /**
     * Source of the localized strings; every setter reads through it.
     */
    private NotificationDetailScreen screen;

    public FeedDetailAccessibility(NotificationDetailScreen screen) {
        this.screen = screen;
    }

    public void setBackDescription(ImageView imageView) {
        if (imageView != null) {
            imageView.setContentDescription(screen.getString(R.string.accessibility_feed_details_back));
        }
    }

    /**
     * Each description is registered against a drawable resource ID rather than a view, one per
     * FAB icon.
     */
    public void setupFabLabels(DubLabFabButtonCoordinator dubLabFabButtonCoordinator) {
        if (dubLabFabButtonCoordinator != null) {
            dubLabFabButtonCoordinator.setButtonDescription(R.drawable.icon_markunread, screen.getString(R.string.accessibility_feed_details_unread));
            dubLabFabButtonCoordinator.setButtonDescription(R.drawable.icon_markread, screen.getString(R.string.accessibility_feed_details_read));
            dubLabFabButtonCoordinator.setButtonDescription(R.drawable.trash, screen.getString(R.string.accessibility_feed_details_delete));
        }
    }

    public void setPreviousDescription(ImageView imageView) {
        if (imageView != null) {
            imageView.setContentDescription(screen.getString(R.string.accessibility_feed_details_previous));
        }
    }

    public void setNextDescription(ImageView imageView) {
        if (imageView != null) {
            imageView.setContentDescription(screen.getString(R.string.accessibility_feed_details_next));
        }
    }

}
