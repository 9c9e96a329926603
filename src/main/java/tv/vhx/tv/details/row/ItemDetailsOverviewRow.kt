/*
 * Extends DetailsOverviewRow to hold the header's item and its action buttons. updateActions
 * rebuilds the whole button list from the calls to action and the item's kind. updateWatchLive
 * only adds or removes one Watch live button at the front and leaves the other buttons as they
 * are. Each button is an ItemAction, and its id and its label come from the same string resource.
 */
package tv.vhx.tv.details.row

import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/** The details header: the item, described by the description presenter, and its buttons. */
class ItemDetailsOverviewRow(item: Item) : DetailsOverviewRow(item) {

    /**
     * The label resource is both the Action id (as a Long) and, resolved through the application,
     * the text shown. Two buttons with the same label therefore share an id.
     */
    sealed class ItemAction(label: Int) : Action(label.toLong(), VHXApplication.getString(label)) {

        /**
         * Wraps a call to action, and labelOf picks the label from the call's type.
         */
        class TvCallToAction(val callToAction: CallToAction) : ItemAction(labelOf(callToAction))

        class StartOver(val itemContext: ItemContext<OttVideo>) : ItemAction(R.string.tv_details_start_over)

        class Trailer : ItemAction(R.string.tv_details_trailer)

        /**
         * The label shows what a click will do: remove when the item is on the list, add
         * otherwise.
         */
        class MyList(isOnMyList: Boolean) :
            ItemAction(if (isOnMyList) R.string.general_actions_remove_from_my_list_button else R.string.general_actions_add_to_my_list_button)

        class Metadata : ItemAction(R.string.tv_details_metadata)
    }

    /**
     * The calls to action, then Start over beside Resume, the trailer of a collection or product that has one, My list
     * for a signed-in viewer, and Metadata when the item has some to search by.
     */
    @Suppress("UNCHECKED_CAST")
    fun updateActions(ctaList: List<CallToAction>, isOnMyList: Boolean) {
        // The parent class types the row's item as Any. This cast holds only while Items are the
        // only things set as the item.
        val item = item as Item
        // listOfNotNull drops each extra button whose condition fails. For example, a collection
        // with one ResumeWatching call, no trailer, no metadata and a null result from
        // withMyListManager gives [Resume, Start over]. Only the first ResumeWatching gets a Start
        // over button. The null diff callback replaces all buttons at once.
        val actions = ctaList.map { ItemAction.TvCallToAction(it) } + listOfNotNull(
            ctaList.filterIsInstance<CallToAction.ResumeWatching>().firstOrNull()
                ?.let { ItemAction.StartOver(it.itemContext as ItemContext<OttVideo>) },
            ItemAction.Trailer().takeIf { (item as? Collection)?.trailerId != null || (item as? OTTProduct)?.trailerVideoId != null },
            UserController.withMyListManager { ItemAction.MyList(isOnMyList) },
            ItemAction.Metadata().takeIf { (item as? MetadataHolder)?.hasInteractiveMetadata == true },
        )
        (actionsAdapter as ArrayObjectAdapter).setItems(actions, null)
    }

    /** The live video's Watch live button comes first while it is live, and goes when it ends. */
    @Suppress("UNCHECKED_CAST")
    fun updateWatchLive(itemContext: ItemContext<Item>, isLive: Boolean) {
        val adapter = actionsAdapter as ArrayObjectAdapter
        // Finds the position of the first Watch live button, or null if there is none.
        val index = (0 until adapter.size()).firstOrNull { ((adapter[it] as? ItemAction.TvCallToAction)?.callToAction is CallToAction.WatchLive) }
        // Acts only on a change. Live with no button adds one at position 0, and not live with a
        // button removes it. Any other pair does nothing, so repeating a call with the same state
        // changes nothing.
        if (isLive && index == null) {
            adapter.add(0, ItemAction.TvCallToAction(CallToAction.WatchLive(itemContext as ItemContext<OttVideo>)))
        } else if (!isLive && index != null) {
            adapter.removeItems(index, 1)
        }
    }

    private companion object {
        /**
         * The when has no else branch, so every CallToAction subtype needs a label here, or the
         * code does not compile.
         */
        fun labelOf(callToAction: CallToAction) = when (callToAction) {
            is CallToAction.Authenticate -> R.string.tv_details_sign_up
            is CallToAction.Subscribe -> R.string.tv_details_subscribe
            is CallToAction.ResumeWatching -> R.string.tv_details_resume
            is CallToAction.StartWatching -> R.string.start_watching
            is CallToAction.WatchLive -> R.string.tv_details_watch_live
            is CallToAction.Purchase -> R.string.tv_details_buy_or_rent
            is CallToAction.SetReminder -> R.string.browse_featured_remind_me_button
            is CallToAction.HowToWatch -> R.string.tv_details_how_to_watch
            is CallToAction.PreOrdered -> R.string.tv_details_pre_ordered
        }
    }
}
