package tv.vhx.tv.player

import android.os.Looper
import android.view.KeyEvent
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.host.ApiServer
import tv.vhx.navigation.NavigationTarget
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.Video
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ScratchTest {
    private val server = ApiServer()
    @After fun tearDown() = server.shutdown()
    private fun pass(ms: Long = 1500) = repeat((ms / 50).toInt()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    @Test
    fun scratch() {
        VHXApplication.preferences.baseUrl = server.start()
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        pass()
        println("focus0 " + activity.window.decorView.findFocus() + " wf " + activity.window.decorView.hasWindowFocus())
        activity.navigateTo(NavigationTarget.ItemDetails(ItemContext(Video().apply { id = 101 }, ContextParent.Collection(215)), Screen.BROWSE))
        pass(2000)
        val f = activity.supportFragmentManager.findFragmentById(R.id.tv_home_content) as TvPlaybackFragment
        println("focus1 " + activity.window.decorView.findFocus() + " overlay " + f.isControlsOverlayVisible)
        pass(6000)
        val root = activity.window.decorView
        fun key(c: Int) { val fo0 = root.findFocus(); println("search " + fo0?.focusSearch(android.view.View.FOCUS_DOWN)); if (!root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, c))) { val fo = root.findFocus(); if (fo == null) root.restoreDefaultFocus() else fo.focusSearch(android.view.View.FOCUS_DOWN)?.requestFocus() }; root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, c)); pass(300); val cls = androidx.leanback.app.PlaybackSupportFragment::class.java; println("bg " + cls.getDeclaredField("mBgAlpha").apply{isAccessible=true}.get(f) + " fading " + cls.getDeclaredField("mFadingStatus").apply{isAccessible=true}.get(f)); println("key $c focus " + root.findFocus() + " overlay " + f.isControlsOverlayVisible) }
        key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN)
    }
}
