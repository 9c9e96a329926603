/*
 * Hosts the leanback rows inside a layout that also holds progress and error views, and drives all
 * three from the view model's screen state. onCreateView nests the rows view into that layout.
 * onViewCreated sets up the adapter and click routing, then collects the state while the view is
 * started. On each emission it replaces the rows and shows or hides the two indicators.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.presenter.NoShadowListRowPresenter

/** The library place of the TV home: the rows of [TvLibraryViewModel], with its loading and error states. */
class TvLibraryFragment : RowsSupportFragment() {

    private val model: TvLibraryViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_tv_library, container, false)
        // The superclass builds the rows view, and it is placed inside library_rows rather than
        // returned, so the progress and error views share the screen with it.
        root.findViewById<ViewGroup>(R.id.library_rows)?.addView(super.onCreateView(inflater, container, savedInstanceState))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rowsAdapter = ArrayObjectAdapter(NoShadowListRowPresenter.getInstance())
        // The rows adapter is set before collection starts, so each state only needs setItems on
        // the same adapter.
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener {
            override fun getNavigationController() = activity as? NavigationController
            override fun getItemRouter() = ItemRouter(Screen.BROWSE)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and begins again on return, when
            // the StateFlow re-delivers its current state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.libraryScreenState.collect { state ->
                    rowsAdapter.setItems(state.listRows, null)
                    view.findViewById<View>(R.id.library_progress)?.isVisible = state.isLoading
                    view.findViewById<View>(R.id.library_error)?.isVisible = state.error != null
                }
            }
        }
    }
}
