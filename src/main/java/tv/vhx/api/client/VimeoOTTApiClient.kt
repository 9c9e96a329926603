package tv.vhx.api.client

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import org.reactivestreams.Publisher
import tv.vhx.api.PublicApiServices
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.Product
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.ItemsPage
import java.util.concurrent.ConcurrentHashMap

class VimeoOTTApiClient {

    companion object {
        fun getPublicApi(): PublicApiServices = RestClient.publicApiServices
    }

    enum class FetchPriorityStrategy {
        /** Always the network. */
        REMOTE,

        /** The copy already loaded when there is one, else the network. */
        LOCAL,
    }

    /** The site's catalogue, item by item; what it loads is kept for LOCAL reads. */
    class SiteApiClient {

        private val cache = ConcurrentHashMap<Long, Item>()

        private val api get() = RestClient.apiServices

        private fun <T : Item> Single<T>.cached(): Single<T> = doOnSuccess { cache[it.id] = it }

        @Suppress("UNCHECKED_CAST")
        private fun <T : Item> fetch(id: Long, strategy: FetchPriorityStrategy, remote: () -> Single<T>): Observable<T> {
            val local = cache[id] as? T
            return if (strategy == FetchPriorityStrategy.LOCAL && local != null) Observable.just(local) else remote().cached().toObservable()
        }

        fun video(id: Long) = VideoRequest(id)
        fun collection(id: Long) = CollectionRequest(id)
        fun liveEvent(id: Long) = LiveEventRequest(id)
        fun product(id: Long) = ProductRequest(id)

        fun products(ids: List<Long>): Single<List<Product>> =
            api.products(ids.joinToString(",")).map { page -> page.items.map { Product(it.id) } }

        fun myList() = MyListRequest()

        fun metadataSearch(key: String, value: String, page: Int, perPage: Int): Single<ItemsPage<Item>> =
            api.metadataSearch(key, value, page, perPage)

        inner class VideoRequest(private val id: Long) {
            fun get(): Single<OttVideo> = api.video(id).map { it as OttVideo }.cached()
            fun get(strategy: FetchPriorityStrategy): Observable<OttVideo> = fetch(id, strategy, ::get)

            /** The video, loaded now on the calling thread. */
            val video: Video? get() = get().blockingGet() as? Video
        }

        inner class CollectionRequest(private val id: Long) {
            fun get(): Single<Collection> = api.collection(id).cached()

            /** The name analytics reports the collection under, loaded now on the calling thread. */
            val analyticsTitle: String? get() = get().blockingGet().title

            /** One page of the collection's items, in the API's [sort] (null: the collection's order); `remote` skips the items already loaded. */
            fun items(page: Int, perPage: Int, remote: Boolean, sort: String? = null): Publisher<ItemsPage<out Item>> =
                api.collectionItems(id, page, perPage, sort)
                    .doOnSuccess { result -> if (!remote) result.items.forEach { cache.putIfAbsent(it.id, it) } else result.items.forEach { cache[it.id] = it } }
                    .map<ItemsPage<out Item>> { it }
                    .toFlowable()
        }

        inner class LiveEventRequest(private val id: Long) {
            fun get(strategy: FetchPriorityStrategy): Observable<LiveEvent> = fetch(id, strategy) { api.liveEvent(id) }
        }

        inner class ProductRequest(private val id: Long) {
            fun get(): Single<OTTProduct> = api.product(id).cached()

            fun items(page: Int, perPage: Int): Single<ItemsPage<Item>> = api.productItems(id, page, perPage)
        }

        inner class MyListRequest {
            fun contains(itemId: Long): Single<Boolean> = api.myListContains(itemId).map { it.contains }
        }
    }
}
