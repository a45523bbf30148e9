package ca.torvotix.feeds;

import android.view.View;

import ca.torvotix.feeds.item.FeedItem;

import kotlin.jvm.functions.Function2;

/**
 * Forwards a click on the second action button to callback index 1, passing the bound item and
 * position.
 */
final class ActionTwoClickListener implements View.OnClickListener {
   final Function2[] $delegate;
   final FeedItem $item;
   final int $position;

   ActionTwoClickListener(Function2[] delegate, FeedItem item, int position) {
      this.$delegate = delegate;
      this.$item = item;
      this.$position = position;
   }

      @Override
    public final void onClick(View view) {
        this.$delegate[1].invoke(this.$item, this.$position);
    }

}
