/*
 * Robolectric phone UI tests of the TVOD purchase gate, run on PhoneRun's home activity and
 * server. The openGate helper signs in, deep-links to video 107 in collection 204, opens the
 * item's options and taps Download, then waits until the gate is shown and its Buy row has loaded.
 * The AppStore stub answers every purchase as cancelled unless a test sets AppStore.paid, and
 * resetStore clears that flag and the unlocked products after each test. The tests check that a
 * cancelled buy keeps product 320 locked and posts nothing, that a paid rent unlocks it and closes
 * the gate, that an item row opens its collection, and that a video with no purchase options is
 * refused.
 */
package tv.vhx.ui.product

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import appstore.AppStore
import com.vimeo.player.ott.models.video.OttVideo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.vhx.PhoneRun
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductPurchaseTest : PhoneRun() {

    @After
    fun resetStore() {
        // AppStore is a process-wide object, so a paid flag or held receipt left by one test would
        // carry into the next.
        AppStore.reset()
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    /**
     * The gate counts as shown while any fragment of the home activity's manager is a
     * TvodGateFragment.
     */
    private fun gateShown() = home.supportFragmentManager.fragments.any { it is TvodGateFragment }

    /** The TVOD film's video, downloaded by a signed-in viewer who does not hold it, meets the TVOD gate. */
    private fun openGate() {
        signIn()
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/collections/204/videos/107")), first = "Start watching")
        // Advances the looper clock by one second, so that tasks posted with a delay up to that
        // long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view<View>(R.id.item_header_options).performClick()
        tap("Download")
        waitUntil("the TVOD gate") { gateShown() }
        waitFor("Buy $12.99")
    }

    /** Clicks the gate's row that shows [text]. */
    private fun choose(text: String) {
        val list = view<RecyclerView>(R.id.product_purchase_list)
        (0 until list.childCount).map(list::getChildAt)
            .first { it.findViewById<TextView>(R.id.product_purchase_title)?.text == text }.performClick()
        // Runs the main-thread work that the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theGateListsBuyAndRentAndAnUnpaidBuyLeavesTheProductLocked() {
        openGate()
        waitFor("Rent $3.99")
        choose("Buy $12.99")
        // With AppStore.paid false, the store's purchase returns null, which the app shows as the
        // cancelled message.
        waitFor(home.getString(R.string.purchase_cancelled))
        assertTrue(gateShown())
        assertFalse(AccessController.isProductUnlocked(320))
        // server.requests records "METHOD path?query" for each request, so a prefix match catches
        // any purchase POST.
        assertFalse(server.requests.any { it.startsWith("POST /me/purchases") })
    }

    @Test
    fun aPaidBuySendsTheReceiptAndUnlocksTheProduct() {
        // Must be set before the purchase is made, because the store decides paid or cancelled
        // when purchase is called.
        AppStore.paid = true
        openGate()
        choose("Rent $3.99")
        // The unlock arrives only after the receipt has been posted and answered, so it is polled
        // rather than asserted at once.
        waitUntil("unlocked") { AccessController.isProductUnlocked(320) }
        waitUntil("the gate closed") { !gateShown() }
    }

    @Test
    fun anItemOfTheProductOpens() {
        openGate()
        choose("The Long Road")
        waitUntil("the film's details") {
            val top = home.supportFragmentManager.findFragmentById(R.id.home_container)
            // The fragment's argument key is ITEM_ID_EXTRA plus the ".FragmentBundleHelper.ItemId"
            // suffix; 204 is the collection from the deep link.
            top is CollectionDetailsFragment && top.requireArguments().getLong("${ItemDetailsFragment.ITEM_ID_EXTRA}.FragmentBundleHelper.ItemId") == 204L && !gateShown()
        }
    }

    @Test
    fun anItemWithNoPurchaseOptionsCannotBeBought() {
        // A bare OttVideo has no product ids, so there is nothing to sell.
        val video = ItemContext(OttVideo())
        val refused = runCatching { PurchaseProductController.createBundleFor(ProductPurchaseViewModel.PRODUCT_IDS, video) }.exceptionOrNull()
        // The exact class is compared, so a subclass of PurchaseNotSupportedException would fail
        // this check.
        assertEquals(PurchaseProductController.PurchaseNotSupportedException::class.java, refused?.javaClass)
    }
}
