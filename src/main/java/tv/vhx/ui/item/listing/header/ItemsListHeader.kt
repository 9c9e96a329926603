package tv.vhx.ui.item.listing.header

import tv.vhx.ui.item.ItemContext

/** The row above a list of items: a season picker (for a series) or the sort button. */
sealed class ItemsListHeader(val title: String) {
    /** [itemContext] is the season shown, with its series as parent. */
    class SelectionListHeader(title: String, val selectionEnabled: Boolean, val itemContext: ItemContext<*>) : ItemsListHeader(title)
    class SortListHeader(title: String) : ItemsListHeader(title)
}
