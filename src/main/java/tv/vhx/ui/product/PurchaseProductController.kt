/*
 * Connects the product purchase lists to their view models and turns the adapters' user actions
 * into result bundles that it hands to the Provider. Whichever lazy adapter is read first sets
 * internalAdapter, and reading the other one later overwrites it. observeAdapterOnScope pushes
 * each emitted section list into the current internalAdapter. If no adapter has been read yet, an
 * emission is dropped, and the adapter only gets content on a later emission.
 */
package tv.vhx.ui.product

import android.os.Bundle
import androidx.core.os.bundleOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.getPurchaseOptions
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter
import tv.vhx.ui.product.adapter.ProductPurchaseAdapter
import tv.vhx.ui.product.adapter.TvProductPurchaseAdapter

internal class PurchaseProductController(val provider: Provider) {

    companion object {
        const val MORE_OPTIONS_BUTTON_POSITION = 3

        /**
         * Builds a bundle whose key maps to the item's purchase options as a LongArray. If the
         * item has no options, it throws PurchaseNotSupportedException instead of returning an
         * empty array.
         */
        fun createBundleFor(key: String, itemContext: ItemContext<*>): Bundle {
            val availSkus = itemContext.getPurchaseOptions().toLongArray()
            if (availSkus.isEmpty()) {
                throw PurchaseNotSupportedException(itemContext)
            }
            return bundleOf(key to availSkus)
        }
    }

    class PurchaseNotSupportedException(itemContext: ItemContext<*>) : Exception("The item of type ${itemContext.item::class.qualifiedName} does not support purchase")

    interface Provider {
        val billingViewModel: BillingViewModel
        val productPurchaseViewModel: ProductPurchaseViewModel

        fun showMoreOptions()

        fun onResult(key: String, bundle: Bundle)
    }

    /**
     * Holds whichever of adapter or tvAdapter was created last. It is the only reference that
     * observeAdapterOnScope updates.
     */
    private var internalAdapter: ProductPurchaseAdapter? = null
    val adapter: ProductPurchaseAdapter by lazy {
        ProductPurchaseAdapter { action -> onAction(action) }
            .also { internalAdapter = it }
    }
    val tvAdapter: TvProductPurchaseAdapter by lazy {
        TvProductPurchaseAdapter { action -> onAction(action) }
            .also { internalAdapter = it }
    }

    fun observeAdapterOnScope(coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            // collectLatest cancels the handling of an older section list when a newer one
            // arrives.
            provider.productPurchaseViewModel.purchaseSectionsFlow.collectLatest { sections ->
                internalAdapter?.submitList(sections)
            }
        }
    }

    private fun onAction(action: AbstractProductPurchaseAdapter.Action) {
        when (action) {
            is AbstractProductPurchaseAdapter.Action.PurchaseOptionPressed -> {

                // Analytics
                AnalyticsClient.lastTappedInApp(
                    tvodId = action.productId,
                    inAppProduct = action.inApp,
                    isPurchase = action is AbstractProductPurchaseAdapter.Action.PurchaseOptionPressed.Buy,
                    isPreOrder = action.isPreOrder
                )
                // The analytics event is always logged, but a purchase is requested only when the
                // in-app product has an id. Without one, the press sends no result.
                action.inApp?.id?.let { inAppId ->
                    bundleOf(
                        "GateFragment.stepEvent" to "GateFragment.skuPurchaseRequested",
                        "SubscriptionGateFragment.buyInfo" to GateFragment.BuyInfo(
                            productId = action.productId,
                            sku = inAppId
                        )
                    ).also { provider.onResult("GateFragment.stepEvent", it) }
                }
            }
            is AbstractProductPurchaseAdapter.Action.OptionSelected -> {
                // Asks the gate to close and open the chosen item, with the item context stored
                // under the navigateToItem key.
                bundleOf("GateFragment.stepEvent" to "GateFragment.closeAndNavigateToItem")
                    .also { bundle -> FragmentBundleHelper.putItemContext(bundle, "GateFragment.navigateToItem", action.itemContext) }
                    .also { bundle -> provider.onResult("GateFragment.stepEvent", bundle) }
            }
            is AbstractProductPurchaseAdapter.Action.ShowMoreOptions -> {
                // Showing more options is left to the Provider, and no result bundle is sent.
                provider.showMoreOptions()
            }
        }
    }
}
