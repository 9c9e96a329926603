/*
 * Shows a leanback search screen in which a search bar sits above a rows list, and the rows come
 * from the activity-scoped TvSearchViewModel's searchState. A submitted query goes to model.search
 * unless SwitchApiBaseUrl.check takes it, in which case the activity is recreated. Voice search
 * needs a SpeechRecognizer, which is created in onResume and released in onPause, and it needs
 * RECORD_AUDIO, whose result onRequestPermissionsResult handles. The bar follows the list's
 * scrolling through searchBarTranslationY. onKeyDown is not a Fragment callback, so it runs only
 * when the host calls it.
 */
package tv.vhx.tv.home.search

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.SearchBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.databinding.FragmentTvSearchBinding
import tv.vhx.dialog.requestMicPermissionRetry
import tv.vhx.dialog.showMicPermissionDeniedMessage
import tv.vhx.extension.children
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.util.Branded
import tv.vhx.util.SwitchApiBaseUrl

class TvSearchFragment : RowsSupportFragment() {

    companion object {
        /**
         * onKeyDown uses 0 for a focused search bar and numbers focused grid children from 1.
         */
        const val SEARCH_BAR_ROW = 0
        const val VIDEOS_ROW = 1

        /**
         * onRequestPermissionsResult ignores this code and looks up RECORD_AUDIO in the
         * permissions array instead.
         */
        const val AUDIO_PERMISSION_REQUEST_CODE = 0
    }

    private var _binding: FragmentTvSearchBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException.
     */
    private val binding: FragmentTvSearchBinding get() = _binding!!

    /**
     * Scoped to the activity, so results and counts outlive this fragment's view and are shared
     * with other users of the same model.
     */
    internal val model: TvSearchViewModel by activityViewModels()

    private val onCardItemViewClickedListener: OnCardItemViewClickedListener =
        object : OnCardItemViewClickedListener {

            override fun getNavigationController(): NavigationController? {
                // Navigation is available only when the host is a TvHomeActivity; otherwise this
                // returns null.
                return activity as? TvHomeActivity
            }

            override fun getItemRouter(): ItemRouter {
                return ItemRouter(Screen.SEARCH)
            }

            override fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
                val item = cardItem.itemContext.item
                // Videos and live events are both reported as Video against videosCount, and
                // collections against collectionsCount; any other item type sends no event.
                when {
                    item is OttVideo || item is LiveEvent -> {
                        AnalyticsClient.sendEvent(
                            platformEventType = PlatformEventType.SEARCH_ITEM_SELECTED,
                            itemId = item.id,
                            itemType = AnalyticsItemType.Video,
                            itemIndex = indexOnRow,
                            itemTotal = model.videosCount,
                            videoTitle = item.title
                        )
                    }
                    item is Collection -> {
                        AnalyticsClient.sendEvent(
                            platformEventType = PlatformEventType.SEARCH_ITEM_SELECTED,
                            itemId = item.id,
                            itemType = AnalyticsItemType.Collection,
                            itemIndex = indexOnRow,
                            itemTotal = model.collectionsCount,
                            collectionTitle = item.title
                        )
                    }
                }
            }
        }

    private val searchBarListener = object : SearchBar.SearchBarListener, SearchBar.SearchBarPermissionListener {

        override fun onSearchQuerySubmit(query: String?) {
            // Runs when the query switched the API base URL instead of searching
            val onSwitch = { activity?.recreate(); Unit }
            // A null query does nothing, and a query for which check returns true is never
            // searched.
            if (query != null && !SwitchApiBaseUrl.check(query, onSwitch)) {
                model.search(query)
            }
        }

        override fun onSearchQueryChange(query: String?) {}
        override fun onKeyboardDismiss(query: String?) {}

        // The fragment's own requestPermissions is used so that the result is delivered to this
        // fragment's onRequestPermissionsResult.
        @Suppress("DEPRECATION")
        override fun requestAudioPermission() {
            requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * It lives on the fragment rather than the view, so the offset survives view recreation. Each
     * scroll subtracts dy, so starting at 0, scrolling down 120 px gives -120.
     */
    internal var searchBarTranslationY: Float = 0f

    /**
     * Null while paused; it exists only between onResume and onPause and only if voice search is
     * allowed.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTvSearchBinding.inflate(inflater)

        // The standard rows view is nested inside resultsContainer, so the custom layout, with its
        // search bar and frame, surrounds the list.
        binding.resultsContainer.addView(super.onCreateView(inflater, container, savedInstanceState))

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onItemViewClickedListener = onCardItemViewClickedListener

        val rowsAdapter = ArrayObjectAdapter(NoShadowListRowPresenter.getInstance())
        adapter = rowsAdapter

        // Marks every row as changed whenever the unlocked product ids change, so the presenters
        // rebind the cards already shown.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size())
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while RESUMED and restarts on each resume; setItems with a null diff
            // callback replaces all rows.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                model.searchState.collect { state ->
                    rowsAdapter.setItems(state.listRows, null)
                }
            }
        }

        // With no results the bar goes back to 0; otherwise it keeps the remembered offset to
        // match the restored list.
        searchBarTranslationY = if (model.searchState.value.listRows.isEmpty()) 0f else searchBarTranslationY

        binding.searchBar.translationY = searchBarTranslationY

        setupSearchUi()

        setOnItemViewSelectedListener(TvSearchOnRowSelectedListener())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        // Creates a recognizer only if none exists yet and the bar allows voice search.
        if (speechRecognizer == null && binding.searchBar.allowVoiceSearch) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)

            binding.searchBar.setSpeechRecognizer(speechRecognizer)
        }
    }

    override fun onPause() {
        // Detaches and destroys the recognizer before the fragment is paused, and onResume creates
        // a new one.
        releaseRecognizer()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Gives -1 when RECORD_AUDIO was not in the request, and then nothing below runs; nothing
        // runs either when the fragment has no activity.
        val permissionIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)

        activity?.also { activity ->
            if (permissionIndex >= 0) {
                // A missing entry, such as an empty grantResults array, counts as not granted.
                val permissionGranted = (grantResults.getOrNull(permissionIndex) == PackageManager.PERMISSION_GRANTED)

                // The rationale is checked only after a denial; false there sends the user to the
                // system settings branch below.
                val showRationale = if (!permissionGranted) {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
                } else {
                    false
                }

                if (permissionGranted) {
                    // After 500 ms the speech orb is clicked to start listening. _binding is read
                    // again because the view may be gone by then.
                    binding.searchBar.postDelayed({
                        _binding?.searchBar?.speechOrb?.performClick()
                    }, 500)
                } else if (showRationale) {
                    // The retry dialog calls requestAudioPermission again.
                    requestMicPermissionRetry(activity.supportFragmentManager, searchBarListener::requestAudioPermission)
                } else {
                    showMicPermissionDeniedMessage(activity.supportFragmentManager) {
                        context?.let { context ->
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                // Builds a package URI from Branded.getAppId, so the settings
                                // screen opens on that app's details page.
                                data = Uri.fromParts("package", Branded.getAppId(), null)
                            }
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    private fun releaseRecognizer() {
        if (speechRecognizer != null) {
            // The recognizer is cleared from the search bar before it is destroyed, so the bar
            // never holds a destroyed instance.
            binding.searchBar.setSpeechRecognizer(null)
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
    }

    /**
     * Returns no adapter, and setExpand and setAlignment below ignore their calls, so browse-style
     * expand and alignment requests leave this layout as it is.
     */
    override fun getMainFragmentRowsAdapter(): BrowseSupportFragment.MainFragmentRowsAdapter<*>? {
        return null
    }

    override fun setExpand(expand: Boolean) {
        // No op
    }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        // No op
    }

    internal fun setSearchBarVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the bar's space, so the results do not shift.
        binding.searchBar.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun setupSearchUi() {
        val searchBar = binding.searchBar

        searchBar.setSearchBarListener(searchBarListener)

        searchBar.setPermissionListener(searchBarListener)

        // Tell the search frame whether focus is on the search bar or has moved to the results
        searchBar.onFocusChanged = { hasFocus ->
            if (hasFocus) {
                binding.searchFrame.setFocusSearchBar(true)
            } else {
                // Losing focus changes the frame only when the results grid took it; any other
                // focus target leaves the frame as it was.
                if (verticalGridView != null && verticalGridView.hasFocus()) {
                    binding.searchFrame.setFocusSearchBar(false)
                }
            }
        }

        // Move the search bar along with the scrolled results
        verticalGridView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // A positive dy (scrolling down) moves the bar up by the same amount. For example,
            // scrolls of 40 and then -10 leave it at -30.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                searchBarTranslationY -= dy
                searchBar.translationY = searchBarTranslationY
            }
        })
    }

    /**
     * Forwards D-pad up/down/left/right as focus navigation between the [SearchBar] and the list
     * of results.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The focused child's index among the grid's children plus one, which is not an adapter
        // position. If no child has focus, -1 + 1 gives 0, the same as the search bar.
        val selectedIndex = when {
            binding.searchBar.hasFocus() -> SEARCH_BAR_ROW
            else -> verticalGridView.children.indexOfFirst { child -> child.hasFocus() } + 1
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Up from the first row, or with nothing focused, goes to the speech orb, or to
                // the text field when there is no orb.
                if (selectedIndex <= 1) {
                    return binding.searchBar.speechOrb?.requestFocus()
                        ?: binding.searchBar.searchField.requestFocus()
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (binding.searchBar.hasFocus()) {
                    // adapter is the rows adapter set in onViewCreated.
                    if (adapter.size() == 0) {
                        // Don't allow focus to leave the search box if there are no results.
                        return true
                    }
                    // If the grid refuses focus, the code falls through to return false.
                    if (verticalGridView?.requestFocus() == true) {
                        return true
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (binding.searchBar.searchField.hasFocus()) {
                    return binding.searchBar.speechOrb?.requestFocus() ?: false
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (binding.searchBar.speechOrb?.hasFocus() == true) {
                    return binding.searchBar.searchField.requestFocus()
                }
            }
        }

        // False lets the caller apply its default key handling.
        return false
    }

    /**
     * Adds nothing to ListRow beyond its own type.
     */
    class SearchRow(header: HeaderItem, adapter: ItemsRowAdapter) : ListRow(header, adapter)
}
