package tv.vhx.controllers.access

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessResult.AccessDenied
import tv.vhx.ui.item.ItemContext

/**
 * Decides what the viewer may watch: a free video, or an item in a product that the server says
 * the signed-in customer holds ([AccessApiClient.updateUserPermissions]).
 */
object AccessController {

    fun canWatch(itemContext: ItemContext<*>): Boolean = checkWatch(itemContext) == AccessResult.Granted

    fun checkWatch(itemContext: ItemContext<*>): AccessResult {
        if ((itemContext.item as? Video)?.isFree == true) return AccessResult.Granted
        val productIds = itemContext.getPurchaseOptions()
        return when {
            productIds.any(::isProductUnlocked) -> AccessResult.Granted
            VHXApplication.preferences.isLoggedIn -> AccessDenied(itemContext, productIds, AccessDenied.Reason.PRODUCT_REQUIRED)
            else -> AccessDenied(itemContext, productIds, AccessDenied.Reason.SIGN_IN_REQUIRED)
        }
    }

    /** Unlocked ids left from a signed-out customer grant nothing. */
    fun isProductUnlocked(productId: Long): Boolean = VHXApplication.preferences.isLoggedIn &&
        AccessApiClient.unlockedProductIdsLiveData.value.orEmpty().contains(productId)
}

/** The ids of the products through which the item can be had: a product's own id, else the item's. */
fun ItemContext<*>.getPurchaseOptions(): Collection<Long> =
    (item as? OTTProduct)?.let { listOf(it.id) } ?: item.productIds.orEmpty()
