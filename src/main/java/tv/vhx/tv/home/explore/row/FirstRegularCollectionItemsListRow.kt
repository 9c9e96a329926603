/*
 * Declares a collection row whose nested header presenter pads the top of each header view it
 * creates, so the first regular row's header sits a fixed gap below the featured row.
 */
package tv.vhx.tv.home.explore.row

import android.view.ViewGroup
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.row.CollectionItemsListRow

/** The first row after the featured one; its header keeps a gap above it. */
class FirstRegularCollectionItemsListRow(
    collection: Collection,
    header: HeaderItem,
    adapter: ItemsRowAdapter,
    collectionItemsSource: CollectionItemsSource,
) : CollectionItemsListRow(collection, header, adapter, collectionItemsSource) {

    object HeaderPresenter : RowHeaderPresenter() {
        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder = super.onCreateViewHolder(parent).also {
            // Only the top padding is set, from the first_regular_row_gap dimension; left, right
            // and bottom become 0.
            it.view.setPadding(0, parent.resources.getDimensionPixelSize(R.dimen.first_regular_row_gap), 0, 0)
        }
    }
}
