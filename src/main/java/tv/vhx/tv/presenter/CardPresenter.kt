package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import tv.vhx.R
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

/** Shows a [CardItem] as an image card with its title, and whether the viewer may watch it. */
class CardPresenter : Presenter() {

    sealed class CardItem {
        data class Item(val itemContext: ItemContext<*>) : CardItem()

        /** A blank card: a placeholder until a row loads, or the only card of an empty row. */
        object EmptyItem : CardItem()

        sealed class ViewAll : CardItem() {
            /** Opens all the items of [parent]. */
            class Parent(val parent: com.vimeo.player.ott.models.Item) : ViewAll()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val res = parent.resources
            setMainImageDimensions(res.getDimensionPixelSize(R.dimen.card_width), res.getDimensionPixelSize(R.dimen.card_height))
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        card.titleText = when (item) {
            is CardItem.Item -> item.itemContext.item.title
            is CardItem.ViewAll -> card.context.getString(R.string.view_all)
            else -> null
        }
        // The access state, redrawn when the unlocked products change.
        card.contentText = if (item is CardItem.Item && !AccessController.canWatch(item.itemContext)) card.context.getString(R.string.card_locked) else null
        // A card without a thumbnail (null) shows the placeholder art.
        val thumbnail = (item as? CardItem.Item)?.itemContext?.item?.thumbnails?.aspectRatio16by9?.source
        Glide.with(card.context).load(thumbnail).placeholder(R.drawable.card_placeholder).fallback(R.drawable.card_placeholder)
            .into(card.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    companion object {
        fun getInstance() = CardPresenter()
    }
}
