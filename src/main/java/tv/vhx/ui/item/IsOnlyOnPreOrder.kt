package tv.vhx.ui.item

import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.isPreorder
import tv.vhx.api.models.video.Video

/** True when the video is not free and every product it is in is a pre-order, so it plays only from a release. */
fun ItemContext<OttVideo>.isOnlyOnPreOrder(siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<Boolean> =
    Observable.fromIterable(item.productIds.orEmpty().takeUnless { (item as? Video)?.isFree == true }.orEmpty())
        .concatMapSingle { siteApiClient.product(it).get() }
        .toList()
        .map { products -> products.isNotEmpty() && products.all { it.isPreorder } }
