package ca.torvotix.feeds.delegates

import android.content.Context
import android.content.SharedPreferences
import ca.torvotix.feeds.item.FeedSource
import ca.torvotix.naitmobileprod.Main

class FeedStorage(private val context: Context) {
    /**
     * All keys live in the "public_tab" preferences file in private mode.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PUBLIC_TAB, Context.MODE_PRIVATE)

    /**
     * Retrieves the stored feed configuration as a raw JSON string.
     * This includes all feed categories and their enabled sources.
     * If no data has been saved yet, returns an empty JSON array as a fallback.
     */
    private fun readData(): String? = preferences.getString("DATA", "[]")

    /**
     * Clears any previously saved feed configuration data
     * by storing an empty string in SharedPreferences.
     */
    private fun clearData() {
        // This stores "" rather than "[]". saveConfiguration overwrites the key immediately
        // afterwards.
        preferences.edit().putString("DATA", "").apply()
    }

    /**
     * Saves the entire feed configuration JSON to storage.
     * This includes all categories and their selected sources.
     * Before overwriting, it clears any previous data.
     */
    fun saveConfiguration(configuration: com.jsonlib.core.JsonArray) {
        // These are two separate edits to the same key, and the later one wins, so "DATA" ends up
        // holding the new configuration.
        clearData()
        preferences.edit().putString("DATA", configuration.toString()).apply()
    }

    /**
     * Saves the persistent "IS_CONFIGURED" flag to storage.
     */
    fun setConfigured(isConfigured: Boolean) {
        preferences.edit().putBoolean("IS_CONFIGURED", isConfigured).apply()
    }

    /**
     * Retrieves the persistent "IS_CONFIGURED" flag from storage.
     * Returns false if no value is stored.
     */
    fun isConfigured(): Boolean {
        return preferences.getBoolean("IS_CONFIGURED", false)
    }

    /**
     * Parses the saved feed configuration and converts it into a flat list of SingleFeed objects.
     * Only feeds that are marked as `enabled` will be included in the result.
     */
    fun loadFeedSources(): List<FeedSource.FeedEntry> {
        val sourcesList = mutableListOf<FeedSource.FeedEntry>()
        val jsonString = readData()
        // When nothing has been stored, readData supplies "[]".
        val jsonArray = com.jsonlib.core.JsonArray(jsonString)

        for (i in 0 until jsonArray.length()) {
            val section = jsonArray.getObject(i)
            val keys = section.keys()
            while (keys.hasMoreElements()) {
                // Each key of a section is used as the category name for all of its items.
                val category = keys.nextElement().toString()
                val items = section.getJsonArray(category)

                // Each item — SingleFeed
                for (j in 0 until items.length()) {
                    val feed = items.getObject(j)
                    // Items whose "enabled" is false are left out, so the result never contains a
                    // disabled source.
                    if (feed.getBoolean("enabled")) {
                        sourcesList.add(
                            FeedSource.FeedEntry(
                                category,
                                feed.getString("name"),
                                feed.getString("url"),
                                feed.getString("label"),
                                feed.getBoolean("enabled"),
                            )
                        )
                    }
                }
            }
        }

        return sourcesList
    }

    /**
     * Resets the user's feed filtering configuration.
     * - Clears all saved feed source selections.
     * - Sets the "IS_CONFIGURED" flag to false.
     * - Notifies the application that the configuration was reset.
     */
    fun reset(){
        // This writes the same "[]" that readData falls back to. The application context must be
        // Main; otherwise the cast throws after both writes are already applied.
        preferences.edit().putString("DATA", "[]").apply()
        preferences.edit().putBoolean("IS_CONFIGURED", false).apply()
        (context.applicationContext as Main).onFeedConfigurationReset()
    }

    companion object {
        private const val PUBLIC_TAB = "public_tab"
    }
}
