/*
 * Tests the access gate that guards the home screen, on phone and TV, against a local ApiServer:
 * welcome choices, back and browse, sign-up, sign-in with password, magic link or activation code,
 * password reset, restoring a purchase, and focus moves made by remote keys. setUp points the app
 * at the server and resets AppStore and the access state; start launches TvHomeActivity or
 * HomeActivity according to Device.isTv and records its controller so tearDown can destroy every
 * activity a test started. waitFor advances the main looper in short real-time steps while network
 * calls run on other threads, and it fails with "timed out" once its deadline passes. The tests
 * outside the app, such as activating a link or code, go to the server directly with OkHttp
 * through base.
 */
package tv.vhx.ui.access

import tv.vhx.landLiveDataPosts
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import appstore.AppStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.vhx.HomeActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.host.ApiServer
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Device
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GateTest {

    private val server = ApiServer()
    /**
     * Kept so tests can call server endpoints themselves, outside the app.
     */
    private lateinit var base: String
    private lateinit var activity: FragmentActivity
    private val prefs get() = VHXApplication.preferences

    @Before
    fun setUp() {
        base = server.start()
        prefs.baseUrl = base
        AppStore.reset()
        AccessApiClient.authenticatedLiveData.value = false
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    /**
     * Every controller started, including when a test calls start twice, so tearDown can destroy
     * them all.
     */
    private val started = mutableListOf<ActivityController<out FragmentActivity>>()

    @After
    fun tearDown() {
        // Each started activity is paused, stopped and destroyed before the LiveData posts are
        // landed and the server stops.
        started.forEach { it.pause().stop().destroy() }
        landLiveDataPosts()
        server.shutdown()
    }

    private fun start() {
        // The television qualifier makes Device.isTv pick the TV activity; activity always points
        // at the last one started.
        activity = Robolectric.buildActivity(if (Device.isTv) TvHomeActivity::class.java else HomeActivity::class.java).also(started::add).setup().get()
        // waitFor with a condition that is always true runs one 20 ms step so the screen settles.
        waitFor { true }
    }

    /** Lets time pass on the main looper, while the network runs, until [done]. */
    private fun waitFor(ms: Long = 15000, done: () -> Boolean) {
        // The deadline is wall-clock time, since the server and the network threads run in real
        // time.
        val end = System.currentTimeMillis() + ms
        do {
            // The real sleep lets background threads make progress, and idleFor then runs the
            // main-looper work they posted; with done already true, only one 20 ms step passes.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (!done() && System.currentTimeMillis() < end)
        // Checks done once more, so a condition that became true at the deadline still passes.
        assertTrue("timed out", done())
    }

    private fun view(id: Int): View? = activity.findViewById(id)
    /**
     * Clicks the view, which must exist, and then runs one waitFor step.
     */
    private fun tap(id: Int) = view(id)!!.performClick().also { waitFor { true } }
    /**
     * Sets the text directly, without key events.
     */
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun gateShown() = activity.supportFragmentManager.fragments.any { it is GateFragment }
    /**
     * Sends an empty-body POST with the given bearer token and returns only the HTTP status code.
     */
    private fun post(path: String, token: String) = OkHttpClient().newCall(Request.Builder().url(base + path)
        .header("Authorization", "Bearer $token").post("".toRequestBody()).build()).execute().code

    private fun signInWithEmail() {
        tap(R.id.start_sign_in_button)
        tap(R.id.activation_email_button)
    }

    /** A remote's key: the focused view takes it, else (DPAD_DOWN) the focus moves down, as the device does. */
    private fun key(code: Int) {
        val root = activity.window.decorView
        // Only DPAD_DOWN moves the focus when no view handles the key; any other unhandled key
        // does nothing, and the double bang fails if nothing has focus or nothing lies below it.
        if (!root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) && code == KeyEvent.KEYCODE_DPAD_DOWN) root.findFocus()!!.focusSearch(View.FOCUS_DOWN)!!.requestFocus()
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        waitFor { true }
    }
    private fun focused() = activity.window.decorView.findFocus()
    /**
     * Appends to whatever text field holds the focus, which must be an EditText.
     */
    private fun typeFocused(text: String) = (focused() as EditText).append(text)

    @Test
    @Config(qualifiers = "television")
    fun aRemoteReachesSignInAndSignsInWithKeysAlone() {
        // Out of touch mode, views take focus the way they do on a TV, which the focus assertions
        // need.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        start()
        // The gate opens with the sign-up button focused, and sign-in lies directly below it.
        assertEquals(R.id.start_sign_up_button, focused()?.id)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.start_sign_in_button, focused()?.id)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Choosing sign-in moves the focus to the e-mail option, and center opens the credentials
        // form.
        assertEquals(R.id.activation_email_button, focused()?.id)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        typeFocused("member@example.com")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // The down key has moved the focus to the password field, and a wrong password goes in.
        typeFocused("wrong")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { text(R.id.step_description) == "Wrong e-mail or password." }
        // Keys on from the field that holds the focus after the error, then moves down to submit.
        typeFocused("secret2")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { prefs.isLoggedIn }
    }

    @Test
    fun welcomeGateOffersItsStepsAndBrowseClosesIt() {
        start()
        // The welcome step shows its description and all four choices.
        assertEquals("Subscribe to watch every series, documentary and live event.", text(R.id.step_description))
        listOf(R.id.start_sign_up_button, R.id.start_sign_in_button, R.id.start_browse_button, R.id.start_restore_button)
            .forEach { assertEquals(View.VISIBLE, view(it)!!.visibility) }
        assertEquals("Start your free trial", text(R.id.start_sign_up_button))
        tap(R.id.start_browse_button)
        waitFor { !gateShown() }
        // Browsing closes the gate and turns browsing on, and a later start then shows no gate.
        assertTrue(prefs.isBrowsingEnabled)
        start()
        assertFalse(gateShown())
    }

    @Test
    fun backClosesTheGateAndTheNextBackStillWorks() {
        start()
        // Back closes the gate, and a later popBackStack must leave no primary navigation fragment
        // behind.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { !gateShown() }
        activity.supportFragmentManager.popBackStack()
        waitFor { true }
        assertTrue(activity.supportFragmentManager.primaryNavigationFragment == null)
    }

    @Test
    @Config(qualifiers = "television")
    fun signUpRefusesATakenEmailThenCreatesTheAccountAndSignsIn() {
        start()
        tap(R.id.start_sign_up_button)
        type(R.id.credentials_email, "viewer@example.com")
        type(R.id.credentials_password, "pass123")
        tap(R.id.credentials_submit)
        // A taken e-mail is refused with this message, and the gate stays for another try.
        waitFor { text(R.id.step_description) == "This e-mail cannot be used: it may have an account already." }
        type(R.id.credentials_email, "new@example.com")
        // Ticking the opt-in leads to a PUT of the user's settings after sign-up.
        tap(R.id.credentials_email_opt_in)
        tap(R.id.credentials_submit)
        waitFor { !gateShown() }
        assertTrue(prefs.isLoggedIn)
        assertEquals(true, AccessApiClient.authenticatedLiveData.value)
        waitFor { "PUT /me/settings" in server.requests }
    }

    @Test
    @Config(qualifiers = "television")
    fun signInShowsAWrongPasswordThenSignsIn() {
        start()
        signInWithEmail()
        type(R.id.credentials_email, "viewer@example.com")
        type(R.id.credentials_password, "wrong")
        tap(R.id.credentials_submit)
        waitFor { text(R.id.step_description) == "Wrong e-mail or password." }
        assertFalse(prefs.isLoggedIn)
        type(R.id.credentials_password, "secret1")
        tap(R.id.credentials_submit)
        waitFor { !gateShown() }
        assertTrue(prefs.isLoggedIn)
        // After sign-in the unlocked products become exactly product 301.
        waitFor { AccessApiClient.unlockedProductIdsLiveData.value == setOf(301L) }
    }

    @Test
    @Config(qualifiers = "television")
    fun magicLinkSignsInOnceItsLinkIsOpened() {
        start()
        signInWithEmail()
        type(R.id.credentials_email, "member@example.com")
        tap(R.id.credentials_magic_link)
        waitFor { text(R.id.step_description) == "Open the link we sent to member@example.com to sign in." }
        // Opens link 1 on the server directly, as a viewer would from the e-mail; the app only
        // learns of it from the server, so the next wait is 12 s.
        assertEquals(204, OkHttpClient().newCall(Request.Builder().url(base + "magic_links/1/activate").build()).execute().code)
        waitFor(12000) { !gateShown() }
        assertTrue(prefs.isLoggedIn)
    }

    @Test
    @Config(qualifiers = "television")
    fun tvShowsAnActivationCodeThatAnotherDeviceActivates() {
        start()
        tap(R.id.start_sign_in_button)
        // Waits until a six-character activation code is shown.
        waitFor { text(R.id.activation_code).length == 6 }
        val code = text(R.id.activation_code)
        // An unknown token is refused with 401, and a signed-in member's token activates the code
        // with 204.
        assertEquals(401, post("activation_codes/$code/activate", "nobody"))
        assertEquals(204, post("activation_codes/$code/activate", server.signIn("member@example.com")))
        waitFor(12000) { !gateShown() }
        assertTrue(prefs.isLoggedIn)
    }

    @Test
    @Config(qualifiers = "television")
    fun resetPasswordNeedsAnEmailAndTellsTheOutcome() {
        start()
        signInWithEmail()
        type(R.id.credentials_email, "viewer@")
        tap(R.id.credentials_forgot_password)
        val input = view(R.id.signin_email)!!.findViewById<EditText>(R.id.input)!!
        // The incomplete e-mail carries over to the reset screen, where the button stays disabled
        // until the address is complete.
        assertEquals("viewer@", input.text.toString())
        assertFalse(view(R.id.signin_reset_password)!!.isEnabled)
        input.setText("nobody@example.com")
        assertTrue(view(R.id.signin_reset_password)!!.isEnabled)
        tap(R.id.signin_reset_password)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // An address with no account gets this error dialog, which is dismissed before the next
        // try.
        assertEquals("We could not send the link. Check the e-mail and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        input.setText("viewer@example.com")
        tap(R.id.signin_reset_password)
        // A known address gets a confirmation that names it.
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "We sent a link to viewer@example.com." }
    }

    @Test
    @Config(qualifiers = "television")
    fun restoreFindsNoCustomerAndGoesOnToSignUp() {
        start()
        tap(R.id.start_restore_button)
        waitFor { view(R.id.credentials_submit) != null }
        assertEquals("Create your account", text(R.id.step_title))
        // Restoring with no receipt goes straight to account creation, without a billing lookup.
        assertFalse(server.requests.any { it.startsWith("POST /customers/billing") })
        // A paid receipt that no customer holds: looked up, not found.
        activity.onBackPressedDispatcher.onBackPressed()
        AppStore.paid = true
        AppStore.purchase("valley_plus_monthly")
        waitFor { view(R.id.start_restore_button) != null }
        tap(R.id.start_restore_button)
        waitFor { view(R.id.credentials_submit) != null }
        // This time the billing lookup is made, but no customer matches it, so no token is stored.
        assertTrue("POST /customers/billing" in server.requests)
        assertNull(prefs.privateOAuthToken)
    }
}
