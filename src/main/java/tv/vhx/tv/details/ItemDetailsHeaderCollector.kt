/*
 * Forwards each PagingData to the wrapped collector, first inserting the view model's overview row
 * as a header when that row is non-null.
 */
package tv.vhx.tv.details

import androidx.paging.PagingData
import androidx.paging.insertHeaderItem
import kotlinx.coroutines.flow.FlowCollector

class ItemDetailsHeaderCollector<T>(
    private val collector: FlowCollector<PagingData<Any>>,
    private val model: TvItemDetailsViewModel
) : FlowCollector<PagingData<Any>> {

    override suspend fun emit(value: PagingData<Any>) {
        collector.emit(
            model.itemDetailsOverviewRow?.let { row ->
                value.insertHeaderItem(item = row)
            } ?: value
        )
    }
}
