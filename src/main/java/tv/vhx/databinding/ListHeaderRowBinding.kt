/*
 * Holds the select and sort buttons of a list header row.
 */
package tv.vhx.databinding

import android.view.View
import android.widget.TextView
import tv.vhx.R

/** The views of layout list_header_row. */
class ListHeaderRowBinding(val root: View, val listSelectButton: TextView, val listSortButton: View) {
    companion object {
        fun bind(view: View) = ListHeaderRowBinding(view, view.findViewById(R.id.list_select_button)!!, view.findViewById(R.id.list_sort_button)!!)
    }
}
