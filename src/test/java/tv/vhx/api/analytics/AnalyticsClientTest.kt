/*
 * Checks AnalyticsClient end to end against ApiServer, which records requests and the events of
 * each kind ("bigpicture", "analytics"), and against Analytics.tracked for calls made through
 * Segment. AnalyticsClient lives across tests, so setUp trims its integrations and resets the last
 * screen event, the default product, the tracked calls and the email. Network delivery is
 * asynchronous, so the tests poll: await retries a getter, and events waits until enough events of
 * a kind have arrived. The cases cover screen repeats and exclusions, product lookup through item
 * parents, player event context, search privacy, bundle number types, subscription taps, error
 * logging and session renewal.
 */
package tv.vhx.api.analytics

import android.util.Log
import com.google.gson.JsonObject
import com.segment.analytics.Analytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.host.ApiServer
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.item.ContextParent
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class AnalyticsClientTest {

    private val server = ApiServer()

    /**
     * Reads the private getAnalyticsIntegrations by reflection. The cast to MutableList is what
     * lets setUp trim the list in place.
     */
    @Suppress("UNCHECKED_CAST")
    private val integrations
        get() = AnalyticsClient::class.java.getDeclaredMethod("getAnalyticsIntegrations")
            .apply { isAccessible = true }.invoke(AnalyticsClient) as MutableList<AnalyticsIntegration<*>>

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start()
        // AnalyticsClient outlives each test's app: keep what this app's start added.
        integrations.run { subList(0, indexOfLast { it is OTTAnalyticsIntegration }).clear() }
        // A neutral last screen keeps a test's first screen event from counting as a repeat of one
        // sent by an earlier test.
        AnalyticsClient.lastScreenEvent = ScreenEvent(Screen.NONE, null, null, null)
        AnalyticsClient.defaultProductId = null
        Analytics.tracked.clear()
        VHXApplication.preferences.userEmail = "viewer@example.com"
    }

    @After
    fun tearDown() = server.shutdown()

    private fun <T> await(get: () -> T?): T {
        // Returns the first non-null value. 200 tries at 25 ms each give up after about 5 seconds.
        repeat(200) { get()?.let { return it }; Thread.sleep(25) }
        throw AssertionError("Nothing arrived")
    }

    /**
     * takeIf yields null until at least count events of the kind have arrived, so await keeps
     * polling. The list returned may hold more than count.
     */
    private fun events(kind: String, count: Int) = await { server.events(kind).takeIf { it.size >= count } }

    private fun JsonObject.long(key: String) = get(key)?.asLong

    @Test
    fun screenEventsReachTheIntegrationsOnceWithoutExcludedFields() {
        Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        // The screen is sent twice, yet the OTT integration below is expected to receive it once.
        repeat(2) { AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, 201, AnalyticsItemType.Collection) }
        AnalyticsClient.sendScreenEvent(Screen.METADATA_SEARCH)
        AnalyticsClient.sendScreenEvent(Screen.BROWSE)

        // Four sends are expected to give three BigPicture views, one for each distinct screen.
        val views = events("bigpicture", 3)
        assertEquals(setOf("collection", "metadata_search", "browse"), views.map { it["screenVx"].asString }.toSet())
        assertEquals(VHXApplication.preferences.randomDeviceId, views[0]["deviceId"].asString)
        // A screen that only BigPicture names reaches no other integration; the repeated one is sent once.
        val ott = events("analytics", 2)
        assertEquals(setOf("Collection", "Browse"), ott.map { it["screen"].asString }.toSet())
        val collection = ott.first { it["screen"].asString == "Collection" }
        assertEquals("screen", collection["type"].asString)
        assertEquals(201L, collection.long("collectionId"))
        // productId 310 is expected although the call passed only collection 201.
        assertEquals(310L, collection.long("productId"))
        assertEquals("tv", collection["deviceType"].asString)
        assertFalse(collection.has("userEmail"))
        assertTrue("GET /configuration" in server.requests)
    }

    @Test
    fun platformEventsResolveTheirProductFromItemParentsOrDefault() {
        // Collection 202 with product 310 as its parent, holding the item at index 1 of 2.
        val season = ContextParent.Collection(202, itemIndex = 1, itemsTotal = 2, parent = ContextParent.Product(310))
        AnalyticsClient.defaultProductId = 301
        AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, Screen.SETTINGS, 103, AnalyticsItemType.Video, season)
        AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, itemId = 320, itemType = AnalyticsItemType.Product, contextParent = ContextParent.Product(310))
        AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, itemId = 202, itemType = AnalyticsItemType.Collection)

        val byItem = events("analytics", 3).associateBy { it.long("itemId") }
        val video = byItem.getValue(103)
        // The expected values are traced from the call: video 103, then collection 202 and product
        // 310 from the parent chain, then index 1 and total 2.
        assertEquals(listOf(103L, 202L, 310L, 1L, 2L), listOf("videoId", "collectionId", "productId", "itemIndex", "itemTotal").map { video.long(it) })
        assertEquals("sign_in" to "settings", video["type"].asString to video["screenVx"].asString)
        // Titles are looked up for the video, but never leave the app.
        assertFalse(video.has("videoTitle") || video.has("collectionTitle"))
        // A product item with product 310 as its parent still reports its own id, 320.
        assertEquals(320L, byItem.getValue(320).long("productId"))
        // With no context parent, the product falls back to defaultProductId, 301.
        assertEquals(301L, byItem.getValue(202).long("productId"))
    }

    @Test
    fun playerEventsTakeTheContextOfTheVideoShownLast() {
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_TV_DETAIL, 103, AnalyticsItemType.Video, ContextParent.Collection(202))
        // The delivered event names only the video and the timecode. Collection 202, product 310
        // and site 1 are expected to come from the screen event sent just before it.
        AnalyticsClient.vimeoAnalyticsListener.onEventDeliverySuccess(mapOf("type" to "play", "videoId" to 103L, "timecode" to 0L))

        val play = await { server.events("analytics").firstOrNull { it["type"]?.asString == "play" } }
        assertEquals(listOf(103L, 202L, 310L, 1L), listOf("videoId", "collectionId", "productId", "siteId").map { play.long(it) })
        assertEquals(AnalyticsClient.deviceId, play["deviceId"].asString)
    }

    @Test
    fun searchesGoToSegmentAloneWithoutTheQuery() {
        // Waits until deviceId can be read without throwing before the search is sent.
        await { runCatching { AnalyticsClient.deviceId }.getOrNull() }
        AnalyticsClient.searchPerformed("harbor")

        val (name, properties) = await { Analytics.tracked.firstOrNull() }
        assertEquals("search", name)
        assertEquals("Search", properties["screen"])
        // Neither the query "harbor" nor the email may appear in the properties.
        assertFalse(properties.containsKey("searchQuery") || properties.containsKey("userEmail"))
    }

    @Test
    fun wholeNumbersReachTheBundlesAsNumbers() {
        // A timecode of 5 must come back as the Long 5 in the bundle, not as a Double.
        val bundle = integrations.first().parseToBundle(AnalyticsVideoEvent("play", timecode = 5))
        assertEquals(5L, bundle.get("timecode"))
    }

    @Test
    fun aTappedSubscriptionIsKeptByEachIntegrationAndSent() {
        AnalyticsClient.lastTappedSubscription(BillingProduct("valley_plus_monthly"), Screen.ROADBLOCK)

        val tap = events("analytics", 1).single()
        assertEquals("subscribe_tapped" to "Roadblock", tap["type"].asString to tap["screen"].asString)
        integrations.forEach {
            // Each integration, not just the one that sends, must keep the tapped product and the
            // subscription type.
            assertEquals("valley_plus_monthly", it.lastTappedInApp?.id)
            assertEquals(AnalyticsIntegration.InAppType.SUBSCRIPTION, it.inAppType)
        }
    }

    @Test
    fun caughtErrorsAreLoggedAndApiFailuresReachBigPicture() {
        AnalyticsClient.logException(IllegalStateException("boom"))
        AnalyticsClient.logApiFailure("/videos/999", 404)

        val error = events("bigpicture", 1).single()
        // "fatal" is compared as the string "false".
        assertEquals(listOf("ErrorOccurred", "Api", "false"), listOf("event", "type", "fatal").map { error[it].asString })
        // DEBUG log lines are mapped from tag to message, and a later line with the same tag
        // overwrites an earlier one.
        val logged = ShadowLog.getLogs().filter { it.type == Log.DEBUG }.associate { it.tag to it.msg }
        assertEquals("java.lang.IllegalStateException: boom", logged["[Caught Exception]"])
        assertEquals("/videos/999 404 HTTP_NOT_FOUND", logged["[API Failure]"])
    }

    @Test
    fun theSessionIsRenewedAfterHalfAnHourWithoutEvents() {
        val session = AnalyticsClient.sessionId
        assertEquals(session, AnalyticsClient.sessionId)
        // setLong(null, …) writes the static lastEventTime, set here to 31 minutes ago, just past
        // the half hour.
        AnalyticsClient::class.java.getDeclaredField("lastEventTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31))
        // The first read after the gap makes a new id, and the next read returns the same one.
        val renewed = AnalyticsClient.sessionId
        assertNotEquals(session, renewed)
        assertEquals(renewed, AnalyticsClient.sessionId)
    }
}
