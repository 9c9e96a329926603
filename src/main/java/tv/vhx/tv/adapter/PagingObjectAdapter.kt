package tv.vhx.tv.adapter

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.PresenterSelector
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback

/**
 * The rows of a screen whose rows load their items page by page. Given a [diffCallback], it also shows [PagingData]:
 * its items follow each loaded page, and showing an item near the end asks for the next page.
 */
class PagingObjectAdapter<T : Any>(presenterSelector: PresenterSelector, private val diffCallback: DiffCallback<T>? = null) :
    TypedArrayAdapter<T>(presenterSelector) {

    private val differ by lazy {
        AsyncPagingDataDiffer(object : DiffUtil.ItemCallback<T>() {
            override fun areItemsTheSame(oldItem: T, newItem: T) = diffCallback!!.areItemsTheSame(oldItem, newItem)
            override fun areContentsTheSame(oldItem: T, newItem: T) = diffCallback!!.areContentsTheSame(oldItem, newItem)
        }, object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = Unit
            override fun onRemoved(position: Int, count: Int) = Unit
            override fun onMoved(fromPosition: Int, toPosition: Int) = Unit
            override fun onChanged(position: Int, count: Int, payload: Any?) = Unit
        }).also { differ -> differ.addOnPagesUpdatedListener { setItems(differ.snapshot().items, diffCallback) } }
    }

    private var paged = false

    suspend fun submitData(data: PagingData<T>) {
        paged = true
        differ.submitData(data)
    }

    override fun get(index: Int): Any? {
        if (paged && index < differ.itemCount) differ.getItem(index)
        return super.get(index)
    }
}
