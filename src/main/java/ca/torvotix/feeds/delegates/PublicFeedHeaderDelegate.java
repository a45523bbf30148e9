/*
 * Renders header rows of a multi-type RecyclerView feed. The adapter calls isForViewType for each
 * FeedItem and picks this delegate for items whose isHeader() is true. It then inflates the header
 * layout and calls convert to bind the item's title into it.
 */
package ca.torvotix.feeds.delegates;

import android.content.Context;
import android.widget.TextView;

import ca.torvotix.feeds.item.FeedItem;
import ca.torvotix.naitmobileprod.R;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

public final class PublicFeedHeaderDelegate implements ItemViewDelegate<FeedItem> {
    private Context context;

    public PublicFeedHeaderDelegate(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.view_public_feed_item_header;
    }

    @Override
    public boolean isForViewType(FeedItem feedItem, int position) {
        return feedItem.isHeader();
    }

    @Override
    public void convert(ViewHolder holder, FeedItem feedItem, int position) {
        if (holder != null) {
            TextView title = (TextView) holder.getView(R.id.title);
            if (title != null) {
                // A null holder, missing title view or null item are all tolerated; a null item
                // sets null text, which clears any title left in a recycled row.
                title.setText(feedItem != null ? feedItem.getTitle() : null);
            }
        }
    }
}
