/*
 * Finds the first video to play for an item context. It loads the context's items through a paging
 * source built by ItemsPagingSourceFactory. For a series collection, it picks a season from those
 * items and loads again from that season's context. The result is the first OttVideo found, or
 * null.
 */
package tv.vhx.interactors.collection

import androidx.paging.PagingSource

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo

import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class FirstVideoInteractor(
    private val itemContext: ItemContext<*>,
    private val seasonId: Long? = null,
) {

    suspend fun get(): OttVideo? {
        var items = loadItems(itemContext)
        if (isSeries(itemContext)) {
            val season = getSeason(items)
            // With no season to pick, the list is emptied, so get returns null.
            items = if (season != null) loadItems(season) else emptyList()
        }
        return items.filterIsInstance<OttVideo>().firstOrNull()
    }

    private suspend fun loadItems(itemContext: ItemContext<*>): List<Item> {
        val type = ItemsPagingSourceFactory.ContentType.from(itemContext)
        val source = ItemsPagingSourceFactory(type).create()
        // A single Refresh load with a null key reads only the first page; later pages are never
        // requested.
        val params = PagingSource.LoadParams.Refresh<Int>(
            key = null,
            loadSize = 0,
            placeholdersEnabled = false,
        )
        val result = source.load(params)
        // Error and Invalid results both become an empty list.
        return if (result is PagingSource.LoadResult.Page) {
            result.data
        } else {
            emptyList()
        }
    }

    // Picks the season matching seasonId, falling back to the first item.
    private fun getSeason(items: List<Item>): ItemContext<Item>? {
        val season = when {
            items.any { seasonId != null && it.id == seasonId } -> items.firstOrNull { it.id == seasonId }
            items.isNotEmpty() -> items.first()
            else -> null
        } ?: return null
        // The season's context takes the outer series item as its parent.
        return ItemContext(season, ContextParent.from(itemContext.item))
    }

    /**
     * Only a Collection whose type is SERIES takes the two-step season lookup.
     */
    private fun isSeries(itemContext: ItemContext<*>): Boolean {
        val item = itemContext.item
        return item is Collection && item.type == CollectionType.SERIES
    }
}
