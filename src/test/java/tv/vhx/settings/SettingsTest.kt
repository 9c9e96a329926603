/*
 * Opens each settings screen the way a user reaches it, from the phone start screen's app bar,
 * against a local ApiServer, and checks that switches and lists show and write the stored
 * preferences. open builds HomeActivity, waits for the Settings button, starts SettingsActivity
 * with the intent that click produced, then clicks one entry and returns the sub-screen now in the
 * content frame. Every test opens a screen through this path, so the base URL must point at the
 * server before the first activity is built. The QA test also checks that invalidating tokens on
 * the server signs the client out.
 */
package tv.vhx.settings

import tv.vhx.landLiveDataPosts
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.HttpException
import tv.vhx.HomeActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.host.ApiServer
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val server = ApiServer()
    /**
     * A getter, so every use reads whatever VHXApplication.preferences holds at that moment.
     */
    private val preferences get() = VHXApplication.preferences
    private lateinit var activity: SettingsActivity

    @Before
    fun setUp() {
        preferences.baseUrl = server.start()
    }

    @After
    fun tearDown() {
        landLiveDataPosts()
        server.shutdown()
    }

    /** From the phone start: the app bar's Settings, then the entry [key]; returns the screen shown. */
    private fun <T : SubSettingsFragment> open(key: String): T {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The app bar comes with the start screen, once its collection has loaded.
        val end = System.currentTimeMillis() + 15_000
        while (home.findViewById<View>(R.id.action_settings) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The !! fails the test here if the button never appeared within the deadline.
        home.findViewById<View>(R.id.action_settings)!!.performClick()
        // SettingsActivity is built from the intent the home activity started, so it sees the same
        // extras a real launch would.
        activity = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        screen<SettingsFragment>().findPreference<Preference>(key)!!.performClick()
        // Idling runs the fragment transaction the entry click posted, so screen() finds the
        // sub-screen and not the root.
        shadowOf(Looper.getMainLooper()).idle()
        return screen()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> screen() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as T

    private fun SubSettingsFragment.switch(key: String) = findPreference<SwitchPreferenceCompat>(key)!!

    @Test
    fun appSettingsShowTheStoredValues() {
        preferences.autoplay = false
        preferences.backgroundAudio = true
        preferences.syncOverWifiOnly = false
        val screen = open<AppSettingsFragment>("app_settings")
        assertEquals("App settings", activity.title)
        val keys = listOf("autoplay", "background_audio", "sync_over_wifi_only", "continuous_playback", "hide_continue_watching")
        // The first three follow the values stored above; the last two are not set in this test
        // and show what the preferences already hold.
        assertEquals(listOf(false, true, false, true, false), keys.map { screen.switch(it).isChecked })
    }

    @Test
    fun autoplayTurnedOffIsKeptAndReadBack() {
        open<AppSettingsFragment>("app_settings").switch("autoplay").performClick()
        assertFalse(preferences.autoplay)
        // Reopening goes the whole way from the start screen, so the switch state is read back
        // from preferences, not from the old screen.
        assertFalse(open<AppSettingsFragment>("app_settings").switch("autoplay").isChecked)
    }

    @Test
    fun chosenStreamQualityShowsAsTheSummary() {
        val quality = open<AppSettingsFragment>("app_settings").findPreference<CustomListPreference>("stream_quality")!!
        assertEquals("Auto", quality.summary)
        quality.performClick()
        // Position 3 in the dialog's list is the entry expected to store LOW.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 3, 3)
        assertEquals(StreamQuality.LOW, preferences.streamQuality)
        assertEquals("Low (360p)", quality.summary)
    }

    @Test
    fun qaSettingsInvalidateTheTokenSoTheNextCallNeedsSignIn() {
        preferences.privateOAuthToken = OAuthToken(server.signIn("member@example.com"), "refresh")
        // One authorized call succeeds first, so the later 401 comes from the invalidation.
        RestClient.apiServices.access().blockingGet()
        val screen = open<QaSettingsFragment>("qa_settings")
        screen.findPreference<Preference>("invalidate_tokens")!!.performClick()
        // The invalidation runs off the main thread, so this waits until the server has logged the
        // expire call, with the query string stripped.
        while ("POST /oauth/expire" !in server.requests.map { it.substringBefore('?') }) Thread.sleep(20)
        assertNull(preferences.privateOAuthToken!!.refreshToken)
        val error = runCatching { RestClient.apiServices.access().blockingGet() }.exceptionOrNull()
        // With the refresh token gone, the next call's 401 cannot be recovered and the client is
        // expected to sign out.
        assertEquals(401, (error as HttpException).code())
        assertFalse(preferences.isLoggedIn)
        // A QA override changes the brand's answer.
        screen.switch("disable_password").performClick()
        assertTrue(Branded.disablePassword)
    }

    @Test
    fun notificationSwitchIsVetoedWhileTheSystemBlocksNotifications() {
        val app = RuntimeEnvironment.getApplication()
        // The system reports notifications as blocked for the app.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val switch = open<AppSettingsFragment>("app_settings").switch("enable_notifications")
        assertFalse(switch.isChecked)
        switch.performClick()
        // The click is vetoed: the switch stays off and nothing is stored.
        assertFalse(switch.isChecked)
        assertFalse(preferences.receiveNotifications)
        // The dialog's positive button is expected to send the user to the system's notification
        // settings for the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
