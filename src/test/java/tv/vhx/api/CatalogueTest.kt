/*
 * Runs the site API client against ApiServer. It reads videos, products and live events, pages
 * through a collection, compares the local and remote fetch strategies and checks that an unknown
 * id returns an error. Each test points the base URL at a freshly started server and shuts that
 * server down afterwards.
 */
package tv.vhx.api

import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.api.models.video.Video
import tv.vhx.host.ApiServer
import tv.vhx.interactors.brand.BrandInteractor

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    private val server = ApiServer()
    private val site = BrandInteractor.siteApiClient

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun readsVideosProductsAndLiveEvents() {
        val video = site.video(101).get().blockingGet() as Video
        assertEquals("Welcome to the Valley", video.title)
        assertTrue(video.isFree)
        assertEquals("Season 1", site.video(103).get().blockingGet().metadata?.season?.name)
        val live = site.video(110).get().blockingGet() as LiveEventVideo
        assertEquals(401L, live.liveEvent.id)

        val product = site.product(320).get().blockingGet()
        assertEquals(ProductType.TVOD, product.type)
        assertEquals(listOf("long_road_buy", "long_road_rent"), product.purchaseOptions.map { it.sku })
        // Asking for 310, 999 and 320 yields only 310 and 320, in the order asked: the unknown id
        // is dropped rather than failing the whole call.
        assertEquals(listOf(310L, 320L), site.products(listOf(310, 999, 320)).blockingGet().map { it.id })

        assertEquals("STARTED", site.liveEvent(401).get(FetchPriorityStrategy.REMOTE).blockingFirst().liveStatus?.name)
    }

    @Test
    fun readsACollectionsItemsPageByPage() = runBlocking {
        // With one item a page, collection 201 spans two pages: 202 with a next page, then 203
        // without one.
        val first = site.collection(201).items(1, 1, true).awaitFirst()
        assertEquals(listOf(202L), first.items.map { it.id })
        assertTrue(first.pagination.hasNextPage)
        val second = site.collection(201).items(2, 1, true).awaitFirst()
        assertEquals(listOf(203L), second.items.map { it.id })
        assertFalse(second.pagination.hasNextPage)
    }

    @Test
    fun localReadsKeepTheLoadedCopyAndRemoteReadsAsk() {
        site.video(104).get(FetchPriorityStrategy.REMOTE).blockingFirst()
        // The count is taken after a remote read as a baseline. The local read must add no
        // request, and the second remote read must add exactly one.
        val asked = server.requests.count { it == "GET /videos/104" }
        site.video(104).get(FetchPriorityStrategy.LOCAL).blockingFirst()
        assertEquals(asked, server.requests.count { it == "GET /videos/104" })
        site.video(104).get(FetchPriorityStrategy.REMOTE).blockingFirst()
        assertEquals(asked + 1, server.requests.count { it == "GET /videos/104" })
    }

    @Test
    fun unknownIdsComeBackAsErrors() {
        // awaitDone waits at most 5 seconds, and single() requires exactly one error.
        val error = site.collection(299).get().test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().single()
        assertEquals(404, (error as HttpException).code())
    }
}
