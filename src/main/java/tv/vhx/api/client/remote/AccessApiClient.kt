package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServices
import tv.vhx.api.RestClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductAccess
import tv.vhx.api.response.ItemsPage

/** The signed-in customer's side of the API: what they hold and their lists. */
object AccessApiClient {

    const val DEFAULT_ITEMS_PER_PAGE = 20

    private val api get() = RestClient.apiServices

    val authenticatedLiveData = MutableLiveData(VHXApplication.preferences.isLoggedIn)

    /** The customer a store receipt was last found to belong to, until a step takes it. */
    val customerLiveData = MutableLiveData<CustomerWithOAuth?>()

    /** The ids of the products the customer holds, as the server last said. */
    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    fun updateUserPermissions(): Single<Set<Long>> =
        (if (VHXApplication.preferences.isLoggedIn) api.access().map { it.productIds.toSet() } else Single.just(emptySet()))
            .doOnSuccess { unlockedProductIdsLiveData.postValue(it) }

    /** The devices signed in to the customer's account, this one included; answers on the main thread. */
    fun devices(): Single<List<ApiServices.SignedInDevice>> = api.devices().observeOn(AndroidSchedulers.mainThread())

    /** Signs the customer's other devices out, this one stays signed in; answers on the main thread. */
    fun revokeOtherDevicesToken(): Single<Unit> = api.revokeOtherDevices().toSingleDefault(Unit).observeOn(AndroidSchedulers.mainThread())

    fun getProductAccess(product: OTTProduct): Single<ProductAccess> = api.productAccess(product.id)

    fun loadContinueWatching(): ItemsPage<out Item> = api.continueWatching(1, DEFAULT_ITEMS_PER_PAGE).blockingGet()

    fun loadMyList(): ItemsPage<out Item> = api.myList(1, DEFAULT_ITEMS_PER_PAGE).blockingGet()

    fun loadPurchased(page: Int, perPage: Int): ItemsPage<out Item> = api.purchases(page + 1, perPage).blockingGet()
}
