/*
 * Shows an item's details as one vertical list, with a ConcatAdapter placing the fixed rows ahead
 * of a paged list of the item's items. bind stores the action callback. Each time the owner
 * reaches STARTED, it collects the rows flow into a ListAdapter and the paging flow into a
 * PagingDataAdapter, and both stop when the owner falls below STARTED. Both adapters send the
 * viewer's actions through the callback most recently given to bind.
 */
package tv.vhx.ui.item.listing

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.description.CollapsedTextView
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.listing.header.ItemsHeaderViewHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader

/** An item's details list: the rows about the item, then its items page by page. */
class ItemsListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    sealed class Row {
        data class Header(val state: ItemHeaderView.State) : Row()
        data class Description(val state: CollapsedTextView.State) : Row()
        data class StartWatching(val onClick: () -> Unit) : Row()
        /** [afterRender] runs once the box shows the state. */
        data class Comments(val state: CommentBox.State, val afterRender: () -> Unit) : Row()
        data class ListHeader(val header: ItemsListHeader) : Row()
    }

    /**
     * Starts as a no-op; both adapters reach it through a lambda, so bind can replace it after
     * they are built.
     */
    private var onAction: (ItemsListAction) -> Unit = {}
    private val rows = RowsAdapter { onAction(it) }
    private val items = ItemsAdapter { onAction(ItemsListAction.ListItemAction(it)) }

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = ConcatAdapter(rows, items)
    }

    fun addItemsLoadStateListener(listener: (CombinedLoadStates) -> Unit) = items.addLoadStateListener(listener)

    /** Shows the rows and items given while the owner is started; the viewer's actions go to [onAction]. */
    fun bind(owner: LifecycleOwner, rows: Flow<List<Row>>, items: Flow<PagingData<ItemContext<*>>>, onAction: (ItemsListAction) -> Unit) {
        // Set before collection starts, so the first rows bound already report to this callback.
        this.onAction = onAction
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Rows are collected in a child coroutine so that collecting items can run beside
                // it; collectLatest drops a PagingData as soon as a newer one arrives.
                launch { rows.collect(this@ItemsListView.rows::submitList) }
                items.collectLatest(this@ItemsListView.items::submitData)
            }
        }
    }

    private class ItemsAdapter(private val onAction: (VHXListItemHolder.ListItemAction) -> Unit) :
        PagingDataAdapter<ItemContext<*>, VHXListItemHolder>(object : DiffUtil.ItemCallback<ItemContext<*>>() {
            override fun areItemsTheSame(oldItem: ItemContext<*>, newItem: ItemContext<*>) = oldItem.item.id == newItem.item.id
            /**
             * Contents are also judged by id alone, so an item whose other fields change keeps its
             * bound view.
             */
            override fun areContentsTheSame(oldItem: ItemContext<*>, newItem: ItemContext<*>) = oldItem.item.id == newItem.item.id
        }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VHXListItemHolder(parent.inflate(R.layout.phone_collection_item_layout), onAction)
        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
            // getItem gives null for a placeholder that is not yet loaded, and such a holder is
            // left unbound.
            getItem(position)?.let(holder::bind)
        }
    }

    private class RowsAdapter(private val onAction: (ItemsListAction.HeaderAction) -> Unit) :
        ListAdapter<Row, ViewHolder>(object : DiffUtil.ItemCallback<Row>() {
            /**
             * Two rows of the same class count as the same row, so a new header replaces the old
             * one in place. Data class equality then decides whether to rebind, and rows holding
             * lambdas compare unequal whenever a new lambda instance is passed.
             */
            override fun areItemsTheSame(oldItem: Row, newItem: Row) = oldItem::class == newItem::class
            override fun areContentsTheSame(oldItem: Row, newItem: Row) = oldItem == newItem
        }) {
        // The index in this list is the view type, and both getItemViewType and onCreateViewHolder
        // rely on this order, so a new Row must be added here and handled in both.
        private val types = listOf(Row.Header::class, Row.Description::class, Row.StartWatching::class, Row.Comments::class, Row.ListHeader::class)

        // For example, a Row.Comments gives type 3, and onCreateViewHolder turns 3 back into
        // Row.Comments::class.
        override fun getItemViewType(position: Int) = types.indexOf(getItem(position)::class)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val view = when (types[viewType]) {
                Row.Header::class -> ItemHeaderView(context)
                Row.Description::class -> CollapsedTextView(context).apply {
                    id = R.id.item_description
                    val padding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                    setPadding(padding, 0, padding, padding)
                }
                Row.StartWatching::class -> MaterialButton(context).apply {
                    id = R.id.start_watching_button
                    setText(R.string.start_watching)
                }
                Row.Comments::class -> CommentBox(context)
                else -> return ItemsHeaderViewHolder(parent.inflate(R.layout.list_header_row), onAction)
            }
            // The ListHeader case has already returned, so only the views built here get full
            // width and wrapped height.
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // A bare holder is enough because binding casts itemView to the view built for that
            // type.
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (val row = getItem(position)) {
                is Row.Header -> (holder.itemView as ItemHeaderView).render(row.state)
                is Row.Description -> (holder.itemView as CollapsedTextView).render(row.state)
                is Row.StartWatching -> holder.itemView.onClick(action = row.onClick)
                is Row.Comments -> (holder.itemView as CommentBox).render(row.state).also { row.afterRender() }
                is Row.ListHeader -> (holder as ItemsHeaderViewHolder).bind(row.header)
            }
        }
    }
}
