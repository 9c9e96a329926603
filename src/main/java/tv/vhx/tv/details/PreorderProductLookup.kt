/*
 * Turns a preorder flag into a Single of whether an unlocked product applies and its release date.
 */
package tv.vhx.tv.details

import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.SingleSource
import java.util.Date
import tv.vhx.api.models.product.releaseDate
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

internal class PreorderProductLookup(
    private val itemContext: ItemContext<OttVideo>,
    private val fragment: TvItemDetailsFragment
) : (Boolean) -> SingleSource<out Pair<Boolean, Date?>> {

    override fun invoke(isOnlyOnPreorder: Boolean): SingleSource<out Pair<Boolean, Date?>> {
        // With the flag false, no product ids, no unlocked id, or a null request, it yields false
        // and null; otherwise it fetches the first unlocked product and yields true with its
        // release date.
        return itemContext.item.productIds?.takeIf { isOnlyOnPreorder }
            ?.firstOrNull { productId ->
                AccessController.isProductUnlocked(productId)
            }?.let { productId ->
                fragment.siteApiClient
                    .product(productId)
                    .get()
                    ?.map { product ->
                        true to product.releaseDate
                    }
            } ?: Single.just(false to null)
    }
}
