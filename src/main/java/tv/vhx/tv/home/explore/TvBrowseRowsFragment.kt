/*
 * Displays the browse screen's collection rows in a leanback rows fragment, fed by the
 * activity-scoped TvBrowseViewModel. onViewCreated wires the paging adapter, click routing and a
 * selection listener that loads placeholder-only rows ahead of the focused one. While the view is
 * resumed, it collects the collections state and swaps the adapter items using a diff callback.
 * Observers added to the row adapter and to the featured row's adapter are recorded, then removed
 * in onDestroyView. The model's live check runs only while the fragment is resumed and visible.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.ObjectAdapter.DataObserver
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.min
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.home.explore.row.FirstRegularCollectionItemsListRow
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/**
 * Shows the collection rows of the browse screen.
 */
internal class TvBrowseRowsFragment : RowsSupportFragment() {

    /**
     * Scoped to the hosting activity, so the state outlives this fragment's view and is shared
     * with other fragments in that activity.
     */
    private val model: TvBrowseViewModel by activityViewModels()

    /**
     * ClassPresenterSelector walks up the class hierarchy, so FirstRegularCollectionItemsListRow
     * gets the header presenter and any other ListRow subclass falls back to the plain presenter.
     */
    private val presenterSelector: ClassPresenterSelector = ClassPresenterSelector()
        .addClassPresenter(
            FirstRegularCollectionItemsListRow::class.java,
            NoShadowListRowPresenter.getInstance(FirstRegularCollectionItemsListRow.HeaderPresenter)
        )
        .addClassPresenter(
            ListRow::class.java,
            NoShadowListRowPresenter.getInstance()
        )

    /**
     * Outlives the view, so rows already loaded are still there when the view is recreated.
     */
    private val adapter = PagingObjectAdapter<CollectionItemsListRow>(presenterSelector)

    /** The observers this view registered, with their adapters; onDestroyView removes them. */
    private val observers = mutableListOf<Pair<ObjectAdapter, DataObserver>>()

    private val itemClickListener: OnCardItemViewClickedListener = object : OnCardItemViewClickedListener {
        override fun getItemRouter(): ItemRouter = ItemRouter(Screen.BROWSE)
        // Null when the hosting activity does not implement NavigationController.
        override fun getNavigationController(): NavigationController?
            = activity as? NavigationController
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setAdapter(adapter)
        setOnItemViewClickedListener(itemClickListener)
        setupOnItemViewSelectedListener()

        // Rebinds every row when the set of unlocked products changes, so lock state on the cards
        // redraws. It does nothing when the adapter is empty.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            adapter.notifyItemRangeChanged(0, adapter.size())
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below RESUMED and restarts on resume. collectLatest drops the
            // handling of a state when a newer one arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                model.everythingCollectionsState.collectLatest { state ->
                    when (state) {
                        is TvBrowseViewModel.EverythingCollectionsState.Error -> {
                        }
                        is TvBrowseViewModel.EverythingCollectionsState.Loading -> {
                        }
                        is TvBrowseViewModel.EverythingCollectionsState.Success -> {
                            // Error and Loading leave the current rows untouched. Only Success
                            // replaces them, diffed so unchanged rows keep their views.
                            adapter.setItems(state.collectionItems, CollectionItemsListRow.diffCallback)
                        }
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                model.overlayBannerState.collectLatest { state ->
                    when (state) {
                        is TvBrowseViewModel.OverlayBannerState.Hidden -> {
                        }
                        is TvBrowseViewModel.OverlayBannerState.Showing -> {
                        }
                    }
                }
            }
        }

        // On the first insert at position 0, hooks the featured row's adapter. Once that row gets
        // its own first items, the alignment is applied again after the row has been laid out.
        adapter.registerObserver(
            object : DataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (0 == positionStart && itemCount > 0) {
                        val featuredAdapter = getFeaturedAdapter()
                        // Waits until the featured row adapter is inflated
                        featuredAdapter?.registerObserver(
                            object : DataObserver() {
                                override fun onItemRangeInserted(itemPositionStart: Int, itemCount: Int) {
                                    if (0 == itemPositionStart && itemCount > 0) {
                                        // Set Alignment again
                                        setAlignment(verticalGridView?.windowAlignmentOffset ?: 0)
                                    }
                                }
                            }.also { observers += featuredAdapter to it }
                        )
                    }
                }
            }.also { observers += adapter to it }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters every recorded pair and empties the list, so a recreated view does not keep
        // observers from the old one.
        observers.onEach { (owner, observer) -> owner.unregisterObserver(observer) }.clear()
    }

    override fun onResume() {
        super.onResume()
        model.startLiveCheck()
    }

    override fun onPause() {
        super.onPause()
        model.stopLiveCheck()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Keeps the live check stopped while the fragment is hidden but still resumed.
        if (isHidden) {
            model.stopLiveCheck()
        } else {
            model.startLiveCheck()
        }
    }

    /**
     * Ignores the offset passed in, so any call, including the one from the featured-row observer,
     * only reapplies both-edge alignment.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        // Aligns the rows to both window edges instead of the offset set by androidx.leanback.
        verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
    }

    private fun getFeaturedAdapter() =
        adapter.items.firstOrNull { it.collection.isFeatured }?.adapter

    private fun setupOnItemViewSelectedListener() {
        // Set up pagination listener
        var lastRowLoaded = 0
        onItemViewSelectedListener = OnItemViewSelectedListener { _, _, _, row ->
            val rowsVerticalGridView = verticalGridView ?: return@OnItemViewSelectedListener
            if (row is CollectionItemsListRow) {
                val rows = adapter.items
                val rowIndex = rows.indexOf(row)
                // indexOf gives -1 for a row that is no longer in the adapter, for example after
                // setItems replaced it.
                if (rowIndex > -1) {
                    if (lastRowLoaded == 0) {
                        lastRowLoaded = rowsVerticalGridView.childCount + 1
                    }
                    val systemRow = rowIndex + rowsVerticalGridView.childCount
                    // Example: with 5 visible children and 20 rows, the first selection sets
                    // lastRowLoaded to 6. Selecting index 1 gives 6 >= 6, so nextIndex is 7,
                    // lastPreloadIndex is min(12, 19) = 12, and rows 7 to 12 are loaded. The next
                    // batch starts once index 7 is selected. Preloading stops after lastRowLoaded
                    // reaches the last index.
                    if (systemRow >= lastRowLoaded && lastRowLoaded != rows.lastIndex) {
                        val nextIndex = lastRowLoaded + 1
                        val lastPreloadIndex = min(nextIndex + rowsVerticalGridView.childCount, rows.lastIndex)
                        lastRowLoaded = lastPreloadIndex

                        for (i in nextIndex..lastPreloadIndex) {
                            val preloadRow = rows[i]

                            // Rows that already hold real items are skipped, so selecting rows
                            // again does not reload them.
                            if (preloadRow.collectionItemsSource.hasOnlyPlaceholders)
                                preloadRow.collectionItemsSource.load()
                        }
                    }
                }
            }
        }
    }
}
