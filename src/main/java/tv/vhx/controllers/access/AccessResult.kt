package tv.vhx.controllers.access

import tv.vhx.ui.item.ItemContext

/** Whether the viewer may watch an item, and if not, why. */
sealed class AccessResult {

    object Granted : AccessResult()

    /** The item is in none of the products the viewer holds; [productIds] are the ones it is in. */
    class AccessDenied(val itemContext: ItemContext<*>, val productIds: Collection<Long>, val reason: Reason) : AccessResult() {
        enum class Reason { SIGN_IN_REQUIRED, PRODUCT_REQUIRED }
    }
}
