package tv.vhx.permission

import tv.vhx.controllers.access.AccessController
import tv.vhx.util.Branded

/** What the signed-in customer may do, from the access the server last reported. */
object PermissionManager {

    /** Whether the customer holds the site's subscription ([Branded.productId]). */
    fun hasPermission(): Boolean = AccessController.isProductUnlocked(Branded.productId)
}
