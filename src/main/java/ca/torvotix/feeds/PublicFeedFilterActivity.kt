/*
 * Shows one filter view per feed source and saves the user's choices back to FeedStorage. Sources
 * and their entries are sorted case-insensitively by name. Each view is pre-filled from the saved
 * configuration. The positive button collects JSON from every view, saves it, and sets the
 * configured flag from whether anything was collected, then finishes with RESULT_OK. The negative
 * button finishes with RESULT_CANCELED. The two header buttons finish with RESULT_OK without
 * saving.
 */
package ca.torvotix.feeds

import android.app.Activity
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.view.View
import ca.torvotix.feeds.custom.FeedFilterCustomView
import ca.torvotix.feeds.delegates.FeedStorage
import ca.torvotix.feeds.item.FeedConfig
import ca.torvotix.feeds.item.FeedSource
import ca.torvotix.naitmobileprod.R
import ca.torvotix.naitmobileprod.databinding.ViewPublicFeedFilterBinding
import ca.torvotix.naitmobileprod.ui.AbstractScreen
import com.jsonlib.core.JsonArray

/**
 * Displays the public feed filter
 */
class PublicFeedFilterActivity : AbstractScreen(), View.OnClickListener {

    private lateinit var binding: ViewPublicFeedFilterBinding
    private lateinit var feedConfiguration: FeedStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.view_public_feed_filter)
        feedConfiguration = FeedStorage(this)

        // populateFilters reads both binding and feedConfiguration, so it must run after both are
        // assigned.
        populateFilters()
        bindButtons()

        setupHeader(getString(R.string.feed_view_filters_screen), "", this)
    }

    /**
     * Populates filter section of view. Each feed source will have it's own view.
     */
    private fun populateFilters() {
        //Sort by name
        val feedConfig = FeedConfig()
        // Names are lowercased before comparing, so "apple" sorts before "Banana".
        val feedSources  = feedConfig.getFeedSources().sortedWith(NameComparator())
        val savedConfig = feedConfiguration.loadFeedSources()

        feedSources.forEach({
            val item = FeedFilterCustomView(this)
            //Sort entries by name
            val entries = it.getEntries().sortedWith(OptionComparator())
            // Every view receives the whole saved configuration, not only the part for its own
            // source.
            val feedView = item.bindFeed(it.getName(), entries, savedConfig)
            binding.mainScrollContainer.addView(feedView)
        })
    }

    /**
     * Binds the buttons and the onclick callbacks for the public feed filter view
     */
    private fun bindButtons() {
        binding.buttonBar.setPositive { saveFilters() }
        binding.buttonBar.setNegative { cancelAndFinish()}
    }

    private fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED, this.intent)
        finish()
    }

    private fun saveFilters() {
        val saveData = JsonArray()

        //Loop through all the filter views and grab their data to be saved
        for (i in 0 until binding.mainScrollContainer.childCount) {
            // The cast only holds because populateFilters adds nothing but FeedFilterCustomView
            // children; any other child type would throw ClassCastException here.
            val filterView = binding.mainScrollContainer.getChildAt(i) as FeedFilterCustomView
            val feedData = filterView.getJson()

            // A view that returns null contributes nothing to the saved array.
            feedData?.let {
                saveData.add(it)
            }
        }

        // The configuration is saved even when the array is empty.
        feedConfiguration.saveConfiguration(saveData)
        // No entry at index 0 means no view contributed data, so the feeds are marked
        // unconfigured.
        if (!saveData.hasEntryAt(0)) {
            feedConfiguration.setConfigured(false)
        } else {
            feedConfiguration.setConfigured(true)
        }

        finishWithSuccess()
    }

    private fun finishWithSuccess() {
        // finishActivity closes any activity this screen started with request code 5001 before
        // this one finishes itself.
        finishActivity(5001)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    override fun onClick(v: View) {
        when(v.id) {
            // Both header buttons report success without calling saveFilters, so unsaved changes
            // are dropped.
            R.id.action_header_navigation_id -> { finishWithSuccess() }
            R.id.header_button_left_id -> { finishWithSuccess() }
        }
    }

    /**
     * Returns 0 when two names differ only in case, leaving their order to the stable sort.
     */
    class NameComparator : Comparator<FeedSource> {
        override fun compare(a: FeedSource, b: FeedSource): Int = when {
            a.getName().lowercase() < b.getName().lowercase() -> -1
            a.getName().lowercase() > b.getName().lowercase() -> 1
            else -> 0
        }
    }

    class OptionComparator : Comparator<FeedSource.FeedEntry> {
        override fun compare(a: FeedSource.FeedEntry, b: FeedSource.FeedEntry): Int = when {
            a.getName().lowercase() < b.getName().lowercase() -> -1
            a.getName().lowercase() > b.getName().lowercase() -> 1
            else -> 0
        }
    }

}
