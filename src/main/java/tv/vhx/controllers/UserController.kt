package tv.vhx.controllers

import androidx.annotation.StringRes
import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor

/** The signed-in customer's lists (continue watching, my list, purchases); none when signed out. */
object UserController {

    /** A list of the customer's, shown as a collection of its own; its id is no catalogue id. */
    open class ListManager(id: Long, @StringRes title: Int) {
        val collection = Collection().also {
            it.id = id
            it.title = VHXApplication.getString(title)
        }
    }

    class MyListManager : ListManager(-1, R.string.my_list_title) {
        fun contains(item: Item): Single<Boolean> = BrandInteractor.siteApiClient.myList().contains(item.id)
    }

    fun <T> withMyListManager(block: (MyListManager) -> T): T? = signedIn { block(MyListManager()) }

    fun <T> withResumeManager(block: (ListManager) -> T): T? =
        signedIn { block(ListManager(-2, R.string.continue_watching_title)) }

    fun <T> withPurchasesManager(block: (ListManager) -> T): T? = signedIn { block(ListManager(-3, R.string.purchases_title)) }

    private fun <T> signedIn(block: () -> T): T? = if (VHXApplication.preferences.isLoggedIn) block() else null
}
