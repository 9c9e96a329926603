/*
 * Builds Paging 3 sources that load numbered pages from the site client for one content type. The
 * source from create picks the endpoint by type. It turns the response into a page with previous
 * and next keys, and turns any exception into an error result.
 */
package tv.vhx.tv.itemsgrid

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

/** Paging sources over the items of a collection, of a product, or of a metadata search. */
class ItemsPagingSourceFactory(
    private val type: ContentType,
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient,
) {

    /**
     * Which endpoint to page: a collection by id with an optional sort, a product by id, or a
     * metadata search by key and value.
     */
    sealed class ContentType {
        class Collection(val id: Long, val sort: String? = null) : ContentType()
        class Product(val id: Long) : ContentType()
        class MetadataSearch(val queryKey: String, val queryValue: String) : ContentType()

        companion object {
            /** The items inside the item: a product's, else a collection's. */
            fun from(itemContext: ItemContext<*>): ContentType =
                (itemContext.item as? OTTProduct)?.let { Product(it.id) } ?: Collection(itemContext.item.id)
        }
    }

    /** Pages are numbered from 1; a load size of 0 asks for the default page size. */
    fun create(): PagingSource<Int, Item> = object : PagingSource<Int, Item>() {

        // With no refresh key, a refresh starts again from page 1.
        override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
            val page = params.key ?: 1
            val perPage = params.loadSize.takeIf { it > 0 } ?: AccessApiClient.DEFAULT_ITEMS_PER_PAGE
            return try {
                val result: ItemsPage<out Item> = when (type) {
                    is ContentType.Collection -> siteApiClient.collection(type.id).items(page, perPage, true, type.sort).awaitFirst()
                    is ContentType.Product -> siteApiClient.product(type.id).items(page, perPage).await()
                    is ContentType.MetadataSearch ->
                        siteApiClient.metadataSearch(type.queryKey, type.queryValue, page, perPage).await()
                }
                // Page 3 with more to come gives keys 2 and 4. Page 1 gives no previous key, and a
                // last page gives no next key.
                LoadResult.Page(result.items, if (page > 1) page - 1 else null, if (result.pagination.hasNextPage) page + 1 else null)
            } catch (e: Exception) {
                // The paging library reports this as a load error rather than the call throwing.
                LoadResult.Error(e)
            }
        }
    }
}
