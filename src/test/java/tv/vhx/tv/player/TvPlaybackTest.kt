/*
 * Plays videos through the TV player of TvHomeActivity under Robolectric against a local
 * ApiServer, checking subtitles, speed, up-next, locked videos, the stream limit and error
 * fallbacks. setUp resets sign-in state, the subtitle and speed preferences and the player's
 * global quality flags, then starts the activity and keeps its controller so a test can send it to
 * the background. play navigates to the player and polls until a condition holds. key, openPicker
 * and pick act as a remote on the controls, and texts reads every visible string from all windows,
 * dialogs included, for the assertions.
 */
package tv.vhx.tv.player

import tv.vhx.landLiveDataPosts
import tv.vhx.passTime
import android.app.AlertDialog
import android.os.Looper
import com.vimeo.player.core.VimeoPlayer
import com.vimeo.player.ott.models.video.OttStreamProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.ui.access.AuthGateFragment
import android.view.KeyEvent
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.host.ApiServer
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvPlaybackTest {

    private val server = ApiServer()
    /**
     * Kept so a test can drive the activity's lifecycle itself.
     */
    private lateinit var run: ActivityController<TvHomeActivity>
    private lateinit var activity: TvHomeActivity
    private val prefs get() = VHXApplication.preferences

    @Before
    fun setUp() {
        prefs.baseUrl = server.start()
        VHXApplication.signOut()
        AccessApiClient.authenticatedLiveData.value = false
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
        prefs.isBrowsingEnabled = true
        // The subtitle track, the speed and the two player flags are global, so each test starts
        // from no subtitles, normal speed and HD allowed.
        prefs.textTrackId = null
        prefs.playbackSpeed = PlaybackSpeed.NORMAL
        OttStreamProvider.forceSdQuality = false
        VimeoPlayer.hdDecryption = true
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        run = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        activity = run.get()
        pass()
    }

    @After
    fun tearDown() {
        landLiveDataPosts()
        server.shutdown()
    }

    /**
     * The player needs longer steps than the settings screens, so the default is 1.5 s.
     */
    private fun pass(ms: Long = 1500) = passTime(ms)

    /** Opens the player as the app does, and lets up to 15 s pass until [until] (the video playing). */
    private fun play(id: Long, until: () -> Boolean = { (time() ?: "0:00") != "0:00" }) {
        // The video carries only its id; the player is opened inside collection 215, as the app
        // would open it from a list.
        activity.navigateTo(NavigationTarget.Player(ItemContext(Video().apply { this.id = id }, ContextParent.Collection(215))))
        // The condition is checked before each 500 ms step, so once it holds no further time
        // passes except the final 500 ms; the loop never fails, and the caller asserts.
        repeat(30) { if (!until()) pass(500) }
        pass(500)
    }

    /**
     * Each direction key maps to the focusSearch direction that matches it, and any other key
     * passes 0.
     */
    private fun key(code: Int) {
        val root = activity.window.decorView
        // What the framework does with a D-pad key no view handled: moves the focus that way.
        if (!root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) root.findFocus()?.focusSearch(
            mapOf(KeyEvent.KEYCODE_DPAD_UP to 33, KeyEvent.KEYCODE_DPAD_DOWN to 130, KeyEvent.KEYCODE_DPAD_LEFT to 17, KeyEvent.KEYCODE_DPAD_RIGHT to 66)[code] ?: 0
        )?.requestFocus()
        // The up event is sent whatever became of the down event.
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        pass(300)
    }

    /**
     * Null when the view is not on screen.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    /** The texts on screen, over every window (dialogs too). */
    private fun texts(): List<String> = WindowManagerGlobal.getInstance().let { wm ->
        (wm.javaClass.getDeclaredMethod("getWindowViews").apply { isAccessible = true }.invoke(wm) as List<*>).flatMap { texts(it as View) }
    }

    /**
     * Only shown views count, so hidden controls and screens already gone add nothing; a TextView
     * gives its own text and is not searched further.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> v.children.flatMap(::texts).toList()
        else -> emptyList()
    }

    /**
     * Leanback's elapsed-time label, which stays null until the controls exist.
     */
    private fun time() = text(androidx.leanback.R.id.current_time)

    private val top get() = activity.supportFragmentManager.findFragmentById(R.id.tv_home_content)

    /** Opens the picker of the subtitles button, or of the one [right] buttons on, from the controls. */
    private fun openPicker(right: Int) {
        key(KeyEvent.KEYCODE_DPAD_UP) // shows the controls
        // Steps down at most twice until the closed-captioning button holds the focus, so counting
        // to the right starts from the subtitles button wherever the focus began.
        repeat(2) { if (activity.window.decorView.findFocus()?.contentDescription != "Enable Closed Captioning") key(KeyEvent.KEYCODE_DPAD_DOWN) }
        repeat(right) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Picks the choice [down] below the checked one. */
    private fun pick(right: Int, down: Int) {
        openPicker(right)
        repeat(down) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test
    fun freeVideoPlaysWithSubtitlesAndSpeedKeptThenUpNextCountsDownToTheNext() {
        play(101)
        assertTrue(texts().contains("Welcome to the Valley"))
        val start = time()
        pass(2000)
        // A changed elapsed time after 2 s shows the video is really playing.
        assertNotEquals(start, time())

        pick(0, 1) // Off, English
        assertEquals("en", prefs.textTrackId)
        pick(1, 3) // 1×, 1.25×, 1.5×, 2×
        assertEquals(PlaybackSpeed.DOUBLE, prefs.playbackSpeed)
        run.pause().stop().restart().resume() // the app sent to the background and back
        pass()

        // Moves the main looper's clock 44 s forward at once, bringing playback to the point where
        // the up-next countdown shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        pass(1000)
        // On failure, the message lists every text on screen.
        assertTrue(texts().toString(), texts().any { it.matches(Regex("Up next in \\d seconds")) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Waits up to 15 s in 500 ms steps for the next video's title.
        repeat(30) { if (!texts().contains("The Long Road: Trailer")) pass(500) }
        assertTrue(texts().contains("The Long Road: Trailer"))

        // The subtitle choice outlives both the background trip and the move to the next video.
        assertEquals("en", prefs.textTrackId)
    }

    @Test
    fun lockedVideoLeadsToTheGateAndBackClosesThePlayer() {
        // A locked video ends the wait as soon as the auth gate is on top, instead of waiting for
        // playback.
        play(102) { top is AuthGateFragment }
        assertTrue(activity.supportFragmentManager.fragments.toString(), top is AuthGateFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        pass()
        assertTrue(top is TvHomeFragment)
    }

    @Test
    fun secondDeviceOverTheStreamLimitGetsTheConcurrentViewingDialog() {
        val other = server.signIn("member@example.com")
        // A plain HTTP call with the first token takes the one stream this account may use, so the
        // app becomes the second device.
        assertEquals(200, OkHttpClient().newCall(Request.Builder().url(prefs.baseUrl + "videos/102/delivery").header("Authorization", "Bearer $other").build()).execute().code)
        // A second sign-in gives the app its own token for the same account.
        prefs.privateOAuthToken = OAuthToken(server.signIn("member@example.com"))
        play(102) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts().toString(), texts().contains("You are watching on too many devices at once (the limit is 1)."))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() // Manage devices
        pass()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() // sign the others out
        pass()
        // Confirming sign-out of the other devices ends with this toast.
        assertEquals("Your other devices were signed out.", ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        pass()
        assertTrue(top is TvHomeFragment)
        // With the other session gone, the same video now plays.
        play(102)
        assertTrue(top is TvPlaybackFragment)
        assertTrue(texts().contains("Behind the Scenes"))
    }

    @Test
    fun subtitleErrorTurnsThemOffAndDrmErrorFallsBackToSd() {
        // HD decryption is unavailable, so the player has to fall back to SD, which the next
        // assertion checks through forceSdQuality.
        VimeoPlayer.hdDecryption = false
        play(101)
        assertTrue(OttStreamProvider.forceSdQuality)
        pick(0, 3) // Off, English, English (CC), Français: not WebVTT
        pass()
        assertEquals("The subtitles could not be loaded.", ShadowToast.getTextOfLatestToast())
        // Failing subtitles are turned off, which clears the stored track, and the next lines show
        // playback goes on.
        assertEquals(null, prefs.textTrackId)
        val position = time()
        pass(2000)
        assertNotEquals(position, time())
    }
}
