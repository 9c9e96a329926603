package tv.vhx.tv.details

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Row

/** Rows of one kind and id are the same row; a row's contents change only with a new row. */
class ItemDiffCallback : DiffCallback<Row>() {
    override fun areItemsTheSame(oldItem: Row, newItem: Row) = oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Row, newItem: Row) = oldItem === newItem
}
