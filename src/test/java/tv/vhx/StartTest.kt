/*
 * Checks that under the television qualifier TvHomeActivity starts, Device reports TV and the
 * browse title reads "Valley". The preferences are pointed at a fresh ApiServer before the test
 * and the server shuts down after it.
 */
package tv.vhx

import android.widget.TextView
import androidx.leanback.widget.TitleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.host.ApiServer
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Device

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val server = ApiServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    @Config(qualifiers = "television")
    fun tvLauncherStartsTheTvHome() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        assertEquals(Device.Type.TV, Device.type)
        // A missing title view yields null here and fails the comparison.
        assertEquals("Valley", activity.findViewById<TitleView>(R.id.browse_title_group)?.title)
    }

}
