package ca.torvotix.feeds.delegates

import android.content.Context
import android.widget.Filter
import android.widget.Filterable
import ca.torvotix.feeds.custom.SearchObservable
import ca.torvotix.feeds.item.FeedItem
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

class PublicFeedAdapter(
    context: Context?,
    list: List<FeedItem>?,
    vararg actionDelegate: (FeedItem, Int) -> Unit
) : MultiItemTypeAdapter<FeedItem>(context, list), Filterable {

    /**
     * Set this through setFilterSubject before any filter result is published. Otherwise reading
     * it throws UninitializedPropertyAccessException.
     */
    private lateinit var filterSubject:
            io.reactivex.subjects.PublishSubject<SearchObservable>

    private var allItems: MutableList<FeedItem> = ArrayList()

    /**
     * One helper is shared by both item delegates, so opening a row closes any open row of either
     * kind.
     */
    private val swipeBinder = ViewBinderHelper().also {
        it.setOpenOnlyOne(true)
    }

    init {
        // allItems is the same list object as mDatas. Before any filtering, addItems, clearItems
        // and removeItem change it too.
        allItems = mDatas

        addItemViewDelegate(
            FeedItemDelegate(
                context,
                actionDelegate,
                swipeBinder
            )
        )

        addItemViewDelegate(
            PublicFeedHeaderDelegate(context)
        )

        addItemViewDelegate(
            SelectedFeedDelegate(
                context,
                actionDelegate,
                swipeBinder
            )
        )
    }

    /**
     * Called by the filter engine to publish results.
     * Shows the filtered items and notifies the UI
     * so the list refreshes with the filtered data.
     */
    private fun applyFilter(items: MutableList<FeedItem>, sequence: CharSequence?) {
        // mDatas now points to the filtered list until showAllItems points it back at allItems.
        mDatas = items
        notifyDataSetChanged()
        filterSubject.onNext(
            SearchObservable(
                hasItems(),
                false,
                sequence?.toString()
            )
        )
    }

    /**
     * Called when the search query is empty.
     * Restores the full list and notifies the search subscriber.
     */
    private fun showAllItems() {
        mDatas = allItems

        notifyDataSetChanged()

        filterSubject.onNext(
            SearchObservable(hasItems(), true, null)
        )
    }

    fun removeItem(feedItem: FeedItem, position: Int) {
        mDatas.remove(feedItem)
        if (mDatas !== allItems) allItems.remove(feedItem)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, mDatas.size)
    }

    fun setFilterSubject(onFilteringSubscribe: io.reactivex.subjects.PublishSubject<SearchObservable>) {
        filterSubject = onFilteringSubscribe
    }

    fun addItems(data: List<FeedItem>) {
        mDatas.addAll(data)
        notifyDataSetChanged()
    }

    fun clearItems() {
        mDatas.clear()
        notifyDataSetChanged()
    }

    fun hasItems(): Boolean = mDatas.size > 0

    fun clearSelections() {
        for (feedItem in mDatas) {
            feedItem.setSaved(false)
        }
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter? {
        // The filter is built over allItems, so each search runs over the full list even while a
        // filtered list is showing.
        return FeedFilter(
            allItems,
            this
        )
    }

    /**
     * Custom filter that searches FeedItem titles.
     * Runs on a background thread, matches query case-insensitively,
     * publishes results when done, and falls back to showing all items
     * when the query is empty.
     */
    class FeedFilter(
        private val items: List<FeedItem>,
        private val adapter: PublicFeedAdapter
    ) : Filter() {

        override fun performFiltering(charSequence: CharSequence?): FilterResults {
            val query = charSequence.toString()
            val newList = if (query.isEmpty()) items else {
                // ignoreCase already makes the match case-insensitive. An item with a null title
                // throws at the !! here.
                items.filter { it.getTitle()?.contains(query.lowercase(), ignoreCase = true)!! }
            }

            return FilterResults().apply {
                count = newList.size
                values = newList
            }
        }

        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
            // Only an exactly empty query restores the full list. Only that path sends true as the
            // second SearchObservable argument.
            if (charSequence == "") adapter.showAllItems()
            else adapter.applyFilter(
                filterResults?.values as MutableList<FeedItem>,
                charSequence
            )
        }
    }
}
