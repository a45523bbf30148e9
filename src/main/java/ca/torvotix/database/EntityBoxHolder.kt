/*
 * Gives each subclass the ObjectBox Box for its entity class, cast from the Main context's store.
 */
package ca.torvotix.database

import android.content.Context
import ca.torvotix.naitmobileprod.Main
import io.objectbox.Box

abstract class EntityBoxHolder<EC>(private val context: Context) {
    protected abstract val classToken: Class<EC>

    val box : Box<EC> = (context as Main).objectBox.boxFor(classToken)
}
