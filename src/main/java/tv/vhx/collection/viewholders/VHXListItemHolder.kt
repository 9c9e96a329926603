/*
 * Fills one list row from an ItemContext and reports row and options clicks to the `onAction`
 * callback that the adapter passes in. The subtitle depends on the item's kind: a video's
 * duration, a series' season count, or any other collection's item count. The options button is
 * shown only when ItemActionsController offers at least one action for the item.
 */
package tv.vhx.collection.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.getFormattedSeasonsText
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.onClick
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.LabelsBuilder
import tv.vhx.util.imaging.ImageHelper

/** A row of an items list: thumbnail, title, length or size, and the options button when the item has actions. */
class VHXListItemHolder(view: View, private val onAction: (ListItemAction) -> Unit = {}) : RecyclerView.ViewHolder(view) {

    // Each action carries the ItemContext that was bound, so the receiver knows which row was
    // tapped.
    sealed class ListItemAction(val itemContext: ItemContext<*>) {
        class Selected(itemContext: ItemContext<*>) : ListItemAction(itemContext)
        class OptionsSelected(itemContext: ItemContext<*>) : ListItemAction(itemContext)
    }

    // The layout must contain all four ids; a missing one makes `!!` throw when the holder is
    // constructed.
    private val thumbnail: ImageView = view.findViewById(R.id.collection_item_thumb)!!
    private val title: TextView = view.findViewById(R.id.collection_item_title)!!
    private val subtitle: TextView = view.findViewById(R.id.collection_item_subtitle)!!
    private val options: View = view.findViewById(R.id.collection_item_options)!!

    fun bind(itemContext: ItemContext<*>) {
        val item = itemContext.item
        ImageHelper.load(thumbnail, item.listThumbnailOrBlank)
        title.text = item.title
        // A series must be tested before the general collection case, which would otherwise catch
        // it; any other item gets null, which clears text left from an earlier bind of this
        // recycled holder.
        subtitle.text = when {
            item is OttVideo -> item.duration.getFormattedSuffixed()
            item is Collection && item.type == CollectionType.SERIES -> item.getFormattedSeasonsText()
            item is Collection -> LabelsBuilder.Items.build(item.itemsCount)
            else -> null
        }
        // Uses the same action list the options menu offers, so the button never opens an empty
        // menu.
        options.isVisible = ItemActionsController.getUnlockedActions(itemContext).isNotEmpty()
        // Listeners are set again on every bind so that they capture the current ItemContext, not
        // the one bound before the holder was recycled.
        itemView.onClick { onAction(ListItemAction.Selected(itemContext)) }
        options.onClick { onAction(ListItemAction.OptionsSelected(itemContext)) }
    }
}
