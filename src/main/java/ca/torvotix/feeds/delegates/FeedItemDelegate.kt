/*
 * Binds feed rows that are neither headers nor saved into the view_public_feed_layout row. Each
 * bound row registers its swipe layout with the shared ViewBinderHelper, then hands the item,
 * action callbacks and position to FeedItemCustomView.
 */
package ca.torvotix.feeds.delegates

import android.content.Context
import ca.torvotix.feeds.FeedItemCustomView
import ca.torvotix.feeds.item.FeedItem
import ca.torvotix.naitmobileprod.R
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.zhy.adapter.recyclerview.base.ItemViewDelegate
import com.zhy.adapter.recyclerview.base.ViewHolder

class FeedItemDelegate(
    private val context: Context?,
    private val actionDelegates: Array<out (FeedItem, Int) -> Unit>,
    private val swipeBinder: ViewBinderHelper
    ) : ItemViewDelegate<FeedItem> {

    override fun getItemViewLayoutId(): Int {
        return R.layout.view_public_feed_layout
    }

    override fun convert(holder: ViewHolder?, item: FeedItem?, position: Int) {
        // A null item skips binding, so the recycled row keeps whatever it showed before.
        if(item != null) {

            val feedCustomView = holder!!.getView<FeedItemCustomView>(R.id.feed_custom_view)
            val swipeRevealLayout =
                holder.getView<SwipeRevealLayout>(R.id.swipeLayout)

            // Swipe open/closed state is keyed by title, so two items with equal titles share one
            // state.
            swipeBinder.bind(swipeRevealLayout, item.getTitle())
            feedCustomView.setData(item, actionDelegates, position, swipeBinder)

        }
    }

    /**
     * Saved items fail this test and match SelectedFeedDelegate instead.
     */
    override fun isForViewType(item: FeedItem, position: Int): Boolean {
        return !item.isHeader() && !item.isSaved()
    }
}
