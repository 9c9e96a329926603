package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import kotlinx.coroutines.rx2.await
import tv.vhx.api.RestClient
import tv.vhx.api.response.ProductsPage
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.getPurchaseOptions
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** Builds the buttons an item's details offer. */
object CallToActionFactory {

    /** The season of a series whose first episode the watch action starts. */
    class Config(val seasonId: Long? = null)

    /**
     * A viewer without access gets the ways to get the item from its products, never a watch
     * action. Otherwise a live video gives Watch live, a video Resume or Start watching from its
     * play state, and a collection or product the action of its first video.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun create(itemContext: ItemContext<*>, config: Config? = null): List<CallToAction> {
        val item = itemContext.item
        if (!AccessController.canWatch(itemContext)) {
            val ids = itemContext.getPurchaseOptions()
            val page = if (ids.isEmpty()) Single.just(ProductsPage()) else RestClient.apiServices.products(ids.joinToString(","))
            return page.map(ProductsPageItems)
                .flatMap(ProductsToCallToActionsMapper(itemContext))
                .onErrorReturn { listOf(CallToAction.Purchase(CallToAction.Purchase.ProductAccessInfo(false, it))) }
                .await()
        }
        return when {
            item is OttVideo && item.isLiveVideo -> listOf(CallToAction.WatchLive(itemContext as ItemContext<OttVideo>))
            item is OttVideo -> RestClient.apiServices.playStates(item.id)
                .onErrorReturnItem(emptyList())
                .map(ResumeOrStartWatchingMapper(item, itemContext))
                .await()
            else -> config.fetchFirstVideo(itemContext)
                ?.let { create(ItemContext(it, ContextParent.from(itemContext)), config) }
                .orEmpty()
        }
    }
}
