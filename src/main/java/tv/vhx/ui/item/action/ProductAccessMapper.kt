/*
 * Turns the customer's access to one product into an action appended to the mutable list it was
 * given, which it also returns. Not purchased gives Purchase with the access's availability.
 * Purchased and a pre-order gives PreOrdered. Purchased otherwise adds nothing.
 */
package tv.vhx.ui.item.action

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductAccess
import tv.vhx.api.models.product.isPreorder
import tv.vhx.ui.item.ItemContext

/** Adds the action for a TVOD product from the customer's access to it: Pre-ordered, or Buy/Rent. */
internal class ProductAccessMapper(
    private val itemContext: ItemContext<*>,
    private val product: OTTProduct,
    private val callToActions: MutableList<CallToAction>,
) : (ProductAccess) -> List<CallToAction> {

    override fun invoke(access: ProductAccess): List<CallToAction> {
        if (!access.purchased) {
            callToActions.add(CallToAction.Purchase(CallToAction.Purchase.ProductAccessInfo(access.isAvailable)))
        } else if (product.isPreorder) {
            callToActions.add(CallToAction.PreOrdered(ItemContext(product, itemContext.parent)))
        }
        return callToActions
    }
}
