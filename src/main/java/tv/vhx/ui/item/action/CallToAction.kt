package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/** A button of an item's details: a way to watch the item, or to get it. */
sealed class CallToAction {

    /** Sign up, for an item in a free subscription. */
    class Authenticate : CallToAction()

    class Subscribe : CallToAction()

    class ResumeWatching(val itemContext: ItemContext<Item>) : CallToAction()

    class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction()

    class WatchLive(val itemContext: ItemContext<OttVideo>) : CallToAction()

    /** Buy or rent a TVOD product; a failed load is carried so that the button loads again. */
    class Purchase(val productAccessInfo: ProductAccessInfo) : CallToAction() {
        class ProductAccessInfo(val isAvailable: Boolean, val loadError: Throwable? = null)
    }

    object SetReminder : CallToAction()

    /** Nothing here gets the item: the viewer is told how to watch it. */
    object HowToWatch : CallToAction()

    /** The customer has pre-ordered the product; it plays from its release date. */
    class PreOrdered(val itemContext: ItemContext<OTTProduct>) : CallToAction()
}
