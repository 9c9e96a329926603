/*
 * Builds the TV library screen's rows and publishes them through a StateFlow that the UI reads. A
 * collector started in init calls refresh on each authentication change. refresh cancels the
 * previous load, starts the continue-watching, my-list and purchases requests in parallel, and
 * then assembles the rows in that fixed order. getItemsList turns a page into cards tied to their
 * parent collection, and itemsRowAdapter wraps those cards in one adapter per ListRow.
 */
package tv.vhx.tv.home.library

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvLibraryViewModel : ViewModel() {
    /**
     * Holds the running load so that the next refresh can cancel it before starting its own.
     */
    private var loadListsJob: Job? = null

    private val _libraryScreenState = MutableStateFlow(TvLibraryScreenState())
    val libraryScreenState: StateFlow<TvLibraryScreenState> = _libraryScreenState

    init {
        // Reload the library whenever the authentication state changes.
        viewModelScope.launch {
            // collectLatest restarts on each new value, but refresh does not suspend, so the
            // previous load is cancelled by refresh itself and not by this collector.
            AccessApiClient.authenticatedLiveData.asFlow().collectLatest {
                refresh()
            }
        }
    }

    /**
     * An immutable snapshot. Each update replaces the whole value through copy, so any fields that
     * are not named keep their previous contents.
     */
    data class TvLibraryScreenState(
        val isLoading: Boolean = false,
        val listRows: List<ListRow> = emptyList(),
        val error: Throwable? = null,
    )

    private fun updateTvLibraryScreenState(
        updateFunction: (TvLibraryScreenState) -> TvLibraryScreenState
    ) {
        _libraryScreenState.value = updateFunction(_libraryScreenState.value)
    }

    fun refresh() {
        // When logged out, nothing loads and the state is left untouched.
        if (!VHXApplication.preferences.isLoggedIn) return

        val current = _libraryScreenState.value
        // The spinner shows only when no row has cards. For example, existing rows whose adapters
        // hold 3 and 0 cards stay on screen with isLoading false while the reload runs.
        val hasVisibleContent = current.listRows.any { it.adapter.size() != 0 }
        _libraryScreenState.value = current.copy(isLoading = !hasVisibleContent)

        loadListsJob?.cancel()
        loadListsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val listRows = ArrayList<ListRow>()
                // Because the SupervisorJob is passed in the context, it becomes the parent of the
                // three async calls instead of loadListsJob. One failed request therefore cancels
                // neither the others nor this coroutine. Its exception comes out of await and
                // reaches the catch below.
                val job = SupervisorJob()
                val presenter = CardPresenter.getInstance()

                val continueWatchingDeferred = async(Dispatchers.IO + job) {
                    AccessApiClient.loadContinueWatching()
                }
                val myListDeferred = async(Dispatchers.IO + job) {
                    AccessApiClient.loadMyList()
                }
                val purchasedDeferred = async(Dispatchers.IO + job) {
                    AccessApiClient.loadPurchased(0, AccessApiClient.DEFAULT_ITEMS_PER_PAGE)
                }

                // This row appears only when the resume items are non-empty and the resume manager
                // supplies a collection. The second await returns the same completed result
                // without a new request.
                if (continueWatchingDeferred.await().items.isNotEmpty()) {
                    val resumeCollection = UserController.withResumeManager { it.collection }
                    if (resumeCollection != null) {
                        val header = HeaderItem(resumeCollection.id, resumeCollection.title)
                        val items = getItemsList(resumeCollection, continueWatchingDeferred.await())
                        listRows.add(ListRow(header.id, header, itemsRowAdapter(presenter, items)))
                    }
                }

                val myListCollection = UserController.withMyListManager { it.collection }
                if (myListCollection != null) {
                    val header = HeaderItem(myListCollection.id, myListCollection.title)

                    val myList = myListDeferred.await()
                    val items = ArrayList<CardPresenter.CardItem>()

                    // Unlike the other two rows, My List stays visible when empty and shows a
                    // placeholder card with an explanatory description.
                    if (myList.items.isEmpty()) {
                        header.description = VHXApplication.getString(R.string.library_my_list_empty_state_message_tv_text)
                        items.add(CardPresenter.CardItem.EmptyItem)
                    } else {
                        header.description = null
                        items.addAll(getItemsList(myListCollection, myList))
                    }

                    listRows.add(ListRow(header.id, header, itemsRowAdapter(presenter, items)))
                }

                // Only the first page of purchases is requested, starting at offset 0.
                if (purchasedDeferred.await().items.isNotEmpty()) {
                    val purchasesCollection = UserController.withPurchasesManager { it.collection }
                    if (purchasesCollection != null) {
                        val header = HeaderItem(purchasesCollection.id, purchasesCollection.title)
                        val items = getItemsList(purchasesCollection, purchasedDeferred.await())
                        listRows.add(ListRow(header.id, header, itemsRowAdapter(presenter, items)))
                    }
                }

                // The rows are replaced wholesale, and any earlier error is cleared.
                _libraryScreenState.value = _libraryScreenState.value.copy(
                    isLoading = false,
                    listRows = listRows,
                    error = null
                )
            } catch (e: Exception) {
                // A load cancelled by a newer refresh leaves the state to that one.
                ensureActive()
                // Only show error if no content is visible
                val latest = _libraryScreenState.value
                // Any rows count here, even ones with empty adapters. In that case the state is
                // kept as it was, so the error is not shown.
                val hasContent = latest.listRows.isNotEmpty()

                _libraryScreenState.value = if (hasContent) {
                    latest
                } else {
                    latest.copy(
                        isLoading = false,
                        error = e
                    )
                }
            }
        }
    }

    private fun getItemsList(
        parent: Item,
        itemsPage: ItemsPage<out Item>
    ): List<CardPresenter.CardItem> {
        // Every card carries its parent collection as context.
        val items = itemsPage.items.map {
            CardPresenter.CardItem.Item(
                ItemContext(
                    it,
                    ContextParent.from(parent)
                )
            )
        }

        // The View All card is appended when the total in pagination exceeds 10. A count of 25
        // adds it after the cards, while a count of 10 does not.
        val result = ArrayList<CardPresenter.CardItem>(items)

        // Add 'View All' card if appropriate.
        if (itemsPage.pagination.count > 10) {
            result.add(CardPresenter.CardItem.ViewAll.Parent(parent))
        }

        return result
    }

    private fun itemsRowAdapter(
        presenter: CardPresenter,
        items: List<CardPresenter.CardItem>
    ): ItemsRowAdapter {
        // Each row gets its own adapter that shares the single presenter, and the cards are set
        // once at creation.
        return ItemsRowAdapter(presenter).apply { setItems(items) }
    }
}
