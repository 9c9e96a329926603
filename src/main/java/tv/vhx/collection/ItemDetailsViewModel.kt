/*
 * Builds the state of an item details screen. On creation it rebuilds the screen's arguments from
 * the SavedStateHandle, loads the item on the IO dispatcher and, for a series, reads the
 * collections among its first 50 items as seasons. state, the sign-in LiveData and the saved
 * season id feed rows. listItems puts the collection, season or product to list into listed, and
 * items turns that into a paged flow. A video gets Start watching and comment rows and no list.
 * Until the screen calls setUiActions, navigation, dialogs and errors are dropped.
 */
package tv.vhx.collection

import androidx.lifecycle.asFlow
import kotlinx.coroutines.flow.combine
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServices
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.ItemDetailsFragment.Companion.ITEM_ID_EXTRA
import tv.vhx.collection.ItemDetailsFragment.Companion.SELECTED_SEASON_EXTRA
import tv.vhx.comment.CommentBox
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.description.CollapsedTextView
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsListView.Row
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.ui.label.LabelsBuilder

/** Loads the item of an item details screen, the seasons of a series and the items listed; the screen acts through [UiActions]. */
@OptIn(ExperimentalCoroutinesApi::class)
class ItemDetailsViewModel(private val handle: SavedStateHandle, forceHideDetails: Boolean) : ViewModel() {

    /**
     * Every call goes through the nullable uiActions, so nothing happens while no screen is
     * attached.
     */
    interface UiActions {
        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun showErrorMessage(error: Exception)
        fun setReminder(itemContext: ItemContext<*>)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
    }

    /**
     * comment is the text being posted; it is kept after a failed post and cleared after a
     * successful one.
     */
    data class State(
        val itemContext: ItemContext<*>? = null,
        val seasons: List<Collection> = emptyList(),
        val isDescriptionExpanded: Boolean = false,
        val comment: String = "",
        val isPostingComment: Boolean = false,
    )

    /** The screen's arguments come in through the saved state. */
    class Factory(private val forceHideDetails: Boolean) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: the factory returns an ItemDetailsViewModel whatever modelClass
         * asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            ItemDetailsViewModel(extras.createSavedStateHandle(), forceHideDetails) as T
    }

    private val siteApiClient = BrandInteractor.siteApiClient
    private val itemRouter = ItemRouter(Screen.COLLECTION_DETAIL)
    private var uiActions: UiActions? = null
    /**
     * The continuation from a RequestPermission action; grantCommentPermission runs it at most
     * once.
     */
    private var onCommentPermissionGranted: (() -> Unit)? = null
    private val state = MutableStateFlow(State())

    /** The collection or season whose items are listed, in the order asked for. */
    private val listed = MutableStateFlow<Pair<ItemContext<*>, SortItemsDialogFactory.Ordering>?>(null)

    val itemDetailsViewState: StateFlow<State> = state

    /** Without details (a category's grid) the screen shows its items alone. */
    val includeDetailsSection = !forceHideDetails

    /**
     * Setting this lists again at once. Before the item has loaded, listItems returns without
     * effect, and init applies the ordering later.
     */
    var currentOrdering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            field = value
            listItems()
        }

    /** The rows above the items: header, description, Start watching and the list header; signing in or out, or picking a season, renders them again. */
    val rows: Flow<List<Row>> =
        combine(state, AccessApiClient.authenticatedLiveData.asFlow(), handle.getStateFlow<Long?>(SELECTED_SEASON_EXTRA, null)) { s, _, _ -> rowsOf(s) }

    /**
     * flatMapLatest drops the previous pager on each new (parent, ordering) and starts again from
     * the first page. cachedIn keeps the latest paging data for new collectors while
     * viewModelScope lives. A product's list ignores the ordering, because ContentType.Product
     * takes only the id.
     */
    val items: Flow<PagingData<ItemContext<*>>> = listed.filterNotNull().flatMapLatest { (parent, ordering) ->
        val type = when (val item = parent.item) {
            is OTTProduct -> ItemsPagingSourceFactory.ContentType.Product(item.id)
            else -> ItemsPagingSourceFactory.ContentType.Collection(item.id, ordering.sort)
        }
        val itemsParent = ContextParent.from(parent)
        // Both the page size and the first load are DEFAULT_ITEMS_PER_PAGE (20).
        Pager(PagingConfig(AccessApiClient.DEFAULT_ITEMS_PER_PAGE, initialLoadSize = AccessApiClient.DEFAULT_ITEMS_PER_PAGE)) {
            // A fresh paging source is built each time the Pager asks, for example after a
            // refresh, because a PagingSource cannot be reused once it is invalidated.
            ItemsPagingSourceFactory(type, siteApiClient).create()
        }.flow.map { page -> page.map<Item, ItemContext<*>> { ItemContext(it, itemsParent) } }
    }.cachedIn(viewModelScope)

    init {
        viewModelScope.launch {
            try {
                // Every saved key goes back into a Bundle, so the helper reads the same arguments
                // the fragment was given. The work runs on Dispatchers.IO.
                val itemContext = withContext(Dispatchers.IO) {
                    val args = bundleOf(*handle.keys().map { it to handle.get<Any>(it) }.toTypedArray())
                    FragmentBundleHelper.getTypedItemContext(args, ITEM_ID_EXTRA, siteApiClient)
                } ?: throw IllegalStateException("Could not load the item")
                val series = (itemContext.item as? Collection)?.takeIf { it.type == CollectionType.SERIES }
                // Only the first page of up to 50 items is read, and entries that are not
                // collections are dropped. For a non-series this is null and becomes an empty
                // list.
                val seasons = series?.let { siteApiClient.collection(it.id).items(1, 50, true).awaitFirst().items.filterIsInstance<Collection>() }
                state.update { it.copy(itemContext = itemContext, seasons = seasons.orEmpty()) }
                // Must follow the state update, because listItems reads state.value and returns
                // while itemContext is null.
                listItems()
            } catch (e: Exception) {
                // If no UiActions is set yet, the error is lost.
                uiActions?.showErrorMessage(e)
            }
        }
    }

    fun setUiActions(actions: UiActions?) {
        uiActions = actions
    }

    fun setSelectedSeasonId(id: Long) {
        // Storing the id in the handle keeps it across process recreation. It also emits into the
        // season flow that rows combines, so the rows are built again.
        handle[SELECTED_SEASON_EXTRA] = id
        listItems()
    }

    fun onItemsListAction(action: ItemsListAction) {
        uiActions?.onItemsListAction(action)
    }

    /**
     * Falls back to the first season when no id is saved or none matches. With seasons 10 and 11
     * and a saved 99, this gives season 10. For a non-series it gives null.
     */
    private fun selectedSeason(state: State): Collection? =
        state.seasons.firstOrNull { it.id == handle.get<Long>(SELECTED_SEASON_EXTRA) } ?: state.seasons.firstOrNull()

    private fun listItems() {
        val s = state.value
        // A video lists nothing.
        val itemContext = s.itemContext?.takeUnless { it.item is OttVideo } ?: return
        // Lists the selected season, with the series as its parent, or else the item itself,
        // paired with the current ordering.
        listed.value = (selectedSeason(s)?.let { ItemContext(it, ContextParent.from(itemContext)) } ?: itemContext) to currentOrdering
    }

    private fun rowsOf(s: State): List<Row> {
        // No rows until the item has loaded, and none when details are hidden (a category's grid).
        val itemContext = s.itemContext?.takeIf { includeDetailsSection } ?: return emptyList()
        val item = itemContext.item
        val season = selectedSeason(s)
        return listOfNotNull(
            Row.Header(ItemHeaderViewStateFactory.from(itemContext) { onHeaderAction(itemContext, it) }),
            Row.Description(CollapsedTextView.State(item.description.orEmpty(), s.isDescriptionExpanded, onClickListener = {
                state.update { it.copy(isDescriptionExpanded = !it.isDescriptionExpanded) }
            })),
            (item as? OttVideo)?.let { Row.StartWatching { uiActions?.navigateTo(NavigationTarget.Player(itemContext)) } },
            (item as? OttVideo)?.let { video ->
                val box = CommentBox.State(text = s.comment, hasPermissionToComment = VHXApplication.preferences.isLoggedIn, isPosting = s.isPostingComment) {
                    // Every action of the box is tied to this video's id.
                    onCommentAction(video.id, it)
                }
                // grantCommentPermission is handed to the row to call once signing in is done.
                Row.Comments(box, ::grantCommentPermission)
            },
            when {
                // A video has no list header.
                item is OttVideo -> null
                // A series shows the selected season's header, and switching seasons is offered
                // only when there is more than one. Other items show a sort header counting the
                // Collection's or OTTProduct's items, or 0 for anything else.
                season != null -> ItemsListHeader.SelectionListHeader(season.title.orEmpty(), s.seasons.size > 1, ItemContext(season, ContextParent.from(itemContext)))
                else -> ItemsListHeader.SortListHeader(LabelsBuilder.Items.build((item as? Collection)?.itemsCount ?: (item as? OTTProduct)?.itemsCount ?: 0))
            }?.let(Row::ListHeader),
        )
    }

    /** Posting sends the comment; a viewer without the right to comment signs in first. */
    private fun onCommentAction(videoId: Long, action: CommentBox.CommentBoxAction) {
        when (action) {
            is CommentBox.CommentBoxAction.RequestPermission -> {
                // The box's continuation is kept until the viewer returns signed in.
                onCommentPermissionGranted = action.onPermissionGranted
                uiActions?.navigateTo(NavigationTarget.SignIn)
            }
            is CommentBox.CommentBoxAction.Post -> viewModelScope.launch {
                // The text is kept in state during the post so the box keeps showing it, with
                // isPostingComment set.
                state.update { it.copy(comment = action.content, isPostingComment = true) }
                try {
                    RestClient.apiServices.postComment(videoId, ApiServices.NewComment(action.content)).await()
                    state.update { it.copy(comment = "", isPostingComment = false) }
                } catch (e: Exception) {
                    // On failure the text stays for another try. The exception is only logged; the
                    // screen is not told.
                    state.update { it.copy(isPostingComment = false) }
                    AnalyticsClient.logException(e)
                }
            }
        }
    }

    /** Back from signing in, the comment box goes on where it asked for permission. */
    private fun grantCommentPermission() {
        // Runs only when now signed in, and clears the stored continuation before invoking it, so
        // it runs once. While the viewer is still signed out it is kept.
        if (VHXApplication.preferences.isLoggedIn) onCommentPermissionGranted?.also { onCommentPermissionGranted = null }?.invoke()
    }

    private fun onHeaderAction(itemContext: ItemContext<*>, action: ItemHeaderView.State.Action) {
        when (action) {
            is ItemHeaderView.State.Action.OpenMetadata -> uiActions?.showMetadataSearch(action.metadata)
            is ItemHeaderView.State.Action.ShowActions -> uiActions?.showOptionsDialogForItem(itemContext)
            is ItemHeaderView.State.Action.OpenItem -> viewModelScope.launch {
                try {
                    // A series is always fetched from the network. A live event uses LOCAL, so a
                    // copy already loaded is reused.
                    val item: Item = when (val reference = action.item) {
                        is ItemHeaderView.State.ItemReference.Series -> siteApiClient.collection(reference.id).get().await()
                        is ItemHeaderView.State.ItemReference.LiveEvent ->
                            siteApiClient.liveEvent(reference.id).get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL).singleOrError().await()
                    }
                    // The router built for Screen.COLLECTION_DETAIL picks where the item opens.
                    uiActions?.navigateTo(itemRouter.getTargetFor(ItemContext(item)))
                } catch (e: Exception) {
                    uiActions?.showErrorMessage(e)
                }
            }
        }
    }
}
