/*
 * Robolectric tests that run CallToActionFactory against an in-process ApiServer and check which
 * call to action an item gets as sign-in, play state, product access and server failures change.
 * setUp must point VHXApplication.preferences at the server's base URL before any API call,
 * because every request reads that URL. The signIn helper stores a token that the server issued,
 * refreshes the user's permissions and then drains the main looper so that posted work has run
 * before the next assertion. The ctas helper blocks on CallToActionFactory.create, so each test
 * reads as plain sequential code.
 */
package tv.vhx.ui.item.action

import android.os.Looper
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult.AccessDenied
import tv.vhx.controllers.access.GateAction
import tv.vhx.host.ApiServer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.IsOnMyListSingle
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class CallToActionFactoryTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a new server whose tokens, play
     * states and lists start empty.
     */
    private val server = ApiServer()
    private val api = BrandInteractor.siteApiClient
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        // start returns a URL that ends in "/", which is why the play_state URL below appends
        // "videos/..." with no slash.
        baseUrl = server.start()
        VHXApplication.preferences.baseUrl = baseUrl
        // The unlocked-product LiveData is shared process-wide, so it is emptied here to keep
        // products unlocked in one test from leaking into the next.
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    @After
    fun tearDown() {
        // failedProductsRequestGivesAPurchaseThatLoadsAgain stops the server itself, so any
        // exception from shutting it down again is swallowed here.
        runCatching { server.shutdown() }
    }

    private fun signIn(email: String) {
        // server.signIn throws IllegalArgumentException for an email that no catalogue user has,
        // and returns a fresh bearer token for one that exists.
        VHXApplication.preferences.privateOAuthToken = OAuthToken(server.signIn(email))
        AccessApiClient.updateUserPermissions().blockingGet()
        // Runs the main-thread work that the permissions update posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun video(id: Long) = ItemContext<Item>(api.video(id).get().blockingGet())

    private fun ctas(itemContext: ItemContext<*>) = runBlocking { CallToActionFactory.create(itemContext) }

    @Test
    fun freeVideoStartsThenResumesFromItsPlayState() {
        signIn("viewer@example.com")
        val free = video(101)
        assertTrue(ctas(free).single() is CallToAction.StartWatching)

        // The player saves a position.
        val token = VHXApplication.preferences.privateOAuthToken!!.accessToken
        // The server stores 42 as the play state, not completed, and moves video 101 to the front
        // of continue watching, because the time is above 0 and completed is false.
        OkHttpClient().newCall(
            Request.Builder().url("${baseUrl}videos/101/play_state").header("Authorization", "Bearer $token")
                .put("""{"timeCodeInSeconds": 42}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()

        // The same context now yields ResumeWatching, so the factory must read the play state
        // again on each call.
        val resume = ctas(free).single() as CallToAction.ResumeWatching
        assertEquals(101L, resume.itemContext.item.id)
    }

    @Test
    fun seriesGivesTheFirstEpisodeOfItsSeason() = runBlocking {
        val series = ItemContext(api.collection(201).get().blockingGet())
        // Called on a null Config, series 201 resolves to video 103; Config(203) steers the same
        // series to video 105.
        assertEquals(103L, (null as CallToActionFactory.Config?).fetchFirstVideo(series)?.id)
        assertEquals(105L, CallToActionFactory.Config(203).fetchFirstVideo(series)?.id)
    }

    @Test
    fun paidItemsOfferTheirProductsAndNoWatchAction() {
        assertTrue(ctas(video(109)).single() is CallToAction.Subscribe)
        assertTrue(ctas(video(102)).single() is CallToAction.Authenticate)
        val buyOrRent = ctas(video(107)).single() as CallToAction.Purchase
        assertTrue(buyOrRent.productAccessInfo.isAvailable)

        // Video 102 is refused for a signed-out user with SIGN_IN_REQUIRED, which the gate maps to
        // SignUp.
        val denied = AccessController.checkWatch(video(102)) as AccessDenied
        assertEquals(AccessDenied.Reason.SIGN_IN_REQUIRED, denied.reason)
        assertSame(GateAction.SignUp, GateAction.Factory(api).from(denied).blockingGet())

        // After signing in, video 109 still offers Subscribe, so a signed-in viewer without the
        // product gets no watch action.
        signIn("viewer@example.com")
        assertTrue(ctas(video(109)).single() is CallToAction.Subscribe)
    }

    @Test
    fun freeMembershipPlaysItsFirstVideoWhileSignedIn() {
        signIn("member@example.com")
        val product = ItemContext<Item>(api.product(301).get().blockingGet())
        val start = ctas(product).single() as CallToAction.StartWatching
        // The membership's start action plays video 102, with product 301 kept as its parent.
        assertEquals(102L, start.itemContext.item.id)
        assertEquals(301L, start.itemContext.parent?.id)
        assertEquals(false, UserController.withMyListManager(IsOnMyListSingle(product.item))?.blockingGet())

        // What the server unlocked for a customer grants nothing once signed out.
        VHXApplication.signOut()
        // Signing out removes access that the server granted to the customer.
        assertFalse(AccessController.canWatch(start.itemContext))
        assertEquals(null, UserController.withMyListManager { it.collection })
    }

    @Test
    fun failedProductsRequestGivesAPurchaseThatLoadsAgain() {
        val paid = video(109)
        // The video is fetched before the shutdown, so only the products request made inside ctas
        // fails.
        server.shutdown()
        val retry = ctas(paid).single() as CallToAction.Purchase
        assertNotNull(retry.productAccessInfo.loadError)
    }
}
