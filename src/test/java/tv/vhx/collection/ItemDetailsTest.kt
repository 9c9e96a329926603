/*
 * Drives the phone screens through PhoneRun's start, tap, waitFor, shown and view helpers against
 * its test site, checking what item and collection details show. The UI tests wait for text rather
 * than sleeping, so each step only goes on once the awaited screen has drawn. headerRules instead
 * builds header view states straight from ItemHeaderViewStateFactory for items fetched with the
 * site client, with no screen involved.
 */
package tv.vhx.collection

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.vimeo.player.ott.models.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.vhx.PhoneRun
import tv.vhx.R
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.description.CollapsedTextView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.header.ItemsHeaderViewHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader
import java.time.Duration

/** Real text layout; its own sandbox, apart from the TV tests' singletons. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemDetailsTest : PhoneRun() {

    @Test
    fun aCollectionShowsItsHeaderDescriptionAndItems() {
        start()
        tap("The Long Road")
        waitFor("A feature film about two brothers.")
        waitFor("1 item")
        waitFor("1h 45m")
        // Moves the main looper's clock on by a second so delayed work posted while the list
        // loaded has run before the sort control is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap("Sort by")
        waitFor("A–Z")
    }

    @Test
    fun aLaunchLinkOpensItsCollection() {
        // Started from a view intent for collection 201 rather than from the start screen, the
        // details must still reach that collection's metadata line.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/collections/201")), first = "Harbor Lights")
        waitFor("2 seasons, sea, mystery")
    }

    @Test
    fun aSeriesListsTheEpisodesOfTheSeasonPicked() {
        start()
        tap("Harbor Lights")
        waitFor("Harbor Lights: The Storm")
        tap("Season 1")
        tap("Season 2")
        waitFor("Harbor Lights: Tides")
        assertNull(shown("Harbor Lights: The Storm"))
        assertEquals("Season 2", view<TextView>(R.id.list_select_button).text.toString())
        // A row reused for a header without seasons to pick forgets the old one's dropdown.
        val picked = mutableListOf<ItemsListAction.HeaderAction>()
        // A fresh holder inflated with no parent; every header action it emits lands in picked, so
        // an empty list after the click shows the dropdown was dropped on rebind.
        ItemsHeaderViewHolder(home.layoutInflater.inflate(R.layout.list_header_row, null), picked::add).run {
            bind(ItemsListHeader.SelectionListHeader("Season 1", true, ItemContext(item(104))))
            bind(ItemsListHeader.SortListHeader("1 item"))
            itemView.performClick()
        }
        assertTrue(picked.isEmpty())
    }

    @Test
    fun theSortDialogReordersTheList() {
        start()
        waitFor("Welcome to the Valley")
        // On the start screen, before any scroll, the collapsed title is fully opaque within a
        // tolerance of 0.05.
        assertEquals(1f, view<TextView>(R.id.collapsed_title).alpha, 0.05f)
        view<TextView>(R.id.action_filter).performClick()
        tap("A–Z")
        waitUntil("alphabetical order") {
            // Each title maps to its on-screen top, or null while it is not shown.
            val titles = listOf("Harbor Lights", "Harbor Lights Live: Cast Q&A", "The Long Road", "Welcome to the Valley").map { shown(it)?.let(::position) }
            // Passes only once all four titles are on screen and their tops run in the same order
            // as the titles listed alphabetically.
            titles.all { it != null } && titles == titles.sortedBy { it }
        }
    }

    /**
     * getLocationOnScreen fills the array with x then y, so index 1 is the top.
     */
    private fun position(view: TextView) = IntArray(2).also { view.getLocationOnScreen(it) }[1]

    @Test
    fun aGenreOpensItsMetadataSearchAndBackClosesIt() {
        start()
        tap("Welcome to the Valley")
        // The metadata line may not be drawn yet, so it waits and looks again; the !! fails the
        // test if it never shows.
        val metadata = (shown("1m, Documentary, G") ?: run { waitFor("1m, Documentary, G"); shown("1m, Documentary, G") })!!
        // single() requires exactly one clickable span in the metadata line, the genre link.
        val span = (metadata.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        span.onClick(metadata)
        waitFor("Mountain Rivers")
        waitFor("Behind the Scenes")
        home.onBackPressedDispatcher.onBackPressed()
        waitUntil("search closed") { shown("Mountain Rivers") == null }
        assertNotNull(shown("Welcome to the Valley"))
    }

    @Test
    fun aLongDescriptionCollapsesToThreeLinesAndExpandsOnTap() {
        start()
        tap("Harbor Lights")
        // runCatching covers the moments before the description view exists; the wait ends once
        // its text is cut short.
        waitUntil("description") { runCatching { view<CollapsedTextView>(R.id.item_description).isEllipsized() }.getOrDefault(false) }
        val description = view<CollapsedTextView>(R.id.item_description)
        assertEquals(3, description.maxLines)
        description.performClick()
        // Expanding lifts the line limit to Int.MAX_VALUE rather than to some larger count.
        waitUntil("expanded") { view<CollapsedTextView>(R.id.item_description).maxLines == Int.MAX_VALUE }
    }

    @Test
    fun pickingAVideoOpensItsDetailsWithStartWatching() {
        start()
        tap("Welcome to the Valley")
        waitFor("A short tour of the valley and what the site offers.")
        waitFor("Start watching")
    }

    private fun item(id: Long): Item = BrandInteractor.siteApiClient.run {
        // Ids that are not videos are fetched as products instead, so one helper serves episodes,
        // live event videos and pre-orders.
        runCatching { video(id).get().blockingGet() }.getOrElse { product(id).get().blockingGet() }
    }

    /**
     * The empty lambda is the header's callback, unused by these checks.
     */
    private fun header(itemContext: ItemContext<*>) = ItemHeaderViewStateFactory.from(itemContext) {}

    @Test
    fun headerRules() {
        // An episode shows its season and episode in place of its length.
        assertEquals("Season 1, Episode 2, Drama, Mystery, PG", header(ItemContext(item(104))).description.toString())
        assertEquals("Season 1", header(ItemContext(item(104))).subtitle.toString())
        assertEquals("1m, Documentary, G", header(ItemContext(item(101))).description.toString())
        // A live event's video opened outside its event names the event.
        val live = (item(110) as LiveEventVideo).apply { isLatestVideo = false }
        assertEquals("Harbor Lights Live: Cast Q&A", header(ItemContext(live, ContextParent.Collection(210))).subtitle.toString())
        // Under its own live event, the same video gets an empty subtitle.
        assertEquals("", header(ItemContext(live, ContextParent.LiveEvent(401))).subtitle.toString())
        // A pre-order says when it comes out.
        assertTrue(header(ItemContext(item(330))).description!!.matches(Regex("Available (August 31|September 1), 2026")))
    }
}
