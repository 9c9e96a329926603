package tv.vhx.controllers.access

import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.ui.item.ItemContext

/** The gate a viewer without access is sent to: sign up, subscribe, or buy or rent the item. */
sealed class GateAction {

    object SignUp : GateAction()

    object Subscribe : GateAction()

    class Purchase(val itemContext: ItemContext<*>) : GateAction()

    class Factory(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {

        /**
         * Loads the products the item is in and picks the gate in the order of the call to actions:
         * a free subscription, then a subscription, then a TVOD product. Fails when there is none.
         */
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> =
            Observable.fromIterable(accessDenied.productIds)
                .concatMapSingle { siteApiClient.product(it).get() }
                .toList()
                .map { products ->
                    when {
                        products.any { it.type == ProductType.FREE_SUBSCRIPTION } -> SignUp
                        products.any { it.type == ProductType.SUBSCRIPTION } -> Subscribe
                        else -> products.first { it.type == ProductType.TVOD }.let { Purchase(accessDenied.itemContext) }
                    }
                }
    }
}
