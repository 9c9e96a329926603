/*
 * Base class for phone UI tests. Each test gets a freshly started ApiServer as its base URL and no
 * saved token, and start launches HomeActivity and waits for its first text. The finders walk the
 * screen and the shown dialogs and skip hidden views. waitUntil runs the main looper for up to 15
 * seconds until a condition holds. After each test, pending LiveData posts land before the server
 * stops.
 */
package tv.vhx

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.host.ApiServer

/** The phone app started against the API server replacement, with the ways a viewer reaches its views. */
abstract class PhoneRun {
    protected val server = ApiServer()
    protected lateinit var home: HomeActivity

    @Before
    fun startServer() {
        VHXApplication.preferences.baseUrl = server.start()
        // The token is cleared so each test starts signed out unless it calls signIn.
        VHXApplication.preferences.privateOAuthToken = null
    }

    @After
    fun stopServer() {
        landLiveDataPosts()
        server.shutdown()
    }

    protected fun signIn() {
        VHXApplication.preferences.privateOAuthToken = OAuthToken(server.signIn("viewer@example.com"))
    }

    protected fun start(intent: Intent? = null, first: String = "Featured") {
        home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        waitFor(first)
    }

    /** The shown views of the screen and of its dialogs, last dialog first. */
    protected fun roots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.reversed() + home.window.decorView

    protected fun shown(text: String): TextView? = roots().firstNotNullOfOrNull { find(it, text) }

    /**
     * A hidden view skips its whole subtree, and a match needs the entire text to be equal.
     */
    private fun find(view: View, text: String): TextView? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Lets the main thread and the network work until [text] shows. */
    protected fun waitFor(text: String) = waitUntil(text) { shown(text) != null }

    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Never came: $what")
    }

    /** Taps the row or button that shows [text]. */
    protected fun tap(text: String) {
        waitFor(text)
        // The chain runs from the matched TextView up through its parents, so chain[0] is the text
        // itself.
        val chain = generateSequence<View>(shown(text)!!) { it.parent as? View }.toList()
        val list = chain.firstNotNullOfOrNull { it as? AbsListView }
        if (list != null) {
            // The row is the list's direct child, which comes one place before the list in the
            // chain.
            val row = chain[chain.indexOf(list) - 1]
            list.getPositionForView(row).let { list.performItemClick(row, it, list.adapter.getItemId(it)) }
        } else {
            (chain.firstOrNull { it.hasOnClickListeners() } ?: chain[0]).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * firstNotNullOf throws when no root holds the id.
     */
    protected inline fun <reified T : View> view(id: Int): T = roots().firstNotNullOf { it.findViewById<T>(id) }
}
