/*
 * Exercises a video's action sheet, comments and downloads on the phone UI, using the screen, tap,
 * wait and server helpers PhoneRun provides. Most tests open the "Welcome to the Valley" video,
 * open its options sheet and then check the effect of a row through the server's recorded
 * requests, the download manager's status or the intent that was started. The last two tests call
 * ItemActionsDialog and DLManager directly, without any screen.
 */
package tv.vhx.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import tv.vhx.PhoneRun
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.comment.CommentBox
import tv.vhx.comment.SendButton
import tv.vhx.ui.ItemActionsDialog.DialogAction
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.manager.DLManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemActionsTest : PhoneRun() {

    private fun openVideo() {
        start()
        // Opens the video from its title and waits until its page offers "Start watching".
        tap("Welcome to the Valley")
        waitFor("Start watching")
    }

    /** A second after the last tap, as a viewer would. */
    private fun openSheet() {
        // Idles the main looper by a second of clock time before pressing the header's options
        // button; waiting for the Share row confirms the sheet has opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view<android.view.View>(R.id.item_header_options).performClick()
        waitFor("Share")
    }

    @Test
    fun theSheetListsTheActionsAndMyListAddsTheVideo() {
        signIn()
        openVideo()
        openSheet()
        // The sheet shows the video title and the Download and Share rows.
        listOf("Welcome to the Valley", "Download", "Share").forEach { waitFor(it) }
        // The row stays inert while its my-list state loads.
        waitUntil("my list state") { generateSequence<android.view.View>(shown("Add to my list")) { it.parent as? android.view.View }.any { it.hasOnClickListeners() } }
        tap("Add to my list")
        // The server records a PUT on the user's list for video 101.
        waitUntil("on my list") { "PUT /me/my_list/101" in server.requests }
        openSheet()
        // Opening the sheet again shows the row's toggled label.
        waitFor("Remove from my list")
    }

    @Test
    fun downloadReachesCompletedForAFreeVideo() {
        // Removes any file left by an earlier run so the download starts from nothing.
        DLManager.file(101).delete()
        signIn()
        openVideo()
        openSheet()
        tap("Download")
        waitUntil("downloaded") { DLManager.statusOf(101) == DownloadStatus.COMPLETED }
        assertEquals(95 * 16L, DLManager.file(101).length())
        openSheet()
        // Once downloaded, the sheet offers removal instead.
        waitFor("Remove")
    }

    @Test
    fun shareOpensTheShareSheet() {
        openVideo()
        openSheet()
        tap("Share")
        // Sharing starts a chooser from the home activity, which its shadow records.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, which carries the title as its text.
        assertEquals("Welcome to the Valley", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aSignedInViewerPostsAComment() {
        signIn()
        openVideo()
        // The send button starts disabled.
        assertFalse(view<SendButton>(R.id.send_button).isEnabled)
        // The click area opens the comment dialog rather than sending.
        view<android.view.View>(R.id.click_area).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val post = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse("an empty comment cannot be sent", post.isEnabled)
        view<EditText>(R.id.comment_dialog_input).setText("Lovely valley")
        post.performClick()
        waitUntil("posted") { server.comments(101).isNotEmpty() }
        // single also fails if more than one comment reached the server.
        assertEquals("Lovely valley", server.comments(101).single()["content"].asString)
        // A box rendered invisible stays GONE even when the viewer may comment.
        assertEquals(android.view.View.GONE, CommentBox(home).apply { render(CommentBox.State(isVisible = false, hasPermissionToComment = true)) }.visibility)
    }

    @Test
    fun aSignedOutCommenterSignsInFirstAndComesBackToTheDialog() {
        openVideo()
        view<android.view.View>(R.id.click_area).performClick()
        // Signed out, a comment attempt leads to the sign-in gate first.
        waitUntil("sign-in gate") { home.supportFragmentManager.fragments.any { it is AuthGateFragment } }
        signIn()
        waitUntil("comment dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // After sign-in the gate is gone and the comment dialog shows again.
        assertTrue(home.supportFragmentManager.fragments.none { it is AuthGateFragment })
    }

    @Test
    fun dialogActionsAndRows() {
        // Identifiers 100 to 104 map in order to the five actions, and identifier 7 maps to Remove
        // as well.
        assertEquals(listOf(DialogAction.MyList, DialogAction.Download, DialogAction.Share, DialogAction.Remove, DialogAction.SetReminder),
            (100..104).map { DialogAction.fromIdentifier(it) })
        assertEquals(DialogAction.Remove, DialogAction.fromIdentifier(7))
        val video = ItemContext(OttVideo())
        // Counts the rows the adapter builds for a list of actions, with a click handler that does
        // nothing.
        fun rows(options: List<DialogAction<*>>) = ItemActionsDialog.ItemOptionsAdapter(video, Single.just(false), DownloadStatus.NONE, options) {}.itemCount
        assertEquals(0, rows(emptyList()))
        // Two actions give three rows, so the adapter adds one row beyond the actions when it has
        // any, and none for an empty list.
        assertEquals(3, rows(listOf(DialogAction.Share, DialogAction.Download)))
    }

    @Test
    fun wifiOnlyDownloadsWaitForWifi() {
        VHXApplication.preferences.syncOverWifiOnly = true
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Reports the active network as cellular only, which a Wi-Fi-only download setting has to
        // wait out.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        val video = OttVideo().apply { id = 109 }
        DLManager.toggle(video)
        // Toggling starts the download but leaves it waiting for a connection, and toggling again
        // stops it.
        assertEquals(DownloadStatus.WAITING_CONNECTION, DLManager.statusOf(109))
        DLManager.toggle(video)
        assertEquals(DownloadStatus.STOPPED, DLManager.statusOf(109))
        // The preference is global, so it is switched back for later tests.
        VHXApplication.preferences.syncOverWifiOnly = false
    }
}
