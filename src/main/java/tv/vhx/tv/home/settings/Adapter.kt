/*
 * An ArrayObjectAdapter with a typed bulk append.
 */
package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** The settings grid's options. */
class Adapter<T>(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /**
     * Inserts the items after the current last one.
     */
    fun addAll(items: Collection<T>) = addAll(size(), items)
}
