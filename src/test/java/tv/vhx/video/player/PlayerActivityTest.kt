/*
 * One Robolectric test that opens PlayerActivity for video 101 from HomeActivity against an
 * in-process ApiServer, picks the second subtitle entry, and checks the saved text track id and
 * the player's available actions. The saved text track is cleared first so an earlier choice
 * cannot preselect a track.
 */
package tv.vhx.video.player

import android.os.Looper
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.HomeActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.host.ApiServer
import tv.vhx.passTime

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val server = ApiServer()

    /**
     * Runs after each test, stopping the server that the test started.
     */
    @After
    fun tearDown() = server.shutdown()

    @Test
    fun phoneSubtitleChangeKeepsTheTracksLanguageAndRefreshesTheActions() {
        // The base URL is set before HomeActivity is built, so every request goes to this server.
        VHXApplication.preferences.baseUrl = server.start()
        VHXApplication.preferences.textTrackId = null
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        PlayerActivity.start(home, 101)
        // The player is built from the intent that home actually started, so it receives the
        // extras that PlayerActivity.start put there.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        passTime(1500)
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as PlayerView
        assertEquals(PlayerView.State(false, setOf(PlayerView.Action.PAUSE, PlayerView.Action.SUBTITLES)), view.state)

        activity.findViewById<android.view.View>(R.id.player_subtitles)!!.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView as ListView
        // Index 1 is the dialog's second entry, the one this test expects to save "en".
        shadowOf(list).performItemClick(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("en", VHXApplication.preferences.textTrackId)
        assertEquals(setOf(PlayerView.Action.PAUSE, PlayerView.Action.SUBTITLES), view.state.availableActions)
    }
}
