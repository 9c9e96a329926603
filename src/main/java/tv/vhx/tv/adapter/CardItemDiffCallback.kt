package tv.vhx.tv.adapter

import androidx.leanback.widget.DiffCallback
import tv.vhx.tv.presenter.CardPresenter.CardItem

/** Cards are the same when they show the same item; their contents when the item is the same object. */
object CardItemDiffCallback : DiffCallback<CardItem>() {

    override fun areItemsTheSame(oldItem: CardItem, newItem: CardItem): Boolean = when {
        oldItem is CardItem.Item && newItem is CardItem.Item -> oldItem.itemContext.item.id == newItem.itemContext.item.id
        oldItem is CardItem.ViewAll.Parent && newItem is CardItem.ViewAll.Parent -> oldItem.parent.id == newItem.parent.id
        else -> oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: CardItem, newItem: CardItem): Boolean = oldItem == newItem
}
