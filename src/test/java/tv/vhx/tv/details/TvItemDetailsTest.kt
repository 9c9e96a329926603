/*
 * Runs the TV home activity in a landscape television configuration against a local ApiServer and
 * checks the item details screen reached from Browse cards. setUp signs out, resets the access
 * live data, enables browsing and builds the activity, so every test starts signed out with
 * nothing unlocked. open finds a card by title across the Browse rows and fires the row click
 * listener the D-pad centre key would; pass then lets the network answer while frames are drawn.
 * The header overview row's action labels drive most checks, and click fires one by label just as
 * the action presenter would. Some tests also drive a presenter, a paging source and a pre-order
 * lookup directly.
 */
package tv.vhx.tv.details

import tv.vhx.landLiveDataPosts
import tv.vhx.passTime
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ListRow
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.data.TvSeriesRowsPagingSource
import tv.vhx.ui.item.ItemContext
import tv.vhx.host.ApiServer
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.itemsgrid.TvItemsGridFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.details.presenter.ItemDetailsDescriptionPresenter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.explore.TvBrowseRowsFragment
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.row.CollectionItemsListRow
import java.time.Instant
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvItemDetailsTest {

    private val server = ApiServer()
    private lateinit var activity: TvHomeActivity
    /**
     * Whatever fragment fills the home content frame now; it changes as screens are pushed or
     * popped.
     */
    private val current: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.tv_home_content)
    private val details get() = current as TvItemDetailsFragment

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start()
        VHXApplication.signOut()
        AccessApiClient.authenticatedLiveData.value = false
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
        VHXApplication.preferences.isBrowsingEnabled = true
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        pass()
    }

    @After
    fun tearDown() {
        landLiveDataPosts()
        server.shutdown()
    }

    /** Lets time pass while the network runs; each step is a frame, as a device draws it. */
    private fun pass(ms: Long = 1500) = passTime(ms) { activity.window.decorView.viewTreeObserver.dispatchOnPreDraw() }

    /** Clicks the card of [title] on the Browse place, as the D-pad's centre key does. */
    private fun open(title: String) {
        val browse = (current as TvHomeFragment).mainFragment as TvBrowseRowsFragment
        // firstNotNullOf walks the rows in order and stops at the first card with that title; it
        // throws if no row holds one.
        val (row, card) = (0 until browse.adapter.size()).map { browse.adapter.get(it) as CollectionItemsListRow }
            .firstNotNullOf { r -> r.collectionItemsSource.items.find { (it as? CardItem.Item)?.itemContext?.item?.title == title }?.let { r to it } }
        browse.onItemViewClickedListener.onItemClicked(null, card, null, row)
        pass()
    }

    /**
     * A depth-first list of the view and all its descendants, the view first.
     */
    private fun views(v: View?): List<View> = listOfNotNull(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }).orEmpty()
    /**
     * Only text views that are shown and non-blank count, so hidden or empty fields do not break
     * containsAll.
     */
    private fun texts(v: View?) = views(v).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    private fun titles(cards: List<Any>) = cards.map { (it as CardItem.Item).itemContext.item.title }
    /**
     * The overview row is always the first item of the details paging adapter; seasons and other
     * rows follow it.
     */
    private val header get() = details.pagingAdapter.items.first() as ItemDetailsOverviewRow
    private val actions get() = header.actions.map { it.label1.toString() }
    /**
     * first throws if no action has that label, which fails the test with the labels that were
     * there.
     */
    private fun click(label: String) = details.onActionClicked(header.actions.first { it.label1 == label }).also { pass() }

    @Test
    fun aFreeVideoShowsItsDescriptionAndStartWatchingWhichPlaysIt() {
        open("Welcome to the Valley")
        assertTrue(texts(details.view).containsAll(listOf("Welcome to the Valley", "Documentary, G", "A short tour of the valley and what the site offers.")))
        assertEquals(listOf("Start watching", "Metadata"), actions)
        // A holder bound again after an item with no description and no metadata shows both.
        ItemDetailsDescriptionPresenter().run {
            val holder = onCreateViewHolder(FrameLayout(activity)) as ItemDetailsDescriptionPresenter.DetailsDescriptionViewHolder
            // Binding an empty Video first is expected to hide both fields, so the second bind
            // must show them again.
            onBindViewHolder(holder, Video())
            onBindViewHolder(holder, header.item)
            assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(holder.body!!.visibility, holder.subtitle!!.visibility))
        }

        // The pre-order look-up: a release date only for a pre-order the viewer holds.
        val video = ItemContext<OttVideo>(Video().apply { id = 111; productIds = listOf(330L) })
        // Wraps the lookup's result as a Single and blocks on it; the pair holds whether to show a
        // release date and the date itself.
        fun lookUp(onlyOnPreOrder: Boolean) = Single.wrap(PreorderProductLookup(video, details)(onlyOnPreOrder)).blockingGet()
        // Signed out, even a lookup asked only about pre-orders finds none.
        assertEquals(false to null, lookUp(true))
        VHXApplication.preferences.privateOAuthToken = OAuthToken(server.signIn("viewer@example.com"))
        AccessApiClient.unlockedProductIdsLiveData.value = setOf(330L)
        // Signed in with product 330 unlocked, a lookup not limited to pre-orders still gives no
        // date.
        assertEquals(false to null, lookUp(false))
        // Limited to pre-orders, the held product 330 yields its release instant.
        assertEquals(true to Date.from(Instant.parse("2026-09-01T00:00:00Z")), lookUp(true))

        click("Start watching")
        assertTrue(current is TvPlaybackFragment)
    }

    @Test
    fun aSeriesShowsItsSeasonsAsRowsPagedFromOneUntilTheLastSeason() = runBlocking {
        open("Harbor Lights")
        // After the overview row, each season is one row.
        assertEquals(listOf("Season 1", "Season 2"), details.pagingAdapter.items.drop(1).map { it.headerItem.name })

        val source = TvSeriesRowsPagingSource(Collection().apply { id = 201 }, this, viewAllPosition = 1)
        // A refresh with no key loads the first season with a load size of 1 and points on to key
        // 2.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 1, false)) as PagingSource.LoadResult.Page
        // Appending from key 2 loads the second and last season, so nextKey is null.
        val last = source.load(PagingSource.LoadParams.Append(2, 1, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("Season 1", 2, "Season 2", null), listOf(first.data[0].headerItem.name, first.nextKey, last.data[0].headerItem.name, last.nextKey))
        // With the second season's page loaded and the anchor at position 1, a refresh is expected
        // to start again from key 1.
        assertEquals(1, source.getRefreshKey(PagingState(listOf(last), 1, PagingConfig(1), 0)))
    }

    @Test
    fun aLockedVideoShowsSubscribeOrSignUpWhichOpensTheGate() {
        open("Behind the Scenes")
        assertEquals("Sign up", actions.first())
        click("Sign up")
        assertTrue(current is AuthGateFragment)
        // A new start: Back past a gate is the gates' own matter.
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        pass()

        open("Harbor Lights")
        // Episode 1, from the series' first season row.
        val season = details.pagingAdapter.items[1] as CollectionItemsListRow
        // The first card of the first season row is episode 1; clicking it opens that episode's
        // details in place.
        details.onItemViewClickedListener.onItemClicked(null, season.collectionItemsSource.items.first(), null, season)
        pass()
        assertTrue(texts(details.view).contains("Season 1, Episode 1, Drama, Mystery, PG"))
        assertEquals(listOf("Subscribe", "Metadata"), actions)
        click("Subscribe")
        assertTrue(current is SubscriptionGateFragment)
    }

    @Test
    fun myListTogglesAndTheLibraryShowsTheChange() {
        VHXApplication.preferences.privateOAuthToken = OAuthToken(server.signIn("viewer@example.com"))
        AccessApiClient.authenticatedLiveData.value = true
        open("Welcome to the Valley")
        assertEquals(listOf("Start watching", "Add to my list", "Metadata"), actions)
        click("Add to my list")
        assertEquals(listOf("Start watching", "Remove from my list", "Metadata"), actions)
        // Back pops the details; the home fragment is then the current one again.
        activity.onBackPressed()
        pass()
        val home = current as TvHomeFragment
        // Header position 1 is the Library place.
        home.setSelectedPosition(1)
        pass()
        val library = home.mainFragment as TvLibraryFragment
        val myList = (0 until library.adapter.size()).map { library.adapter.get(it) as ListRow }.first { it.headerItem.name == "My List" }
        assertEquals(listOf("Welcome to the Valley"), titles((myList.adapter as ItemsRowAdapter).items))
    }

    @Test
    fun metadataOpensTheDialogAndAGenreOpensTheGridOfThatGenre() {
        open("Welcome to the Valley")
        click("Metadata")
        // The dialog is added to the details' child fragments under its class name as tag.
        val dialog = details.childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as TvMetadataDialog
        assertTrue(texts(dialog.view).containsAll(listOf("Genres", "Documentary", "Cast", "Ada Lind", "Tags", "nature")))
        // Clicking the genre button closes the dialog and opens a grid of that genre in the
        // content frame.
        views(dialog.view).first { (it as? Button)?.text == "Documentary" }.performClick()
        pass()
        val grid = current as TvItemsGridFragment
        assertEquals("Documentary", grid.title)
        assertEquals(listOf("Welcome to the Valley", "Behind the Scenes", "Mountain Rivers"), titles((grid.adapter as PagingObjectAdapter<*>).items))
    }

    @Test
    fun anIdTheSiteNoLongerHasShowsTheErrorScreenWithRetry() {
        server.withdraw(101)
        open("Welcome to the Valley")
        // A withdrawn id answers with an error, shown as one TvErrorFragment inside the details.
        val error = details.childFragmentManager.fragments.filterIsInstance<TvErrorFragment>().single()
        assertEquals(listOf("This content is no longer available.", "Retry"), texts(error.view))
        val asked = server.requests.count { it == "GET /videos/101" }
        error.requireView().findViewById<View>(R.id.error_retry)!!.performClick()
        pass()
        // Retry replaces the error fragment rather than stacking a second one, and it sends
        // exactly one more request for video 101.
        assertEquals(1, details.childFragmentManager.fragments.count { it is TvErrorFragment })
        assertEquals(asked + 1, server.requests.count { it == "GET /videos/101" })

        // An id it never had, so none is loaded: the error dialog, and OK goes back.
        val shown = current
        // Id 999 has never existed on the server, so nothing loads and an alert dialog opens
        // instead of the inline error.
        activity.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(Video().apply { id = 999 })))
        pass()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass()
        // OK on that dialog returns to the very fragment shown before the push.
        assertTrue(current === shown)
    }
}
