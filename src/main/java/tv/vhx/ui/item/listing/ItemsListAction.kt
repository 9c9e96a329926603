package tv.vhx.ui.item.listing

import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader

/** What the viewer did in an items list: on its header, or on one of its items. */
sealed class ItemsListAction {
    class HeaderAction(val header: ItemsListHeader) : ItemsListAction()
    class ListItemAction(val listItemAction: VHXListItemHolder.ListItemAction) : ItemsListAction()
}
