package ca.torvotix.feeds.custom

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import ca.torvotix.common.helpers.ThemeTintUtils
import ca.torvotix.feeds.item.FeedSource
import ca.torvotix.naitmobileprod.R
import ca.torvotix.naitmobileprod.databinding.FeedFilterBinding
import ca.torvotix.extensions.ViewUtils

class FeedFilterCustomView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {
    private lateinit var mainKey: String
    private lateinit var savedSources: List<FeedSource.FeedEntry>

    private val binding = FeedFilterBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        ThemeTintUtils.tintSwitchWithTheme(binding.feedMainSwitch)
    }

    /**
     * Creates and returns a styled CheckBox for a feed source.
     * Sets the source as the CheckBox tag, applies theme tinting,
     * and restores checked state if this source was previously saved by the user.
     */
    private fun createCheckBox(source: FeedSource.FeedEntry): CheckBox {
        // Any saved source whose name matches pre-checks this box and reveals both columns, before
        // the main switch is set. Matching uses the name only, so the URL may differ.
        return (LayoutInflater.from(context).inflate(R.layout.feed_filter_checkbox, this, false) as CheckBox).apply {
            tag = source
            ThemeTintUtils.tintCheckBoxWithTheme(this)
            text = source.getName()

            savedSources.forEach { src ->
                if (src.getName() == source.getName()) {
                    isChecked = true
                    setBoxesVisible(true)
                }
            }
        }
    }

    /**
     * Builds a JSON representation for a CheckBox-represented feed source.
     * Returns null if the CheckBox does not contain a SingleFeed.
     */
    private fun buildSourceJson(box: CheckBox): com.parser.json.core.JsonString? {
        // A box whose tag is not a SingleFeed is skipped rather than cast.
        val source = box.tag as? FeedSource.FeedEntry ?: return null
        return com.parser.json.core.JsonString().apply {
            put("enabled", box.isChecked)
            put("name", box.text)
            put("url", source.getUrl())
            put("label", source.getCategory())
        }
    }

    /**
     * Adds the source JSON to the result array if the CheckBox is currently checked.
     */
    private fun appendCheckedSource(box: CheckBox, array: com.jsonlib.core.JsonArray) {
        if (box.isChecked) {
            buildSourceJson(box)?.let { array.add(it) }
        }
    }

    /**
     * Distributes the given list of feed sources across two vertical layouts (boxes)
     * in an alternating fashion.
     *
     * This creates a simple two-column grid effect by creating checkboxes for those elements
     */

    private fun addCheckBoxes(list: List<FeedSource.FeedEntry>) {
        for (i in list.indices) {
            val checkBox = createCheckBox(list[i])
            // Even indexes go to box1 and odd indexes to box2. With five sources, box1 gets three
            // (0, 2, 4) and box2 gets two (1, 3).
            if (i % 2 == 0) binding.box1.addView(checkBox)
            else binding.box2.addView(checkBox)
        }
    }

    /**
     * Checks (or unchecks) all CheckBoxes inside box1 and box2 layouts.
     */

    private fun checkAllBoxes(checked: Boolean) {
        // Every child of both columns is cast to CheckBox, so any other view added to box1 or box2
        // would throw here.
        for (i in 0 until binding.box1.childCount) {
            (binding.box1.getChildAt(i) as CheckBox).isChecked = checked
        }
        for (i in 0 until binding.box2.childCount) {
            (binding.box2.getChildAt(i) as CheckBox).isChecked = checked
        }
    }

    /**
     * Listens for changes to the main feed switch.
     * When toggled, shows or hides the feed source checkboxes and selects/unselects them.
     */
    private fun setupSwitchListener() {
        // The listener is attached only after bindFeed has pre-set the switch, so restoring saved
        // state does not fire it and re-check every box.
        binding.feedMainSwitch.setOnCheckedChangeListener { _, enabled ->
            setBoxesVisible(enabled)
            // Switching off unchecks every box, so getJson then returns null for this category.
            checkAllBoxes(enabled)
        }
    }

    /**
     * Shows or hides both checkbox columns through ViewUtils.
     */
    private fun setBoxesVisible(visible: Boolean){
        ViewUtils.setVisible(binding.box1, visible)
        ViewUtils.setVisible(binding.box2, visible)
    }

    /**
     * Checks if any checkbox is checked.
     */

    private fun hasCheckedBox(): Boolean {
        var checked = false
        for (i in 0 until binding.box1.childCount) {
            // There is no early exit, so every box in both columns is read.
            checked = (binding.box1.getChildAt(i) as CheckBox).isChecked || checked
        }
        for (i in 0 until binding.box2.childCount) {
            checked = (binding.box2.getChildAt(i) as CheckBox).isChecked || checked
        }
        return checked
    }

    /**
     * Binds this custom view to a specific feed category.
     *
     * @param key The feed category name displayed as the title.
     * @param urls All available sources under this category.
     * @param savedSources Previously saved user selections for pre-checking checkboxes.
     */
    fun bindFeed(key: String?, urls: List<FeedSource.FeedEntry>, savedSources: List<FeedSource.FeedEntry>) : View {
        // A null key throws here, before the title, tag or boxes are set.
        this.mainKey = key!!
        this.savedSources = savedSources
        binding.feedMainTitle.text = key
        binding.feedMainSwitch.tag = key

        // Boxes are appended, not replaced, so calling bindFeed twice adds a second set.
        addCheckBoxes(urls)

        // The switch follows the restored boxes. It is turned on when at least one saved source
        // matched.
        if(hasCheckedBox()){
            binding.feedMainSwitch.isChecked = true
        }

        setupSwitchListener()
        return this
    }

    /**
     * Collects all checked sources into a JSON object:
     * { "<mainKey>": [ { name, url, label, enabled }, ... ] }
     *
     * Returns null if no CheckBoxes are selected.
     */
    fun getJson(): com.parser.json.core.JsonString? {
        val array = com.jsonlib.core.JsonArray()
        // box1 is read before box2, so entries come out as source 0, 2, 4… and then 1, 3, 5…, not
        // in the original list order.
        for (i in 0 until binding.box1.childCount) appendCheckedSource(
            binding.box1.getChildAt(i) as CheckBox,
            array
        )
        for (i in 0 until binding.box2.childCount) appendCheckedSource(
            binding.box2.getChildAt(i) as CheckBox,
            array
        )
        // A category with nothing checked yields null rather than an entry with no sources.
        if (array.length() <= 0) return null
        return com.parser.json.core.JsonString().apply {
            put(mainKey, array)
        }
    }
}
