package tv.vhx.tv.row

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.tv.adapter.ItemsRowAdapter

/** A row of a collection's items; its cards are what [collectionItemsSource] has loaded. */
open class CollectionItemsListRow(
    val collection: Collection,
    header: HeaderItem,
    adapter: ItemsRowAdapter,
    val collectionItemsSource: CollectionItemsSource,
) : ListRow(header.id, header, adapter) {

    init {
        collectionItemsSource.onItemsChanged = adapter::setItems
    }

    companion object {
        /** Rows of the same collection are the same row; its contents change only with a new row. */
        val diffCallback = object : DiffCallback<CollectionItemsListRow>() {
            override fun areItemsTheSame(oldItem: CollectionItemsListRow, newItem: CollectionItemsListRow) =
                oldItem.collection.id == newItem.collection.id

            override fun areContentsTheSame(oldItem: CollectionItemsListRow, newItem: CollectionItemsListRow) = oldItem === newItem
        }
    }
}
