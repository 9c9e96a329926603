/*
 * Pages collection 210 through a CollectionItemsSource served by the local ApiServer and checks
 * that each load adds only the next unseen items. The source shows placeholders sized to the
 * initial page before any load. Each load() starts a coroutine in the given scope, and the test
 * joins those children before the next call so loads never overlap.
 */
package tv.vhx.browse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.host.ApiServer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.presenter.CardPresenter.CardItem

@RunWith(RobolectricTestRunner::class)
class CollectionItemsSourceTest {

    private val server = ApiServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun eachLoadAsksForThePageAfterTheLoadedItemsWithoutGapsOrRepeats() = runBlocking {
        VHXApplication.preferences.baseUrl = server.start()
        val site = BrandInteractor.siteApiClient
        // A Job of its own under runBlocking's context, so its children are only this source's
        // loads and can be joined one by one.
        val scope = CoroutineScope(coroutineContext + Job())
        val source = CollectionItemsSource(site, site.collection(210).get().blockingGet(), scope, initialPageSize = 2, subsequentPageSize = 3)
        var shown = emptyList<CardItem>()
        source.onItemsChanged = { shown = it }
        assertEquals(List(2) { CardItem.EmptyItem }, shown)

        repeat(4) {
            source.load()
            scope.coroutineContext.job.children.forEach { it.join() }
        }
        assertEquals(listOf(201L, 101L, 204L, 110L), shown.map { (it as CardItem.Item).itemContext.item.id })
        // With pages of 2 then 3: page 1 of size 2 gives the first two items, page 1 of size 3
        // adds only the third, page 2 of size 3 adds the fourth, and the fourth load is expected
        // to send no request.
        assertEquals(
            listOf("page=1&per_page=2", "page=1&per_page=3", "page=2&per_page=3"),
            server.requests.filter { "/210/items" in it }.map { it.substringAfter('?') },
        )
    }
}
