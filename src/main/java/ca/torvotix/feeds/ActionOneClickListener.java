package ca.torvotix.feeds;

import android.view.View;

import ca.torvotix.feeds.item.FeedItem;

import kotlin.jvm.functions.Function2;

/**
 * Forwards a click on the first action button to callback index 0, passing the bound item and
 * position.
 */
final class ActionOneClickListener implements View.OnClickListener {
    final Function2[] $delegate;
    final FeedItem $item;
    final int $position;

    ActionOneClickListener(Function2[] feedItemCallbacks, FeedItem feedItem, int position) {
        this.$delegate = feedItemCallbacks;
        this.$item = feedItem;
        this.$position = position;
    }

    @Override
    public final void onClick(View v) {
        this.$delegate[0].invoke(this.$item, this.$position);
    }
}
