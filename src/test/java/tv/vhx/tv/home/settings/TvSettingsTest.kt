/*
 * Drives the TV settings grid of TvHomeActivity under Robolectric against a local ApiServer,
 * checking which options it lists when signed out and signed in, and what choosing each one does.
 * setUp points the app at the server, resets sign-in, browsing and unlocked products, leaves touch
 * mode, starts the activity and selects the home position that holds the grid. Each test then
 * picks options with choose and reads the outcome from preferences, the top fragment, the latest
 * dialog or the requests the server recorded. The top, grid, options and dialog getters are
 * computed on every read, so they reflect the screen after the last pass.
 */
package tv.vhx.tv.home.settings

import tv.vhx.landLiveDataPosts
import tv.vhx.passTime
import android.app.AlertDialog
import android.view.KeyEvent
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.host.ApiServer
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.settings.Settings.*
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvSettingsTest {

    /**
     * One server per test instance: setUp starts it and gives its base URL to the app, and
     * tearDown shuts it down.
     */
    private val server = ApiServer()
    private lateinit var activity: TvHomeActivity
    private val top get() = activity.supportFragmentManager.findFragmentById(R.id.tv_home_content)
    /**
     * The grid is the top fragment itself once a submenu has replaced the home, or else the first
     * child of the home fragment's main fragment; if neither holds, the cast throws, so an
     * unexpected screen fails loudly.
     */
    private val grid get() = top as? TvSettingsGridFragment ?: (top as TvHomeFragment).mainFragment!!.childFragmentManager.fragments[0] as TvSettingsGridFragment
    /**
     * Copies the adapter's items in order, so a test can compare the whole list or look up an
     * option's index for choose.
     */
    private val options get() = grid.adapter.let { a -> (0 until a.size()).map { a.get(it) } }
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before
    fun setUp() {
        // Application state outlives a single test, so each test starts signed out, with browsing
        // on and no unlocked products.
        VHXApplication.preferences.baseUrl = server.start()
        VHXApplication.signOut()
        AccessApiClient.authenticatedLiveData.value = false
        VHXApplication.preferences.isBrowsingEnabled = true
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
        // A TV is out of touch mode: each screen shown takes the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        (top as TvHomeFragment).setSelectedPosition(3)
        pass()
    }

    @After
    fun tearDown() {
        // Pending LiveData posts are landed before the server stops, so nothing queued by this
        // test reaches the next one.
        landLiveDataPosts()
        server.shutdown()
    }

    private fun pass(ms: Long = 600) = passTime(ms)

    private fun choose(option: Settings) {
        // The option must be listed at the moment of the call; the short pass lets the selection
        // settle before the key arrives.
        grid.setSelectedPosition(options.indexOf(option))
        pass(100)
        // A press and release of D-pad center on the decor view, as a remote sends it, so the
        // focused card handles the click.
        activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        pass()
    }

    private fun signIn(email: String = "viewer@example.com") {
        // Stores a token the server issued for the email and then marks the client as
        // authenticated; the first test shows the list switching to the signed-in options after
        // this.
        VHXApplication.preferences.privateOAuthToken = OAuthToken(server.signIn(email))
        AccessApiClient.authenticatedLiveData.value = true
        pass()
    }

    private fun message() = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun signedOutListsItsOptionsAndSignInOrSubscribeOpensTheGateAfterWhichTheListHasManageAccountAndSignOut() {
        // Signed out, the first row offers sign-in or subscribe and the fifth offers restoring a
        // purchase; signed in, these become ManageAccount and Logout.
        assertEquals(listOf(LoginOrSubscribe, Playback, Support, Legal, RestorePurchase, QA), options)
        choose(LoginOrSubscribe)
        assertTrue(top is RoadblockGateFragment)

        signIn()
        assertEquals(listOf(ManageAccount, Playback, Support, Legal, Logout, QA), options)
    }

    @Test
    fun togglingContinuousPlaybackChangesThePreferenceThePlayerReads() {
        choose(Playback)
        choose(ContinuousPlayback)
        assertFalse(VHXApplication.preferences.continuousPlayback)
        // The card's value label shows the new state right away.
        assertEquals("Off", grid.requireView().findViewById<TextView>(R.id.tv_settings_card_value)!!.text)
        choose(ContinuousPlayback)
        assertTrue(VHXApplication.preferences.continuousPlayback)
    }

    @Test
    fun signOutSignsOutAndRestarts() {
        signIn()
        choose(Logout)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        // A sign-out restart finishes this activity and starts a fresh TvHomeActivity.
        assertTrue(activity.isFinishing)
        assertEquals(TvHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun manageDevicesListsTheDevicesAndSignsTheOthersOut() {
        signIn()
        choose(ManageAccount)
        choose(ManageDevices)
        // Compared as a set of lines, because only which devices appear matters, not their order.
        assertEquals(setOf("Living room Roku", "Kitchen tablet", "This device"), message().lines().toSet())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass()
        // The server records each request as its method followed by its path.
        assertTrue("DELETE /me/devices" in server.requests)
        choose(ManageDevices)
        assertEquals("This device", message())
    }

    @Test
    fun subscriptionRowsRenewWithoutTheSubscriptionAndManageItWhereItWasBought() {
        signIn()
        choose(ManageAccount)
        // With no product unlocked, the account menu offers renewing instead of managing.
        assertEquals(listOf(ManageDevices, RenewSubscription), options)
        choose(RenewSubscription)
        assertTrue(top is SubscriptionGateFragment)
        activity.supportFragmentManager.popBackStack()

        server.grant("viewer@example.com", Branded.productId.toInt())
        // Refreshes the permissions synchronously so the grant is seen before the grid is read
        // again.
        AccessApiClient.updateUserPermissions().blockingGet()
        pass()
        assertEquals(listOf(ManageDevices, ManageSubscription), options)
        choose(ManageSubscription)
        assertEquals(VHXApplication.getString(R.string.tv_settings_manage_subscription_web), message())
    }
}
