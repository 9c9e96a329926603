/*
 * Builds an asynchronous list of calls to action from a product list. A subscription action is
 * picked from the product types up front. When a TVOD product exists, its access is fetched
 * remotely and mapped together with the same mutable list. Both paths then pass through a final
 * mapping step that holds that list.
 */
package tv.vhx.ui.item.action

import io.reactivex.Single
import io.reactivex.SingleSource
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.ui.item.ItemContext

/**
 * Map from products to a single of call to actions list.
 */
internal class ProductsToCallToActionsMapper(
    private val itemContext: ItemContext<*>
) : (List<OTTProduct>) -> SingleSource<out List<CallToAction>> {

    override fun invoke(products: List<OTTProduct>): SingleSource<out List<CallToAction>> {
        val callToActions = mutableListOf<CallToAction>()

        val hasFreeSubscription = products.any { it.type == ProductType.FREE_SUBSCRIPTION }
        val hasSubscription = products.any { it.type == ProductType.SUBSCRIPTION }
        // A free subscription takes priority, so a list holding both product types yields only
        // Authenticate.
        if (hasFreeSubscription) {
            callToActions.add(CallToAction.Authenticate())
        } else if (hasSubscription) {
            callToActions.add(CallToAction.Subscribe())
        }

        val product = products.firstOrNull { it.type == ProductType.TVOD }
        return (if (product == null) {
            Single.just(callToActions)
        } else {
            AccessApiClient.getProductAccess(product)
                .map(ProductAccessMapper(itemContext, product, callToActions))
        })
            .map(ProductActionsMapper(callToActions))
    }
}
