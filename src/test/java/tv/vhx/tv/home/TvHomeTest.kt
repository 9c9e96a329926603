/*
 * Runs the TV home activity in a landscape television configuration against a local ApiServer and
 * checks its places: Browse rows loading as the selection moves down, the Library rows for a
 * signed-in viewer, and Search. setUp signs out and enables browsing before the activity is built,
 * and pass lets the network answer between steps. place picks a header position and returns the
 * main fragment shown for it, and key sends only the down action of a key through the decor view,
 * as the remote would. Signed-in cases use a token from the server's signIn, stored as the OAuth
 * token, with the authenticated live data set true.
 */
package tv.vhx.tv.home

import tv.vhx.landLiveDataPosts
import tv.vhx.passTime
import android.view.KeyEvent
import android.widget.EditText
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModelProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.host.ApiServer
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.home.explore.TvBrowseRowsFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.row.CollectionItemsListRow

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHomeTest {

    private val server = ApiServer()
    private lateinit var activity: TvHomeActivity
    private val home get() = activity.supportFragmentManager.findFragmentById(R.id.tv_home_content) as TvHomeFragment

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start()
        VHXApplication.signOut()
        AccessApiClient.authenticatedLiveData.value = false
        VHXApplication.preferences.isBrowsingEnabled = true
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        pass()
    }

    @After
    fun tearDown() {
        landLiveDataPosts()
        server.shutdown()
    }

    /** Lets time pass on the main thread while the network runs. */
    private fun pass(ms: Long = 1500) = passTime(ms)

    /**
     * Selecting a header swaps the main fragment, so it is read only after pass has let the swap
     * and its loading happen.
     */
    private fun place(position: Int) = home.apply { setSelectedPosition(position); pass() }.mainFragment

    /**
     * Returns whether the view tree handled the key, which the focus checks use.
     */
    private fun key(code: Int) = activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * Real cards give their item's title, and anything else, such as a placeholder, is returned as
     * is.
     */
    private fun cards(row: Any?) = ((row as ListRow).adapter as ItemsRowAdapter).items.map { (it as? CardItem.Item)?.itemContext?.item?.title ?: it }

    @Test
    fun homeStartsOnBrowseWhichShowsTheCollectionsAsRowsAndLoadsLowerRowsWhenMovingDown() {
        assertEquals(listOf("Browse", "Library", "Search", "Settings"), (0 until home.adapter.size()).map { (home.adapter.get(it) as Row).headerItem.name })
        val browse = home.mainFragment as TvBrowseRowsFragment
        @Suppress("UNCHECKED_CAST") val rows = (0 until browse.adapter.size()).map { browse.adapter.get(it) as CollectionItemsListRow }
        assertEquals(listOf("Featured", "Drama", "Documentaries"), rows.take(3).map { it.headerItem.name })
        assertEquals(listOf("Harbor Lights", "Welcome to the Valley", "The Long Road", "Harbor Lights Live: Cast Q&A"), cards(rows[0]))
        // Rows below the screen start with only a placeholder and fetch their items only when
        // selected.
        assertTrue(rows.last().collectionItemsSource.hasOnlyPlaceholders)
        assertEquals(listOf(CardItem.EmptyItem), cards(rows.last()))

        // Selecting each row in turn, with 300 ms between, lets every lower row load before the
        // check.
        for (i in rows.indices) browse.setSelectedPosition(i).also { pass(300) }
        assertTrue(rows.none { it.collectionItemsSource.hasOnlyPlaceholders })
        assertEquals(listOf("Behind the Scenes"), cards(rows.last()))
    }

    @Test
    fun libraryShowsMyListEmptyThenContinueWatchingAfterSomethingWasWatched() {
        val token = server.signIn("viewer@example.com")
        VHXApplication.preferences.privateOAuthToken = OAuthToken(token)
        AccessApiClient.authenticatedLiveData.value = true
        var library = place(1) as TvLibraryFragment
        var rows = (0 until library.adapter.size()).map { library.adapter.get(it) as ListRow }
        assertEquals(listOf("My List"), rows.map { it.headerItem.name })
        // With nothing saved, the My List row carries the empty-state message as its header
        // description and a single placeholder card.
        assertEquals(VHXApplication.getString(R.string.library_my_list_empty_state_message_tv_text), rows[0].headerItem.description)
        assertEquals(listOf(CardItem.EmptyItem), cards(rows[0]))

        // Watched half of a video on another device.
        OkHttpClient().newCall(
            Request.Builder().url(VHXApplication.preferences.baseUrl + "videos/101/play_state").header("Authorization", "Bearer $token")
                .put("""{"timeCodeInSeconds": 40}""".toRequestBody()).build()
        ).execute().close()
        // Leaving and coming back rebuilds the library, which then fetches again and picks up the
        // play state.
        place(0)
        library = place(1) as TvLibraryFragment
        rows = (0 until library.adapter.size()).map { library.adapter.get(it) as ListRow }
        // Continue Watching comes before My List once something was half watched.
        assertEquals(listOf("Continue Watching", "My List"), rows.map { it.headerItem.name })
        assertEquals(listOf("Welcome to the Valley"), cards(rows[0]))

        // A refresh over one still loading, with nothing shown yet: the first gives no error.
        TvLibraryViewModel().run {
            // Both refreshes run while the test holds the server object's lock, 300 ms apart.
            synchronized(server) { refresh(); Thread.sleep(300); refresh(); Thread.sleep(300) }
            // After both refreshes the model is still loading and reports no error.
            assertEquals(true to null, libraryScreenState.value.run { isLoading to error })
        }

        // A failed refresh keeps what is shown; with nothing shown, it shows the error.
        server.shutdown()
        // ViewModelProvider on the shown fragment returns the model that fragment already uses, so
        // its two rows are on screen.
        val model = ViewModelProvider(library)[TvLibraryViewModel::class.java]
        model.refresh()
        pass()
        // With the server down, the failed refresh keeps both rows and raises no error.
        assertEquals(2, model.libraryScreenState.value.listRows.size)
        assertEquals(null, model.libraryScreenState.value.error)
        place(0)
        library = place(1) as TvLibraryFragment
        // Reopened with the server still down, the library has nothing to show, so it shows the
        // error view and no rows.
        assertTrue(library.requireView().findViewById<android.view.View>(R.id.library_error)!!.isShown)
        assertEquals(0, library.adapter.size())
    }

    @Test
    fun searchShowsMatchingVideosAndCollectionsAndMovesBetweenBarAndResults() {
        val search = place(2) as TvSearchFragment
        val field = search.requireView().findViewById<EditText>(R.id.lb_search_text_editor)!!
        field.requestFocus()
        // Clears the field, types the query and presses Enter, then waits for the results.
        fun submit(query: String) {
            field.text.clear()
            field.append(query)
            key(KeyEvent.KEYCODE_ENTER)
            pass()
        }
        submit("harbor")
        val rows = (0 until search.adapter.size()).map { search.adapter.get(it) as ListRow }
        assertEquals(listOf("Videos", "Collections"), rows.map { it.headerItem.name })
        // A query matches both video titles and collection titles, giving one row for each kind.
        assertEquals(5, cards(rows[0]).size)
        assertEquals(listOf("Harbor Lights"), cards(rows[1]))

        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN))
        // Down from the search bar moves focus into the results grid, and up brings it back.
        assertTrue(search.verticalGridView.hasFocus())
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(field.hasFocus())

        submit("no such title")
        assertEquals(0, search.adapter.size())
        // With no results, Down is still consumed but focus stays in the search field.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(field.hasFocus())
    }
}
