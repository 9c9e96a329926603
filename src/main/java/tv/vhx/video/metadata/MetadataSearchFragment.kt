/*
 * Shows a paged list of the items that match one metadata key and value. newInstance puts the key,
 * the value, the opening item's id and its analytics type into the arguments. startObserving
 * builds a Pager from the key and value, and it must run before onViewCreated. onViewCreated sends
 * the screen event, titles the toolbar with the value and binds the list to the flow as it stands
 * at that moment. A tapped row navigates through the hosting activity, and an options tap opens
 * the actions dialog. The dialog's controller is destroyed in onDestroy.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsListView

/** The items that share a metadata value (a genre, a tag, a cast member…), opened from an item's details. */
class MetadataSearchFragment : Fragment(R.layout.fragment_metadata_search) {

    companion object {
        private const val KEY = "MetadataSearchFragment.Key"
        private const val VALUE = "MetadataSearchFragment.Value"
        private const val ITEM_ID = "MetadataSearchFragment.Item.Id"
        private const val ITEM_TYPE = "MetadataSearchFragment.Item.Type"

        /**
         * The item type is stored by its enum name because bundles hold strings. onViewCreated
         * turns it back with valueOf, which throws on a name that no constant has.
         */
        fun newInstance(metadata: SearchableMetadata, itemId: Long, itemType: AnalyticsItemType) = MetadataSearchFragment().apply {
            arguments = bundleOf(KEY to metadata.queryKey, VALUE to metadata.queryValue, ITEM_ID to itemId, ITEM_TYPE to itemType.name)
        }
    }

    /**
     * Stays the empty flow until startObserving replaces it. onViewCreated maps this value once,
     * so any reassignment after the view exists never reaches the list.
     */
    private var results: Flow<PagingData<Item>> = emptyFlow()
    private val itemActionsController = ItemActionsController { Screen.METADATA_SEARCH }

    /** Starts the search the arguments name. */
    fun startObserving() {
        val args = requireArguments()
        val type = ItemsPagingSourceFactory.ContentType.MetadataSearch(args.getString(KEY)!!, args.getString(VALUE)!!)
        // The initial load is set to one page. Without it, Paging's default first load is three
        // pages.
        results = Pager(PagingConfig(AccessApiClient.DEFAULT_ITEMS_PER_PAGE, initialLoadSize = AccessApiClient.DEFAULT_ITEMS_PER_PAGE)) {
            ItemsPagingSourceFactory(type).create()
        }.flow
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        AnalyticsClient.sendScreenEvent(Screen.METADATA_SEARCH, args.getLong(ITEM_ID), AnalyticsItemType.valueOf(args.getString(ITEM_TYPE)!!))
        view.findViewById<Toolbar>(R.id.metadata_search_toolbar)!!.apply {
            title = args.getString(VALUE)
            setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        }
        // Each paged Item is wrapped in an ItemContext before it reaches the list view.
        view.findViewById<ItemsListView>(R.id.metadata_search_results)!!
            .bind(viewLifecycleOwner, flowOf(emptyList()), results.map { page -> page.map { ItemContext(it) } }, ::onAction)
    }

    private fun onAction(action: ItemsListAction) {
        // Any action that is not a ListItemAction is dropped here.
        val itemAction = (action as? ItemsListAction.ListItemAction)?.listItemAction ?: return
        when (itemAction) {
            is VHXListItemHolder.ListItemAction.Selected ->
                (activity as? NavigationController)?.navigateTo(ItemRouter(Screen.METADATA_SEARCH).getTargetFor(itemAction.itemContext))
            is VHXListItemHolder.ListItemAction.OptionsSelected ->
                ItemActionsDialog.showActionsDialog(requireContext(), itemActionsController, itemAction.itemContext)
        }
    }

    override fun onDestroy() {
        itemActionsController.destroy()
        super.onDestroy()
    }
}
