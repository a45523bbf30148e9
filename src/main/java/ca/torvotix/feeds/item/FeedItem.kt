/*
 * Holds the display data for one feed list row, which is either a header built from a title or an
 * entry built from a FeedResult.Item. fromArray copies author, title and description from each
 * item. It then picks an image or thumbnail and formats a date. Link and timestamps are read
 * lazily from the original item, so getLink, getUpdatedTime and getPublishedTime need originalItem
 * set. fromArray sets it, but the header constructor does not, and these calls then throw
 * UninitializedPropertyAccessException.
 */
package ca.torvotix.feeds.item

import android.text.TextUtils
import ca.torvotix.naitmobileprod.Main
import ca.torvotix.common.DateFormatter
import com.c.config.Constants
import com.c.a.model.FeedResult
import com.platform.core.util.StringUtils
import com.c.a.util.AppUtils

/**
 * Represents a single item in a feed list
 */
open class FeedItem {

    private var header: Boolean = false
    private var read: Boolean = false
    private var saved: Boolean = false
    private var notified: Boolean = false
    /**
     * -1 means not yet parsed, and 0 means the item has no usable time; publishedTime follows the
     * same rule.
     */
    private var updatedTime: Long = -1
    private var publishedTime: Long = -1

    private var title: String? = null
    private var category: String? = null
    private var subtitle: String? = null
    private var description: String? = null
    private var image: String? = null
    private var thumbnail: String? = null
    private var formattedDate: String? = null
    /**
     * Only setSource assigns this, so getSource on a header item throws.
     */
    private lateinit var source: FeedSource.FeedEntry
    private lateinit var originalItem: FeedResult.Item
    private var author: String? = null

    constructor()

    /**
     * Sets only header and title; originalItem and source stay uninitialized.
     */
    constructor(isHeader: Boolean, title: String) {
        this.header = isHeader
        this.title = title
    }

    companion object {

        /**
         * The list is copied to an array, and the result keeps the input order.
         */
        fun fromList(type: FeedSource.FeedEntry, items: List<FeedResult.Item>) = fromArray(type, items.toTypedArray())

        fun fromArray(type: FeedSource.FeedEntry, items: Array<FeedResult.Item>): List<FeedItem> {
            return items.map { item ->
                val feedItem = FeedItem()

                feedItem.setOriginalItem(item)
                feedItem.setSource(type)
                feedItem.setAuthor(item.author)
                feedItem.setTitle(item.title)
                // Parsed items always get empty category and subtitle strings.
                feedItem.setCategory("")
                feedItem.setSubtitle("")

                feedItem.setDescription(item.getDescription())
                applyImages(item, feedItem)
                applyFormattedDate(item, feedItem)
                feedItem
            }
        }

        private fun applyFormattedDate(item: FeedResult.Item, feedItem: FeedItem) {
            // Used in place of a published time of 0 when formatting.
            val time = System.currentTimeMillis()

            //Set relative time
            feedItem.setFormattedDate(item.getField("formattedDateSince"))

            //Set unpublished times to current
            var publishedTime = item.getTimeMillis()

            //Set date format to long date past 7 days
            feedItem.setFormattedDate(when {
                // 604800000 ms is 7 days (7×24×60×60×1000). An item published 8 days ago is shown
                // as "MMM dd, yyyy", and one published 2 days ago gets relative text. A time of 0
                // is below the cutoff, so it takes the first branch.
                publishedTime < System.currentTimeMillis() - 604800000L ->
                    DateFormatter.formatPattern("MMM dd, yyyy", if (publishedTime != 0L) publishedTime else time)
                else -> DateFormatter.formatRelative(Main.context, if (publishedTime != 0L) publishedTime else time, System.currentTimeMillis())
            })
        }

        private fun applyImages(item: FeedResult.Item, feedItem: FeedItem) {
            // Priority is the "image" field, then imageUrl, then the "thumbnail" field. The
            // thumbnail is only set when neither image source is present.
            val image = when {
                !StringUtils.isEmpty(item.getField("image")) -> item.getField("image")
                !StringUtils.isEmpty(item.imageUrl) -> item.imageUrl
                else -> {
                    if (!StringUtils.isEmpty(item.getField("thumbnail"))) {
                        feedItem.setThumbnail(item.getField("thumbnail"))
                    }
                    // Returns before setImage, so image stays null when no image source is
                    // present.
                    return
                }
            }

            feedItem.setImage(image)
        }
    }

    fun setOriginalItem(item: FeedResult.Item) {
        this.originalItem = item

    }

    fun getOriginalItem(): FeedResult.Item {
        return originalItem

    }

    fun setSource(source: FeedSource.FeedEntry) {
        this.source = source

    }

    fun getSource(): FeedSource.FeedEntry {
        return source

    }

    fun setAuthor(author: String?) {
        this.author = author

    }

    fun setSaved(saved: Boolean) {
        this.saved = saved

    }

    fun isRead(): Boolean {
        return read

    }

    fun isSaved(): Boolean {
        return saved

    }

    fun setTitle(title: String?) {
        this.title = title

    }

    fun setNotified(notified: Boolean) {
        this.notified = notified

    }

    fun isHeader(): Boolean {
        return header

    }

    fun setCategory(category: String?) {
        this.category = category

    }

    fun isNotified(): Boolean {
        return notified

    }

    fun setSubtitle(subtitle: String?) {
        this.subtitle = subtitle

    }

    fun getTitle(): String? {
        return title

    }

    fun setDescription(description: String?) {
        this.description = description

    }

    fun getDescription(): String? {
        return description

    }

    fun setImage(image: String?) {
        this.image = image

    }

    fun getImage(): String? {
        return image

    }

    fun setThumbnail(thumbnail: String?) {
        this.thumbnail = thumbnail

    }

    fun getThumbnail(): String? {
        return thumbnail

    }

    fun setFormattedDate(formattedDate: String?) {
        this.formattedDate = formattedDate
    }

    fun getFormattedDate(): String? {
        return this.formattedDate
    }

    /**
     * Falls back to the "uri" field when "link" is null or empty; the result may still be null.
     */
    fun getLink(): String? {
        val link = originalItem.getField("link")
        if (!TextUtils.isEmpty(link)) {
            return link
        }
        return originalItem.getField("uri")
    }

    fun getTimestamp(): Long {
        val time = getUpdatedTime()
        // An updated time of 0 counts as missing, so the published time is used instead.
        return if (time == 0L) getPublishedTime() else time
    }

    //Updated time, parsed once from the item
    fun getUpdatedTime(): Long {
        // "lastBuildDate" is only read when the "updated" field is null.
        if (updatedTime < 0) {
            var updated = originalItem.getField("updated")
            if (updated == null) {
                updated = originalItem.getField("lastBuildDate")
            }
            updatedTime = AppUtils.parseTimestamp(updated)
        }
        // This check runs on every call; once a value is zeroed it stays 0, and because 0 is not
        // below 0 it is never parsed again.
        if (updatedTime < Constants.maxAgeNanos) {
            //Times below the threshold count as unset
            updatedTime = 0L
        }
        return updatedTime
    }

    //Published time, parsed once from the item
    fun getPublishedTime(): Long {
        // "pubDate" is only read when the "published" field is null.
        if (publishedTime < 0) {
            var published = originalItem.getField("published")
            if (published == null) {
                published = originalItem.getField("pubDate")
            }
            publishedTime = AppUtils.parseTimestamp(published)
        }
        // Like the updated time, any value under Constants.maxAgeNanos is stored as 0.
        if (publishedTime < Constants.maxAgeNanos) {
            //Times below the threshold count as unset
            publishedTime = 0L

        }
        return publishedTime
    }

    //Item title, or the description if there is none
    fun getTitleOrDescription(): String {
        // If both title and description are null, the !! throws NullPointerException.
        return title ?: description!!
    }

}
