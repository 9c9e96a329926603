package tv.vhx.tv.details

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.VideoMetadata
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitFirst
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.details.data.TvSeriesRowsPagingSource
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.tv.row.LatestLiveEventVideoRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.action.CallToAction

/** The TV details of an item: the item loaded afresh, its buttons, my-list state, the rows below and the live state. */
class TvItemDetailsViewModel(itemContext: ItemContext<*>) : ViewModel() {

    /** The live state of a live event's latest video. */
    data class LatestVideoLiveStatus(val latestVideoId: Long, val liveStatus: LiveStatus)

    data class TvItemDetailsViewState(
        val itemContext: ItemContext<*>?,
        val ctaList: List<CallToAction>? = null,
        val isOnMyList: Boolean = false,
        val latestVideoLiveStatus: LatestVideoLiveStatus? = null,
        val isLoadingItem: Boolean = true,
        val error: Throwable? = null,
    ) {
        val item: Item? get() = itemContext?.item
        val contextParent: ContextParent? get() = itemContext?.parent

        /** The item has loaded: what the screen does on resume waits for this. */
        fun onResumeState() = !isLoadingItem && item != null
    }

    class Factory(private val itemContext: ItemContext<*>) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemDetailsViewModel(itemContext) as T
    }

    private val siteApiClient = BrandInteractor.siteApiClient
    private val state = MutableStateFlow(TvItemDetailsViewState(itemContext))
    private var liveCheck: Job? = null

    val itemViewState: StateFlow<TvItemDetailsViewState> = state

    /** The header row; the same row for the screen's life, its item replaced on each load. */
    val itemDetailsOverviewRow = ItemDetailsOverviewRow(itemContext.item)

    /** The rows below the header: a series' seasons page by page, a live event's latest video, else none. */
    val rows: Flow<PagingData<Any>> = rowsOf(itemContext).cachedIn(viewModelScope)

    init {
        loadItem()
    }

    /** Loads the item afresh, then its buttons and my-list state; a failure is the state's error. */
    fun loadItem() {
        state.update { it.copy(isLoadingItem = true, error = null) }
        viewModelScope.launch {
            try {
                val item = fetch(state.value.item ?: return@launch)
                itemDetailsOverviewRow.item = item
                state.update { it.copy(itemContext = ItemContext(item, it.contextParent), isLoadingItem = false) }
                loadCtasAndMyListStatus()
            } catch (e: Exception) {
                state.update { it.copy(isLoadingItem = false, error = e) }
            }
        }
    }

    /** A failed look-up leaves no buttons; my list counts only for a signed-in viewer. */
    fun loadCtasAndMyListStatus() {
        val itemContext = state.value.itemContext ?: return
        viewModelScope.launch {
            val ctas = runCatching { CallToActionFactory.create(itemContext) }.getOrDefault(emptyList())
            val onList = runCatching { UserController.withMyListManager { it.contains(itemContext.item) }?.await() }.getOrNull() == true
            state.update { it.copy(ctaList = ctas, isOnMyList = onList) }
        }
    }

    /** Adds the item to my list or takes it off, through the API; the state follows once the server has it. */
    fun toggleMyList() {
        val current = state.value
        val item = current.item ?: return
        val api = RestClient.apiServices
        viewModelScope.launch {
            runCatching { (if (current.isOnMyList) api.removeFromMyList(item.id) else api.addToMyList(item.id)).await() }
                .onSuccess { state.update { it.copy(isOnMyList = !current.isOnMyList) } }
        }
    }

    /** The metadata of the video's collection (its series or film), for the metadata dialog; none for other items. */
    fun loadParentMetaData(callback: (VideoMetadata?, Throwable?) -> Unit) {
        val parentId = (state.value.item as? OttVideo)?.canonicalCollectionId ?: return callback(null, null)
        viewModelScope.launch {
            runCatching { siteApiClient.collection(parentId).get().await() }
                .onSuccess { callback(it.metadata, null) }
                .onFailure { callback(null, it) }
        }
    }

    /** While shown, a live event's status is asked again every [LIVE_CHECK_INTERVAL] ms. */
    fun startLiveCheck() {
        val event = state.value.item as? LiveEvent ?: return
        if (liveCheck?.isActive == true) return
        liveCheck = viewModelScope.launch {
            while (isActive) {
                runCatching { siteApiClient.liveEvent(event.id).get(FetchPriorityStrategy.REMOTE).awaitFirst() }.getOrNull()?.let { live ->
                    val videoId = live.latestVideoId ?: return@let
                    state.update { it.copy(latestVideoLiveStatus = LatestVideoLiveStatus(videoId, live.liveStatus ?: LiveStatus.NONE)) }
                }
                delay(LIVE_CHECK_INTERVAL)
            }
        }
    }

    fun stopLiveCheck() {
        liveCheck?.cancel()
    }

    private suspend fun fetch(item: Item): Item = when (item) {
        is Collection -> siteApiClient.collection(item.id).get().await()
        is OTTProduct -> siteApiClient.product(item.id).get().await()
        is LiveEvent -> siteApiClient.liveEvent(item.id).get(FetchPriorityStrategy.REMOTE).awaitFirst()
        else -> siteApiClient.video(item.id).get().await()
    }

    private fun rowsOf(itemContext: ItemContext<*>): Flow<PagingData<Any>> = when (val item = itemContext.item) {
        is Collection -> if (item.type != CollectionType.SERIES) flowOf(PagingData.empty()) else
            Pager(PagingConfig(pageSize = SEASONS_PAGE_SIZE, enablePlaceholders = false)) { TvSeriesRowsPagingSource(item, viewModelScope) }
                .flow.map { page -> page.map<Row, Any> { row -> row.also(::preload) } }
        is LiveEvent -> flow {
            emit(item.latestVideoId?.let { videoId -> runCatching { siteApiClient.video(videoId).get().await() }.getOrNull() }?.let { video ->
                val adapter = ItemsRowAdapter(CardPresenter.getInstance())
                adapter.setItems(listOf(CardPresenter.CardItem.Item(ItemContext(video, ContextParent.from(itemContext)))))
                PagingData.from(listOf<Any>(LatestLiveEventVideoRow(HeaderItem(video.title), adapter)))
            } ?: PagingData.empty())
        }
        else -> flowOf(PagingData.empty())
    }

    private var preloadedRows = 0

    /** The first rows, those on screen at first, load their cards; the fragment loads the next as the viewer moves down. */
    private fun preload(row: Row) {
        if (row is CollectionItemsListRow && preloadedRows++ < PRELOADED_ROWS) row.collectionItemsSource.load()
    }

    companion object {
        private const val PRELOADED_ROWS = 6
        private const val SEASONS_PAGE_SIZE = 10
        private const val LIVE_CHECK_INTERVAL = 30_000L
    }
}
