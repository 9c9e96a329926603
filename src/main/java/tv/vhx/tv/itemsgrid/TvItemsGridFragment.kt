/*
 * Shows a four-column vertical grid of cards paged from an ItemsPagingSourceFactory. newInstance
 * writes the title, analytics screen, parent context and search query into the arguments, and sets
 * the content type directly. onCreate reads them back and builds a Pager whose flow is mapped to
 * card items and submitted to a PagingObjectAdapter. Clicks are routed through an ItemRouter for
 * the screen.
 */
package tv.vhx.tv.itemsgrid

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.map
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.CardItemDiffCallback
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** A titled grid of items (say, a metadata search's), loaded page by page; a card opens its item. */
class TvItemsGridFragment : VerticalGridSupportFragment() {

    /**
     * Set by newInstance on a fresh fragment; when the system recreates the fragment, only the
     * arguments remain.
     */
    private lateinit var contentType: ItemsPagingSourceFactory.ContentType
    private var parent: ContextParent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        title = args.getString(TITLE)
        val screen = args.getSerializable(SCREEN) as Screen
        // Restored, the grid is a metadata search again (the kind the arguments keep).
        if (!::contentType.isInitialized) contentType = ItemsPagingSourceFactory.ContentType.MetadataSearch(args.getString(KEY)!!, args.getString(VALUE)!!)
        parent = args.getParcelable(PARENT)
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = COLUMNS }
        adapter = PagingObjectAdapter(SinglePresenterSelector(CardPresenter.getInstance()), CardItemDiffCallback)
        onItemViewClickedListener = object : OnCardItemViewClickedListener {
            override fun getNavigationController() = activity as? NavigationController
            override fun getItemRouter() = ItemRouter(screen)
        }
        // Bound to the fragment's lifecycle, not the view's. collectLatest drops an unfinished
        // submit when the pager emits new paging data.
        lifecycleScope.launch {
            // The page size matches the default the paging source falls back to. With placeholders
            // off, items not yet loaded take no cells.
            Pager(PagingConfig(AccessApiClient.DEFAULT_ITEMS_PER_PAGE, enablePlaceholders = false)) { ItemsPagingSourceFactory(contentType).create() }
                .flow.collectLatest { page ->
                    @Suppress("UNCHECKED_CAST")
                    (adapter as PagingObjectAdapter<CardItem>).submitData(page.map<Item, CardItem> { CardItem.Item(ItemContext(it, parent)) })
                }
        }
    }

    companion object {
        private const val TITLE = "TvItemsGridFragment.title"
        private const val SCREEN = "TvItemsGridFragment.screen"
        private const val KEY = "TvItemsGridFragment.queryKey"
        private const val VALUE = "TvItemsGridFragment.queryValue"
        private const val PARENT = "TvItemsGridFragment.parent"
        private const val COLUMNS = 4

        /** [itemContext]: the item the grid was opened from; its items' parent. */
        fun newInstance(
            itemContext: ItemContext<*>?,
            title: String,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType,
        ) = TvItemsGridFragment().apply {
            // PARENT is null when there is no itemContext; the screen is stored as a Serializable
            // and read back with a cast.
            arguments = bundleOf(TITLE to title, SCREEN to screen, PARENT to itemContext?.let(ContextParent::from))
            (contentType as? ItemsPagingSourceFactory.ContentType.MetadataSearch)?.let {
                requireArguments().putString(KEY, it.queryKey)
                requireArguments().putString(VALUE, it.queryValue)
            }
            // Set on this instance only, which is why onCreate skips rebuilding it from the
            // arguments.
            this.contentType = contentType
        }
    }
}
