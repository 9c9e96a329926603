package tv.vhx.ui

import android.os.Bundle
import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** Puts an item context into fragment arguments by id and kind, and loads it back. */
object FragmentBundleHelper {

    fun putItemContext(bundle: Bundle, key: String, itemContext: ItemContext<*>) {
        bundle.putLong("$key.FragmentBundleHelper.ItemId", itemContext.item.id)
        bundle.putString("$key.FragmentBundleHelper.ItemType", itemContext.item.javaClass.name)
        bundle.putParcelable("$key.FragmentBundleHelper.Parent", itemContext.parent)
    }

    /**
     * The copy already loaded, else the item loaded through the site API (blocking); null when the bundle holds none or
     * it fails to load.
     */
    @Suppress("DEPRECATION")
    fun getTypedItemContext(bundle: Bundle, key: String, siteApiClient: VimeoOTTApiClient.SiteApiClient): ItemContext<*>? {
        val type = bundle.getString("$key.FragmentBundleHelper.ItemType") ?: return null
        val id = bundle.getLong("$key.FragmentBundleHelper.ItemId")
        val request: Single<out Item> = when (type) {
            Collection::class.java.name -> siteApiClient.collection(id).get()
            OTTProduct::class.java.name -> siteApiClient.product(id).get()
            LiveEvent::class.java.name -> siteApiClient.liveEvent(id).get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL).singleOrError()
            else -> siteApiClient.video(id).get()
        }
        val item = siteApiClient.loaded(id)?.takeIf { it.javaClass.name == type } ?: runCatching { request.blockingGet() }.getOrNull() ?: return null
        return ItemContext(item, bundle.getParcelable<ContextParent>("$key.FragmentBundleHelper.Parent"))
    }
}
