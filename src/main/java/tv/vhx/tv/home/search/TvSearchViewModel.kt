/*
 * Runs a site search and publishes the results as leanback rows through a StateFlow. Each search
 * cancels the one before it and fetches up to 50 results from page 1. The results are split into
 * videos with live events, and collections. The counts are recorded and one row is emitted for
 * each non-empty group.
 */
package tv.vhx.tv.home.search

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

/** Searches the site; the results come as one row of videos (live events with them) and one of collections. */
class TvSearchViewModel : ViewModel() {

    data class SearchState(val listRows: List<Row> = emptyList())

    private val _searchState = MutableStateFlow(SearchState())
    val searchState: StateFlow<SearchState> = _searchState

    var videosCount = 0
        private set
    var collectionsCount = 0
        private set

    private var searchJob: Job? = null

    fun search(query: String) {
        AnalyticsClient.searchPerformed(query)
        // Cancelling the earlier job keeps a slower, older response from overwriting newer
        // results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // A failed search shows no results.
            val items = try {
                RestClient.apiServices.search(query, 1, RESULTS_PER_PAGE).await().items
            } catch (e: Exception) {
                emptyList()
            }
            val videos = items.filter { it is OttVideo || it is LiveEvent }
            val collections = items.filterIsInstance<Collection>()
            // The counts are set before the state is emitted; a failed search sets both to 0.
            videosCount = videos.size
            collectionsCount = collections.size
            // With no results both rows are null and the state holds an empty list. With only
            // collections, that row is the only one.
            _searchState.value = SearchState(
                listOfNotNull(
                    row(TvSearchFragment.VIDEOS_ROW, R.string.search_videos_row, videos),
                    row(TvSearchFragment.VIDEOS_ROW + 1, R.string.search_collections_row, collections),
                )
            )
        }
    }

    /**
     * Returns null for an empty list, so listOfNotNull drops the row. Otherwise each item becomes
     * a card in a new adapter, under a header whose id is VIDEOS_ROW or VIDEOS_ROW + 1.
     */
    private fun row(id: Int, title: Int, items: List<Item>): Row? {
        if (items.isEmpty()) return null
        val adapter = ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(items.map { CardPresenter.CardItem.Item(ItemContext(it)) }) }
        return TvSearchFragment.SearchRow(HeaderItem(id.toLong(), VHXApplication.getString(title)), adapter)
    }

    private companion object {
        const val RESULTS_PER_PAGE = 50
    }
}
