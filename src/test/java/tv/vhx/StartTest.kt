package tv.vhx

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Device

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    @Config(qualifiers = "television")
    fun tvLauncherStartsTheTvHome() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        assertEquals(Device.Type.TV, Device.type)
        assertEquals("VHX", activity.findViewById<TextView>(R.id.home_title)?.text)
    }

    @Test
    fun phoneLauncherStartsTheHome() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(Device.Type.PHONE, Device.type)
        assertEquals("VHX", activity.findViewById<TextView>(R.id.home_title)?.text)
    }
}
