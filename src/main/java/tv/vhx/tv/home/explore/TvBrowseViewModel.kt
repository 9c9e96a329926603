/*
 * Fetches every page of browse collections once, when the view model is created, and turns each
 * collection into a card row. Its progress is published as Loading, then Success or Error, through
 * one StateFlow. A second StateFlow drives the live banner: startLiveCheck checks, every 30
 * seconds, each live event behind the cards already loaded. The banner shows when any of those
 * events has started. The check reads the rows from the collections state, so it does nothing
 * until loading succeeds, and stopLiveCheck cancels it.
 */
package tv.vhx.tv.home.explore

import androidx.leanback.widget.HeaderItem
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitFirst
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.home.explore.row.FirstRegularCollectionItemsListRow
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/** The browse screen's data: a row for each of the site's browse collections, and whether a live event is on. */
class TvBrowseViewModel : ViewModel() {

    /**
     * Error keeps the exception thrown by any page fetch or row build. If a later page fails, the
     * pages already fetched are dropped.
     */
    sealed class EverythingCollectionsState {
        object Loading : EverythingCollectionsState()
        class Success(val collectionItems: List<CollectionItemsListRow>) : EverythingCollectionsState()
        class Error(val error: Throwable) : EverythingCollectionsState()
    }

    sealed class OverlayBannerState {
        object Hidden : OverlayBannerState()

        /** A live event among the loaded cards has started. */
        object Showing : OverlayBannerState()
    }

    private val _everythingCollectionsState = MutableStateFlow<EverythingCollectionsState>(EverythingCollectionsState.Loading)
    val everythingCollectionsState: StateFlow<EverythingCollectionsState> = _everythingCollectionsState

    private val _overlayBannerState = MutableStateFlow<OverlayBannerState>(OverlayBannerState.Hidden)
    val overlayBannerState: StateFlow<OverlayBannerState> = _overlayBannerState

    private var liveCheckJob: Job? = null

    init {
        viewModelScope.launch {
            _everythingCollectionsState.value = try {
                EverythingCollectionsState.Success(rows(collections()))
            } catch (e: Exception) {
                EverythingCollectionsState.Error(e)
            }
        }
    }

    /** Every page of the site's browse collections. */
    private suspend fun collections(): List<Collection> {
        val collections = ArrayList<Collection>()
        // Pages count from 1, and the loop keeps asking until the pagination reports no next page.
        // An empty first page still ends the loop after one call.
        var page = 1
        do {
            val result = RestClient.apiServices.browseCollections(page++, COLLECTIONS_PER_PAGE).await()
            collections += result.items
        } while (result.pagination.hasNextPage)
        return collections
    }

    /** One row a collection; the first rows load their items at once, the others as the viewer moves down. */
    private fun rows(collections: List<Collection>): List<CollectionItemsListRow> {
        val presenter = CardPresenter.getInstance()
        // The first non-featured collection gets its own row type. If there is none, every row is
        // a plain CollectionItemsListRow.
        val firstRegular = collections.firstOrNull { !it.isFeatured }
        // After mapping, the first PRELOADED_ROWS rows start loading at once. For example, with 9
        // collections, 6 rows load now.
        return collections.map { collection ->
            val header = HeaderItem(collection.id, collection.title)
            // Each row asks for VIEW_ALL_POSITION items in its first page and one more in each
            // later page, which is 10 and then 11.
            val source = CollectionItemsSource(
                siteApiClient = BrandInteractor.siteApiClient,
                collection = collection,
                coroutineScope = viewModelScope,
                initialPageSize = VIEW_ALL_POSITION,
                subsequentPageSize = VIEW_ALL_POSITION + 1,
            )
            if (collection == firstRegular) {
                FirstRegularCollectionItemsListRow(collection, header, ItemsRowAdapter(presenter), source)
            } else {
                CollectionItemsListRow(collection, header, ItemsRowAdapter(presenter), source)
            }
        }.also { rows -> rows.take(PRELOADED_ROWS).forEach { it.collectionItemsSource.load() } }
    }

    /** Polls the live events of the loaded cards until [stopLiveCheck]. */
    fun startLiveCheck() {
        // Cancels any check already running, so calling this twice still leaves only one check
        // running.
        stopLiveCheck()
        liveCheckJob = viewModelScope.launch {
            // Loops until the job is cancelled, which normally takes effect during the delay
            // between checks.
            while (true) {
                checkLiveEvents()
                delay(LIVE_CHECK_INTERVAL_MS)
            }
        }
    }

    fun stopLiveCheck() {
        liveCheckJob?.cancel()
        liveCheckJob = null
    }

    private suspend fun checkLiveEvents() {
        val rows = (_everythingCollectionsState.value as? EverythingCollectionsState.Success)?.collectionItems ?: return
        // Counts only the cards already loaded into the row adapters. A video card contributes its
        // live event id, videos without one are dropped, and distinct makes each event be asked
        // about once.
        val liveEventIds = rows.flatMap { (it.adapter as ItemsRowAdapter).items }
            .mapNotNull { card ->
                when (val item = (card as? CardPresenter.CardItem.Item)?.itemContext?.item) {
                    is LiveEvent -> item.id
                    is OttVideo -> item.liveEventId
                    else -> null
                }
            }.distinct()
        // any asks about the events one by one and stops at the first one that has started. A
        // failed request counts as not started, so a failure alone never shows the banner.
        val live = liveEventIds.any { id ->
            runCatching {
                BrandInteractor.siteApiClient.liveEvent(id).get(FetchPriorityStrategy.REMOTE).awaitFirst().liveStatus == LiveStatus.STARTED
            }.getOrDefault(false)
        }
        // A check stopped while waiting leaves the banner as it was.
        currentCoroutineContext().ensureActive()
        // Hidden is also set when no loaded card has a live event, so the banner clears once the
        // event ends or such cards are gone.
        _overlayBannerState.value = if (live) OverlayBannerState.Showing else OverlayBannerState.Hidden
    }

    private companion object {
        const val COLLECTIONS_PER_PAGE = 50
        const val VIEW_ALL_POSITION = 10

        /** Rows loaded with the collections; TvBrowseRowsFragment loads those past the rows on screen and the two after them. */
        const val PRELOADED_ROWS = 6
        /**
         * The wait starts after each check ends, so slow lookups make the time between checks
         * longer.
         */
        const val LIVE_CHECK_INTERVAL_MS = 30_000L
    }
}
