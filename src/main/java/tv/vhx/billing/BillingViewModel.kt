package tv.vhx.billing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import appstore.AppStore
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.Branded

/** The app store's side: the main product's plans with their prices, purchases and receipts. */
class BillingViewModel : ViewModel() {

    private val subscriptions = MutableLiveData<SubscriptionsBillingProducts?>()

    /** The plans of the site's main product ([Branded.productId]); null when they could not be loaded. */
    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts?> = subscriptions

    private val loading = BrandInteractor.siteApiClient.product(Branded.productId).get()
        .map { product -> SubscriptionsBillingProducts(AppStore.products(product.purchaseOptions.map { it.sku }).map(::BillingProduct)) }
        .subscribe({ subscriptions.postValue(it) }, { subscriptions.postValue(null) })

    /** The receipt of what the store account has bought, if anything. */
    val storeReceipt: ReceiptData? get() = AppStore.purchases().firstOrNull()?.let(::ReceiptData)

    /** The receipt of the purchase, or null when it was cancelled. */
    fun purchase(sku: String): ReceiptData? = AppStore.purchase(sku)?.let(::ReceiptData)

    override fun onCleared() = loading.dispose()
}
