package tv.vhx.browse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The cards of a collection's row: blank placeholders until the first page loads, then the items
 * loaded so far. Each [load] asks for the next page: [initialPageSize] items first, then pages of
 * [subsequentPageSize].
 */
class CollectionItemsSource(
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    private val collection: Collection,
    private val coroutineScope: CoroutineScope,
    private val initialPageSize: Int,
    private val subsequentPageSize: Int,
) {
    private var loadedItems = emptyList<CardItem>()
    private var loadJob: Job? = null
    private var hasNextPage = true

    var hasOnlyPlaceholders = true
        private set

    val items: List<CardItem>
        get() = if (hasOnlyPlaceholders) List(minOf(collection.itemsCount, initialPageSize)) { CardItem.EmptyItem } else loadedItems

    /** Told the cards whenever they change, and at once when set. */
    var onItemsChanged: ((List<CardItem>) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(items)
        }

    /** Loads the next page, unless one is loading or the last one has come. A failed page can be asked for again. */
    fun load() {
        if (loadJob?.isActive == true || !hasNextPage) return
        loadJob = coroutineScope.launch {
            val pageSize = if (hasOnlyPlaceholders) initialPageSize else subsequentPageSize
            // The page that holds the next item; the items of it already loaded are skipped.
            val page = loadedItems.size / pageSize + 1
            val result = try {
                siteApiClient.collection(collection.id).items(page, pageSize, true).awaitFirst()
            } catch (e: Exception) {
                return@launch
            }
            val parent = ContextParent.from(collection)
            loadedItems = loadedItems + result.items.drop(loadedItems.size - (page - 1) * pageSize)
                .map { CardItem.Item(ItemContext(it, parent)) }
            hasNextPage = result.pagination.hasNextPage
            hasOnlyPlaceholders = false
            onItemsChanged?.invoke(loadedItems)
        }
    }
}
