/*
 * Pages a collection's child collections into Leanback rows. Each load fetches one page of the
 * collection's items from the site API and keeps only Collection items. Each kept item becomes a
 * CollectionItemsListRow with its own CollectionItemsSource, and every one of these sources shares
 * the given coroutineScope. viewAllPosition sets both the page size here and the size of each
 * row's first load.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.reactive.awaitFirst

import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

class TvSeriesRowsPagingSource(
    val collection: Collection,
    private val coroutineScope: CoroutineScope,
    private val viewAllPosition: Int = 10,
) : PagingSource<Int, Row>() {

    /**
     * A refresh always restarts from page 1, whatever position the list had reached.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = 1

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> {
        return try {
            // The first load has a null key and maps to page 1; if that page reports a next page,
            // nextKey becomes 2.
            val pageIndex = params.key ?: 1
            val pageRequest = BrandInteractor.siteApiClient
                .collection(collection.id)
                .items(pageIndex, viewAllPosition, true)
                .awaitFirst()
            val nextKey = if (pageRequest.pagination.hasNextPage) pageIndex + 1 else null
            val presenter = CardPresenter.getInstance()
            // Non-collection items are dropped, so a page can yield fewer rows than
            // viewAllPosition, or none.
            val rows = pageRequest.items.filterIsInstance<Collection>()
                .map { collection ->
                    val header = HeaderItem(collection.id, collection.title)
                    // With the default of 10, each row loads 10 items first and 11 on later pages.
                    val dataSource = CollectionItemsSource(
                        siteApiClient = BrandInteractor.siteApiClient,
                        collection = collection,
                        coroutineScope = coroutineScope,
                        initialPageSize = viewAllPosition,
                        subsequentPageSize = viewAllPosition + 1,
                    )
                    CollectionItemsListRow(collection, header, ItemsRowAdapter(presenter), dataSource)
                }
            LoadResult.Page(
                data = rows,
                prevKey = null,
                nextKey = nextKey,
            )
        } catch (exception: Exception) {
            // Any exception from the request or from building the rows is returned as an Error
            // result instead of being thrown.
            LoadResult.Error(exception)
        }
    }
}
